/*
 * Key names for values kept in SharedPreferences through SPUtil; the suffix of each name gives the
 * type stored under it.
 */
package com.tortetec.util;

public interface PreferenceConstant {

    String PERMISSION_GRANTE_KEY_BOOLEAN               =   "grante_permission";
    String USER_PRIVACY_TYPE_KEY_BOOLEAN               =   "user_privacy_grante";
    String PERMISSION_FIRST_OPEN_STRORAGE_KEY_BOOLEAN  =   "permission_first_storage_open";
    String PERMISSION_FIRST_OPEN_LOCATION_KEY_BOOLEAN  =   "permission_first_location_open";
    String TIME_SYNC_TYPE_KEY_STRING                   =   "time_sync_type";
    /**
     * Util reads these four DISPLAY keys with getBoolean once, when its class loads, so a later
     * write is not seen there until something reassigns Util's matching field.
     */
    String DISPLAY_PHOTO_MODE_BOOLEAN                  =   "display_photo_mode";
    String DISPLAY_COPY_FUTION_BOOLEAN                 =   "display_copy_funtion";
    String DISPLAY_COPY_FUTION_FORMAT_BOOLEAN          =   "display_copy_format_funtion";
    String DISPLAY_FORMAT_ITEM_BOOLEAN                 =   "display_format_item";
    String DISPLAY_MEMORY_SPACE_BOOLEAN                =   "display_memory_space";



}
