package com.tortetec.util;

import android.util.Log;

import java.io.File;

/**
 * File helpers for the local media folders.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Deletes a file, or a folder with everything below it. A missing file is left alone.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "delete failed:" + file.getPath());
        }
    }
}
