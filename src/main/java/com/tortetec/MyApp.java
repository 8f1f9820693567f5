/*
 * The application: a static holder for the state that screens and fragments share (page, movie
 * resolution lists, download and selection flags, exit and foreground flags). onCreate prepares
 * SPUtil before anything touches Util, whose static fields read it, then xUtils, and registers
 * AppFrontBackUtil for the foreground flag.
 */
package com.tortetec;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tortetec.util.AppFrontBackUtil;
import com.tortetec.util.SPUtil;

import org.xutils.x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApp extends Application {
    private static final String TAG = "MyApp";

    /**
     * The application context, assigned in onCreate.
     */
    public static Context context;
    /**
     * Page shown by MainActivity: 0 = movie (VideoFragment), 1 = photo (PhotoSetFragment).
     */
    public static int page = 0;
    /**
     * Movie resolution labels and the device indexes at the same positions, filled by
     * VideoFragment.
     */
    public static List<String> movieList = new ArrayList<>();
    public static List<String> movieIndexList = new ArrayList<>();
    /**
     * Last device status map read by a fragment.
     */
    public static Map<String, String> StatusMap = new HashMap<>();
    /**
     * Tab last chosen in the local file list: "PHOTO" or "MOVIE".
     */
    public static String LOCAL_TYPE_FILE = "MOVIE";
    /**
     * URLs and names of every file put into a download from the camera file list.
     */
    public static List<String> URLIST = new ArrayList<>();
    public static List<String> NAMELIST = new ArrayList<>();
    /**
     * True while the camera file list is downloading files.
     */
    public static boolean isDowloading = false;
    /**
     * True while the camera file list shows its check boxes.
     */
    public static boolean showC = false;
    /**
     * Set by MainActivity when the user leaves with back twice; ConnectionActivity then ends the
     * process on its next resume.
     */
    public static boolean isExit = false;
    /**
     * True while the app is turned away from the front (no activity of the app is started),
     * false while it is in front. The "22" notification returns to MainActivity only while it is
     * false, i.e. while the user sees the app.
     */
    public static boolean isTurnFront = false;

    public static Context getApp() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Util's static fields read SPUtil, so it must be ready before Util is first used.
        SPUtil.getInstance().init(context);
        x.Ext.init(this);
        new AppFrontBackUtil().register(this, new AppFrontBackUtil.OnAppStatusListener() {
            @Override
            public void onFront() {
                Log.e(TAG, "onFront");
                isTurnFront = false;
            }

            @Override
            public void onBack() {
                Log.e(TAG, "onBack");
                isTurnFront = true;
            }
        });
    }
}
