/*
 * Shows a list of files being copied and drives the CopyModel singleton to copy them one at a
 * time. startCopy registers this adapter as the task listener and starts the file at copyPosition.
 * From then on, onProgress updates that row and, once it reaches 100, waits 500 ms on a Timer
 * before starting the next file or firing CompleteCallback. onError shows a toast for known codes
 * and also fires CompleteCallback. The Context must be an Activity, because the callbacks post
 * their UI work through runOnUiThread.
 */
package com.tortetec.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.candid.aian.R;
import com.tortetec.CopyModel;
import com.tortetec.bean.CopyFileInfo;
import com.tortetec.util.ToastComon;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CopyFileAdapter extends RecyclerView.Adapter<CopyFileAdapter.ViewHolder> implements CopyModel.TaskListener {

    private final String TAG = CopyFileAdapter.class.getSimpleName();
    /**
     * Index of the file currently being copied; onProgress advances it only after a file reaches
     * 100.
     */
    private int copyPosition = 0;
    private Context mContext;                       //上下文对象
    private List<CopyFileInfo> mListData = new ArrayList<>();
    /**
     * Runs the delayed start of the next file off the UI thread.
     */
    private Timer timer;
    private ToastComon mToastComon;

    private CompleteCallback mCompleteCallback;

    public CopyFileAdapter(Context context) {
        this.mContext = context;
        mToastComon = ToastComon.createToastConfig();
        timer = new Timer();
    }

    public void setData(List<CopyFileInfo> data) {
        // Empties and refills the same list instance rather than replacing it, and does not call
        // notify itself. The next run starts again from the first file.
        if (mListData != null && mListData.size() != 0) {
            mListData.clear();
        }
        copyPosition = 0;

        mListData.addAll(data);
        Log.e(TAG, "mListData:" + mListData.toString());

    }



    /**
     * Starts only the file at copyPosition; the later files are started from onProgress.
     */
    public void startCopy() {

        if (mListData != null && mListData.size() > 0) {
            CopyModel copyModel = CopyModel.getInstance();
            copyModel.setTaskListener(CopyFileAdapter.this);
            copyModel.startCopy(mListData.get(copyPosition).getUrl());
            copyModel.qrySchedule();
        }
    }

    public void removeCallback() {
        CopyModel copyModel = CopyModel.getInstance();
        copyModel.removeCallback();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CopyFileInfo info = mListData.get(position);
        // A schedule of 42 sets the bar to 42 and the label to "42%".
        int schedule = info.getSchedule();
        holder.nameTv.setText(info.getName());
        holder.progressBar.setProgress(schedule);
        holder.progressTv.setText(schedule + "%");

    }

    @Override
    public int getItemCount() {
        return mListData != null ? mListData.size() : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Giving every position its own view type means a holder is never reused for a different
        // row.
        return position;
    }


    @Override
    public void onProgress(int progress) {
        // The stored schedule is updated before the refresh is posted, so the rebind reads the new
        // value.
        mListData.get(copyPosition).setSchedule(progress);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(copyPosition);
            }
        });
        // Example with three files: when file 0 reaches 100, file 1 starts 500 ms later. When file
        // 2 reaches 100, 2 < 2 is false, so the completion callback runs instead.
        if (progress == 100) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (copyPosition < mListData.size() - 1) {
                        // The pre-increment moves copyPosition to the next file before its url is
                        // read.
                        CopyModel.getInstance().startCopy(mListData.get(++copyPosition).getUrl());
                    } else {
                        if (mCompleteCallback != null) {
                            // On the UI thread, as onError does.
                            ((Activity) mContext).runOnUiThread(mCompleteCallback::onCompleteCallback);
                        }
                        Log.e(TAG, "拷贝完成");
                    }
                }
            }, 500);

        }
    }

    @Override
    public void onError(int errorCode) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The code is compared as a string, and each listed value shows its own message;
                // any other code shows no toast.
                switch (String.valueOf(errorCode)) {
                    case "9949":
                        mToastComon.ToastShow(mContext, Toast.LENGTH_SHORT, R.string.copy_error_no_file);
                        break;
                    case "9950":
                        mToastComon.ToastShow(mContext, Toast.LENGTH_SHORT, R.string.copy_error_no_SD);
                        break;
                    case "9951":
                        mToastComon.ToastShow(mContext, Toast.LENGTH_SHORT, R.string.copy_error_write_fail);
                        break;
                    case "9952":
                        mToastComon.ToastShow(mContext, Toast.LENGTH_SHORT, R.string.copy_error_full_sd);
                        break;
                }
                // Every error ends the run through the same callback used for normal completion,
                // here on the UI thread.
                if (mCompleteCallback != null) {
                    mCompleteCallback.onCompleteCallback();
                }
            }
        });

    }

    public void setCompleteCallback(CompleteCallback mCompleteCallback) {
        this.mCompleteCallback = mCompleteCallback;
    }

    public interface CompleteCallback {
        void onCompleteCallback();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTv;      // 下载的名字
        private TextView progressTv;  // 已下载的百分比
        private ProgressBar progressBar; // 进度条
        ViewHolder(View view) {
            super(view);
            nameTv = view.findViewById(R.id.down_name);
            progressTv = view.findViewById(R.id.down_current);
            progressBar = view.findViewById(R.id.down_progress);
           // The copy row reuses the download layout but hides its start and cancel controls.
           view.findViewById(R.id.down_start).setVisibility(View.GONE);
            view.findViewById(R.id.down_cancel).setVisibility(View.GONE);
        }
    }


}
