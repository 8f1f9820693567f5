/*
 * Shows the entries of a remote album as list rows and runs the download of one file at a time.
 * Each row shows name, time, size, a lock icon, an optional checkbox and a download button.
 * getView binds each row and wires its buttons. A click builds a CommonDialog and starts a
 * DownloadFileFromURL task that streams the item URL into the local photo or movie folder; movie
 * clicks also start a timer that repeats every minute. The single active download lives in shared
 * fields (dialog, cancleFile, videoSize, isDowloading, dowFail, downloadFileFromURL, heartTimer),
 * so each new click replaces them. Selection is kept in checkMap by row position, and a background
 * thread started by the constructor drains a queue of positions and Runnables until release().
 */
package com.tortetec.adapter;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.candid.aian.R;
import com.tortetec.CommonDialog;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.bean.ListItem;
import com.tortetec.model.GlideApp;
import com.tortetec.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlbumListAdapter extends BaseAdapter {
    public CommonDialog dialog;
    /**
     * Rows currently shown. setNewData replaces them, and getView, the click handlers and the
     * loader thread all index them by position.
     */
    private ArrayList<ListItem> listData = new ArrayList<>();
    /**
     * Per-row media info maps, read by position in getView under the key "String". The resolution
     * and duration views are only touched while this list is non-empty.
     */
    private List<HashMap<String, String>> list = new ArrayList<>();
    private Context context;
    private boolean isItemEnable = true;
    private boolean showCh = false;
    ListItem listItem;
    /**
     * Local target of the latest download click. The cancel handlers, cancelFile() and
     * onPostExecute delete it or check its size.
     */
    private File cancleFile;
    /**
     * Holds only the lock state of the row bound last by getView, not that of any particular row.
     */
    private boolean isLock = false;
    /**
     * Set by doInBackground when the transfer throws, and reset on every download click. While it
     * is true, onPostExecute skips the success path.
     */
    private boolean dowFail = false;
    /**
     * Date headers built by paixu, one per position. A null entry hides the header for that row.
     */
    List<String> strs = new ArrayList<>();
    /**
     * Read by the loader thread, which does not take work from the queue while this differs from
     * SCROLL_STATE_IDLE.
     */
    private int mScrollingState = SCROLL_STATE_IDLE;

    /**
     * Item of the row getView is binding now; each call overwrites it. This is why the click
     * handlers re-read listData through the position tag.
     */
    private ListItem newsItem;
    // 是否在下载
    private boolean isDowloading;
    /**
     * Formatted size text of the movie being downloaded. It is compared with the formatted size of
     * the local file to decide whether the copy is complete.
     */
    private String videoSize;
    private DownloadFileFromURL downloadFileFromURL;

    /**
     * Timer from sendHeartBean. It is cancelled when a movie download finishes, fails the size
     * check or is cancelled.
     */
    private Timer heartTimer;

    /**
     * Creates a new Timer that fires at once and then every 60 000 ms, sending a fixed custom
     * command through NVTKitModel on the timer thread. Each call replaces heartTimer, so only the
     * newest timer can be cancelled through the field.
     */
    private void sendHeartBean() {
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "发送9983");
                NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
            }
        }, 0, 60 * 1000);
    }

    /**
     * Fills strs with one entry per time that has a non-space run. The entry is the first token of
     * the time, or null if that token already appeared. Example: times "A 10:00", "A 11:00", "B
     * 09:00" give ["A", null, "B"], so getView shows a header only on the first row of each group.
     */
    public void paixu(ArrayList<ListItem> listData1) {
        List<String> strList = new ArrayList<>();
        // Reset first, so an empty input leaves strs empty and getView skips header handling.
        strs = new ArrayList<>();
        if (listData1.size() != 0) {
            // 取时间中的日期部分
            for (int i = 0; i < listData1.size(); i++) {
                String name = listData1.get(i).getTime();
                // [^ ]+ matches the first run of non-space characters. A time with no such run
                // adds nothing, so strList can be shorter than listData1.
                Matcher matcher = Pattern.compile("[^ ]+").matcher(name);
                if (matcher.find()) {
                    strList.add(matcher.group(0));
                }
            }

            for (String str : strList) {
                // Repeats become null but are still added, keeping strs aligned with strList.
                // Because strs holds the earlier first occurrences, every later repeat is caught.
                if (strs.contains(str))
                    str = null;
                strs.add(str);
                Log.e("排序", "str:" + str);
            }
        }

    }

    /**
     * All rows share one flag. enableItem turns it on, and getView uses it to enable or disable
     * the download buttons too.
     */
    @Override
    public boolean isEnabled(int position) {
        return isItemEnable;
    }

    /**
     * 显示选择
     */
    public void showCheck() {
        // getView decides checkbox visibility from the global MyApp.showC, not from showCh. Any
        // other code writing that global therefore changes these rows as well.
        showCh = true;
        MyApp.showC = true;
    }

    /**
     * 隐藏选择
     */
    public void noShowCheck() {
        // Clearing the global makes the next bind of every row hide its checkbox and reset
        // checkMap.
        showCh = false;
        MyApp.showC = false;
    }

    //保存CheckBox的状态
    private Map<Integer, Boolean> checkMap = new HashMap<>();
    /**
     * Receives the whole mCheckedData list after each user toggle. setOnCheckedDataListener keeps
     * the first listener only.
     */
    private OnCheckedDataListener mOnCheckedDataListener;
    /**
     * Items in the order the user checked them. Unchecking removes the first equal item.
     */
    private List<ListItem> mCheckedData = new ArrayList<>();
    /**
     * Loop condition of the loader thread; release() sets it false.
     */
    private volatile boolean bRunning = true;
    /**
     * One worker thread runs the loader loop. The loop does not return while bRunning is true, so
     * any later task given to this executor waits behind it. release() shuts it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Queue of row positions (Integer) and Runnables consumed by the loader. release() sets it to
     * null.
     */
    private LinkedBlockingDeque<Object> linkedBlockingDeque = new LinkedBlockingDeque<>();
    /**
     * While true, the loader does not take from the queue. The loop sets it back to false after
     * each handled entry.
     */
    private AtomicBoolean mIsStartLoading = new AtomicBoolean(false);

    /**
     * Caches the row's child views so a recycled convertView skips findViewById. It is stored as
     * the row's tag.
     */
    public class ViewHolder {
        TextView headlineView;
        TextView time;
        TextView type_time;
        ImageView imageView;
        TextView tv_size;    //item中显示文件大小的TextView
        CheckBox showChoose;
        ImageView dowMovie;
        ImageView dowPhoto;
        ImageView ivLock;
        TextView reslution;
        TextView movie_time;
    }

    /**
     * Marks every current position unchecked. getView calls it on each bind outside selection
     * mode, so leaving that mode clears all checks.
     */
    public void initMap() {
        for (int i = 0; i < listData.size(); i++) {
            checkMap.put(i, false);
        }
    }

    // 全部选择
    public void checkedAll() {
        // mCheckedData and the listener get the whole list, as a tick of every box would give.
        for (int i = 0; i < listData.size(); i++) {
            checkMap.put(i, true);
        }
        mCheckedData.clear();
        mCheckedData.addAll(listData);
        if (mOnCheckedDataListener != null) {
            mOnCheckedDataListener.checkedData(mCheckedData);
        }
        notifyDataSetChanged();
    }

    /**
     * Positions missing from the map are shown unchecked by getView.
     */
    public void clearCheckedMap() {
        checkMap.clear();
    }

    /**
     * 允许item可点击
     */
    public void enableItem() {
        isItemEnable = true;
        notifyDataSetChanged();
    }

    /**
     * listData is still empty, so initMap adds nothing here. startLoading launches the loader
     * thread at once, and only release() ends its loop.
     */
    public AlbumListAdapter(Context context) {
        this.context = context;
        initMap();
        startLoading();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever the data is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the ListView attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_layout, null);
            holder = new ViewHolder();
            holder.headlineView = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.thumbImage);
            holder.tv_size = convertView.findViewById(R.id.size);
            holder.time = convertView.findViewById(R.id.tii);
            holder.movie_time = convertView.findViewById(R.id.movie_time);
            holder.type_time = convertView.findViewById(R.id.type_time);
            holder.reslution = convertView.findViewById(R.id.reslution);
            holder.dowMovie = convertView.findViewById(R.id.dow_movie);
            holder.dowPhoto = convertView.findViewById(R.id.dow_photo);
            holder.showChoose = convertView.findViewById(R.id.show_choose);
            holder.ivLock = convertView.findViewById(R.id.iv_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        newsItem = listData.get(position);
        // strs is indexed by the same position as listData, so paixu must have run on the same
        // list. When strs is empty, the header keeps whatever visibility the recycled row had.
        if (strs.size() != 0) {
            if (strs.get(position) == null)
                holder.type_time.setVisibility(View.GONE);
            else {
                holder.type_time.setVisibility(View.VISIBLE);
                holder.type_time.setText(strs.get(position));
            }
        }

        holder.headlineView.setText(newsItem.getName());
        holder.time.setText(newsItem.getTime());

        // Rows whose attribute text equals "33" show the lock icon; all others hide it.
        if ("33".equals(newsItem.getAttr())) {
            holder.ivLock.setVisibility(View.VISIBLE);
            isLock = true;
        } else {
            holder.ivLock.setVisibility(View.GONE);
            isLock = false;
        }

        // The size text is parsed as a long and formatted for display; text that is not a number
        // throws out of getView. The movie click handler captures this formatted text for later
        // comparison.
        final String size = Formatter.formatFileSize(context, Long.valueOf(newsItem.getSize()));
        if (!TextUtils.isEmpty(size)) {
            holder.tv_size.setText(size);
        }

        // The value set from isChoose is overwritten just below by checkMap, so checkMap decides
        // what the box shows.
        if (newsItem.getIsChoose()) {
            holder.showChoose.setChecked(true);
        } else {
            holder.showChoose.setChecked(false);
        }
        //如果该项被选中，则重置CheckBox的值，达到重用convertView的目的
        holder.showChoose.setChecked(
                checkMap.get(position) == null ? false : checkMap.get(position));

        // A new listener is set on each bind so that the captured position matches the row now
        // using this view.
        holder.showChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked during binding also fires this listener. isPressed keeps those calls
                // out, so only a user touch changes checkMap and mCheckedData.
                if (!buttonView.isPressed()) {
                    return;
                }
                checkMap.put(position, isChecked);
                if (isChecked) {
                    mCheckedData.add(listData.get(position));
                } else {
                    mCheckedData.remove(listData.get(position));
                }
                // Called without a null check, so a listener must be set before the user can tick
                // a box.
                mOnCheckedDataListener.checkedData(mCheckedData);
            }
        });

        // Outside selection mode the checkbox is hidden and checkMap reset. Names that
        // Util.isContainExactWord finds to contain JPG get the photo button; all others get the
        // movie button.
        if (!MyApp.showC) {
            holder.showChoose.setVisibility(View.GONE);
            initMap();
            Log.e("状态showCh2", showCh + "");

            if (Util.isContainExactWord(newsItem.getName(), "JPG")) {
                holder.dowMovie.setVisibility(View.GONE);
                holder.dowPhoto.setVisibility(View.VISIBLE);
            } else {
                holder.dowMovie.setVisibility(View.VISIBLE);
                holder.dowPhoto.setVisibility(View.GONE);
            }
        } else {
            // In selection mode both download buttons are hidden and only the checkbox shows.
            Log.e("状态showCh1", showCh + "");
            holder.dowMovie.setVisibility(View.GONE);
            holder.dowPhoto.setVisibility(View.GONE);
            holder.showChoose.setVisibility(View.VISIBLE);
        }

        // Both buttons follow the shared isItemEnable flag.
        if (isItemEnable) {
            holder.dowMovie.setEnabled(true);
            holder.dowPhoto.setEnabled(true);
        } else {
            holder.dowMovie.setEnabled(false);
            holder.dowPhoto.setEnabled(false);
        }

        // The position is kept in the view tag and read back on click, so the handler uses the row
        // the view is bound to at click time.
        holder.dowMovie.setTag(position);
        holder.dowMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formatted sizes "0 M" and "0 B" mark an empty file; such a click only shows a
                // toast.
                if ("0 M".equals(size) || "0 B".equals(size)) {
                    Toast.makeText(context, context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
                } else {
                    // Kept for the size comparison in onPostExecute and cancelFile().
                    videoSize = size;
                    dowFail = false;
                    int mPosition = (int) v.getTag();
                    // localFile keeps only the last path segment of the name, so the target sits
                    // directly in the movie folder.
                    cancleFile = localFile(Util.local_movie_path, listData.get(mPosition).getName());
                    dialog = new CommonDialog(context);

                    isDowloading = true;
                    dialog.setMessage(listData.get(mPosition).getName());
                    dialog.setTitle(R.string.dowload_title);
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMax(100);
                    // Cancel cancels and drops the task, deletes the partial file, clears
                    // isDowloading, closes the dialog and stops the timer.
                    dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                        @Override
                        public void MyOnclick() {
                            downloadFileFromURL.cancel(true);
                            downloadFileFromURL = null;
                            cancleFile.delete();
                            isDowloading = false;
                            dialog.dismiss();
                            if (heartTimer != null)
                                heartTimer.cancel();
                        }
                    });
                    dialog.show();
                    // A new task per click. Any earlier task reference is replaced.
                    downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.execute(listData.get(mPosition).getUrl(), listData.get(mPosition).getName());
                    // Only movie downloads start the repeating timer.
                    sendHeartBean();
                }
            }
        });

        //下载照片
        holder.dowPhoto.setTag(position);
        // Same flow as the movie button, but without the zero-size check or the timer. videoSize
        // keeps its earlier value; the JPG path of onPostExecute does not read it.
        holder.dowPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mPosition = (int) v.getTag();
                dowFail = false;
                cancleFile = localFile(Util.local_photo_path, listData.get(mPosition).getName());
                dialog = new CommonDialog(context);
                isDowloading = true;
                dialog.setMessage(listData.get(mPosition).getName());
                dialog.setTitle(R.string.dowload_title);
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMax(100);
                // This cancel handler leaves isDowloading true, so a later cancelFile() call still
                // acts on this file.
                dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                    @Override
                    public void MyOnclick() {
                        downloadFileFromURL.cancel(true);
                        downloadFileFromURL = null;
                        cancleFile.delete();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                downloadFileFromURL = new DownloadFileFromURL();
                downloadFileFromURL.execute(listData.get(mPosition).getUrl(), listData.get(mPosition).getName());
            }
        });

        // When no download is marked as running app-wide, the local copy from Util.newFile is
        // checked. If Util.isFileCompile accepts it against the item size, both buttons are
        // hidden. Otherwise they are shown and the copy is deleted.
        if (!MyApp.isDowloading) {
            File fileRename = Util.newFile(newsItem.getName());
            Log.e("DownloadAdapter2", "AlbumListAdapter" + fileRename.getPath());
            if (fileRename.exists()) {
                if (Util.isFileCompile(context, fileRename, newsItem.getSize())) {
                    holder.dowMovie.setVisibility(View.GONE);
                    holder.dowPhoto.setVisibility(View.GONE);
                } else {
                    holder.dowMovie.setVisibility(View.VISIBLE);
                    holder.dowPhoto.setVisibility(View.VISIBLE);
                    // This delete runs on every bind of such a row while MyApp.isDowloading is
                    // false.
                    fileRename.delete();
                }

            }
        }

        // 加载照片
        GlideApp.with(context)
                .load(Uri.decode(newsItem.getUrl()) + "?custom=1&cmd=4001")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.placeholder)
                .into(holder.imageView);

        //正则表达式提取字符串里面的数字
        try {
            // Entries are read by position. A missing entry, a null value, too few comma parts or
            // a duration with no digits throws, and the empty catch leaves those views as they
            // were.
            if (list.size() != 0) {
                String resolution = list.get(position).get("String");
                // Entries with FrameRate have four comma parts and the others three. Both branches
                // strip everything but digits from each part.
                if (resolution.contains("FrameRate")) {
                    //movie，window，FrameRate，duration
                    String[] movieString = resolution.split(",");
                    String windowWidth = movieString[0];
                    String movieWidth = movieString[1];
                    String FrameRate = movieString[2];
                    String movieTime = movieString[3];

                    // Rows whose URL ends in .jpg or .JPG show no resolution or duration.
                    if (newsItem.getUrl().endsWith(".jpg") || newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);
                    } else {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        Pattern p = Pattern.compile("[^0-9]");//这4个是数字，其他的例如逗号去除
                        Matcher m = p.matcher(windowWidth);
                        Matcher j = p.matcher(movieWidth);
                        Matcher k = p.matcher(FrameRate);
                        Matcher f = p.matcher(movieTime);
                        // Example: parts "w1920", "h1080", "fr30" become "1920x1080 p30".
                        holder.reslution.setText(m.replaceAll("").trim() + "x" + j.replaceAll("").trim() + " p" + k.replaceAll("").trim());

                        // The duration is taken as whole seconds and shown as mm:ss. 125 gives
                        // 02:05; 3725 gives 62:05, since hours are not split out.
                        int value = Integer.parseInt(f.replaceAll("").trim());
                        String timer = String.format("%02d", value / 60) + ":" + String.format("%02d", value % 60);

                        holder.movie_time.setText(timer);
                    }

                } else {
                    // Parts are width, height and duration, with no frame rate.
                    String[] movieString = resolution.split(",");
                    String windowWidth = movieString[0];
                    String movieWidth = movieString[1];
                    String movieTime = movieString[2];
                    if (newsItem.getUrl().endsWith(".jpg") || newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);
                    } else {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        Pattern p = Pattern.compile("[^0-9]");//只保留数字，其他的例如逗号去除
                        Matcher m = p.matcher(windowWidth);
                        Matcher j = p.matcher(movieWidth);
                        Matcher f = p.matcher(movieTime);
                        holder.reslution.setText(m.replaceAll("").trim() + "x" + j.replaceAll("").trim());
                        int value = Integer.parseInt(f.replaceAll("").trim());
                        String timer = String.format("%02d", value / 60) + ":" + String.format("%02d", value % 60);
                        holder.movie_time.setText(timer);
                    }

                }
            }
        } catch (Exception e) {

        }

        return convertView;
    }

    /**
     * Ends the active download from outside. available() is formatted like videoSize; when the two
     * texts differ, the task is cancelled and the partial file deleted, and when they match the
     * file is kept. Either way isDowloading is cleared, the timer stopped and the dialog closed.
     * Does nothing when no download is flagged.
     */
    public void cancelFile() {
        if (isDowloading) {
            try (FileInputStream fis = new FileInputStream(cancleFile)) {
                // The comparison is between formatted strings, so byte counts that round to the
                // same text count as equal.
                int localBytes = fis.available();
                String localSize = Formatter.formatFileSize(context, Long.valueOf(localBytes));
                if (!videoSize.equals(localSize)) {
                    downloadFileFromURL.cancel(true);
                    downloadFileFromURL = null;
                    cancleFile.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            isDowloading = false;
            if (heartTimer != null)
                heartTimer.cancel();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Instance field used for logging by the timer, the loader and the download task.
     */
    private final String TAG = AlbumListAdapter.class.getSimpleName();

    /**
     * Keeps only the last segment of name, so "a/b/c.MP4" maps to folder/c.MP4.
     */
    private static File localFile(String folder, String name) {
        return new File(folder, new File(name).getName());
    }

    /**
     * 设置新数据
     *
     * @param listData
     */
    public void setNewData(ArrayList<ListItem> listData) {
        // Items are copied into the adapter's own list, and a null argument just clears it.
        // checkMap and strs are not rebuilt here.
        this.listData.clear();
        if (listData != null) {
            this.listData.addAll(listData);
        }
        notifyDataSetChanged();
    }

    public void setOnCheckedDataListener(OnCheckedDataListener onCheckedDataListener) {
        // Only the first listener is kept; later calls are ignored.
        if (mOnCheckedDataListener == null) this.mOnCheckedDataListener = onCheckedDataListener;
    }

    /**
     * Written by the caller and read by the loader loop on its own thread.
     */
    public void setScrollingState(int mScrollingState) {
        this.mScrollingState = mScrollingState;
    }

    /**
     * Clear pending loading tasks.
     */
    public void stopLoading() {
        // Drops queued entries but leaves the loader thread running.
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.clear();
        }
    }

    /**
     * Stop the loading loop by setting {@link #bRunning} to false and drop the queue.
     */
    public void release() {
        // The loop exits on its next check of bRunning; shutdownNow interrupts a loader blocked
        // on the empty queue. With the queue set to null, add() ignores any new entries.
        bRunning = false;
        executorService.shutdownNow();
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.clear();
            linkedBlockingDeque = null;
        }
    }

    /**
     * Start issue loading.
     */
    public void startLoading() {
        Log.d(TAG, "startLoading: ");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (bRunning) {
                    try {
                        Log.d(TAG, "run: start take");
                        // 判断是否 滑动停止
                        if (mScrollingState != SCROLL_STATE_IDLE || mIsStartLoading.get()) {
                            continue;
                        }

                        // Blocks until an entry arrives.
                        Object object = linkedBlockingDeque.take();
                        if (object instanceof Integer) {
                            int position = (int) object;

                            // Positions outside the current list are skipped, since the data may
                            // have been replaced after they were queued.
                            if (position >= listData.size()) {
                                continue;
                            }

                            ListItem item = listData.get(position);
                            // Null items and items already marked as image-downloaded are skipped.
                            if (item == null || item.isImageDownload()) {
                                continue;

                            }
                        } else if (object instanceof Runnable) {
                            // Runnables run on this loader thread, one at a time in queue order.
                            Runnable runnable = (Runnable) object;
                            runnable.run();
                            Log.d(TAG, "run: start runnable");
                        }
                        mIsStartLoading.set(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }
        });
    }

    /**
     * to add a new task
     *
     * @param object the method runnable or positions;
     */
    public synchronized void add(Object object) {
        // The null check covers calls made after release().
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.add(object);
            Log.d(TAG, "add: " + object);
        }

    }

    /**
     * Implemented by the screen that owns the adapter; it gets the full checked list after each
     * user toggle.
     */
    public interface OnCheckedDataListener {
        void checkedData(List<ListItem> listData);
    }

    //下載檔案的動作
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Item name from the second execute argument; deleteFile uses it to find the local copy.
         */
        private String fileName;

        /**
         * Reset the progress before starting the background thread
         **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and uses the dialog the click handler
            // built, so the dialog must exist before execute is called.
            dialog.setProgress(0);
        }

        /**
         * Delete the local copy of the file
         **/
        public void deleteFile() {
            // Chooses the folder by the same JPG test as doInBackground, so it deletes the same
            // file the transfer wrote.
            if (Util.isContainExactWord(fileName, "JPG")) {
                File file = localFile(Util.local_photo_path, fileName);
                if (file.exists()) {
                    file.delete();
                }
            } else {
                File file = localFile(Util.local_movie_path, fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            // Util.checkLocalFolder runs before a folder is chosen.
            Util.checkLocalFolder();
            String localFilePath = "";
            OutputStream output = null;
            InputStream input = null;
            try {
                // f_url[0] is the remote URL and f_url[1] the item name, as the click handlers
                // pass them.
                fileName = f_url[1];
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.setRequestProperty("Range", "bytes=-");
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress
                // bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                String folder;
                if (Util.isContainExactWord(fileName, "JPG")) {
                    folder = Util.local_photo_path;
                } else {
                    folder = Util.local_movie_path;
                }
                File localFile = localFile(folder, fileName);
                // The canonical parent must equal the canonical folder. A name such as ".."
                // survives getName but resolves elsewhere, so it is rejected through the failure
                // path below.
                File parent = localFile.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(new File(folder).getCanonicalFile())) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                localFilePath = localFile.getPath();

                // Replaces any existing content of the same file, since the whole file is fetched.
                output = new FileOutputStream(localFilePath);
                input = new BufferedInputStream(conection.getInputStream());
                byte data[] = new byte[8192];

                long total = 0;
                long mStartTime = System.currentTimeMillis();
                // Progress is published at most every 500 ms, or every 50 ms for files under 10
                // 485 760 bytes.
                int time = 500;
                if (lenghtOfFile < 10 * 1024 * 1024) {
                    time = 50;
                }
                //使用canceled这个当退出这个task的标志位
                while ((count = input.read(data)) != -1 && !isCancelled()) {
                    total += count;
                    output.write(data, 0, count);
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    long timeNow = System.currentTimeMillis();
                    if (timeNow - mStartTime >= time) {
                        // Example: 5 242 880 of 10 485 760 bytes gives 50. The product is computed
                        // as a long, so large files do not overflow before the division.
                        int progress = (int) (total * 100l / lenghtOfFile);
                        publishProgress("" + progress);
                        Log.e("progress", "" + progress);
                        mStartTime = timeNow;
                    }
                }
                // writing buffered data to the output stream
                output.flush();
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any exception marks the download failed, closes the dialog, deletes the target
                // file and cancels the task held in downloadFileFromURL. Once cancelled, AsyncTask
                // runs onCancelled instead of onPostExecute.
                dowFail = true;
                Log.e(TAG, "Error: " + e.getMessage());
                dialog.dismiss();
                cancleFile.delete();
                downloadFileFromURL.cancel(true);
                // onPostExecute, which would stop the movie timer, does not run for a cancelled task.
                if (heartTimer != null)
                    heartTimer.cancel();
            } finally {
                // Also closed when the transfer throws; closing twice does nothing.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        /**
         * Runs on the UI thread with the percentage text sent by publishProgress.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            // setting progress percentage
            dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread only for a task that was not cancelled. Local names containing
            // JPG are reported as done unless dowFail is set. Movies count as done only when the
            // local file's formatted size matches videoSize; otherwise the file is deleted and the
            // download ended.
            Log.e("下载", "回调了完成");
            if (cancleFile.getName().contains("JPG")) {
                if (!dowFail) {
                    Toast.makeText(context, R.string.toast_download_success, Toast.LENGTH_SHORT).show();
                    // 扫描新下载的文件进媒体库
                    Util.scannerDcimFile(cancleFile, context);
                    isDowloading = false;
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            // The dialog context is unwrapped to its base. Dismiss is skipped when
                            // that base is a finishing or destroyed Activity, but the reference is
                            // dropped either way.
                            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                            if (context instanceof Activity) {
                                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                                    dialog.dismiss();
                            } else
                                dialog.dismiss();
                        }
                        dialog = null;
                    }
                    // Rebinding the rows lets getView check the new local copy and hide its
                    // download buttons.
                    notifyDataSetChanged();
                    if (heartTimer != null)
                        heartTimer.cancel();
                }
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if (cancleFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(cancleFile)) {
                        // The byte count read here is formatted the same way as videoSize so the
                        // two texts can be compared.
                        int localBytes = fis.available();
                        String localSize = Formatter.formatFileSize(context, Long.valueOf(localBytes));
                        // Equal formatted text counts as complete, even if the raw byte counts
                        // differ by less than the rounding step.
                        if (videoSize.equals(localSize)) {

                            if (!dowFail) {
                                Toast.makeText(context, R.string.toast_download_success, Toast.LENGTH_SHORT).show();
                                // 扫描新下载的文件进媒体库
                                Util.scannerDcimFile(cancleFile, context);
                                isDowloading = false;
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                                        if (context instanceof Activity) {
                                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                                                dialog.dismiss();
                                        } else
                                            dialog.dismiss();
                                    }
                                    dialog = null;
                                }
                                notifyDataSetChanged();
                                if (heartTimer != null)
                                    heartTimer.cancel();
                            }
                        } else {
                            // A size mismatch is treated as an incomplete download: the file is
                            // deleted and the download state cleared.
                            downloadFileFromURL.cancel(true);
                            downloadFileFromURL = null;
                            cancleFile.delete();
                            isDowloading = false;
                            dialog.dismiss();
                            if (heartTimer != null)
                                heartTimer.cancel();
                        }

                        // Logs the formatted local size on both the match and mismatch paths.
                        Log.e("视频", "大小" + localSize);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
