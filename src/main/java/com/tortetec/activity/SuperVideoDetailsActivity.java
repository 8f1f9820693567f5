/*
 * Plays one video from a device URL or from local storage and offers download, share and delete
 * actions depending on where the file lives. onCreate binds the views, reads the intent extras,
 * picks which buttons to show and starts the player asynchronously. Player events drive a
 * repeating device command: play starts it, and a stop with no download running cancels it and
 * closes the page after 30 seconds. A download runs in an AsyncTask that appends the HTTP stream
 * to a local file and reports a percentage to a progress dialog; success is decided by comparing
 * formatted file sizes. cancleFile, downloadFileFromURL, isDowloading and dialog are set by the
 * download button and read later by the cancel, pause and completion paths.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelveren.xplayer.IXMediaPlayer;
import com.pelveren.xplayer.XVideoView;
import com.candid.aian.R;
import com.tortetec.CommonDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.base.BaseActivity;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SuperVideoDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Dialog id handed to showDialog in onPreExecute and matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private String TAG = "SuperVideoDetailsActivity";
    private XVideoView player;
    private boolean isLive;
    private String name;
    private String url;
    private String attr;
    private String path;
    private boolean isLocalFile;
    /**
     * After initData this holds Formatter text, not a byte count, because it is compared with the
     * formatted size of the written file.
     */
    private String videoSize;
    /**
     * Read only by changeButton to choose the visible buttons; nothing here changes it after
     * initData.
     */
    private boolean isExists;
    private ImageView ivShare;
    private ImageView ivDow;
    private ImageView ivDelete;
    private CommonDialog dialog;
    private String type;
    /**
     * Target file of the current download, set by the download button before the task starts; it
     * is deleted on cancel, on failure or on a size mismatch.
     */
    private File cancleFile;
    /**
     * True from the download tap until success or a dialog cancel. It keeps onStop from closing
     * the page, and it makes onPause call cancelDownload.
     */
    private boolean isDowloading;
    private ToastComon toastComon;
    private DownloadFileFromURL downloadFileFromURL;
    ExecutorService executorService;
    /**
     * Both timers are cancelled before either is recreated, so at most one heartbeat timer and one
     * close timer are pending.
     */
    private Timer heartTimer;
    private Timer closeTimer;

    /**
     * 检查设备心跳，成功后开始定时发心跳
     */
    private void jungleHeartBeat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                reply = NVTKitModel.devHeartBeat();
                if (reply != null) {
                    Log.e(TAG, "onCreate发送9983");
                    sendHeartBean();
                }
            }
        }).start();

    }

    /***
     * 每分钟发一次心跳包
     */
    private void sendHeartBean() {
        // Cancelling the close timer here means that a new heartbeat, for example on play after a
        // stop, also aborts a pending 30-second close.
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        heartTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "发送9983");
                NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
            }
        };
        // First run at once, then every 60,000 ms on the timer's own thread.
        heartTimer.schedule(timerTask, 0, 60 * 1000);
    }

    /***
     * 停止心跳包，30秒后关闭页面
     */
    private void removeHeartBean() {
        Log.e(TAG, "取消发送9983");
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        // A cancelled java.util.Timer cannot schedule again, so a new one is created each time.
        closeTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };
        // Single run after 30,000 ms unless sendHeartBean, onPause or another call cancels it
        // first.
        closeTimer.schedule(timerTask, 30 * 1000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_super_video_layout);
        toastComon = ToastComon.createToastConfig();
        Log.e(TAG, "onCreate");
        // Must precede initData, because changeButton and initPlayer use the views bound here.
        initView();
        initData();

    }

    /**
     * Joins folder and fileName and rejects any name whose canonical path leaves the folder. For
     * example "../x.mp4" resolves to the parent folder and throws an IOException, while "clip.mp4"
     * returns the file.
     */
    private static File fileInFolder(String folder, String fileName) throws IOException {
        String base = new File(folder + "/").getCanonicalPath();
        // The trailing separator stops a sibling folder that shares the prefix, such as "movie2"
        // next to "movie", from passing the startsWith check.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        File file = new File(folder + "/" + fileName);
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Called from onPause while a download runs. If the partial file already formats to the
     * expected size, it is kept. Otherwise the file is deleted and the task cancelled. The page
     * closes in both cases.
     */
    private void cancelDownload() {
        InputStream input;
        try {
            input = new FileInputStream(cancleFile);
            int size = input.available();
            input.close();
            String downLoadSize = Formatter.formatFileSize(MyApp.context, size);
            // Both sides are Formatter text, so any byte count that rounds to the same text counts
            // as a complete file.
            if (videoSize.equals(downLoadSize)) {
                finish();
            } else {
                cancleFile.delete();
                downloadFileFromURL.cancel(true);
                finish();
            }
        } catch (FileNotFoundException e) {
            // No file written yet: the download is still stopped and the page closed.
            e.printStackTrace();
            downloadFileFromURL.cancel(true);
            finish();
        } catch (IOException e) {
            // Other I/O errors leave the task running and the page open.
            e.printStackTrace();
        }
    }


    private void initData() {
        executorService = Executors.newSingleThreadExecutor();
        isLive = getIntent().getBooleanExtra("isLive", false);
        Bundle bundle = getIntent().getExtras();
        name = bundle.getString("name");
        videoSize = bundle.getString("size");
        if (!TextUtils.isEmpty(videoSize)) {
            // The "size" extra is a byte count in text form; it is turned into the same
            // human-readable form Formatter gives the downloaded file.
            videoSize = Formatter.formatFileSize(MyApp.context, Long.valueOf(videoSize));
        }
        isExists = bundle.getBoolean("isExists", false);
        url = bundle.getString("url");
        path = bundle.getString("path");
        attr = bundle.getString("attr");
        type = bundle.getString("type");
        // Buttons are set before the player starts, so their visibility does not wait for
        // preparation.
        changeButton(isExists);
        initPlayer();
    }


    private void initView() {
        player = (XVideoView) findViewById(R.id.view_x_player);
        ivDelete = (ImageView) findViewById(R.id.movie_delete);
        ivDow = (ImageView) findViewById(R.id.movie_dow);
        ivShare = (ImageView) findViewById(R.id.movie_share);
        findViewById(R.id.tv_replay).setOnClickListener(this);
        findViewById(R.id.tv_play_location).setOnClickListener(this);
        findViewById(R.id.tv_play_switch).setOnClickListener(this);
        ivDow.setOnClickListener(this);
        // The download button stays disabled until the player reports either prepared or error.
        ivDow.setEnabled(false);
        ivShare.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    private void initPlayer() {
        // init runs before the listeners and the data source are attached.
        player.init(isLive, isLocalFile);
        player.setOnPreparedListener(new IXMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IXMediaPlayer mp) {
                findViewById(R.id.movie_dow).setEnabled(true);
            }
        });
        player.setOnCompletionListener(new IXMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IXMediaPlayer mp) {
                finish();
            }
        });
        player.setOnStopListener(new XVideoView.OnStopListener() {
            @Override
            public void onStop() {
                // A stop during a download leaves the heartbeat running and the page open.
                // Otherwise the heartbeat ends and a 30-second close is scheduled.
                if (!isDowloading) {
                    removeHeartBean();
                }
            }
        });
        player.setOnErrorListener(new IXMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IXMediaPlayer mp, int what, int extra) {
                findViewById(R.id.movie_dow).setEnabled(true);
                return false;
            }
        });
        player.setOnPlayListener(new XVideoView.OnPlayListener() {
            @Override
            public void onPlay() {
                // Each play restarts the heartbeat and so cancels any pending close.
                sendHeartBean();

            }
        });
        // Playback starts as soon as prepareAsync finishes, with no separate play call.
        player.setStartOnPrepared(true);
        player.setTitle(name);
        player.setDataSource(url);
        player.prepareAsync();
        Log.e(TAG, "url:" + url);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_replay) {
            if (player != null) {
                // Reset comes first so the same URL can be set and prepared again.
                player.reset();
                player.setDataSource(url);
                player.prepareAsync();
            }
        } else if (v.getId() == R.id.movie_delete) {
            // 删除
            CustomDialogHint.Builder builder = new CustomDialogHint.Builder(SuperVideoDetailsActivity.this);

            builder.setMessage(R.string.delete_message);
            builder.setTitle(R.string.delete_title);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Local items are deleted straight from the local movie folder. If
                    // fileInFolder rejects the name, nothing is deleted but the page still closes.
                    if ("local".equals(type)) {
                        try {
                            fileInFolder(Util.local_movie_path, name).delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The page closes after 500 ms on the timer thread; the task cancels its
                        // own timer so that thread ends.
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                                // One-shot: ends the timer's thread.
                                timer.cancel();
                            }
                        };
                        timer.schedule(timerTask, 500);

                    } else {

                        // An attr value of "33" blocks the device delete and shows the file_attr
                        // message instead.
                        if ("33".equals(attr)) {
                            toastComon.ToastShow(SuperVideoDetailsActivity.this, Toast.LENGTH_SHORT, getString(R.string.file_attr));
                        } else {
                            if (player != null) {
                                // The player is reset before the delete request goes out on a new
                                // thread.
                                player.reset();
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String enurl = null;
                                    try {
                                        // ISO-8859-1 is a charset every Java platform must
                                        // support, so this catch is not expected to run.
                                        enurl = URLEncoder.encode(path, "ISO-8859-1");
                                        Log.e("path------", path + "  enurl---" + enurl);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    String reply;
                                    try {
                                        reply = NVTKitModel.delFileFromUrl(enurl);
                                        if (reply != null) {
                                            // A non-null reply posts the string "delete" on the
                                            // default EventBus and closes the page. A null reply
                                            // or an exception leaves the page open with no
                                            // message.
                                            EventBus.getDefault().post("delete");
                                            finish();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }).start();

                        }
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else if (v.getId() == R.id.movie_dow) {
            // Sizes that format as "0 M" or "0 B" are reported as a bad file, and no download
            // starts.
            if ("0 M".equals(videoSize) || "0 B".equals(videoSize)) {
                Toast.makeText(MyApp.context, MyApp.context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The target is resolved first, so a rejected name aborts before any state or
                    // timer changes.
                    cancleFile = fileInFolder(Util.local_movie_path, name);
                } catch (IOException e) {
                    Toast.makeText(MyApp.context, MyApp.context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The heartbeat keeps running for the length of the download; isDowloading is set
                // before pausing the player.
                sendHeartBean();
                isDowloading = true;
                player.pause();
                downloadFileFromURL = new DownloadFileFromURL();
                // execute arguments arrive in doInBackground as f_url[0] = URL and f_url[1] = file
                // name.
                downloadFileFromURL.execute(url, name);
            }

        } else if (v.getId() == R.id.movie_share) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            // Builds a file-scheme URI from the local movie folder and the name; the share button
            // shows only when isExists is true.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Util.local_movie_path + "/" + name));
            startActivity(Intent.createChooser(intent, getString(R.string.local_share_video)));
        }
    }

    /**
     * The Activity calls this the first time showDialog is used with an id and reuses the result
     * afterwards, so the dialog field is set once per activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                dialog = new CommonDialog(this);
                dialog.setMessage(name);
                dialog.setTitle(R.string.dowload_title);
                // The dialog is not cancelable, so only its cancel action can stop a download.
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Max 100 matches the percentage published by doInBackground.
                dialog.setMax(100);
                dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                    @Override
                    public void MyOnclick() {
                        // Stops the task, deletes the partial file, clears the flag, then
                        // schedules the 30-second close unless playback starts again.
                        downloadFileFromURL.cancel(true);
                        cancleFile.delete();
                        isDowloading = false;

                        dialog.dismiss();
                        removeHeartBean();
                    }
                });
                dialog.show();
                return dialog;
            default:
                return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume" + isDowloading);
        if (player != null) {
            checkScreenOrientation();
            // Playback resumes every time the page returns to the foreground.
            player.play();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        if (player != null && player.isPlaying()) {
            player.pause();
        }

        // Leaving the page during a download goes through cancelDownload, which always calls
        // finish except on a non-FileNotFound I/O error.
        if (isDowloading) {
            cancelDownload();
        }
        // Both timers are cancelled and cleared, so no heartbeat and no delayed close runs while
        // the page is paused.
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }

        Log.e(TAG, "onPause");


    }

    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        if (player != null) {
            player.onLandscapeOrientation();
        }
        // Landscape hides every action button; portrait restores them through changeButton.
        ivDow.setVisibility(View.GONE);
        ivShare.setVisibility(View.GONE);
        ivDelete.setVisibility(View.GONE);
    }

    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        if (player != null) {
            player.onPortraitOrientation();
        }
        changeButton(isExists);
    }

    /**
     * Local items never show download, and they show delete and share only if the file exists.
     * Remote items that exist show delete and share. Remote items that don't exist show download,
     * and delete unless Util.cannotBeDeleted is set.
     */
    private void changeButton(boolean isExists) {
        if ("local".equals(type)) {
            ivDow.setVisibility(View.GONE);
            ivDelete.setVisibility(isExists ? View.VISIBLE : View.GONE);
            ivShare.setVisibility(isExists ? View.VISIBLE : View.GONE);
        } else {
            if (isExists) {
                ivDow.setVisibility(View.GONE);
                ivDelete.setVisibility(View.VISIBLE);
                ivShare.setVisibility(View.VISIBLE);
            } else {
                ivDow.setVisibility(View.VISIBLE);
                ivDelete.setVisibility(Util.cannotBeDeleted ? View.GONE : View.VISIBLE);
                ivShare.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player and nulling it once lets onResume and onBackPressed skip it
        // afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
        executorService.shutdownNow();
        Log.e(TAG, "onDestroy");

    }

    @Override
    public void onBackPressed() {
        // If the player consumes the back press, the activity stays open.
        if (player != null && player.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Takes the URL and file name as parameters and reports progress as text percentages. Its
     * result is always null.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private String fileName;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On first use showDialog runs onCreateDialog, which assigns the dialog field before
            // setProgress is called.
            showDialog(progress_bar_type);
            dialog.setProgress(0);
        }

        public void deleteFile() {
            File file;
            try {
                if (Util.isContainExactWord(fileName, "JPG")) {
                    file = fileInFolder(Util.local_photo_path, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    file = fileInFolder(Util.local_movie_path, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            Util.checkLocalFolder();
            OutputStream output = null;
            InputStream input = null;
            try {
                fileName = f_url[1];
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Range", "bytes=-");
                connection.connect();

                // getting file length
                int lengthOfFile = connection.getContentLength();
                String pathname;
                // Names that Util.isContainExactWord matches with "JPG" go to the local photo
                // folder; all others go to the local movie folder.
                if (Util.isContainExactWord(fileName, "JPG")) {
                    pathname = fileInFolder(Util.local_photo_path, fileName).getPath();
                } else {
                    pathname = fileInFolder(Util.local_movie_path, fileName).getPath();
                }
                // Append mode is used, so new bytes go after any content the file already has.
                output = new FileOutputStream(pathname, true);
                input = new BufferedInputStream(connection.getInputStream());

                // input stream to read file - with 8k buffer
                byte data[] = new byte[8192];

                long total = 0;
                long start = System.currentTimeMillis();
                long end;
                int speed;
                // Under 10 MiB (10,485,760 bytes) progress is published at most every 50 ms;
                // larger files, or an unknown length of -1, use 500 ms.
                if (lengthOfFile < (10 * 1024 * 1024)) {
                    speed = 50;
                } else {
                    speed = 500;
                }
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per read of up to 8,192 bytes, so cancel(true)
                    // stops the loop at the next chunk.
                    if (isCancelled()) {
                        break;
                    } else {
                        total += count;
                        // writing data to file
                        output.write(data, 0, count);
                        end = System.currentTimeMillis();
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        // Progress is published only when the server reported a length above 0.
                        if ((end - start) >= speed && lengthOfFile > 0) {
                            // Percent of the reported length, e.g. 5,242,880 of 10,485,760 bytes
                            // gives 50. The multiply happens in long, so 100 * total cannot
                            // overflow int.
                            long progress = (int) (100 * total / lengthOfFile);
                            publishProgress("" + progress);
                            Log.e("progress", "" + progress);
                            // The throttle window restarts from the time of the last publish.
                            start = end;
                        }

                    }
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Runs on the background thread: the partial file is removed and the task
                // cancelled; the toast goes to the UI thread. Its text depends on the exception
                // message mentioning a full disk.
                Log.e(TAG, "Error: " + e.getMessage());
                dialog.dismiss();
                cancleFile.delete();
                downloadFileFromURL.cancel(true);
                if (e.toString().contains("No space left on device")) {
                    runOnUiThread(() -> toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.not_enough_space)));
                } else {
                    runOnUiThread(() -> toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.muti_dowload_excepyion)));
                }
            } finally {
                // Closes the streams also when the transfer ended early; a second close does
                // nothing.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The result is ignored by onPostExecute.
            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /***
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread after doInBackground returns normally. A task cancelled in the
            // error path or by the user gets onCancelled instead, so this does not run for it.
            InputStream input;
            try {
                input = new FileInputStream(cancleFile);
                int size = input.available();
                input.close();
                String dowSize = Formatter.formatFileSize(MyApp.context, size);
                // A match shows the success toast, scans the file into the media store, posts
                // "success" on EventBus, clears the flag and closes the page. A mismatch deletes
                // the file and closes the page.
                if (videoSize.equals(dowSize)) {
                    Toast.makeText(getApplicationContext(), R.string.toast_download_success, Toast.LENGTH_SHORT).show();
                    Util.scannerDcimFile(cancleFile, SuperVideoDetailsActivity.this);
                    EventBus.getDefault().post("success");
                    isDowloading = false;
                    finish();
                } else {
                    cancleFile.delete();
                    downloadFileFromURL.cancel(true);
                    finish();
                }
            } catch (FileNotFoundException e) {
                // If the file is missing, the page stays open and no message is shown.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
