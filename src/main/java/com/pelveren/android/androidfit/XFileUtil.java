package com.pelveren.android.androidfit;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pelveren.android.androidfit.base.Tag;
import com.pelveren.android.base.logger.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and constants.
 */
public class XFileUtil {
    /**
     * This request code tags both the system delete request and the reflected result call, so an
     * activity tells either outcome apart from its other results by this value.
     */
    public static final int DELETE_REQUEST_CODE = 110;
    /**
     * The extension lists are upper case and are compared with suffix.toUpperCase(), so "a.mp4"
     * and "A.MP4" both count as video; above API 29, any other extension gets no Uri at all.
     */
    private static final String[] TYPE_AUDIO = {"MP3", "AAC"};
    private static final String[] TYPE_IMAGE = {"JPG", "PNG"};
    private static final String[] TYPE_VIDEO = {"MP4", "MOV", "TS"};

    /**
     * An empty or null path reaches the throw null below, which throws a NullPointerException.
     */
    public static File getFile(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            if (strMatchContentResolverPath(path)) {
                return getFile(context, Uri.parse(path));
            }
            if (isFileURIPath(path)) {
                URI uri = null;
                try {
                    uri = castStringToURI(path);
                } catch (Exception e) {
                    Logger.t(Tag.TAG).e(e, "getFile catch an exception");
                }
                if (uri == null) {
                    return new File("");
                }
                return getFile(uri);
            }
            return new File(path);
        }
        // Throwing null raises a NullPointerException, so an empty or null path never returns a
        // File.
        throw null;
    }

    public static File getFile(URI uri) {
        return new File(uri);
    }

    public static File getFile(Context context, Uri uri) {
        // castUriToStringPath gives "" when the query finds no row or fails, so the result can be
        // a File with an empty path.
        if (strMatchContentResolverPath(uri.toString())) {
            return new File(castUriToStringPath(context, uri));
        }
        throw new IllegalArgumentException("Uri not file!");
    }

    private static boolean isGreaterThanQ() {
        // Greater than Q (29) means API 30 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    private static boolean strMatchContentResolverPath(String path) {
        return path.toLowerCase().startsWith("content://media/external");
    }

    private static boolean isNormalContentResolverPath(String path) {
        return path.toLowerCase().startsWith("content://media/external/file");
    }

    private static boolean isFileURIPath(String path) {
        return path.toLowerCase().startsWith("file://");
    }

    private static boolean isMediaContentResolverPath(String path) {
        return path.contains("content://media/external/video") || path.contains("content://media/external/images") || path.contains("content://media/external/audio");
    }

    private static String getNameFromPath(String path) {
        // With no slash, lastIndexOf gives -1 and the +1 makes it 0, so the whole string is the
        // name; for example "/sdcard/DCIM/a.mp4" gives "a.mp4".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private static String getSuffix(String name) {
        // With no dot, the whole name comes back as the suffix; "a.mp4" gives "mp4".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static URI castStringToURI(String path) throws IllegalArgumentException {
        return URI.create(path.replace(" ", "%20"));
    }

    private static Uri getUriByPath(Context context, String path) {
        String nameFromPath = getNameFromPath(path);
        String suffix = getSuffix(nameFromPath);
        Uri uri = null;
        String selection = null;
        String rowPath;
        // Above API 29 the query goes to the media collection that matches the extension, so an
        // extension outside the three lists leaves uri null and the method returns null. At API 29
        // and below the whole external files collection is searched.
        if (isGreaterThanQ()) {
            if (Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase())) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection = "_display_name = ?";
            } else if (Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase())) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = "_display_name = ?";
            } else if (Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase())) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = "_display_name = ?";
            }
        } else {
            uri = MediaStore.Files.getContentUri("external");
            selection = "_display_name = ?";
        }
        if (uri != null && !TextUtils.isEmpty(selection)) {
            Cursor cursor = context.getContentResolver().query(uri, null, selection, new String[]{nameFromPath}, null);
            Uri result = null;
            // Several entries may share the display name; keep only the one whose full path matches
            while (cursor != null && cursor.moveToNext()) {
                // Every branch of the nested choice reads the "_id" column, so the row id is found
                // the same way for every type and API level.
                int id = cursor.getInt(isGreaterThanQ() ? Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase()) ? cursor.getColumnIndexOrThrow("_id") : Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase()) ? cursor.getColumnIndexOrThrow("_id") : Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase()) ? cursor.getColumnIndexOrThrow("_id") : cursor.getColumnIndexOrThrow("_id") : cursor.getColumnIndexOrThrow("_id"));
                if (isGreaterThanQ()) {
                    // "relative_path" is relative to the row's own volume, which may be a
                    // removable card, so the root is that volume's directory. "relative_path" ends
                    // in a separator, so the name is appended without one. An example is
                    // "/storage/emulated/0" + "/" + "DCIM/" + "a.mp4". This must match the
                    // caller's path text exactly, or no Uri is found.
                    rowPath = context.getSystemService(StorageManager.class).getStorageVolume(MediaStore.Files.getContentUri(cursor.getString(cursor.getColumnIndexOrThrow("volume_name")))).getDirectory() + File.separator + cursor.getString(cursor.getColumnIndexOrThrow("relative_path")) + nameFromPath;
                } else {
                    // Below API 30, "_data" already holds the absolute path, so it is compared as
                    // is.
                    rowPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
                // The row id is appended to the collection that was queried, for example
                // EXTERNAL_CONTENT_URI for video plus 42 gives ".../video/media/42".
                Uri itemUri = ContentUris.withAppendedId(uri, id);
                Logger.t(Tag.TAG).d("getContentByPathName relativePath: %s : uri: %s", rowPath, itemUri.toString());
                // Only an exact string match is accepted; the first match ends the loop, and null
                // is returned when no row matches.
                if (path.equals(rowPath)) {
                    result = itemUri;
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
        return null;
    }

    private static Uri castFileUriToMediaUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        Uri mediaUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
            int id = cursor.getInt(idColumn);
            String displayName = cursor.getString(nameColumn);
            String suffix = getSuffix(displayName);
            Logger.t(Tag.TAG).d("getFileTypeByPathName suffix: %s : %s", displayName, suffix);
            // The extension picks the media collection, and the same row id is reused in it. For
            // example a files row 42 named "a.jpg" becomes Images EXTERNAL_CONTENT_URI with 42
            // appended; an unlisted extension gives null.
            Uri collectionUri = Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase()) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
            if (Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase())) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            if (Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase())) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (collectionUri != null) {
                mediaUri = ContentUris.withAppendedId(collectionUri, id);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private static Uri castStringPathToAndroidRUri(Activity activity, String path) {
        // Content strings skip the filesystem checks below and are converted as Uris.
        if (strMatchContentResolverPath(path)) {
            return castUriToAndroidRUri(activity, Uri.parse(path));
        }
        if (isFileURIPath(path)) {
            try {
                path = castStringToURI(path).getPath();
            } catch (Exception e) {
                Logger.t(Tag.TAG).e(e, "castStringPath catch an exception");
            }
        }
        File file = new File(path);
        // Missing files and directories give no Uri, so they are left out of the delete request.
        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        return getUriByPath(activity, path);
    }

    private static Uri castUriToAndroidRUri(Activity activity, Uri uri) {
        String uriString = uri.toString();
        // The files-collection prefix is tested first, because its rows must be remapped to a
        // media collection. Video, image and audio Uris are already in the form the delete request
        // takes and pass through unchanged; anything else is dropped.
        if (isNormalContentResolverPath(uriString)) {
            return castFileUriToMediaUri(activity, uri);
        }
        if (isMediaContentResolverPath(uriString)) {
            return uri;
        }
        return null;
    }

    private static Uri castURIToAndroidRUri(Activity activity, URI uri) {
        if (isFileURIPath(uri.toString())) {
            // getPath returns the decoded path, which must match the MediaStore row path exactly
            // in getUriByPath.
            return getUriByPath(activity, uri.getPath());
        }
        return null;
    }

    private static List<Uri> getUriForAndroidR(Activity activity, Object... items) {
        List<Uri> uris = new ArrayList<>();
        for (Object item : items) {
            Uri uri = null;
            if (item instanceof String) {
                uri = castStringPathToAndroidRUri(activity, (String) item);
            } else if (item instanceof Uri) {
                uri = castUriToAndroidRUri(activity, (Uri) item);
            } else if (item instanceof URI) {
                uri = castURIToAndroidRUri(activity, (URI) item);
            } else {
                // An item of any other type, including null, ends the loop, so it and every later
                // item are skipped and only the Uris gathered so far are returned.
                return uris;
            }
            // Items that resolve to no Uri are skipped rather than failing the whole call.
            if (uri != null) {
                uris.add(uri);
            }
        }
        return uris;
    }

    private static void deleteOnAndroidR(Activity activity, List<Uri> list) {
        // With nothing resolved no request is shown, so onActivityResult is never called for this
        // attempt.
        if (list.isEmpty()) {
            Logger.t(Tag.TAG).e("deleteOnAndroidR: %s", "uris is null!");
            return;
        }
        try {
            // createDeleteRequest wraps the Uris in a PendingIntent, and starting its IntentSender
            // shows the system confirmation; the answer comes back through onActivityResult with
            // DELETE_REQUEST_CODE. If this throws, the exception is logged and no result is
            // delivered.
            activity.startIntentSenderForResult(MediaStore.createDeleteRequest(activity.getContentResolver(), list).getIntentSender(), DELETE_REQUEST_CODE, null, 0, 0, 0, null);
        } catch (Exception e) {
            Logger.t(Tag.TAG).e(e, "deleteOnAndroidR catch an exception!");
        }
    }

    private static String castStringPath(Activity activity, String path) {
        if (strMatchContentResolverPath(path)) {
            // A content Uri is turned back into a filesystem path, which may be "" when no row is
            // found.
            return castUriToStringPath(activity, Uri.parse(path));
        }
        if (isFileURIPath(path)) {
            try {
                path = castStringToURI(path).getPath();
            } catch (Exception e) {
                Logger.t(Tag.TAG).e(e, "castStringPath catch an exception");
            }
        }
        File file = new File(path);
        // Paths that do not exist, or that name a directory, give null and are dropped by the
        // caller.
        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        return path;
    }

    private static String castUriToStringPath(Context context, Uri uri) {
        // The method starts with "" and keeps it when there is no row or when any step throws, so
        // callers see an empty string rather than null.
        String path = "";
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(isGreaterThanQ() ? cursor.getColumnIndexOrThrow("_display_name") : cursor.getColumnIndexOrThrow("_display_name"));
                String rowPath;
                if (isGreaterThanQ()) {
                    // Here the root is always the primary external storage directory rather than
                    // the row's own volume, followed by "relative_path", which ends in a
                    // separator, and the display name.
                    rowPath = Environment.getExternalStorageDirectory() + File.separator + cursor.getString(cursor.getColumnIndexOrThrow("relative_path")) + displayName;
                } else {
                    rowPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
                Logger.t(Tag.TAG).d("castUriToStringPath path: %s", rowPath);
                path = rowPath;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.t(Tag.TAG).e(e, "castUriToStringPath catch an exception");
        }
        return path;
    }

    private static String castURIToStringPath(URI uri) {
        // Only file-scheme URIs give a path; any other scheme gives null and is skipped.
        if (isFileURIPath(uri.toString())) {
            return uri.getPath();
        }
        return null;
    }

    private static List<String> getPathUnderAndroidR(Activity activity, Object... items) {
        List<String> paths = new ArrayList<>();
        for (Object item : items) {
            String path = null;
            if (item instanceof String) {
                path = castStringPath(activity, (String) item);
            } else if (item instanceof Uri) {
                path = castUriToStringPath(activity, (Uri) item);
            } else if (item instanceof URI) {
                path = castURIToStringPath((URI) item);
            } else {
                // An item of an unsupported type, including null, stops the loop just as in
                // getUriForAndroidR, so later items are not deleted.
                return paths;
            }
            // TextUtils.isEmpty drops both null and "" results, so unresolved items never reach
            // File.delete.
            if (!TextUtils.isEmpty(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * True only when there was something to delete and every file was deleted.
     */
    private static boolean deleteUnderAndroidR(List<String> list) {
        // An empty list starts and stays false, so "nothing to delete" is reported as a failure.
        boolean deleted = !list.isEmpty();
        for (String path : list) {
            File file = new File(path);
            // A path that has vanished or become a directory since it was checked is skipped and
            // does not count against the result.
            if (file.exists() && !file.isDirectory()) {
                boolean ok = file.delete();
                // The &= keeps false once any delete fails; for example, with two files where the
                // first deletes and the second does not, true & false gives false.
                deleted &= ok;
                Logger.t(Tag.TAG).d("deleteUnderAndroidR path: %s, %s", path, Boolean.valueOf(ok));
            }
        }
        return deleted;
    }

    /**
     * Calls the activity's own onActivityResult with DELETE_REQUEST_CODE and -1, which is
     * Activity.RESULT_OK, when the files were deleted, else 0 (Activity.RESULT_CANCELED), so
     * callers handle one result path on every API level. Only a method declared on the activity's
     * concrete class is found; an inherited override is not, and the exception is only printed.
     */
    private static void onDeleteResultUnderR(Activity activity, boolean deleted) {
        try {
            Method declaredMethod = activity.getClass().getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
            // onActivityResult is protected on Activity, so it must be made accessible before it
            // can be invoked from this class.
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(activity, DELETE_REQUEST_CODE, deleted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes files given as String paths, Uri or java.net.URI objects, mixed freely. A null
     * activity or an empty argument list does nothing. Above API 29 the work is a MediaStore
     * delete request the user must confirm. Otherwise files are deleted directly and the outcome is
     * handed back to the activity as that result.
     */
    public static void delete(Activity activity, Object... items) {
        if (activity != null) {
            if (items == null || items.length == 0) {
                return;
            }
            // Above API 29 the user's answer, not this call, decides the outcome, so this method
            // returns before the request is answered.
            if (isGreaterThanQ()) {
                deleteOnAndroidR(activity, getUriForAndroidR(activity, items));
                return;
            }
            // Resolving paths, deleting and reporting run in that order and synchronously, so
            // onActivityResult runs before delete returns.
            onDeleteResultUnderR(activity, deleteUnderAndroidR(getPathUnderAndroidR(activity, items)));
        }
    }
}
