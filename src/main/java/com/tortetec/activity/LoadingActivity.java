/*
 * Shows a loading screen for one second, then starts ConnectionActivity and finishes; a launch
 * that only brings an existing task to the front closes it at once.
 */
package com.tortetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.candid.aian.R;

public class LoadingActivity extends Activity {
    /*
     * 延时启动定时器
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent it = new Intent();
            it.setClass(getApplicationContext(), ConnectionActivity.class);
            startActivity(it);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags()
                & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_loading);
        // onDestroy removes this pending message, so leaving within the second does not open
        // ConnectionActivity.
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
