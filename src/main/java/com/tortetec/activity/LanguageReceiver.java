/*
 * On each broadcast it queues new ProfileItem().get_pofile() on a single-thread executor, so the
 * work runs off the main thread and the calls of one receiver instance run one at a time;
 * exceptions are printed and dropped.
 */
package com.tortetec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortetec.bean.ProfileItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LanguageReceiver extends BroadcastReceiver {
    ExecutorService single = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("jason", " LanguageReceiver onReceive");
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new ProfileItem().get_pofile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }
}
