/*
 * Counts seconds down on a TextView by reposting one Runnable on a Handler every second until time
 * reaches zero; show starts or restarts it, and stopRun drops every pending post.
 * formatLongToTimeStr stands apart and shares no state.
 */
package com.tortetec.util;

import android.os.Handler;
import android.widget.TextView;

public class CountdownUtils {


    private long time;

    private TextView tvtime1;

    /**
     * Created with no Looper argument, so it posts to the thread that builds this object; that
     * thread must have a Looper, and since run sets text it should be the UI thread.
     */
    Handler handler = new Handler() ;

    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            time--;

            int hour, minute, second;
            int total_second = (int) time;

            // Example: 3725 seconds gives hour 1, minute 62 % 60 = 2, second 5, shown as 01:02:05.
            hour = (total_second / 60) / 60;
            minute = (total_second / 60) % 60;
            second = total_second % 60;

            tvtime1.setText(String.format("%02d",hour) + ":" + String.format("%02d",minute) + ":" + String.format("%02d",second));



            if (time > 0) {
                // 如果计时器正常工作，则每隔1s更新一次
                handler.postDelayed(this, 1000);
            }
        }
    } ;



    /**
     * The first decrement happens one second after the call, so the start value itself is never
     * shown. A countdown still running is replaced, not doubled.
     */
    public void show(long time,TextView tv) {
       this.time=time;
       this.tvtime1=tv;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }


    /**
     * 停止计时器
     */
    public void stopRun() {
        // 删除Handler的所有消息及Runnable
        handler.removeCallbacksAndMessages(null);

    }

    public  String formatLongToTimeStr(Long l) {
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Example: 3725 becomes minute 62 and second 5, then hour 1 and minute 2, returned as
        // 1：2：5 with full-width colons and no zero padding.
        second = l.intValue() ;
        if (second > 60) {
            minute = second/60;         //取整
            second = second%60;         //取余
        }
        if (minute > 60) {
            hour = minute/60 ;
            minute = minute%60 ;
        }
        return (hour +"："+minute+"："+second);
    }

}
