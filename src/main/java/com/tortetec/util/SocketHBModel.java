package com.tortetec.util;

import android.os.Handler;
import android.util.Log;

/**
 * Heartbeat towards the camera: sends 3016 every few seconds on its own thread. The handler gets
 * "SocketHBModel on" when the camera stops answering (the screens treat it as a lost connection)
 * and "SocketHBModel off" when the heartbeat is stopped.
 */
public class SocketHBModel {

    private static final String TAG = "SocketHBModel";

    private static final long PERIOD_MS = 5000;

    private final Handler mHandler;
    private boolean running;

    public SocketHBModel(Handler handler) {
        mHandler = handler;
    }

    public void startSocketHB() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        NVTCommand.setHBCallback(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning()) {
                    if (NVTCommand.devHeartBeat() == null) {
                        lost();
                        return;
                    }
                    try {
                        Thread.sleep(PERIOD_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG).start();
    }

    public void stopSocketHB() {
        end("off");
    }

    /**
     * The camera did not answer a heartbeat.
     */
    void lost() {
        end("on");
    }

    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void end(String state) {
        if (!running) {
            return;
        }
        running = false;
        Log.e(TAG, TAG + " " + state);
        if (mHandler != null) {
            mHandler.obtainMessage(0, TAG + " " + state).sendToTarget();
        }
    }
}
