/*
 * Shows a progress dialog with a title, message, progress bar, bold percent label and cancel
 * button, all from a custom layout inflated in onCreate. Setters called before onCreate keep their
 * values in fields, because the views are still null then. onCreate finds the views and replays
 * those stored values. After that, setMax and setProgress write straight to the ProgressBar and
 * post an empty message to a Handler, which rebuilds the percent label from the bar's own progress
 * and max. Cancel-button clicks go to the MyOnClickListener given through setOnClickCancel.
 */
package com.tortetec;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.candid.aian.R;

import java.text.NumberFormat;

public class CommonDialog extends AlertDialog {
    private String TAG = "CommonProgressDialog";

    /**
     * Progress saved by setProgress before the bar exists; onCreate replays it only when above
     * zero.
     */
    private int mProgressVal;
    private Handler mViewUpdateHandler;

    private Button button;
    private TextView tvTitlle;
    private CharSequence mTitle;

    private ProgressBar mProgress;
    private TextView mProgressPercent;
    private String mProgressNumberFormat;
    private NumberFormat mProgressPercentFormat;

    /**
     * Max saved by setMax before onCreate; a stored 0 or negative is not replayed, so the layout's
     * own max stays.
     */
    private int mMax;
    private TextView mProgressMessage;
    private CharSequence mMessage;



    public CommonDialog(Context context) {

        super(context);
        initFormats();
    }

    public void setClick(){

        // The listener field is read at click time, so setOnClickCancel may be called before or
        // after onCreate.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                listener.MyOnclick();
            }
        });

    }

    MyOnClickListener listener;
    public void setOnClickCancel(MyOnClickListener listener){

        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dow_progress_dialog);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgressPercent = (TextView) findViewById(R.id.progress_percent);
        mProgressMessage = (TextView) findViewById(R.id.message);
        tvTitlle = (TextView) findViewById(R.id.hint_title);

        button = (Button) findViewById(R.id.cancel_button);
        setClick();

        // A Handler built without a Looper argument binds to the looper of the thread running
        // onCreate. Every message, whatever its what value, rebuilds the label: progress 50 of max
        // 200 gives 0.25, which the percent format with no fraction digits shows as "25%" in an
        // English locale.
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                int progress = mProgress.getProgress();
                int max = mProgress.getMax();
                double dProgress = progress;
                double dMax = max;

                if (mProgressPercentFormat != null) {
                    double percent = dProgress / dMax;
                    SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
                    tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mProgressPercent.setText(tmp);
                } else {
                    mProgressPercent.setText("");
                }
            }
        };

        // Posts one update so the label matches the layout's starting values before the stored
        // values below are applied.
        onProgressChanged();


        // The stored message and title go to the custom views now that they exist, since the
        // overridden setters below no longer store them.
        if (mMessage != null) {
            setMessage(mMessage);
        }
        if (mTitle != null) {
            setTitle(mTitle);
        }
        // Max is restored before progress because ProgressBar clamps progress to its max, so a
        // stored progress above the layout's default max would otherwise be cut down.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mProgressVal > 0) {
            setProgress(mProgressVal);
        }


    }


    public void setProgressStyle(int style) {
    }

    /**
     * Runs from the constructor, so the percent format is ready before any Handler message;
     * fraction digits are set to 0 to show whole percents.
     */
    private void initFormats() {
        mProgressNumberFormat = "%1.2fM/%2.2fM";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Only valid after onCreate, which creates the Handler; setMax and setProgress ensure this by
     * checking mProgress first.
     */
    private void onProgressChanged() {
            mViewUpdateHandler.sendEmptyMessage(0);

    }


    /**
     * Returns the bar's max once the views exist, otherwise the value stored for later.
     */
    public int getMax() {
        if (mProgress != null) {
            return mProgress.getMax();
        }
        return mMax;
    }

    public void setMax(int max) {
        if (mProgress != null) {
            mProgress.setMax(max);
            onProgressChanged();
        } else {
            mMax = max;
        }

    }

    /**
     * Has an effect only after onCreate; unlike the other setters, it stores nothing to replay.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (mProgress != null) {
            mProgress.setIndeterminate(indeterminate);
        } 
    }




    public void setProgress(int value) {
        if (mProgress != null) {
            mProgress.setProgress(value);
            onProgressChanged();
        } else {
            mProgressVal = value;
        }


    }


    /**
     * Writes to the layout's own message view instead of the AlertDialog one; before onCreate the
     * text is held in mMessage.
     */
    @Override
    public void setMessage(CharSequence message) {
        if (mProgressMessage != null) {
            mProgressMessage.setText(message);
        } else {
            mMessage = message;
        }
    }


    /**
     * Writes to the layout's title view; before onCreate the text is held in mTitle.
     */
    @Override
    public void setTitle(CharSequence title) {

        if (tvTitlle != null) {

            tvTitlle.setText(title);
        } else {
            mTitle = title;
        }
    }

    @Override
    public void dismiss() {

        super.dismiss();

    }


    public interface  MyOnClickListener{

        void MyOnclick();
    }

}
