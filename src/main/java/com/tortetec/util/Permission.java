package com.tortetec.util;

import android.Manifest;

/**
 * Permission names the screens request, grouped the way BaseActivity.permissionPopup takes them.
 */
public class Permission {

    public static final class Group {
        /**
         * Reading and writing the DCIM folders where downloads are kept.
         */
        public static final String[] STORAGE = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
