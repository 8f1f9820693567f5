/*
 * Wraps one private SharedPreferences file behind a lazily made singleton. init must be called
 * with a Context before any get or put, each put writes one key and commits it at once, and each
 * getter without a default falls back to an empty string, false, 0 or 0.0f.
 */
package com.tortetec.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SPUtil {

    private static SPUtil mInstance;

    private SharedPreferences sharedPreferences;

    /**
     * The file name is fixed, so every init call, whatever the Context, opens the same
     * preferences.
     */
    private static final String SHARED_PREFERENCE_FILE_NAME = "LuckyCamUserPreference";

    private SPUtil() {
    }

    public static SPUtil getInstance() {
        // Checked again inside the lock so two threads racing on first use still share one
        // instance.
        if (mInstance == null) {
            synchronized (SPUtil.class) {
                if (mInstance == null) {
                    mInstance = new SPUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Must run before anything reads Util, whose static fields call getBoolean when that class
     * loads; until then sharedPreferences is null and every get, put, contains, remove, clear and
     * getAll call throws NullPointerException.
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String var) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, var);
        // commit writes synchronously on the calling thread; the put methods drop its result,
        // while remove and clear return it.
        edit.commit();
    }

    public void putLong(String key, long var) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, var);
        edit.commit();
    }

    public void putInt(String key, int intVar) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, intVar);
        edit.commit();
    }

    public void putBoolean(String key, boolean var) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, var);
        edit.commit();
    }

    public void putFloat(String key, float var) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putFloat(key, var);
        edit.commit();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    /**
     * The boxed default is unboxed for the SharedPreferences call, so a null default throws
     * NullPointerException; getFloat with a Float default works the same way.
     */
    public long getLong(String key, Long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    public float getFloat(String key, Float defValue) {
        return sharedPreferences.getFloat(key, defValue);
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    public boolean remove(String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        return edit.commit();
    }

    public boolean clear() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        return edit.commit();
    }

    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }

}
