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

public class XFileUtil {
    public static final int DELETE_REQUEST_CODE = 110;
    private static final String[] TYPE_AUDIO = {"MP3", "AAC"};
    private static final String[] TYPE_IMAGE = {"JPG", "PNG"};
    private static final String[] TYPE_VIDEO = {"MP4", "MOV", "TS"};

    public static File getFile(Context context, String str) {
        if (!TextUtils.isEmpty(str)) {
            if (strMatchContentResolverPath(str)) {
                return getFile(context, Uri.parse(str));
            }
            if (isFileURIPath(str)) {
                URI uri = null;
                try {
                    uri = castStringToURI(str);
                } catch (Exception e) {
                    Logger.t(Tag.TAG).e(e, "getFile catch an exception");
                }
                if (uri == null) {
                    return new File("");
                }
                return getFile(uri);
            }
            return new File(str);
        }
        throw null;
    }

    public static File getFile(URI uri) {
        return new File(uri);
    }

    public static File getFile(Context context, Uri uri) {
        if (strMatchContentResolverPath(uri.toString())) {
            return new File(castUriToStringPath(context, uri));
        }
        throw new IllegalArgumentException("Uri not file!");
    }

    private static boolean isGreaterThanQ() {
        // 29 is Android Q, so this is true from Android R, API 30, onward.
        return Build.VERSION.SDK_INT > 29;
    }

    private static boolean strMatchContentResolverPath(String str) {
        // This is a prefix test that ignores case. It covers the file, video, images and audio
        // collections alike.
        return str.toLowerCase().startsWith("content://media/external");
    }

    private static boolean isNormalContentResolverPath(String str) {
        return str.toLowerCase().startsWith("content://media/external/file");
    }

    private static boolean isFileURIPath(String str) {
        return str.toLowerCase().startsWith("file://");
    }

    /**
     * This uses contains, not a prefix test, and is case-sensitive, unlike the checks above.
     */
    private static boolean isMediaContentResolverPath(String str) {
        return str.contains("content://media/external/video") || str.contains("content://media/external/images") || str.contains("content://media/external/audio");
    }

    private static String getNameFromPath(String str) {
        return str.substring(str.lastIndexOf("/") + 1);
    }

    /**
     * With no dot, lastIndexOf gives -1, so the whole name becomes the suffix, which then matches
     * no type list.
     */
    private static String getSuffix(String str) {
        return str.substring(str.lastIndexOf(".") + 1);
    }

    /**
     * Spaces are escaped only because URI.create rejects them. Other illegal characters still
     * throw IllegalArgumentException.
     */
    public static URI castStringToURI(String str) throws IllegalArgumentException {
        return URI.create(str.replace(" ", "%20"));
    }

