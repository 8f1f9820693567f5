/*
 * Shows the media files on a remote device's storage, filtered into all, video or photo, and lets
 * the user open, delete, download to the phone or copy a selection. onResume queries the TF card
 * status, switches the device into playback model and optionally sets the default memory. It then
 * posts "initData" to MyHandler, whose handling calls initFile to fetch, filter and sort the list
 * into listData and the AlbumListAdapter. The adapter reports checked rows back into mCheckedData,
 * which the delete, download and copy paths read, while changeStatus keeps isEditMode and the
 * bottom edit bar in step. Device requests go through the single-thread executor so they run one
 * at a time, and Wi-Fi events, EventBus strings and a network broadcast receiver drive reloads,
 * download cleanup and leaving the screen.
 */
package com.tortetec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveren.android.base.logger.Logger;
import com.candid.aian.R;
import com.tortetec.CustomDialog;
import com.tortetec.CopyDailog;
import com.tortetec.CustomNoticeDialog;
import com.tortetec.DownloadListDailog;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.adapter.AlbumListAdapter;
import com.tortetec.base.BaseActivity;
import com.tortetec.bean.CopyFileInfo;
import com.tortetec.bean.FileItem;
import com.tortetec.bean.ListItem;
import com.tortetec.bean.MediaFile;
import com.tortetec.model.CardStatus;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NVTCommand;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Permission;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All clickable views, including the three entries of the memory popup, use this class as their
 * listener, so each action is one case of onClick keyed by view id.
 */
