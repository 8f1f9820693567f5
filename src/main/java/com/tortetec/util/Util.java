/*
 * Static helpers and settings: the device address and stream URLs, local DCIM folders for photos
 * and movies, free-space and file-size checks, and media-scanner registration. Several flags are
 * read from SPUtil when the class first loads, so SPUtil.getInstance().init must have run before
 * Util is touched. newFile and checkLocalFolder both work under root_path, and isFileCompile
 * checks a local file against a size given as text.
 */
package com.tortetec.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

public class Util {

    public static final int BLOCKING_LEVEL_VERY_LOW    = 0;
    public static final int BLOCKING_LEVEL_LOW         = 1;
    public static final int BLOCKING_LEVEL_MID         = 2;
    public static final int BLOCKING_LEVEL_HIGH        = 3;
    public static final int BLOCKING_LEVEL_VERY_HIGH   = 4;
    public static final int BLOCKING_LEVEL_ULTRA_HIGH  = 5;
    /**
     * Equals BLOCKING_LEVEL_VERY_LOW; both are 0, so the two cannot be told apart.
     */
    public static final int BLOCKING_LEVEL_NONE        = 0;

    public static final int ASPECTRARIO_BESTFIT       = 0;
    public static final int ASPECTRARIO_FULLSCREEN    = 1;

    public static String device_ip = "192.168.1.254";
    public static String movie_url = "rtsp://192.168.1.254/xxx.mov";
    /**
     * Built from device_ip once at class load; setDeciceIP later changes what getDeciceIP returns
     * but not photo_url or movie_url.
     */
    public static String photo_url = "http://"+ device_ip +":8192";
    public static String root_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static final String TYPE_LIST = "LIST";
    public static final String TYPE_LOCAL = "LOCAL";
    public static String local_photo_path = root_path + "/WisdomEye/PHOTO";
    public static String local_movie_path = root_path + "/WisdomEye/MOVIE";

    public static boolean showPhotoMode = SPUtil.getInstance().getBoolean(PreferenceConstant.DISPLAY_PHOTO_MODE_BOOLEAN, true);
    public static boolean hasCopyFuntion = SPUtil.getInstance().getBoolean(PreferenceConstant.DISPLAY_COPY_FUTION_BOOLEAN,false);
    public static boolean isNationalStandard = SPUtil.getInstance().getBoolean(PreferenceConstant.DISPLAY_FORMAT_ITEM_BOOLEAN,false);
    public static boolean showMemorySpace = SPUtil.getInstance().getBoolean(PreferenceConstant.DISPLAY_MEMORY_SPACE_BOOLEAN,true);
    /**
     * Not read from preferences; these start false on every launch unless other code sets them.
     */
    public static boolean hasChangeMemoryFuntion = false;
    public static boolean hasTFStorageSpaceFuntion = false;
    public static boolean cannotBeDeleted = false;

    public static String getDeciceIP() {
        return device_ip;
    }

    public static void setDeciceIP(String ip) {
        device_ip = ip;
    }

    public static boolean checkLocalFolder() {

        // Rebuilt from root_path instead of using local_photo_path, so reassigning
        // local_photo_path or local_movie_path does not move the folders made here.
        File photo_folder = new File(root_path + "/WisdomEye/PHOTO");
        if (!photo_folder.exists())
            photo_folder.mkdirs();

        File movie_folder = new File(root_path + "/WisdomEye/MOVIE");
        if (!movie_folder.exists())
            movie_folder.mkdirs();

        // True only if both folders exist afterwards; a failed mkdirs shows up only through this
        // result.
        return photo_folder.exists() && movie_folder.exists();
    }

    public static long getAvailableInternalMemorySize(){
        //Free space in the internal data directory.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both counts are held as long before multiplying: 4096-byte blocks times 1,000,000 free
        // blocks gives 4,096,000,000, which would overflow int.
        long blockSizeLong = stat.getBlockSize();
        long availableBlocksLong = stat.getAvailableBlocks();
        return availableBlocksLong*blockSizeLong;
    }

    public static boolean isContainExactWord(String src, String word){
        if(!TextUtils.isEmpty(src)){
            // word is compiled as a regular expression and find matches it anywhere, so "cat" is
            // found in "concatenate" and "." matches any character; a null or empty src returns
            // false.
            Pattern mPattern = Pattern.compile(word);
            return mPattern.matcher(src).find();
        }else {
            return false;
        }
    }

    public static File newFile(String fileName){

        String path;
        // Case-sensitive substring test: "IMG_01.JPG" goes to the photo folder, while "IMG_01.Jpg"
        // or "MOV_01.MP4" go to the movie folder.
        if(fileName.contains("JPG") || fileName.contains("jpg")){
            path = local_photo_path;
        }else{
            path = local_movie_path;
        }

        return new File(path+"/"+fileName);
    }


    public static boolean isFileCompile(Context context , java.io.File file, String realSize){
        // A null size counts as complete; a realSize that is not a decimal number makes
        // Long.valueOf throw NumberFormatException, which is not caught here.
        if(realSize == null){
            return true;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The file's length, as a long, so files of 2 GB and more are measured in full.
            long localSize = file.length();
            Log.e("DownloadAdapter2","localSize:"+localSize+"-size:"+realSize);
            inputStream.close();
            // Compared by value after unboxing: a realSize of "1024" matches a 1024-byte file.
            if(localSize != Long.valueOf(realSize)){
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that cannot be opened is not a complete download.
            return false;
        } catch (IOException e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void scannerDcimFile(File file, Context context) {

        // The scan runs asynchronously; for each path, once indexed, the callback broadcasts a
        // MEDIA_SCANNER_SCAN_FILE intent carrying the returned uri.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,(path, uri) -> {
            Log.e("Util", "onScanCompleted: " + path + " : " + String.valueOf(uri));
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(uri);
            context.sendBroadcast(intent);
        });
    }

    public static void scannerDcimFile(String[] file, Context context) {

        // Same as the File overload but scans every path in the array, with one callback per path.
        MediaScannerConnection.scanFile(context, file, null,(path, uri) -> {
            Log.e("Util", "onScanCompleted: " + path + " : " + String.valueOf(uri));
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(uri);
            context.sendBroadcast(intent);
        });
    }

    /**
     * Wifi Ap connection status
     */
    public enum WIFI_AP_STATE {

        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED

    }

    /**
     * Instance method, unlike the rest of the class; returns the height as the decimal text the
     * retriever reports, or null when the source has no video height.
     */
    public String getVideoHeight(String path){

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        String video_height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return video_height;
    }

}
