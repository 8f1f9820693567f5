/*
 * Shows one photo or video item passed in through intent extras and lets the user download, share
 * or delete it. onCreate reads the extras, sets button visibility through changeButton, and loads
 * the picture with Glide; for http sources a thumbnail request may fill the view until the full
 * image arrives. A confirmed download runs DownloadFileFromURL, which streams the file into the
 * local photo or movie folder (picked by whether the name contains JPG) while a managed progress
 * dialog shows the percent. The cancleFile and downloadFileFromURL fields are shared so the
 * dialog's cancel button and the failure path can stop the task and remove the partial file. Local
 * paths for download and delete are checked with isInFolder, and EventBus is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.candid.aian.R;
import com.tortetec.CommonDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.MarqueeTextView;
import com.tortetec.NVTKitModel;
import com.tortetec.base.BaseActivity;
import com.tortetec.model.GlideApp;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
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

public class GalleryActivity extends BaseActivity {
    private static final String TAG = "GalleryActivity";
    private ProgressDialog pDialog;
    // 进度条类型
    public static final int progress_bar_type = 0;
    private String attr;
    private ImageView back_photo;
    String name;
    String path;
    int position;
    String type;
    /**
     * Progress dialog created in onCreateDialog; the download task resets, updates and dismisses
     * it.
     */
    private CommonDialog dialog;
    String url;
    private MarqueeTextView photoNameTextView;
    private ToastComon mToastComon;
    private ImageView ivDownload;
    private ImageView ivDelete;
    private ImageView ivShare;
    private ProgressDialog pausedialog;
    /**
     * Target path of the current download, set in the download confirm handler before the task
     * starts; it is deleted on cancel or failure and handed to the media scanner on success.
     */
    private File cancleFile;
    private Timer heartTimer;
    /**
     * Task started from the download confirm handler, kept so the dialog cancel button and the
     * failure path in doInBackground can cancel it.
     */
    private DownloadFileFromURL downloadFileFromURL;
    private boolean isLoading = false;
    /**
     * Set once the full image is shown, so a thumbnail that arrives later does not replace it;
     * both Glide callbacks run on the main thread, so a plain field is enough.
     */
    private boolean isFullImageShown = false;

    /**
     * Sends the 9983 command once, on a new thread, and only when NVTKitModel.devHeartBeat()
     * returns non-null; running it off the UI thread keeps onCreate from waiting on both calls.
     */
    private void jungleHeartBeat() {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                if (NVTKitModel.devHeartBeat() != null) {
                    Log.e("GalleryActivity", "发送9983");
                    NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
                }
            }
        });
        thr.start();
    }

    /**
     * Sends the 9983 command at once and then every 60000 ms (one minute) on the Timer's own
     * thread; onDestroy cancels heartTimer when this method has created it.
     */
    private void sendHeartBean() {
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
            }
        }, 0, 60000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Registered here and unregistered in onDestroy; without the unregister the bus would keep
        // a reference to the finished activity.
        EventBus.getDefault().register(this);
        jungleHeartBeat();
        mToastComon = ToastComon.createToastConfig();
        //获取界面id
        photoNameTextView = (MarqueeTextView) findViewById(R.id.photo_name);
        ivDelete = (ImageView) findViewById(R.id.delete_photo);
        ivDownload = (ImageView) findViewById(R.id.download_photo);
        ivShare = (ImageView) findViewById(R.id.share_photo);
        back_photo = (ImageView) findViewById(R.id.back_photo);
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        initClick();
        back_photo.setImageResource(R.mipmap.back);

        //获取参数
        Bundle data = getIntent().getExtras();
        name = data.getString("name");
        url = data.getString("url");
        path = data.getString("path");
        if (null != name) {
            photoNameTextView.setText(name);
        }
        Log.e("url-------", url);
        position = data.getInt("position");
        type = data.getString("type");
        attr = data.getString("attr");
        // The isExists extra, together with type, picks which of delete, share and download are
        // visible.
        changeButton(data.getBoolean("isExists"));

        // For http sources a second request with the 4001 command is started as well. Both
        // requests write into the same ImageView; a thumbnail that arrives after the full image
        // is dropped.
        if (Util.isContainExactWord(url, "http")) {
            GlideApp.with(this)
                    .load(url + "?custom=1&cmd=4001")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if (!isFullImageShown) {
                                imageView.setImageDrawable(resource);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
        // Full image request: skipMemoryCache bypasses the memory cache for this URL while the
        // disk cache is still used, and the flag is set before the drawable is applied.
        GlideApp.with(this)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.placeholder)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        isFullImageShown = true;
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Sets the three action buttons from type and isExists. Examples: type "local" with isExists
     * false hides all three; a non-local item with isExists false shows download, hides share, and
     * shows delete unless Util.cannotBeDeleted is set; any item with isExists true shows delete
     * and share and hides download.
     */
    private void changeButton(boolean isExists) {
        if ("local".equals(type)) {
            ivDownload.setVisibility(View.GONE);
            ivDelete.setVisibility(isExists ? View.VISIBLE : View.GONE);
            ivShare.setVisibility(isExists ? View.VISIBLE : View.GONE);
        } else {
            if (isExists) {
                ivDelete.setVisibility(View.VISIBLE);
                ivShare.setVisibility(View.VISIBLE);
                ivDownload.setVisibility(View.GONE);
            } else {
                ivDelete.setVisibility(Util.cannotBeDeleted ? View.GONE : View.VISIBLE);
                ivShare.setVisibility(View.GONE);
                ivDownload.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // 我们设置的进度条是水平形的
                dialog = new CommonDialog(this);
                dialog.setMessage(name);
                dialog.setTitle(R.string.dowload_title);
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMax(100);
                // Cancel stops the task, whose loop checks isCancelled after each read, removes
                // the partly written cancleFile and closes the dialog.
                dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                    @Override
                    public void MyOnclick() {
                        downloadFileFromURL.cancel(true);
                        cancleFile.delete();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return dialog;
            default:
                return null;
        }
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread for each posted String;
     * only "22" closes this screen, other values are just logged.
     */
    public void onEventMainThread(String s) {

        Log.e("现象2", s + "--");
        if ("22".equals(s)) {
            GalleryActivity.this.finish();
        }

    }

    private void initClick() {
        // Download: after confirmation, starts DownloadFileFromURL with url and name unless the
        // file already exists or the name would resolve outside the target folder.
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
                builder.setMessage(R.string.dowload_message);
                builder.setTitle(R.string.dowload_title);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Non-JPG names are saved in the movie folder, as doInBackground does, so
                        // the check and cancleFile look there.
                        String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
                        File file = new File(folder + "/" + name);
                        cancleFile = new File(folder + "/" + name);
                        // Rejects names such as "../x" whose canonical path leaves the folder.
                        if (!isInFolder(folder, file)) {
                            return;
                        }
                        // An existing file only shows a toast, so the append-mode output stream in
                        // doInBackground always starts on a new file.
                        if (file.exists()) {
                            Toast.makeText(getApplicationContext(), R.string.toast_file_exit, Toast.LENGTH_SHORT).show();
                        } else {
                            downloadFileFromURL = new DownloadFileFromURL();
                            // The task reads these as f_url[0], the source URL, and f_url[1], the
                            // file name.
                            downloadFileFromURL.execute(url, name);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        back_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryActivity.this.finish();
            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isContainExactWord(name, "JPG")) {
                    Intent share_intent = new Intent();
                    share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                    share_intent.setType("image/*");//设置分享内容的类型
                    Uri uri = Uri.parse("file://" + Util.local_photo_path + "/" + name);
                    share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share_intent, getString(R.string.local_share_photo)));
                } else {
                    Intent share_intent = new Intent();
                    share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                    share_intent.setType("video/*");//设置分享内容的类型
                    Uri uri = Uri.parse("file://" + Util.local_movie_path + "/" + name);
                    share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share_intent, getString(R.string.local_share_video)));
                }
            }
        });
        // Delete: local items remove the file on disk and close the screen; other items are
        // deleted on the device through NVTKitModel on a worker thread.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
                builder.setMessage(R.string.delete_message);
                builder.setTitle(R.string.delete_title);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Non-JPG names live in the movie folder, as for download and share.
                        String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
                        File file = new File(folder + "/" + name);

                        // For local items the screen closes even when the file lay outside the
                        // folder and nothing was deleted.
                        if ("local".equals(type)) {
                            if (isInFolder(folder, file)) {
                                file.delete();
                            }
                            GalleryActivity.this.finish();
                        } else {
                            // Runs off the UI thread; the toast inside is posted back through
                            // runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Items whose attr is "33" are refused with a toast and no
                                    // delete request is made.
                                    if (isLockAttr()) {
                                        runOnUiThread(() -> ToastComon.createToastConfig()
                                                .ToastShow(GalleryActivity.this, Toast.LENGTH_SHORT,
                                                        GalleryActivity.this.getString(R.string.choose_lock)));

                                        return;
                                    }
                                    String encodedPath = null;
                                    try {
                                        // If encoding fails, encodedPath stays null and is still passed
                                        // to the delete call.
                                        encodedPath = URLEncoder.encode(path, "ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    //删除
                                    if (NVTKitModel.delFileFromUrl(encodedPath) != null) {
                                        EventBus.getDefault().post("delete");

                                        GalleryActivity.this.finish();
                                    }

                                }
                            }).start();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * True only when attr equals "33"; a null attr gives false.
     */
    private boolean isLockAttr() {
        if ("33".equals(attr)) {
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The separator is added to the base so a folder "/x/photo" does not match
     * "/x/photos/a.JPG". Any IOException during resolution counts as outside.
     */
    private static boolean isInFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads one file: onPreExecute shows the progress dialog on the UI thread, doInBackground
     * streams the bytes and publishes percent values, onProgressUpdate moves the bar, and
     * onPostExecute reports success and closes the screen. AsyncTask skips onPostExecute once
     * cancel has been called.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set from f_url[1] in doInBackground; deleteFile reads it.
         */
        private String fileName;

        /**
         * 下载前显示进度条
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // showDialog must come first, because the dialog field is assigned in onCreateDialog;
            // on a later download the same dialog is reused, and setProgress(0) clears the old
            // bar.
            showDialog(GalleryActivity.progress_bar_type);
            dialog.setProgress(0);
        }

        /**
         * Removes the file named by fileName from the photo or movie folder, and only if it exists
         * and resolves inside that folder.
         */
        public void deleteFile() {
            if (Util.isContainExactWord(fileName, "JPG")) {
                File file = new File(Util.local_photo_path + "/" + fileName);
                if (file.exists() && isInFolder(Util.local_photo_path, file))
                    file.delete();
            } else {
                File file = new File(Util.local_movie_path + "/" + fileName);
                if (file.exists() && isInFolder(Util.local_movie_path, file))
                    file.delete();
            }
        }

        /**
         * 在后台下载文件
         */
        @Override
        protected String doInBackground(String... f_url) {
            Util.checkLocalFolder();
            int count;
            OutputStream output = null;
            InputStream input = null;
            try {
                fileName = f_url[1];
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.setRequestProperty("Range", "bytes=-");
                conection.connect();
                // 文件长度为了展示下载进度
                int lenghtOfFile = conection.getContentLength();

                String pathFullName = "";
                String folder;
                // Same JPG rule as the click handler, so this path matches cancleFile.
                if (Util.isContainExactWord(fileName, "JPG")) {
                    folder = Util.local_photo_path;
                    pathFullName = Util.local_photo_path + "/" + fileName;
                } else {
                    folder = Util.local_movie_path;
                    pathFullName = Util.local_movie_path + "/" + fileName;
                }
                if (!isInFolder(folder, new File(pathFullName))) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // 输出流，以追加方式写入本地文件
                output = new FileOutputStream(pathFullName, true);
                input = new BufferedInputStream(conection.getInputStream());
                byte data[] = new byte[8192];
                long total = 0;
                //上次更新进度的时间
                long lastTime = System.currentTimeMillis();
                // Minimum gap between progress updates in ms: 500 normally, 50 when the reported
                // length is below 10485760 bytes (10 MiB), which includes an unknown length of -1.
                int progressInTime = 500;
                long percent = 0;
                if (lenghtOfFile < 1024 * 1024 * 10) {
                    progressInTime = 50;
                }

                while ((count = input.read(data)) != -1) {
                    // A cancel ends the loop after the current read; the bytes written so far stay
                    // in the file until the cancel handler deletes it.
                    if (isCancelled()) {
                        break;
                    }
                    total = total + count;// 每次循环给total加上每次读取的数据大小，从而可以显示文件下载进度
                    // 输出文件
                    output.write(data, 0, count);
                    long currsntTime = System.currentTimeMillis();
                    // Progress is shown only when the content length is known (above 0).
                    if (currsntTime - lastTime >= progressInTime && lenghtOfFile > 0) {
                        // Example: 5242880 of 10485760 bytes gives 50.
                        percent = (int) (total * 100 / lenghtOfFile);
                        publishProgress("" + percent);
                        Log.e("progress", "" + percent);
                        lastTime = currsntTime;
                    }
                }

                output.flush();
                output.close();
                input.close();
                return null;

            } catch (Exception e) {
                // Any failure, including a name rejected by the folder check above, closes the
                // dialog, deletes cancleFile and cancels the task so onPostExecute does not run.
                Log.e("GalleryActivity", "Error: " + e.getMessage());
                dialog.dismiss();
                cancleFile.delete();
                downloadFileFromURL.cancel(true);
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
            return null;

        }

        /**
         * Values are percent strings from publishProgress, 0 to 100, matching setMax(100) in
         * onCreateDialog.
         */
        protected void onProgressUpdate(String... progress) {
            // 设置进度条的百分比
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * 下载完成后提示并关闭页面
         */
        @Override
        protected void onPostExecute(String file_url) {
            // Reached only for a download that was not cancelled.
            Toast.makeText(getApplicationContext(), R.string.toast_download_success, Toast.LENGTH_SHORT).show();
            // Posts "success" to every subscriber of String events before this screen closes.
            EventBus.getDefault().post("success");
            // Adds the saved file to the media index.
            Util.scannerDcimFile(cancleFile, GalleryActivity.this);
            GalleryActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // heartTimer is set only by sendHeartBean, so it may be null here.
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
    }
}