    /**
     * Finds the MediaStore row for an absolute path. Rows are queried by display name only, then
     * the rebuilt full path is compared with str. Above API 29, suffixes outside the TYPE_* lists
     * give null, because only video, image and audio collections are searched.
     */
    private static Uri getUriByPath(Context context, String str) {
        String nameFromPath = getNameFromPath(str);
        String suffix = getSuffix(nameFromPath);
        Uri uri = null;
        String str2 = null;
        String str3;
        if (isGreaterThanQ()) {
            if (Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase())) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                str2 = "_display_name = ?";
            } else if (Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase())) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                str2 = "_display_name = ?";
            } else if (Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase())) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                str2 = "_display_name = ?";
            }
        } else {
            uri = MediaStore.Files.getContentUri("external");
            str2 = "_display_name = ?";
        }
        if (uri != null && !TextUtils.isEmpty(str2)) {
            Cursor query = context.getContentResolver().query(uri, null, str2, new String[]{nameFromPath}, null);
            Uri result = null;
            // Several entries may share the display name; keep only the one whose full path matches
            while (query != null && query.moveToNext()) {
                // Every branch of this nested condition reads the same "_id" column, so the id
                // comes from "_id" whatever the suffix.
                int i = query.getInt(isGreaterThanQ() ? Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase()) ? query.getColumnIndexOrThrow("_id") : Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase()) ? query.getColumnIndexOrThrow("_id") : Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase()) ? query.getColumnIndexOrThrow("_id") : query.getColumnIndexOrThrow("_id") : query.getColumnIndexOrThrow("_id"));
                if (isGreaterThanQ()) {
                    // "relative_path" is relative to the row's own volume, which may be a
                    // removable card, so the root is that volume's directory. "relative_path" ends
                    // in a separator, so the name is appended without one. An example is
                    // "/storage/emulated/0" + "/" + "DCIM/" + "a.mp4". This must match the
                    // caller's path text exactly, or no Uri is found.
                    str3 = context.getSystemService(StorageManager.class).getStorageVolume(MediaStore.Files.getContentUri(query.getString(query.getColumnIndexOrThrow("volume_name")))).getDirectory() + File.separator + query.getString(query.getColumnIndexOrThrow("relative_path")) + nameFromPath;
                } else {
                    str3 = query.getString(query.getColumnIndexOrThrow("_data"));
                }
                Uri uri2 = ContentUris.withAppendedId(uri, i);
                Logger.t(Tag.TAG).d("getContentByPathName relativePath: %s : uri: %s", str3, uri2.toString());
                if (str.equals(str3)) {
                    result = uri2;
                    break;
                }
            }
            if (query != null) {
                query.close();
            }
            return result;
        }
        return null;
    }

    private static Uri castFileUriToMediaUri(Context context, Uri uri) {
        Cursor query = context.getContentResolver().query(uri, null, null, null, null);
        Uri uri2 = null;
        if (query != null && query.moveToFirst()) {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("_id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("_display_name");
            int i = query.getInt(columnIndexOrThrow);
            String string = query.getString(columnIndexOrThrow2);
            String suffix = getSuffix(string);
            Logger.t(Tag.TAG).d("getFileTypeByPathName suffix: %s : %s", string, suffix);
            Uri uri3 = Arrays.asList(TYPE_VIDEO).contains(suffix.toUpperCase()) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
            if (Arrays.asList(TYPE_IMAGE).contains(suffix.toUpperCase())) {
                uri3 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            // Checks run in order video, image, audio, with later matches overwriting earlier
            // ones. The lists do not overlap, so at most one matches.
            if (Arrays.asList(TYPE_AUDIO).contains(suffix.toUpperCase())) {
                uri3 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (uri3 != null) {
                uri2 = ContentUris.withAppendedId(uri3, i);
            }
        }
        if (query != null) {
            query.close();
        }
        return uri2;
    }

    private static Uri castStringPathToAndroidRUri(Activity activity, String str) {
        if (strMatchContentResolverPath(str)) {
            return castUriToAndroidRUri(activity, Uri.parse(str));
        }
        if (isFileURIPath(str)) {
            try {
                str = castStringToURI(str).getPath();
            } catch (Exception e) {
                Logger.t(Tag.TAG).e(e, "castStringPath catch an exception");
            }
        }
        File file = new File(str);
        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        return getUriByPath(activity, str);
    }

    /**
     * Media-specific Uris pass through unchanged; the file-collection form is converted first. Any
     * other Uri yields null and is skipped by the caller.
     */
    private static Uri castUriToAndroidRUri(Activity activity, Uri uri) {
        String uri2 = uri.toString();
        if (isNormalContentResolverPath(uri2)) {
            return castFileUriToMediaUri(activity, uri);
        }
        if (isMediaContentResolverPath(uri2)) {
            return uri;
        }
        return null;
    }

    private static Uri castURIToAndroidRUri(Activity activity, URI uri) {
        if (isFileURIPath(uri.toString())) {
            return getUriByPath(activity, uri.getPath());
        }
        return null;
    }

    /**
     * An argument that is not a String, Uri or URI stops the loop and returns only the Uris
     * gathered so far. Items that resolve to null are dropped silently.
     */
    private static List<Uri> getUriForAndroidR(Activity activity, Object... objArr) {
        List<Uri> arrayList = new ArrayList<>();
        for (Object obj : objArr) {
            Uri uri = null;
            if (obj instanceof String) {
                uri = castStringPathToAndroidRUri(activity, (String) obj);
            } else if (obj instanceof Uri) {
                uri = castUriToAndroidRUri(activity, (Uri) obj);
            } else if (obj instanceof URI) {
                uri = castURIToAndroidRUri(activity, (URI) obj);
            } else {
                return arrayList;
            }
            if (uri != null) {
                arrayList.add(uri);
            }
        }
        return arrayList;
    }

    /**
     * An empty list is only logged, so no request is shown and no result arrives. Failures to
     * launch the request are also just logged.
     */
    private static void deleteOnAndroidR(Activity activity, List<Uri> list) {
        if (list.isEmpty()) {
            Logger.t(Tag.TAG).e("deleteOnAndroidR: %s", "uris is null!");
            return;
        }
        try {
            // The outcome comes back through the activity's onActivityResult with
            // DELETE_REQUEST_CODE.
            activity.startIntentSenderForResult(MediaStore.createDeleteRequest(activity.getContentResolver(), list).getIntentSender(), DELETE_REQUEST_CODE, null, 0, 0, 0, null);
        } catch (Exception e) {
            Logger.t(Tag.TAG).e(e, "deleteOnAndroidR catch an exception!");
        }
    }

    private static String castStringPath(Activity activity, String str) {
        if (strMatchContentResolverPath(str)) {
            return castUriToStringPath(activity, Uri.parse(str));
        }
        if (isFileURIPath(str)) {
            try {
                str = castStringToURI(str).getPath();
            } catch (Exception e) {
                Logger.t(Tag.TAG).e(e, "castStringPath catch an exception");
            }
        }
        File file = new File(str);
        if (!file.exists()) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        return str;
    }

    /**
     * Returns "" on a missing row or any failure, never null. Above API 29 the path is rebuilt
     * from relative_path; earlier it comes from the _data column.
     */
    private static String castUriToStringPath(Context context, Uri uri) {
        String str = "";
        try {
            Cursor query = context.getContentResolver().query(uri, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                String string = query.getString(isGreaterThanQ() ? query.getColumnIndexOrThrow("_display_name") : query.getColumnIndexOrThrow("_display_name"));
                String str2;
                if (isGreaterThanQ()) {
                    str2 = Environment.getExternalStorageDirectory() + File.separator + query.getString(query.getColumnIndexOrThrow("relative_path")) + string;
                } else {
                    str2 = query.getString(query.getColumnIndexOrThrow("_data"));
                }
                Logger.t(Tag.TAG).d("castUriToStringPath path: %s", str2);
                str = str2;
            }
            if (query != null) {
                query.close();
            }
        } catch (Exception e) {
            Logger.t(Tag.TAG).e(e, "castUriToStringPath catch an exception");
        }
        return str;
    }

    private static String castURIToStringPath(URI uri) {
        if (isFileURIPath(uri.toString())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Gives the same early stop on an unknown argument type as getUriForAndroidR. Empty and null
     * paths are dropped.
     */
    private static List<String> getPathUnderAndroidR(Activity activity, Object... objArr) {
        List<String> arrayList = new ArrayList<>();
        for (Object obj : objArr) {
            String str = null;
            if (obj instanceof String) {
                str = castStringPath(activity, (String) obj);
            } else if (obj instanceof Uri) {
                str = castUriToStringPath(activity, (Uri) obj);
            } else if (obj instanceof URI) {
                str = castURIToStringPath((URI) obj);
            } else {
                return arrayList;
            }
            if (!TextUtils.isEmpty(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    /**
     * True only when there was something to delete and every file was deleted.
     */
    private static boolean deleteUnderAndroidR(List<String> list) {
        boolean deleted = !list.isEmpty();
        for (String str : list) {
            File file = new File(str);
            if (file.exists() && !file.isDirectory()) {
                boolean ok = file.delete();
                deleted &= ok;
                Logger.t(Tag.TAG).d("deleteUnderAndroidR path: %s, %s", str, Boolean.valueOf(ok));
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
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(activity, 110, deleted ? -1 : 0, null);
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
    public static void delete(Activity activity, Object... objArr) {
        if (activity != null) {
            if (objArr == null || objArr.length == 0) {
                return;
            }
            if (isGreaterThanQ()) {
                deleteOnAndroidR(activity, getUriForAndroidR(activity, objArr));
                return;
            }
            onDeleteResultUnderR(activity, deleteUnderAndroidR(getPathUnderAndroidR(activity, objArr)));
        }
    }
}
