/*
 * Turns the phone's Wi-Fi radio and hotspot on or off through the WifiManager, which is fetched
 * from the application context on every call. Both public methods catch any exception, log it
 * under TAG and return false, so a caller only ever gets a boolean back.
 */
package com.tortetec.wifiConnect;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tortetec.MyApp;

import java.lang.reflect.Method;

/**
 * Switches the phone's Wi-Fi and hotspot through the app's WifiManager.
 */
public class WifiAPUtil {

    private static final String TAG = "WifiAPUtil";

    private static WifiManager wifiManager() {
        return (WifiManager) MyApp.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Calls the hidden WifiManager.setWifiApEnabled; false when it is missing or refuses.
     */
    public static boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            WifiManager manager = wifiManager();
            // If the platform has no public method with this name and these parameter types,
            // getMethod throws NoSuchMethodException, and the catch turns that into false.
            Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(manager, wifiConfig, enabled);
        } catch (Exception e) {
            Log.e(TAG, "setWifiApEnabled " + e);
            return false;
        }
    }

    public static boolean setWifiEnabled(boolean enable) {
        try {
            return wifiManager().setWifiEnabled(enable);
        } catch (Exception e) {
            Log.e(TAG, "setWifiEnabled " + e);
            return false;
        }
    }
}