public class ListActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = ListActivity.class.getSimpleName();
    private TextView folderNameTv;
    private TextView deleteallTv;
    private TextView mTvMemory;
    private ImageView deleteIv, copyIv;
    private CustomDialog mLoadDialog;
    private ImageView ivAll, ivVideo, ivPhoto;
    private ImageView dowIv;
    private ToastComon toastComon;
    private ListView listView;
    private AlbumListAdapter mCustomListAdapter;
    /**
     * Current filter: FILE_ALL, FILE_VIDEO or FILE_IMAGE. Every reload (tab change, memory change,
     * delete, "initData" and the "delete" event) passes this value to initFile, and onResume
     * resets it to FILE_ALL on a fresh start.
     */
    private int fileTab = StorageModelHelper.FILE_ALL;
    /**
     * Click debounce stamps: lastTimeMillis guards the phone-switch button and lastTimeMillis2 the
     * normal back button, each accepting a click only if more than 1000 ms have passed since the
     * last accepted one. For example, after a click accepted at 5000 ms, a click at 5800 ms gives
     * 800, which is not above 1000, so it is dropped.
     */
    private long currentTime, lastTimeMillis = 0, lastTimeMillis2 = 0;
    private DownloadFileFromURL downloadFileFromURL;
    private ProgressDialog pDialog;
    /**
     * Id handed to showDialog and dismissDialog by the download task and matched in onCreateDialog
     * to build the progress dialog.
     */
    private final int progress_bar_type = 0;
    /**
     * First visible row and row count as last reported by onScroll. When scrolling goes idle, rows
     * mFirstPosition up to mFirstPosition + mVisibleCount - 1 go to the adapter; with both still
     * at -1 the loop starts at -1 and must stay below -2, so nothing is added before the first
     * onScroll.
     */
    private int mFirstPosition = -1;
    private int mVisibleCount = -1;
    private File cancleFile;
    private RelativeLayout.LayoutParams layoutBottomParams;
    private String url2;

    private ImageView mEditTv;
    private ImageView mJupmLocalIv;
    private PopupWindow mDevicePopWindow;
    private RelativeLayout button_all, button_photo, button_movie;
    private TextView tv_all, tv_video, tv_photo;
    private ImageView mBackNormalIv, mBackEditIv;

    private RelativeLayout editDisplayRl;
    /**
     * Rows currently selected. The checked-data listener set in initFile swaps this reference for
     * the list the adapter reports; it is cleared when edit mode starts, after a delete, after a
     * memory change and when a download finishes.
     */
    private ArrayList<ListItem> mCheckedData = new ArrayList<ListItem>();
    private CopyDailog copyListDailog;
    /**
     * Filtered, sorted contents of the current tab, refilled by initFile on each reload; delete
     * all and copy all act on the whole of it rather than on the selection.
     */
    private ArrayList<ListItem> listData = new ArrayList<>();
    /**
     * Download inputs built by getDownloadData: datas feeds the space check and the download
     * dialog, while urlList and nameList, which also hold selected items already on the phone, are
     * appended to the app-wide queues in dow.
     */
    private ArrayList<MediaFile> datas = new ArrayList<>();
    private ArrayList<String> urlList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    /**
     * Timer that repeats the 9983 command while a download runs; created by sendHeartBean and
     * cancelled by the "finish", "success" and "delete" events and in onDestroy.
     */
    private Timer heartTimer;

    /**
     * isOnPause is set in onPause and cleared in onDestroy and on handler message "9"; onResume
     * rebuilds the list only while it is false, so coming back from a viewer keeps the current
     * list and filter.
     */
    private boolean isLoading = false, isOnPause = false;
    /**
     * True while the bottom edit bar is shown; item clicks open viewers only when it is false, and
     * setListViewParams uses it to pick the list's bottom margin.
     */
    private boolean isEditMode = false;
    /**
     * Built on the first download and reused afterwards through setData; the "finish" event and
     * several handler messages dismiss it.
     */
    private DownloadListDailog mDownloadListDialog = null;

    /**
     * Reacts only to Wi-Fi network state changes: when the reported state is DISCONNECTED it calls
     * toWifi(true), first sleeping 2000 ms if MyApp.isDowloading says a download is in progress.
     * Connected and intermediate states are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.e(TAG, "网络状态改变");
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    if (MyApp.isDowloading) {
                        SystemClock.sleep(2000);
                    }
                    toWifi(true);
                }
            }
        }
    };

    /**
     * Creates a new Timer whose task sends custom command 9983 through NVTKitModel at once (delay
     * 0) and then every 60000 ms on the timer's own thread, until heartTimer.cancel() is called.
     * dow triggers it when a download starts.
     */
    private void sendHeartBean() {
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "发送9983");
                NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
            }
        }, 0, 1000 * 60);
    }

    /**
     * Registration here pairs with onDestroy: EventBus delivers String events to onEventMainThread
     * and the receiver watches Wi-Fi state, and both are unregistered there. The storage
     * permission popup is requested before the views are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        EventBus.getDefault().register(this);
        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, intentFilter);
        toastComon = ToastComon.createToastConfig();
        permissionPopup(Permission.Group.STORAGE, "permission_first_storage_open");  //权限
        initViews();
    }

    /**
     * Binds views and click listeners and creates the adapter. The 3000 ms countdown has empty
     * callbacks; onResume starts it once the playback model switch succeeds and both back paths
     * cancel it.
     */
    private void initViews() {
        timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        };

        // Must run before the edit-bar lookups below, because tv_delete_all, iv_delete, iv_dow and
        // iv_copy live in the inflated editDisplayRl, not in the activity layout; without it
        // editDisplayRl is still null there.
        dynamicLayout();

        tv_all = findViewById(R.id.tv_all);
        tv_video = findViewById(R.id.tv_video);
        tv_photo = findViewById(R.id.tv_photo);
        ivAll = findViewById(R.id.iv_all);
        ivVideo = findViewById(R.id.iv_video);
        ivPhoto = findViewById(R.id.iv_photo);
        mLoadDialog = new CustomDialog(this);  //加载动画
        listView = (ListView) this.findViewById(R.id.custom_list);
        mTvMemory = findViewById(R.id.tv_memory);
        folderNameTv = (TextView) findViewById(R.id.file);
        folderNameTv.setText(R.string.file_title);
        mJupmLocalIv = (ImageView) findViewById(R.id.change_phone);
        mJupmLocalIv.setImageResource(R.mipmap.change_to_local);
        mJupmLocalIv.setOnClickListener(this);
        // The adapter is created once and kept for the activity's life; initFile feeds it new data
        // and the scroll listener drives its per-row loading.
        mCustomListAdapter = new AlbumListAdapter(this);
        listView.setAdapter(mCustomListAdapter);
        initScrollListener();

        mBackNormalIv = (ImageView) findViewById(R.id.iv_back_normal);
        mBackNormalIv.setOnClickListener(this);
        mBackEditIv = (ImageView) findViewById(R.id.iv_back_edit);
        mBackEditIv.setOnClickListener(this);

        button_all = findViewById(R.id.file_all);
        button_all.setOnClickListener(this);
        button_photo = findViewById(R.id.button_photo);
        button_photo.setOnClickListener(this);
        button_movie = (RelativeLayout) findViewById(R.id.button_movie);
        button_movie.setOnClickListener(this);

        mEditTv = findViewById(R.id.iv_edit);
        mEditTv.setOnClickListener(this);

        deleteallTv = editDisplayRl.findViewById(R.id.tv_delete_all);
        deleteallTv.setOnClickListener(this);
        deleteIv = editDisplayRl.findViewById(R.id.iv_delete);
        deleteIv.setOnClickListener(this);
        dowIv = editDisplayRl.findViewById(R.id.iv_dow);
        dowIv.setOnClickListener(this);


        // copyIv is bound only when the copy layout was inflated, so it stays null without the
        // copy function. The device popup exists only when memory switching is also enabled, and
        // its TF entry starts hidden until checkButtonStatus shows it.
        if (Util.hasCopyFuntion) {
            copyIv = editDisplayRl.findViewById(R.id.iv_copy);
            copyIv.setOnClickListener(this);

            if (Util.hasChangeMemoryFuntion) {
                View contentView = LayoutInflater.from(MyApp.getApp()).inflate(R.layout.pop_window_device, null);
                mDevicePopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                contentView.findViewById(R.id.tv_memory_emmc).setOnClickListener(this);
                contentView.findViewById(R.id.tv_memory_tf).setOnClickListener(this);
                contentView.findViewById(R.id.tv_local_file).setOnClickListener(this);
                contentView.findViewById(R.id.tv_memory_tf).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the bottom edit bar, choosing the copy layout when Util.hasCopyFuntion is set, and
     * adds it to rl_file_root aligned to the parent bottom. It starts INVISIBLE; changeStatus
     * later switches it between VISIBLE and GONE.
     */
    private void dynamicLayout() {
        LayoutInflater layoutInflater = getLayoutInflater();
        RelativeLayout rlRoot = findViewById(R.id.rl_file_root);

        int editResource = Util.hasCopyFuntion ? R.layout.layout_double_storage_menu_copy : R.layout.activity_file_edit_normal;
        editDisplayRl = (RelativeLayout) layoutInflater.inflate(editResource, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlRoot.addView(editDisplayRl, params);
        editDisplayRl.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置按钮是否能点击
     *
     * @param all
     * @param video
     * @param photo
     */
    private void setRadioButtonClickAble(boolean all, boolean video, boolean photo) {
        // The tab currently shown is passed false, so tapping it again does not reload;
        // changeStatus passes false for all three while editing.
        button_all.setClickable(all);
        button_movie.setClickable(video);
        button_photo.setClickable(photo);
    }

    /**
     * 按钮切换时变化颜色和文字图案颜色
     *
     * @param all
     * @param video
     * @param photo
     */
    private void setBackgroud(boolean all, boolean video, boolean photo) {
        // Callers pass exactly one true flag, giving one highlighted tab; each tab gets its
        // selected or plain background, text colour and icon.
        setBackgroudColor(all, button_all, tv_all);
        setBackgroudColor(video, button_movie, tv_video);
        setBackgroudColor(photo, button_photo, tv_photo);

        //点击过滤文件图标变化
        int alllIcon = all ? R.mipmap.allfile : R.mipmap.allfile_no;
        int videoIcon = video ? R.mipmap.list_video : R.mipmap.video;
        int photoIcon = photo ? R.mipmap.list_photo : R.mipmap.file_photo;

        ivAll.setImageResource(alllIcon);
        ivVideo.setImageResource(videoIcon);
        ivPhoto.setImageResource(photoIcon);
    }

    /**
     * Picks the selected background and text colour pair when check is true and the plain pair
     * otherwise; the colours are parsed on every call.
     */
    private void setBackgroudColor(boolean check, RelativeLayout button,TextView textView){
        int selectedAllColor = Color.parseColor("#32303d");
        int selectedVideoColor = Color.parseColor("#03DAF3");
        int backGroudColor = check ? selectedAllColor : Color.parseColor("#272530");
        int textColor = check ? selectedVideoColor : Color.parseColor("#ffffff");
        button.setBackgroundColor(backGroudColor);
        textView.setTextColor(textColor);

    }

    /**
     * Keeps the list's last rows clear of the bottom bar: in edit mode the bottom margin equals
     * the edit bar's current height, otherwise it is the un_local_bottom dimension. The change
     * goes through runOnUiThread, which runs it at once when already on the UI thread, so the
     * method may be called from any thread.
     */
    private void setListViewParams() {
        Log.e(TAG, "setListViewParams:" + editDisplayRl.getHeight());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutBottomParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                if (isEditMode) {
                    layoutBottomParams.bottomMargin = editDisplayRl.getHeight();
                } else {
                    layoutBottomParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.un_local_bottom);
                }
                listView.setLayoutParams(layoutBottomParams);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three filter cases share one pattern: show loading, store the new tab, stop the
            // adapter's row loading, reload with the new filter, then disable and highlight the
            // chosen tab.
            case R.id.button_movie:
                setLoading(true);
                fileTab = StorageModelHelper.FILE_VIDEO;
                mCustomListAdapter.stopLoading();
                initFile(fileTab);
                setRadioButtonClickAble(true, false, true);
                setBackgroud(false, true, false);
                break;
            case R.id.button_photo:
                setLoading(true);
                fileTab = StorageModelHelper.FILE_IMAGE;
                mCustomListAdapter.stopLoading();
                initFile(fileTab);
                setRadioButtonClickAble(true, true, false);
                setBackgroud(false, false, true);
                break;
            case R.id.change_phone:
                currentTime = System.currentTimeMillis();
                // Debounced to one accepted tap per second.
                if (currentTime - lastTimeMillis > 1000) {
                    lastTimeMillis = currentTime;

                    // With memory switching the button only opens the popup below itself at offset
                    // -20, 20, and return skips the direct jump to local files.
                    if(Util.hasChangeMemoryFuntion){
                        mDevicePopWindow.showAsDropDown(mJupmLocalIv, -20, 20);
                        return;
                    }

                    // Without memory switching, go straight to local files with extra "changes" =
                    // "should" and finish this screen.
                    Intent intent = new Intent();
                    intent.putExtra("changes", "should");
                    intent.setClass(ListActivity.this, LocalFileActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.file_all:
                setLoading(true);
                fileTab = StorageModelHelper.FILE_ALL;
                mCustomListAdapter.stopLoading();
                initFile(fileTab);
                setRadioButtonClickAble(false, true, true);
                setBackgroud(true, false, false);
                break;
            case R.id.iv_edit: {
                // Edit mode is refused while the list is empty, since there is nothing to select.
                if (mCustomListAdapter.getCount() != 0) {
                    changeStatus(true);
                } else {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.empty_file));
                }
            }
            break;
            case R.id.tv_copy_all:
                perpareCopy(true);
                break;
            case R.id.tv_delete_all:
                // Delete all acts on listData, the whole current tab, not on the checked rows.
                deleteData(fileTab, listData, true);
                break;
            case R.id.iv_delete:
                if (mCheckedData.size() == 0) {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT,
                            getString(R.string.add_delete_not));
                } else {
                    deleteData(fileTab, mCheckedData, false);
                }
                break;
            case R.id.iv_dow: {
                if (mCheckedData.size() == 0) {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, R.string.add_dow_file);
                } else {
                    // Builds the download lists from the current selection, leaves edit mode, then
                    // checks space and starts the download.
                    getDownloadData();
                    changeStatus(false);
                    dow();
                }
            }
            break;
            case R.id.iv_copy:
                perpareCopy(false);
                break;
            case R.id.iv_back_normal:
                currentTime = System.currentTimeMillis();
                // Debounced like the phone button; the countdown is cancelled and the adapter
                // released before going to MainActivity.
                if (currentTime - lastTimeMillis2 > 1000) {
                    timer.cancel();
                    lastTimeMillis2 = currentTime;
                    if (mCustomListAdapter != null) {
                        mCustomListAdapter.release();
                    }
                    Intent intent = new Intent();
                    intent.setClass(ListActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.iv_back_edit:
                // Leaving edit mode without an action drops the selection here, because
                // changeStatus(false) itself does not clear it.
                mCheckedData.clear();
                changeStatus(false);
                break;
            case R.id.tv_memory_emmc:
                // A switch is made only when the tapped memory differs from
                // storageModelHelper.mChangeMemory, and the popup is dismissed only then, so
                // tapping the current memory leaves it open.
                if (storageModelHelper.mChangeMemory != StorageModelHelper.EMMC_TYPE) {
                    changeMemory(StorageModelHelper.EMMC_TYPE);
                    mDevicePopWindow.dismiss();
                }
                break;
            case R.id.tv_memory_tf:
                if (storageModelHelper.mChangeMemory != StorageModelHelper.TF_CARD_TYPE) {
                    changeMemory(StorageModelHelper.TF_CARD_TYPE);
                    mDevicePopWindow.dismiss();
                }
                break;

            // Opens local files with the same extra as the phone button, finishes this screen and
            // closes the popup.
            case R.id.tv_local_file:
                Intent intent = new Intent();
                intent.setClass(ListActivity.this, LocalFileActivity.class);
                intent.putExtra("changes", "should");
                startActivity(intent);
                finish();
                mDevicePopWindow.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a copy to the TF card. A first insertion check runs on the calling thread; then, on
     * the executor, queryCardStatus refreshes the status and its callback checks insertion again,
     * catching a card removed in between. With checkAll the adapter marks every row and the
     * selection becomes a copy of listData. An empty selection gives a toast, a noumal card leaves
     * edit mode and opens the copy dialog on the UI thread, and any other status goes to
     * hintTFCardStatusWithCopy. Exceptions from the query are only printed.
     */
    private void perpareCopy(boolean checkAll) {
        if (!storageModelHelper.isTfCardInsert()) {
            runOnUiThread(() -> showToast(ListActivity.this, R.string.hint_copy_insert_tf_card));
            return;
        }

        single.execute(() -> {
            try {
                storageModelHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, status -> {

                    if (!storageModelHelper.isTfCardInsert()) {
                        runOnUiThread(() -> {
                            showToast(ListActivity.this, R.string.toast_no_sdcard);
                        });
                        return;
                    }

                    if (checkAll) {
                        mCustomListAdapter.checkedAll();
                        mCheckedData.clear();
                        mCheckedData.addAll(listData);
                    }

                    if (mCheckedData.size() == 0) {
                        runOnUiThread(() -> {
                            toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, R.string.add_copy_file);
                        });
                    } else {
                        if (status == CardStatus.noumal) {
                            runOnUiThread(() -> {
                                changeStatus(false);
                                showCopyDialog();
                            });
                        } else {
                            hintTFCardStatusWithCopy(status);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Maps full, unusual and unInsert to their toasts; any other status, noumal included, shows
     * nothing, which is why perpareCopy calls it only for a status other than noumal.
     */
    private void hintTFCardStatusWithCopy(CardStatus status) {
        switch (status) {
            case full:
                showToast(getApplicationContext(), R.string.sd_full);
                break;
            case unusual:
                showToast(getApplicationContext(), R.string.sd_error_please_format);
                break;
            case unInsert:
                showToast(getApplicationContext(), R.string.sd_un_insert);
                break;
        }
    }

    /**
     * Switches the device's active storage on the executor, with loading shown throughout. For the
     * TF target it first queries the card with no callback and reads the status back; any status
     * but noumal shows the device hint, turns loading off and stops. On success the copy button,
     * memory label, popup entries and selection are reset on the UI thread and initFile reloads
     * the current tab, whose UI step turns loading off. A failed switch shows error_hint, and an
     * exception also turns loading off.
     */
    private void changeMemory(int memoryType) {
        setLoading(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (memoryType == StorageModelHelper.TF_CARD_TYPE) {
                        storageModelHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, null);
                        if (storageModelHelper.getTfStatus() != CardStatus.noumal) {
                            hintDeviceCardStatus(ListActivity.this, storageModelHelper.getTfStatus()
                                    , StorageModelHelper.TF_CARD_TYPE);
                            setLoading(false);
                            return;
                        }
                    }

                    storageModelHelper.changeMemory(memoryType, (success, newMemory) -> {
                        if (success) {
                            changCopyView(memoryType,storageModelHelper.isTfCardInsert());
                            runOnUiThread(() -> {
                                setMemoryText(newMemory);
                                checkButtonStatus(newMemory);
                                mCustomListAdapter.clearCheckedMap();
                                mCheckedData.clear();
                                mCustomListAdapter.notifyDataSetChanged();
                            });
                            initFile(fileTab);
                        } else {
                            runOnUiThread(() -> {
                                toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT,
                                        R.string.error_hint);
                            });
                            setLoading(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    setLoading(false);
                }
            }
        });
    }

    /**
     * When the TF card is the active memory the copy button is hidden. Otherwise it shows when the
     * copy function exists, with the normal icon if a TF card is inserted and the grey one if not.
     * The work is posted to the UI thread so worker callbacks can call this.
     */
    private void changCopyView(int memoryType,boolean isTFCardInsert){
        Logger.e("changCopyView: "+memoryType+" insert:"+isTFCardInsert);
        runOnUiThread(()->{
           if(memoryType == StorageModelHelper.TF_CARD_TYPE){
               copyIv.setVisibility(View.GONE);
           }else if(Util.hasCopyFuntion){
               copyIv.setVisibility(View.VISIBLE);
               copyIv.setImageResource(isTFCardInsert?R.mipmap.ic_copy:R.mipmap.ic_copy_gray);
           }else{
               copyIv.setVisibility(View.GONE);
           }
        });
    }


    /**
     * Asks to format the TF card; on confirm the dialog closes and formatStorage runs on the
     * executor. A successful format opens the copy dialog and leaves edit mode, a failure shows
     * file_copy_format_fail, both on the UI thread. Cancel only closes the dialog.
     */
    private void showFormatDialog() {
        new CustomNoticeDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.file_copy_format_hint)
                .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        single.execute(()->{
                            try {
                                storageModelHelper.formatStorage(StorageModelHelper.TF_CARD_TYPE,(isSuccess)->{
                                    runOnUiThread(()->{
                                        if(isSuccess){
                                            showCopyDialog();
                                            changeStatus(false);
                                        }else{
                                            mToastComon.ToastShow(ListActivity.this,Toast.LENGTH_SHORT,R.string.file_copy_format_fail);
                                        }
                                    });
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * Turns each selected row into a CopyFileInfo of name, URL and 0, and opens a new copy dialog
     * with them; the field keeps the latest dialog so onDestroy can dismiss it if it is still
     * showing.
     */
    private void showCopyDialog() {
        ArrayList<CopyFileInfo> copyListData = new ArrayList<>();
        for (ListItem data : mCheckedData) {
            CopyFileInfo copyFileInfo = new CopyFileInfo(data.getName(), data.getUrl(), 0);
            copyListData.add(copyFileInfo);
        }

        copyListDailog = new CopyDailog(this);
        copyListDailog.setData(copyListData);
        Log.e(TAG, "mCheckedData:" + mCheckedData.toString());
        copyListDailog.show();
    }

    /**
     * 切换状态为取消和删除时,修改界面布局
     *
     * @param status
     */
    private void changeStatus(boolean status) {
        // Entering edit mode (true) shows the edit bar and edit back button, hides the phone, edit
        // and normal back buttons, locks the tabs, shows row checkboxes and clears the selection.
        // Leaving (false) reverses the visibility, hides checkboxes and re-enables rows and the
        // list but keeps mCheckedData, so callers clear it themselves. The margin update comes
        // last because setListViewParams reads the new isEditMode.
        isEditMode = status;
        editDisplayRl.setVisibility(status ? View.VISIBLE : View.GONE);
        mBackEditIv.setVisibility(status ? View.VISIBLE : View.GONE);
        mJupmLocalIv.setVisibility(status ? View.GONE : View.VISIBLE);
        mEditTv.setVisibility(status ? View.GONE : View.VISIBLE);
        mBackNormalIv.setVisibility(status ? View.GONE : View.VISIBLE);
        setRadioButtonClickAble(!status, !status, !status);
        if (status) {
            mCustomListAdapter.showCheck();
            mCustomListAdapter.clearCheckedMap();
            mCheckedData.clear();
            mCustomListAdapter.notifyDataSetChanged();
        } else {
            mCustomListAdapter.noShowCheck();
            mCustomListAdapter.enableItem();
            listView.setEnabled(true);
        }
        setListViewParams();
    }

    /**
     * EventBus calls this on the main thread for posted String events. "finish" ends a download
     * run: the flag and dialog are reset, the selection and download lists cleared, and the 9983
     * timer stopped. "success" only refreshes the rows and stops the timer, and "delete" reloads
     * the current tab with loading shown. Any other string is ignored.
     */
    public void onEventMainThread(String event) {
        if ("finish".equals(event)) {
            MyApp.isDowloading = false;
            mDownloadListDialog.dismiss();
            mCustomListAdapter.notifyDataSetChanged();
            mCheckedData.clear();
            urlList.clear();
            nameList.clear();
            if (heartTimer != null) {
                //任务取消，停止发送9983
                heartTimer.cancel();
            }
        } else if ("success".equals(event)) {
            Log.e(TAG, "----------");
            mCustomListAdapter.notifyDataSetChanged();
            if (heartTimer != null) {
                //任务取消，停止发送9983
                heartTimer.cancel();
            }
        } else if ("delete".equals(event)) { // "delete"只要收到这个消息，就重新获取文件数据
            setLoading(true);
            initFile(fileTab);
            if (heartTimer != null) {
                //任务取消，停止发送9983
                heartTimer.cancel();
            }
        }
    }

    /**
     * Builds the download list from the current selection. urlList and nameList get every selected
     * item, but datas gets only the items that have no local file yet. All three start empty here.
     */
    private void getDownloadData() {
        datas.clear();
        urlList.clear();
        nameList.clear();
        for (int i = 0; i < mCheckedData.size(); i++) {
            String url = mCheckedData.get(i).getUrl();
            String name = mCheckedData.get(i).getName();
            String size = mCheckedData.get(i).getSize();
            urlList.add(url);
            nameList.add(name);
            MediaFile mediaFile = new MediaFile();
            mediaFile.setName(name);
            mediaFile.setUrl(url);
            mediaFile.setSize(size);
            File filePath = new File(mediaFile.getFilePath());
            if (!filePath.exists())
                datas.add(mediaFile);
        }
    }

    /**
     * Checks phone space and starts downloading the selected items that have no local file yet.
     * Sizes are summed as longs from their strings; a size that is not a decimal number makes
     * Long.parseLong throw. The download is refused when the total is at least the free internal
     * memory, for example 300 MB needed with 250 MB free. An empty datas, meaning each selected
     * item already has a local file, gives the file_exit toast.
     */
    private void dow() {
        if (null != datas && datas.size() != 0) {
            //计算下载所需空间
            int size = datas.size();
            long total = 0;
            for (int i = 0; i < size; i++) {
                total = total + Long.parseLong(datas.get(i).getSize());
            }
            //判断手机内存，是否够下载
            Log.e(TAG, "剩余空间:" + Formatter.formatFileSize(this, Util.getAvailableInternalMemorySize()));
            Log.e(TAG, "下载所需空间:" + Formatter.formatFileSize(this, total));
            if (total >= Util.getAvailableInternalMemorySize()) {
                showToast(this, R.string.not_enough_space);
            } else {
                //下载期间定时发送9983
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only the timer's creation goes through the executor; the repeating sends
                        // then run on the timer's own thread.
                        sendHeartBean();
                    }
                });

                // The flag is set before the dialog appears, so the receiver and message handler
                // treat the run as in progress.
                MyApp.isDowloading = true;
                if (null == mDownloadListDialog) {
                    mDownloadListDialog = new DownloadListDailog(this, datas);
                    mDownloadListDialog.setCancelable(false);
                    mDownloadListDialog.setCanceledOnTouchOutside(false);
                } else {
                    mDownloadListDialog.setData(datas);
                }

                mDownloadListDialog.show();
                // The app-wide queues get every selected URL and name, including those already on
                // the phone, while the dialog was given only datas.
                MyApp.URLIST.addAll(urlList);  //本列表中所有URL放入下载队列
                MyApp.NAMELIST.addAll(nameList);  //本列表中所有的名字放入插入队列
            }
        } else {
            Log.e(TAG, "datas.size()" + datas.size());
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.file_exit);
        }
    }

    //确认后删除所给文件
    private void deleteData(final int fileTab, final ArrayList<ListItem> listData, boolean isAll) {
        // Confirms, then deletes the given rows on a new thread. If isContainLockFile finds a row
        // with attr "33", only the choose_lock toast is shown and nothing is deleted. Otherwise
        // each row's device path is URL-encoded as ISO-8859-1 and sent to MyNVTIK.delFileFromUrl,
        // and initFile reloads the tab. Either way the UI then clears the selection and leaves
        // edit mode. The fileTab and listData parameters shadow the fields: delete all passes the
        // field listData and delete selected passes mCheckedData.
        CustomNoticeDialog.Builder builder = new CustomNoticeDialog.Builder(ListActivity.this);
        builder.setMessage(R.string.list_delete_all);
        builder.setTitle(R.string.file_delete_all);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isContainLockFile(listData)) {
                                    ListActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT,
                                                    getString(R.string.choose_lock));
                                        }

                                    });
                                } else {
                                    setLoading(true);
                                    for (ListItem data : listData) {
                                        // A file that fails is reported and the others are still deleted.
                                        try {
                                            // URLEncoder escapes reserved characters, so a device
                                            // path such as A:\X becomes A%3A%5CX before it goes
                                            // into the delete request.
                                            String enurl = URLEncoder.encode(data.getFpath(), "ISO-8859-1");
                                            String callBackValue = MyNVTIK.delFileFromUrl(enurl);
                                            Log.e(TAG, "path------" + data.getFpath() + "  enurl---" + enurl + ",result:" + callBackValue);
                                        } catch (Exception e) {
                                            Log.e(TAG, "delete " + data.getName() + ": " + e);
                                            runOnUiThread(() -> toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, R.string.error_hint));
                                        }
                                    }

                                    // The reload happens once, after the whole loop and only on
                                    // this branch; initFile's UI step turns loading off.
                                    initFile(fileTab);
                                }
                                ListActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mCheckedData.clear();
                                        mCustomListAdapter.clearCheckedMap();
                                        mCustomListAdapter.notifyDataSetChanged();
                                        changeStatus(false);
                                        setListViewParams();
                                    }

                                });
                            }
                        }).start();
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * One worker thread, so card queries, memory switches, copy preparation and the
     * scroll-triggered 9983 sends run one at a time in the order submitted. onDestroy shuts it
     * down, after which already queued tasks still run but new ones are rejected.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();

    /**
     * Holds the card status and current memory read by the click, copy and resume paths.
     */
    StorageModelHelper storageModelHelper = new StorageModelHelper();

    /**
     * Handler for device Wi-Fi events; onResume registers it with NVTKitModel and onPause
     * unregisters it and drops its queued messages.
     */
    MyHandler eventHandler = new MyHandler(this);

    CountDownTimer timer;

    /**
     * Re-registers the Wi-Fi event handler every time but rebuilds only while isOnPause is false
     * (first start, or after handler message "9"). On the executor it queries the TF status and
     * shows its hint, switches to the playback model, starts the countdown and, with copy and
     * memory switching, sets the default memory and updates copy button, label and popup. Only
     * then is "initData" sent to the handler to load the list; a failed switch or memory step
     * calls errorHint instead. The tabs are reset to all at once, without waiting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NVTKitModel.setWifiEventListener(eventHandler);
        Log.e(TAG, "onResume:" + isOnPause);
        if (!isOnPause) {

            single.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        setLoading(true);
                        storageModelHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, (status) -> {
                            hintDeviceCardStatus(ListActivity.this, status, StorageModelHelper.TF_CARD_TYPE);
                            // The message is obtained before the model switch and sent at most
                            // once, from whichever branch succeeds.
                            Message message = eventHandler.obtainMessage(1, "initData");

                            storageModelHelper.change2PlayBackModel((isModelSwitchSuccess) -> {
                                if (isModelSwitchSuccess) {
                                    timer.start();
                                    if (Util.hasCopyFuntion && Util.hasChangeMemoryFuntion) {
                                        storageModelHelper.changeDefaultMemory((isDefaultMemorySet, memoryType) -> {
                                            if (isDefaultMemorySet) {
                                                changCopyView(memoryType,storageModelHelper.isTfCardInsert());
                                                runOnUiThread(() -> {
                                                    setMemoryText(memoryType);
                                                    checkButtonStatus(memoryType);
                                                });
                                                eventHandler.sendMessage(message);
                                            } else {
                                                errorHint();
                                            }
                                        });
                                    } else {
                                        eventHandler.sendMessage(message);
                                    }
                                } else {
                                    errorHint();
                                }
                            });
                        });
                    } catch (Exception e) {
                        setLoading(false);
                        Log.e(TAG, "onResume异常：" + e.toString());
                        e.printStackTrace();
                    }
                }
            });
            fileTab = StorageModelHelper.FILE_ALL;
            setRadioButtonClickAble(false, true, true);
            setBackgroud(true, false, false);
        }

    }

    /**
     * Applies only with the copy function. On EMMC the popup offers TF only while a card is
     * inserted, copy is shown, and with cannotBeDeleted the delete button and delete-all are
     * hidden. On any other memory the popup offers EMMC only, copy becomes invisible, and with
     * cannotBeDeleted delete is shown again; without that flag the delete views keep their state.
     */
    private void checkButtonStatus(int memoryType) {
        if (Util.hasCopyFuntion) {
            if (memoryType == StorageModelHelper.EMMC_TYPE) {
                if (Util.hasChangeMemoryFuntion) {
                    mDevicePopWindow.getContentView().findViewById(R.id.tv_memory_emmc).setVisibility(View.GONE);
                    mDevicePopWindow.getContentView().findViewById(R.id.tv_memory_tf).setVisibility(storageModelHelper.isTfCardInsert() ? View.VISIBLE : View.GONE);
                }
                if (Util.cannotBeDeleted) {
                    copyIv.setVisibility(View.VISIBLE);
                    deleteIv.setVisibility(View.INVISIBLE);
                    deleteallTv.setVisibility(View.GONE);
                } else
                    copyIv.setVisibility(View.VISIBLE);
            } else {
                if (Util.hasChangeMemoryFuntion) {
                    mDevicePopWindow.getContentView().findViewById(R.id.tv_memory_emmc).setVisibility(View.VISIBLE);
                    mDevicePopWindow.getContentView().findViewById(R.id.tv_memory_tf).setVisibility(View.GONE);
                }
                if (Util.cannotBeDeleted) {
                    deleteIv.setVisibility(View.VISIBLE);
                    deleteallTv.setVisibility(View.VISIBLE);
                }
                copyIv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With the copy function the label names the TF card or EMMC and any other value leaves it
     * unchanged; without it the label is the fixed folder text.
     */
    private void setMemoryText(int memoryType) {
        if (Util.hasCopyFuntion) {
            if (memoryType == StorageModelHelper.TF_CARD_TYPE) {
                mTvMemory.setText(getString(R.string.memory_tf_card));
            } else if (memoryType == StorageModelHelper.EMMC_TYPE) {
                mTvMemory.setText(getString(R.string.memory_emmc));
            }
        } else {
            mTvMemory.setText("/DCIM/");
        }
    }

    /**
     * Safe to call from worker callbacks in the threading sense: the toast is posted to the UI
     * thread, then loading is turned off.
     */
    private void errorHint() {
        runOnUiThread(new Runnable() {
            public void run() {
                toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT,
                        R.string.error_hint);
            }
        });
        setLoading(false);
    }

    /**
     * Hands the adapter a Runnable that fetches the device file list, keeps entries whose size is
     * above 0 and that match the tab, builds each row's URL and fields, and sorts rows newest
     * first. listData is then refilled, and on the UI thread the adapter gets the data and the
     * checked-data listener, loading is turned off and the item click listener is set. Exceptions
     * thrown while handing over the Runnable are logged.
     */
    private void initFile(final int fileTab) {
        try {
            mCustomListAdapter.add(new Runnable() {
                public void run() {
                    ParseResult pr = MyNVTIK.getFileList();
                    ArrayList<FileItem> list = null;
                    if (pr != null) {
                        list = pr.getFileItemList();
                    }
                    ArrayList<ListItem> temp = new ArrayList<ListItem>();
                    if (null != list) {
                        for (int i = 0; i < pr.getFileItemList().size(); i++) {
                            // Zero-size entries are skipped; SIZE must be a decimal string or
                            // parseLong throws.
                            if (Long.parseLong(pr.getFileItemList().get(i).SIZE) > 0) {
                                // && binds tighter than ||, so the test reads (ALL) or (VIDEO and
                                // no exact word JPG in NAME) or (IMAGE and JPG in NAME). For
                                // example, a name containing JPG passes under ALL and IMAGE but
                                // not under VIDEO.
                                if (fileTab == StorageModelHelper.FILE_ALL || fileTab == StorageModelHelper.FILE_VIDEO &&
                                        !Util.isContainExactWord(pr.getFileItemList().get(i).NAME, "JPG")
                                        || fileTab == StorageModelHelper.FILE_IMAGE &&
                                        Util.isContainExactWord(pr.getFileItemList().get(i).NAME, "JPG")) {
                                    final ListItem data = new ListItem();


                                    String tempUrl = "http://" + Util.getDeciceIP()
                                            + (pr.getFileItemList().get(i).FPATH.split(":"))[1];
                                    url2 = tempUrl.replace("\\", "/");
                                    data.setUrl(url2);
                                    data.setName(pr.getFileItemList().get(i).NAME);
                                    data.setFpath(pr.getFileItemList().get(i).FPATH);
                                    data.setTime(pr.getFileItemList().get(i).TIME);
                                    data.setSize(pr.getFileItemList().get(i).SIZE);
                                    data.setTimeCode(pr.getFileItemList().get(i).TIMECODE);
                                    data.setAttr(pr.getFileItemList().get(i).ATTR);
                                    data.setIsChoose(false);
                                    // Each row goes to the front and the list is re-sorted after
                                    // every insert, so the final order is set by ComparatorTime
                                    // whatever order the device returned.
                                    temp.add(0, data);

                                    Collections.sort(temp, new ComparatorTime());
                                }
                            }
                        }
                    }
                    Log.e(TAG, "视频详细信息:" + temp.toString());
                    // listData is cleared and refilled in place, so the same list object stays
                    // referenced everywhere it is used.
                    listData.clear();
                    listData.addAll(temp);
                    ListActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            mCustomListAdapter.paixu(listData);
                            // The listener replaces mCheckedData with the list the adapter
                            // reports; a null report keeps the old selection.
                            mCustomListAdapter.setOnCheckedDataListener(new AlbumListAdapter.OnCheckedDataListener() {
                                @Override
                                public void checkedData(List<ListItem> data) {
                                    if (data != null) {
                                        mCheckedData = (ArrayList<ListItem>) data;
                                    }
                                }
                            });
                            mCustomListAdapter.setNewData(listData);
                            setLoading(false);
                            // Set again on every reload; in edit mode this listener does nothing.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view,
                                                        int position, long id) {
                                    ListItem listItem = (ListItem) listView.getItemAtPosition(position);
                                    if (!isEditMode) {
                                        Log.e(TAG, "seName : " + listItem.getName());
                                        Log.e(TAG, "setUrl : " + listItem.getUrl());
                                        Log.e(TAG, "setFpath : " + listItem.getFpath());
                                        Log.e(TAG, "setTime : " + listItem.getTime());
                                        Log.e(TAG, "setTimeCode : " + listItem.getTimeCode());
                                        Log.e(TAG, "attr : " + listItem.getAttr());
                                        // Names with the exact word JPG open the gallery,
                                        // everything else the video player. Each first looks for a
                                        // phone copy of the same name in its local folder: if one
                                        // exists, url is that local path and isExists is true,
                                        // otherwise the device URL is sent with isExists false.
                                        if (Util.isContainExactWord(listItem.getName(), "JPG")) {
                                            File localFile = new File(Util.local_photo_path + "/" + listItem.getName());
                                            Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("name", listItem.getName());
                                            bundle.putString("path", listItem.getFpath());
                                            bundle.putString("size", listItem.getSize().toString());
                                            bundle.putString("attr", listItem.getAttr().toString());
                                            bundle.putString("type", "list");
                                            if (localFile.exists()) {
                                                bundle.putBoolean("isExists", true);
                                                bundle.putString("url", Util.local_photo_path + "/" + listItem.getName());
                                            } else {
                                                bundle.putString("url", listItem.getUrl());
                                                bundle.putBoolean("isExists", false);
                                            }
                                            // Only the gallery receives the row position.
                                            bundle.putInt("position", position);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {//跳转到播放视频的页面
                                            File localFile = new File(Util.local_movie_path + "/" + listItem.getName());
                                            Intent intent = new Intent(ListActivity.this, SuperVideoDetailsActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isLive", false);
                                            bundle.putString("attr", listItem.getAttr().toString());
                                            bundle.putString("size", listItem.getSize().toString());
                                            bundle.putString("name", listItem.getName());
                                            bundle.putString("path", listItem.getFpath().toString());
                                            bundle.putString("type", "list");
                                            if (localFile.exists()) {
                                                bundle.putString("url", Util.local_movie_path + "/" + listItem.getName());
                                                bundle.putBoolean("isExists", true);
                                            } else {
                                                bundle.putString("url", listItem.getUrl());
                                                bundle.putBoolean("isExists", false);
                                            }
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "initFile异常：" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Passes each scroll state to the adapter. A touch scroll start queues one 9983 command on the
     * executor; going idle queues each visible row index into the adapter; any other state, such
     * as a fling, stops its loading. onScroll only records the visible range used at idle.
     */
    private void initScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCustomListAdapter.setScrollingState(scrollState);
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    Log.e(TAG, "开始滑动");
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "发送9983");
                            NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=9983");
                        }
                    });
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    for (int i = mFirstPosition; i < mFirstPosition + mVisibleCount; i++) {
                        mCustomListAdapter.add(i);
                    }
                } else {
                    mCustomListAdapter.stopLoading();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                mFirstPosition = firstVisibleItem;
                mVisibleCount = visibleItemCount;
            }
        });
    }

    /**
     * Builds the dialog for showDialog(progress_bar_type): a horizontal, non-cancelable bar from 0
     * to 100 whose cancel button cancels the download task, deletes cancleFile and closes the
     * dialog. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setTitle(getString(R.string.file_file_dow));
                pDialog.setMessage(getString(R.string.file_downloading));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                downloadFileFromURL.cancel(true);
                                cancleFile.delete();
                                dialog.dismiss();
                            }
                        });
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads one file from f_url[0] into the local photo or movie folder under the name
     * f_url[1], with a progress dialog. Names containing "JPG" go to the photo folder and all
     * others to the movie folder. The result is null on success and the error text on failure, and
     * onPostExecute shows the matching toast.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Local name taken from the second argument and kept for the task's life.
         */
        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            int progress;
            OutputStream output = null;
            InputStream input = null;
            try {
                this.fileName = f_url[1];
                String f = null;
                URL url = new URL(f_url[0]);
                // openConnection does not connect yet, which is why the Range header below can
                // still be set; request properties must be set before connect().
                URLConnection connection = url.openConnection();
                // Same exact-word JPG rule as the list filter, so photos and videos land in the
                // folders the item click looks in.
                if (Util.isContainExactWord(f_url[1], "JPG")) {
                    f = Util.local_photo_path + "/" + f_url[1];
                } else {
                    f = Util.local_movie_path + "/" + f_url[1];
                }

                // The local file is opened for append and its current length goes into the Range
                // header, so a partial file from an earlier attempt is resumed rather than
                // replaced. For example, with 3000 bytes already on disk the header is
                // "bytes=3000-". The length is read once, before this transfer writes.
                File fdel = new File(f);
                long existing = fdel.length();
                output = new FileOutputStream(f, true);
                connection.setRequestProperty("Range",
                        "bytes=" + existing + "-");
                connection.connect();
                // Read after connecting; it is -1 when the server sends no length.
                int lenghtOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                // Reads up to 1024 bytes at a time; each chunk is reported and written before the
                // next read.
                byte data[] = new byte[1024];

                // Counting starts from the bytes already on disk, so a resumed file does not
                // restart at 0%.
                long total = 0 + existing;
                progress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // The dialog value divides by the full size (remaining plus existing). For
                    // example, with 3000 bytes on disk and 7000 remaining, it ends at
                    // 10000*100/10000 = 100. If the sum is 0, this division throws, and the catch
                    // reports it.
                    publishProgress("" + (int) (((total * 100) / (lenghtOfFile + existing))));
                    output.write(data, 0, count);
                    // The logged value uses the same full size. It only ever rises, so each whole
                    // percent is logged once.
                    if (progress < (int) (((total * 100) / (lenghtOfFile + existing)))) {
                        progress = (int) (((total * 100) / (lenghtOfFile + existing)));
                        Log.e(TAG, "progress:" + progress);
                    }

                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, including a network drop or a bad URL, ends up here, and its text
                // goes to onPostExecute.
                Log.e(TAG, "Error: " + e.getMessage());
                return String.valueOf(e);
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
            // Reached only on success; the null result tells onPostExecute to show the success
            // toast.
            return null;
        }

        protected void onProgressUpdate(String... values) {
            // Values come from publishProgress as whole percentages in string form.
            pDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after doInBackground and closes the dialog built for
            // progress_bar_type before the toast.
            dismissDialog(progress_bar_type);
            toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT,
                    file_url == null ? R.string.toast_download_success : R.string.download_failure);
        }

    }

    /**
     * True when any row's attr is the string "33"; every row is scanned, and an empty list gives
     * false. deleteData deletes nothing when this is true.
     */
    private boolean isContainLockFile(ArrayList<ListItem> listItems) {
        boolean isContain = false;

        for (ListItem listItem : listItems) {
            String attr = listItem.getAttr();
            if ("33".equals(attr))
                isContain = true;
        }
        return isContain;
    }

    @Override
    public void onBackPressed() {
        // Same exit as the normal back button but without the debounce, and it also clears
        // MyApp.showC.
        mCustomListAdapter.release();
        MyApp.showC = false;
        timer.cancel();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Setting isOnPause makes the next onResume skip the full reload. Unregistering and clearing
     * the handler's queue drops any pending "initData", and the adapter's file work is cancelled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
        NVTKitModel.removeWifiEventListener();

        if (eventHandler != null)
            eventHandler.removeCallbacksAndMessages(null);
        if (mCustomListAdapter != null) {
            mCustomListAdapter.cancelFile();
        }
        Log.e(TAG, "onPause:" + isOnPause);
    }

    /**
     * Adapter cleanup runs inside a try whose catch ignores any exception, so the rest of the
     * teardown still runs. Then the copy dialog, EventBus, receiver, executor and 9983 timer are
     * released, and the flags are reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {

            if (null != mCustomListAdapter) {
                if (mCustomListAdapter.dialog != null)
                    mCustomListAdapter.dialog.dismiss();
                mCustomListAdapter.release();
            }

        } catch (Exception e) {
        }
        if (copyListDailog != null && copyListDailog.isShowing()) {
            copyListDailog.dismiss();
        }

        EventBus.getDefault().unregister(this);
        if (null != mReceiver)
            unregisterReceiver(mReceiver);

        if (single != null)
            single.shutdown();

        if (heartTimer != null) {
            //任务取消，停止发送9983
            heartTimer.cancel();
        }

        MyApp.showC = false;
        isOnPause = false;
    }

    /**
     * Orders by time text, larger first; rows with later times come first when the time strings
     * share one fixed-width format, and a null time throws.
     */
    class ComparatorTime implements Comparator<ListItem> {

        @Override
        public int compare(ListItem o1, ListItem o2) {
            return o2.getTime().compareTo(o1.getTime());
        }

    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; each message
     * object is turned into a string and matched against fixed values.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        public MyHandler(Activity activity) {
            // Keeps only a weak reference to the activity passed in.
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null payloads and strings containing the exact word qwer are ignored, and the
            // SocketHBModel and "-9" branches are empty.
            if (msg.obj != null) {
                String val = msg.obj.toString();
                Log.e(TAG, "在线文件夹界面信息:" + val);
                if (!Util.isContainExactWord(val, "qwer")) {
                    if (Util.isContainExactWord(val, "SocketHBModel")) {
                        if (Util.isContainExactWord(val, "on")) {

                        } else if (Util.isContainExactWord(val, "off")) {
                        }
                    } else if (val.equals(String.valueOf(6))) {
                        // "6" and "3" cancel and close a running download first; both then wait
                        // 2500 ms on this thread and call toWifi(false).
                        if (MyApp.isDowloading && null != mDownloadListDialog) {
                            mDownloadListDialog.cancelAllDowload();
                            mDownloadListDialog.dismiss();
                        }
                        SystemClock.sleep(2500);
                        toWifi(false);
                    } else if (val.equals(String.valueOf(-9))) {
                    } else if (val.equals(String.valueOf(3))) {
                        if (MyApp.isDowloading && null != mDownloadListDialog) {
                            mDownloadListDialog.cancelAllDowload();
                            mDownloadListDialog.dismiss();
                        }
                        SystemClock.sleep(2500);
                        toWifi(false);
                    } else if (val.equals(String.valueOf(7))) {
                        // "7" only waits 2500 ms and calls toWifi(false), with no download
                        // cleanup.
                        SystemClock.sleep(2500);
                        toWifi(false);
                    } else if (val.equals(String.valueOf(-1001))) {
                        // "-1001" and NOTIFY_LOST both call toWifi(true) at once.
                        toWifi(true);
                    } else if (val.equals(NVTCommand.NOTIFY_LOST)) {
                        toWifi(true);
                    } else if (val.equals(String.valueOf(10))) {
                        // "10" takes the same path as the system back button.
                        onBackPressed();
                    } else if (val.equals(String.valueOf(9))) {
                        // Clearing isOnPause before calling onResume forces the full rebuild chain
                        // again.
                        isOnPause = false;
                        onResume();
                    } else if (val.equals("22")) {
                        Log.e(TAG, "信息 文件夹" + val + "," + MyApp.isTurnFront);
                        // Acts only while MyApp.isTurnFront is false: sets play mode 1, leaves
                        // edit mode, posts "22" on EventBus, resets the page, stops loading,
                        // cancels any download and returns to MainActivity.
                        if (!MyApp.isTurnFront) {
                            NVTKitModel.setPlayMode(1);
                            changeStatus(false);
                            EventBus.getDefault().post("22");
                            MyApp.page = 0;
                            setLoading(false);
                            if (MyApp.isDowloading && mDownloadListDialog != null) {
                                mDownloadListDialog.cancelAllDowload();
                                mDownloadListDialog.dismiss();
                            }
                            MyApp.isDowloading = false;
                            Intent intent = new Intent();
                            intent.setClass(ListActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (val.equals("25")) {
                        setLoading(true);
                    } else if (val.equals("initData")) {
                        // Waits 200 ms, then loads the list with the current tab; this is the last
                        // step of the onResume chain.
                        SystemClock.sleep(200);
                        initFile(fileTab);
                    } else if (val.equals(String.valueOf(30))) {
                        // "30" and "31" only show their card toasts.
                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_un_format_free);
                    } else if (val.equals(String.valueOf(31))) {
                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_format_free_waiting);
                    }
                }
            }
        }
    }

    /**
     * 按命令号执行对应的设备请求。
     */
    public class qryCmdReturn implements Callable<String> {
        private String command;

        public qryCmdReturn(String command) {
            this.command = command;
        }

        /**
         * Runs the command given at construction: "9947" goes to NVTKitModel.customCommand and
         * "3010" to devFormatStorage("1"); any other string throws IllegalStateException, and a
         * null command makes the String switch throw NullPointerException. The device reply is
         * logged and returned.
         */
        @Override
        public String call() throws Exception {
            String ret = null;
            switch (command) {
                case "9947": {
                    ret = NVTKitModel.customCommand(command);
                    break;
                }
                case "3010": {
                    ret = NVTKitModel.devFormatStorage("1");
                    break;
                }
                default:
                    throw new IllegalStateException("Unexpected value: " + command);
            }

            Log.e(TAG, "qryCmdReturn:" + ret);
            return ret;
        }
    }
}
