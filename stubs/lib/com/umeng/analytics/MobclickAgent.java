// Stand-in for the Umeng analytics SDK's agent (com.umeng.analytics), not served by any registry.
// It records and sends nothing; the calls are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onKillProcess(Context context) {
        Log.e(TAG, "onKillProcess");
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.e(TAG, "setCatchUncaughtExceptions:" + enabled);
    }
}
