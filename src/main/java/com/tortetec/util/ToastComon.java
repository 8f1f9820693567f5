/*
 * Keeps one app-wide ToastComon, made by the first createToastConfig call, whose single Toast
 * field the three show methods reuse or replace. getShortToast makes a plain toast once and
 * afterwards gives the same Toast a new view. The CharSequence ToastShow inflates
 * toast_comment_item into the kept Toast, while the resource-id ToastShow cancels and recreates it
 * every time. Both ToastShow methods set white text and place the toast at the bottom centre, 200
 * pixels up.
 */
package com.tortetec.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.candid.aian.R;

public class ToastComon {

    private ToastComon() {

    }

    private static ToastComon toastComon;

    /**
     * Keeps the Context it was first built with; later calls to getShortToast or the CharSequence
     * ToastShow reuse it even when given another Context.
     */
    private Toast toast;

    public static ToastComon createToastConfig() {

        if (toastComon == null) {
            toastComon = new ToastComon();
        }
        return toastComon;

    }

    public void getShortToast(Context context, CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            // From the second call on, the message goes into a bare LinearLayout and TextView
            // built here, not the standard toast layout the first call used.
            LinearLayout linearLayout = new LinearLayout(context);
            TextView tv = new TextView(context);
            tv.setText(message);
            linearLayout.addView(tv);
            toast.setView(linearLayout);
        }

        toast.show();
    }

    public void ToastShow(Context context, int ToastTime, CharSequence message) {
        if (toast == null) {
            toast = new Toast(context);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.toast_comment_item, null);
        TextView text = (TextView) view.findViewById(androidx.media.R.id.text);
        text.setText(message);
        text.setTextColor(context.getResources().getColor(R.color.white));
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(ToastTime);
        toast.setView(view);
        toast.show();
    }

    public void ToastShow(Context context, int ToastTime, int message) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_comment_item, null);
        TextView text = (TextView) view.findViewById(androidx.media.R.id.text);
        text.setText(context.getResources().getText(message));
        text.setTextColor(context.getResources().getColor(R.color.white));
        text.setTextColor(context.getResources().getColor(R.color.white));
        // A new toast is made on every call, unlike the CharSequence overload; the one still
        // showing is cancelled, so the new message replaces it instead of queueing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast= new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(ToastTime);
        toast.setView(view);
        toast.show();
    }

}
