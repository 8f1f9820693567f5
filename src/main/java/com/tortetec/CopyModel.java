/*
 * Process-wide singleton that sends a copy command and then polls for the copy state once a
 * second. The command and each poll run on one single-thread executor, so they run in the order
 * submitted and off the thread that owns the Handler. The polling loop itself is timed by a
 * Handler that reposts a runnable. Each reply is parsed as an integer and sent to the TaskListener
 * as progress or as an error; other values are ignored. Listener methods are called on the
 * executor thread.
 */
package com.tortetec;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CopyModel {
    private String TAG = "CopyModel";

    private static CopyModel mCopyModel;
    /**
     * Handler() binds to the current thread's looper, so the first getInstance call must happen on
     * a thread that has one.
     */
    private Handler  mHandler = new Handler();
    private TaskListener mTaskListener;
    private ExecutorService single = Executors.newSingleThreadExecutor();

    public static CopyModel getInstance(){

        if(mCopyModel == null){
            synchronized (CopyModel.class){

                if(mCopyModel == null){

                    mCopyModel = new CopyModel();
                }
            }
        }

        return mCopyModel;
    }

    public void startCopy(final String cmd){
        single.execute(new Runnable() {
            @Override
            public void run() {
                // Null or empty commands are dropped; otherwise a fixed query string is appended
                // before sending.
                if (!TextUtils.isEmpty(cmd)) {
                    Log.e(TAG, "CMD:"+cmd);
                    NVTKitModel.customFunctionForCommand(cmd + "?custom=1&cmd=9949&par=" + 1);
                }
            }
        });

    }

    /**
     * Reposts itself after each run, so a new query is queued every 1000 ms until removeCallback;
     * device calls slower than that wait in line on the executor.
     */
    private Runnable  mRunnable = new Runnable() {
        @Override
        public void run() {
            qryScheduleInternal();
            mHandler.postDelayed(this, 1000);
        }
    };

    public void qrySchedule(){

        // Each call posts the same runnable again, adding another loop; removeCallbacks clears
        // every pending post of it.
        mHandler.post(mRunnable);
    }
    public void removeCallback(){

        mHandler.removeCallbacks(mRunnable);
    }


    // Asks the device for the copy state: 1-100 is the progress, 9949-9952 are error codes.
    private void qryScheduleInternal(){

        single.execute(new Runnable() {
            @Override
            public void run() {
                String scheduleResult = NVTKitModel.customCommand("9948");
                Log.e(TAG, "scheduleResult:"+scheduleResult);
                if (scheduleResult != null){
                    int progress = Integer.parseInt(scheduleResult);
                    if (0 < progress && progress <= 100 && mTaskListener!=null){
                        mTaskListener.onProgress(progress);
                    }else{
                        // Examples: 57 gives onProgress(57), 9950 gives onError(9950), and 0, 150
                        // or 9948 call nothing.
                        if (9948 < progress && progress < 9953 && mTaskListener != null){
                            mTaskListener.onError(progress);
                        }
                    }
                }
            }
        });

    }

    public interface  TaskListener{

        void onProgress(int progress);

        void onError(int error);
    }

    public void setTaskListener(TaskListener mTaskListener) {
        this.mTaskListener = mTaskListener;
    }

}
