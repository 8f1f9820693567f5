/*
 * Wraps a click handler so a subclass's onNoDoubleClick runs at most once per two seconds; clicks
 * inside that window show a short toast instead.
 */
package com.tortetec.util;

import android.view.View;
import android.widget.Toast;

import com.candid.aian.R;
import com.tortetec.MyApp;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * Starts at 0, so the first click passes; only accepted clicks move it, so rejected clicks
     * never extend the wait.
     */
    private long lastClickTime = 0;

    private ToastComon mToastComon = ToastComon.createToastConfig();

    /**
     * Click event triggered when the control is clicked
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        //设置了一个时间间隔点击方法
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        } else {
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.qucik_opera);
        }

    }

    protected abstract void onNoDoubleClick(View v);

}
