/*
 * Downloads a list of media files with xUtils, at most three at a time, and shows each file's
 * state in a RecyclerView. The files become DownloadListItem rows at construction or through
 * setData. show() then builds or refreshes the adapter and starts one HTTP GET per row, keeping
 * each request handle and a .tmp file path by row index. Each ItemDownloadCallback updates its row
 * and counts it as finished; when the count equals the row count, "finish" is posted on EventBus.
 * Cancelling one row or all rows stops requests and deletes files that fail a size check, and
 * dismiss() resets the state for the next run.
 */
package com.tortetec;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.candid.aian.R;
import com.tortetec.adapter.DownloadAdapter2;
import com.tortetec.bean.DownloadListItem;
import com.tortetec.bean.MediaFile;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadListDailog extends AlertDialog {

    /**
     * Pool size of the shared PriorityExecutor; requests beyond this many wait in its queue.
     */
    private static final int MAX_DOWNLOAD_THREAD = 3;
    private final String TAG = "DownloadListDailog";
    private Context mContext;

    private DownloadAdapter2 mListAdapter;
    private RecyclerView mListView;
    /**
     * One row per MediaFile in the same order as datas, so an index means the same file here, in
     * mHttpHandlerList, in the fileMap keys and in datas.
     */
    private List<DownloadListItem> mListData = new ArrayList<DownloadListItem>();
    /**
     * Entry i is the request for row i, because initListView adds the requests in row order.
     */
    private List<Callback.Cancelable> mHttpHandlerList = new ArrayList<>();

    /**
     * Maps "file_<index>" to that row's .tmp file, e.g. "file_2" for the third row.
     */
    private Map<String, File> fileMap = new HashMap<>();
    private List<MediaFile> datas;
    /**
     * Rows that reached success, failure or cancellation in the current run.
     */
    private int mCounter = 0;

    /**
     * Final and kept across runs, so requests from a new show queue behind any still running from
     * before a dismiss.
     */
    private final Executor executor = new PriorityExecutor(MAX_DOWNLOAD_THREAD, true);
    private ToastComon toastComon;

    public DownloadListDailog(Context context, List<MediaFile> data) {
        super(context);
        mContext = context;
        datas =  data;
        preProcessData(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muti_download);

        toastComon = ToastComon.createToastConfig();
        mListView = findViewById(R.id.down_recycler);
        ((SimpleItemAnimator)mListView.getItemAnimator()).setSupportsChangeAnimations(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        mListView.setLayoutManager(layoutManager);
    }

    private void preProcessData(List<MediaFile> data) {
        // Null or empty input returns at once and leaves the previous rows as they were.
        if(data == null || data.size() == 0)
            return;

        mListData.clear();
        for(int i = 0; i < data.size(); i++) {
            DownloadListItem item = new DownloadListItem(data.get(i));
            mListData.add(item);
        }
    }

    public void setData(List<MediaFile> data) {
        // Ignored while showing, so a running batch keeps its rows and its callback indexes in
        // step.
        if (isShowing()) {
            return ;
        }

        datas = data;
        preProcessData(data);
    }

    private void initListView() {
        // With no rows, no request starts and no "finish" event is ever posted.
        if(mListData == null || mListData.size() == 0)
            return;

        // dismiss nulls the adapter, so the first show after it makes a new one. Each
        // ItemDownloadCallback captures mListAdapter when it is built, which is why the adapter is
        // set before the request loop.
        if(mListAdapter == null) {
            mListAdapter = new DownloadAdapter2(this.getContext(), mListData);
            mListAdapter.setOnDownloadCancelListener(onDownloadCancelListener);
            mListView.setAdapter(mListAdapter);
        }
        else {
            mListAdapter.setData(mListData);
            mListAdapter.notifyDataSetChanged();
        }

        for(int i = 0; i < mListData.size(); i++) {
            MediaFile mediaFile = mListData.get(i).getMediaFile();
            ItemDownloadCallback itemDownloadCallback = new ItemDownloadCallback(i);
            RequestParams params = new RequestParams(mediaFile.getUrl());
            // No resuming and no renaming, so each request writes to exactly the path set below.
            params.setAutoResume(false);
            params.setAutoRename(false);
            // Above Android 10 (API 29) files download into the app's external cache and onSuccess
            // copies them to the public folders; on API 29 and below they go straight to the
            // MediaFile's own path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                params.setSaveFilePath(mContext.getExternalCacheDir() + File.separator + mediaFile.getName());
            }else {
                params.setSaveFilePath(mediaFile.getFilePath());
            }
            params.setExecutor(executor);
            params.setCancelFast(false);
            // x.http().get returns the request handle right away; the work runs on the shared
            // executor.
            Callback.Cancelable cancelable = x.http().get(params, itemDownloadCallback);
            mHttpHandlerList.add(cancelable);

            // Below API 30 the folder is chosen by an uppercase "JPG" in the name: IMG_0001.JPG
            // goes under the photo path, clip.mp4 under the movie path.
            String filePath = "";
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                filePath = mContext.getExternalCacheDir() + File.separator + mediaFile.getName() + ".tmp";
            }else {
                if (mediaFile.getName().contains("JPG")) {
                    filePath = Util.local_photo_path + "/" + mediaFile.getName() + ".tmp";
                }else {
                    filePath = Util.local_movie_path + "/" + mediaFile.getName() + ".tmp";
                }
            }
            // An existing entry for this index is kept, not replaced.
            File file = fileMap.get("file" + "_" + i);
            if (file == null) {
                file = new File(filePath);
                fileMap.put("file" + "_" + i, file);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on the first show, so mListView exists before initListView
        // attaches the adapter and starts downloads.
        initListView();
    }

    /**
     * Clears all per-run state so that the next show starts from index 0. Requests that are still
     * running are not cancelled here; their callbacks see that their run is gone and do nothing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mListAdapter = null;
        mListData.clear();
        mHttpHandlerList.clear();
        fileMap.clear();
        mCounter = 0;
    }


    private DownloadAdapter2.OnDownloadCancelListener onDownloadCancelListener = new DownloadAdapter2.OnDownloadCancelListener() {
        @Override
        public void onCancel(int position) {
            // Positions outside the handle list, for example after dismiss has cleared it, are
            // logged and ignored.
            if(position < 0 || position >= mHttpHandlerList.size()) {
                Log.e(TAG, "Get empty HttpHandler list while canceling download!");
                return ;
            }

            Callback.Cancelable cancelable = mHttpHandlerList.get(position);
            if(cancelable != null) {
                cancelable.cancel();
                File file = fileMap.get("file" + "_" + position);
                if (file != null) {
                    // The file is deleted only when Util.isFileCompile returns false for it with
                    // the size from datas. The map entry is removed either way, so
                    // cancelAllDowload skips this row.
                    if (!Util.isFileCompile(mContext, file, datas.get(position).getSize())) {
                        fileMap.get("file" + "_" + position).delete();
                        Log.e(TAG, "delete file : " + position);
                    }

                    fileMap.remove("file" + "_" + position);
                }
            }
            else {
                Log.e(TAG, "Get null HttpHandler while canceling download!");
            }
        }
    };

    private boolean complete() {
        // With 3 rows, the third outcome from any mix of onSuccess, onError and onCancelled makes
        // this true.
        return mCounter == mListData.size();
    }

    /**
     * Cancels every request first, then checks each row's file that is still in the map.
     */
    public void cancelAllDowload(){
        for(int i = 0; i < mHttpHandlerList.size(); i++) {
            Callback.Cancelable cancelable = mHttpHandlerList.get(i);
            if(cancelable != null) {
                cancelable.cancel();
            }
            else {
                Log.e(TAG, "Get null HttpHandler while canceling download!");
            }
        }

        // Loops over every item index; entries that a single cancel already removed are skipped.
        for (int i = 0; i < mHttpHandlerList.size(); i++) {
            File file = fileMap.get("file" + "_" + i);
            if (file != null) {
                if (!Util.isFileCompile(mContext, file, datas.get(i).getSize())) {
                    fileMap.get("file" + "_" + i).delete();
                    Log.e(TAG, "delete files : " + i);
                }
            }
        }

    }

    /**
     * One per row, tied to its index and to the adapter of the run that created it. Cancelling
     * goes through the handles in mHttpHandlerList, not through this object's own cancel().
     */
    private class ItemDownloadCallback implements Callback.CommonCallback<File>,
            Callback.ProgressCallback<File>, Callback.Cancelable {

        private int index = 0;
        /**
         * Adapter of this callback's run; dismiss() drops it, and a new run makes another one.
         */
        private final DownloadAdapter2 adapter = mListAdapter;
        public ItemDownloadCallback(int index) {
            this.index = index;
        }

        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(DownloadListItem.DOWNLOAD_STATE_PREPARE);
            mListAdapter.notifyItemChanged(index);
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(DownloadListItem.DOWNLOAD_STATE_DOWNLOADING);
            // Multiplying before dividing keeps whole-number precision: 3,000,000 of 12,000,000
            // bytes gives 300,000,000 / 12,000,000 = 25.
            mListData.get(index).setProgress((int) (current * 100 / total));
            mListAdapter.notifyItemChanged(index);
        }

        @Override
        public void onSuccess(File result) {
            if (adapter != mListAdapter) {
                return;
            }
            Util.checkLocalFolder();
            // A result of exactly 128 bytes is counted as a failed download: the row is marked
            // failed and the file deleted.
            if (result != null && result.length() == 128) {
                Log.e(TAG, "onSuccess:128 128异常");
                mListData.get(index).setState(DownloadListItem.DOWNLOAD_STATE_FAILURE);
                mListAdapter.notifyItemChanged(index);
                result.delete();
            }else{
                boolean copied = true;
                // Above API 29 the cached file is copied to the photo folder if its name contains
                // "JPG" or "jpg", otherwise to the movie folder, and then scanned; the cached file
                // is deleted only after a successful copy.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    String fileName = result.getName();
                    long pathCopyResult=0;
                    String filePath;
                    if (fileName.contains("JPG") || fileName.contains("jpg")) {
                        filePath = Util.local_photo_path;
                    }else {
                        filePath = Util.local_movie_path;
                    }
                    try {
                        // try-with-resources closes the output stream before the media scanner is
                        // told about the file.
                        try (FileOutputStream out = new FileOutputStream(filePath+ File.separator + fileName)) {
                            pathCopyResult = Files.copy(result.toPath(), out);
                        }
                        Util.scannerDcimFile(new File(filePath+ File.separator + fileName),mContext);
                        Log.e(TAG, "onSuccess copy: " + pathCopyResult);
                    } catch (IOException e) {
                        // A failed copy (e.g. disk full) marks the row failed, drops the partial
                        // copy and keeps the cached download.
                        e.printStackTrace();
                        copied = false;
                        new File(filePath + File.separator + fileName).delete();
                    }

                    if (copied && result.exists()) {
                        boolean delete = result.delete();
                        Log.e(TAG, "onSuccess result delete: "+delete );
                    }

                }else {
                    // Below API 30 the file is already at its final path, so it is only scanned.
                    Util.scannerDcimFile(result,mContext);
                }
                mListData.get(index).setState(copied ? DownloadListItem.DOWNLOAD_STATE_COMPLETED : DownloadListItem.DOWNLOAD_STATE_FAILURE);
                // Completed rows and rows whose copy failed both show progress 100.
                mListData.get(index).setProgress(100);
                mListAdapter.notifyItemChanged(index);
            }

            // Every outcome increments the counter once, so "finish" is posted after the last item
            // whatever its result. Success is reported only when no item failed.
            mCounter++;
            if(complete()) {
                // Only rows in FAILURE state block the success toast; cancelled rows do not.
                boolean failed = false;
                for (DownloadListItem item : mListData) {
                    failed |= item.getState() == DownloadListItem.DOWNLOAD_STATE_FAILURE;
                }
                if (!failed) {
                    toastComon.ToastShow(getContext(),Toast.LENGTH_SHORT,getContext().getString(R.string.toast_download_success));
                }
                EventBus.getDefault().post("finish");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Logged before the run check, so errors from a dismissed run still reach the log.
            Log.e(TAG, "onError:"+ex.toString());
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(DownloadListItem.DOWNLOAD_STATE_FAILURE);
            mListAdapter.notifyItemChanged(index);
            // Counted like any other outcome, so a failed row never holds back the "finish" event.
            mCounter++;
            if(complete()) {
                EventBus.getDefault().post("finish");
            }
            // A full disk is recognised by the exception text; any other error shows the generic
            // download-error toast. Each failing row shows its own toast.
            if (ex.toString().contains("No space left on device")) {
                toastComon.ToastShow(getContext(),Toast.LENGTH_SHORT, getContext().getString(R.string.not_enough_space));
            }else {
                toastComon.ToastShow(getContext(),Toast.LENGTH_SHORT,getContext().getString(R.string.muti_dowload_excepyion));
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(DownloadListItem.DOWNLOAD_STATE_CANCELLED);
            mListAdapter.notifyItemChanged(index);
            mCounter++;
            if(complete()) {
                EventBus.getDefault().post("finish");
            }
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }
}
