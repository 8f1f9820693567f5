package com.tortetec;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NVTCommand;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

import java.util.List;

/**
 * The device command front under its app name: MyNVTIK's static commands are inherited; this adds
 * the kit instance, the notification listener and the commands only the screens use.
 */
public class NVTKitModel extends MyNVTIK {

    private static final String TAG = "NVTKitModel";

    private static int playMode = 1;
    private static boolean askMenuItemBeforePlay = false;

    /**
     * Keeps the context and handler for the kit, then checks on a background thread that the
     * camera answers a heartbeat; if not, the handler gets "NVTKIT_INIT_INVALID".
     */
    public NVTKitModel(Context context, final Handler handler) {
        mContext = context.getApplicationContext();
        eventHandler = handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NVTCommand.devHeartBeat() == null) {
                    Log.e(TAG, "NVTKIT_INIT_INVALID");
                    if (handler != null) {
                        handler.obtainMessage(INIT_FAIL_CONNECTION_FAIL, "NVTKIT_INIT_INVALID").sendToTarget();
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Opens the camera's notification connection (or keeps the open one) and hands every pushed
     * code to handler as msg.obj text; "-1002" when the connection is lost.
     */
    public static void setWifiEventListener(Handler handler) {
        Log.e("WifiEvent", "set eventHandler");
        NVTCommand.openNotify(handler);
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
    }

    public static void setAskMenuItemBeforePlay(boolean ask) {
        askMenuItemBeforePlay = ask;
    }

    /**
     * Sends cmd with no parameter; returns the reply's Value, else its Status, null on no answer.
     */
    public static String customCommand(String cmd) {
        List<String[]> reply = NVTCommand.send("http://" + Util.getDeciceIP() + "/?custom=1&cmd=" + cmd);
        String value = NVTCommand.field(reply, "Value");
        return value != null ? value : NVTCommand.field(reply, "Status");
    }

    /**
     * 9946 recording memory, 0 EMMC / 1 TF card: the raw Status ("0" = changed).
     */
    public static String changeMemory(int memory) {
        return NVTCommand.status(9946, memory, null);
    }

    /**
     * 9963 encoding type.
     */
    public static String setEnCodingType(int type) {
        return NVTCommand.ok(9963, type, null);
    }

    /**
     * 3024 card status of one memory (0 EMMC, 1 TF card).
     */
    public static String qryCardStatus(int memory) {
        return NVTCommand.value(3024, memory, null);
    }

    /**
     * 3017 space of one memory: free bytes as value, total bytes as total.
     */
    public static ParseResult qryDiskSpace(int memory) {
        return NVTCommand.diskSpace(memory);
    }
}
