/*
 * Shows the camera's live preview in photo mode and lets the user take photos and pick a photo
 * size. When MyApp.page is 1, onResume builds an XLiveVideoView in the container and queues a task
 * on the single-thread executor. That task asks the device to switch to photo mode, starts the
 * stream, and then queries device status, free photo count and card state. Every device command
 * (mode change, size change, capture, queries) runs on that executor, and its results come back
 * through runOnUiThread. Device notifications arrive in MyHandler, which can reload the stream,
 * take a photo or hand over to the video page through changeMode. The player is torn down in
 * onPause and rebuilt on the next resume.
 */
package com.tortetec.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveren.xplayer.IXMediaPlayer;
import com.pelveren.xplayer.XLiveVideoView;
import com.candid.aian.R;
import com.tortetec.CustomDialog;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.activity.MainActivity;
import com.tortetec.base.BaseFragment;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NVTCommand;
import com.tortetec.util.NoDoubleClickListener;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on its host being a MainActivity, which showLoad and toWifi cast getActivity() to, and
 * being an OnFragmentInteractionListener for size changes.
 */
public class PhotoSetFragment extends BaseFragment {
    public final static String TAG = "PhotoSetFragment";
    /**
     * A single worker thread, so queued mode changes, size changes and captures run one after
     * another and never overlap; onDestroy shuts it down.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private Button button_capture;
    private RelativeLayout mVideoViewContainer;
    private CustomDialog dialog;
    /**
     * Last free photo count text from the device, written by checkDeviceStatus on the timer thread
     * and by a successful capture on the UI thread.
     */
    private String free_capture_num;
    /**
     * True while in portrait, as set by the orientation callbacks; a tap on the preview toggles
     * the controls only when this is false.
     */
    private boolean isPorat = true;
    private ImageView ivCard;
    /**
     * Starts true so capture is allowed before the first card query; after that it mirrors the
     * last result of the card status callback.
     */
    private boolean hasSDCard = true;
    /**
     * In landscape, whether the capture button and size bar are currently shown; each tap on the
     * preview flips it.
     */
    private boolean showPorat = true;


    private ImageView wifiImageView, imageView_battery;
    private TextView recordTimeTextView, resTextView;
    private RelativeLayout mPhotoSize;

    private WifiManager wManager;
    private WifiInfo wifiInfo;
    private int rssi;

    private ToastComon mToastComon;
    /**
     * Latest device status map, also published to MyApp.StatusMap so other screens can read it.
     */
    private Map deviceStatusMap;
    private String sdCard;

    private XLiveVideoView mPlayer = null;

    /**
     * With reload true, recreatePlayer rebuilds the player for Util.photo_url and both listeners
     * are attached again; with false it only prepares the source already set, as onResumeTask does
     * right after setDataSource. Both paths end in prepare, whose success or failure reaches
     * onPlayerPreparedListener or onPlayerErrorListener.
     */
    private void rushView(boolean reload) {
        if (mPlayer == null) {
            return;
        }
        if (reload) {
            mPlayer.recreatePlayer(Util.photo_url, true);
            mPlayer.setOnPreparedListener(onPlayerPreparedListener);
            mPlayer.setOnErrorListener(onPlayerErrorListener);
        }
        Log.e(TAG, "Util.photo_url = " + Util.photo_url);
        mPlayer.prepare();
    }

    private View view;
    /**
     * Static, so every instance shares it; resume clears it and pause sets it, and the mode-change
     * task reads it before starting the stream.
     */
    private static boolean isPause;
    /**
     * Bound to the looper of the thread that builds the fragment; each resume registers it with
     * NVTKitModel so device notifications land in MyHandler.handleMessage.
     */
    MyHandler eventHandler = new MyHandler(getActivity());
    private OnFragmentInteractionListener mListener;


    private Context context;
    private boolean autoRecordStart = false;

    /**
     * Errors counted since the last successful prepare; it caps automatic reloads at three, and
     * onPrepared resets it.
     */
    private int reconCounter = 0;
    /**
     * Registered in onCreateView and unregistered in onDestroy; its only visible effect is the
     * Wi-Fi signal icon.
     */
    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the NetworkInfo extra carried by the network STATE_CHANGE broadcast.
            boolean isConnected =
                    ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getState().
                            equals(NetworkInfo.State.CONNECTED);
            if (isConnected) {
                try {
                    // If this lookup throws, the exception is ignored and wManager keeps whatever
                    // it held before.
                    wManager = (WifiManager) ((Activity) context).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {
                }

                wifiInfo = wManager.getConnectionInfo();
                // A null BSSID means no access point to read a signal from, so the icon is left
                // unchanged.
                if (wifiInfo.getBSSID() != null) {
                    rssi = wifiInfo.getRssi();
                    // RSSI in dBm, mapped to icons. Below -70 shows wifi0, -70 to -51 shows wifi2,
                    // and every other value shows wifi3. For example, -60 gives wifi2 and -40
                    // gives wifi3.
                    if (rssi < -70) {
                        wifiImageView.setImageResource(R.mipmap.wifi0);
                    } else if (rssi >= -70 & rssi < -50) {
                        wifiImageView.setImageResource(R.mipmap.wifi2);
                    } else {
                        wifiImageView.setImageResource(R.mipmap.wifi3);
                    }
                }
            } else {

                if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    switch (state) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            System.out.println("系统关闭wifi");

                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            System.out.println("系统开启wifi");

                            break;
                        default:
                            break;
                    }
                }
            }
        }

    };
    /**
     * The stream is ready: clearing the counter gives later failures three fresh reloads, and the
     * loading overlay is hidden.
     */
    final IXMediaPlayer.OnPreparedListener onPlayerPreparedListener = new IXMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IXMediaPlayer iMediaPlayer) {
            reconCounter = 0;
            showLoad(false);
        }
    };
    /**
     * Unless message 22 has set autoRecordStart, each error rebuilds the player while reconCounter
     * stays at 3 or below. For example, the first three errors in a row each reload, and the
     * fourth only hides the overlay.
     */
    final IXMediaPlayer.OnErrorListener onPlayerErrorListener = new IXMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IXMediaPlayer iMediaPlayer, int what, int extra) {
            Log.e(TAG, "PhotoFragment onError : what = " + what + ", extra = " + extra);
            if (!autoRecordStart) {
                reconCounter++;
                if (reconCounter <= 3) {
                    rushView(true);
                }
            } else {
                Log.e(TAG, "we had recive auto record starting order!");
            }
            showLoad(false);
            return true;
        }
    };
    private long photoSizeTime = 0;
    private long lastTimeMillis2 = 0;

    public PhotoSetFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the context ahead of attachment; onAttach overwrites it with the host it is attached
     * to.
     */
    public PhotoSetFragment(Context con) {
        context = con;
    }


    /**
     * Clears the host listener that onAttach set.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The context is the host attached to, also when the system rebuilt this fragment through the
     * empty constructor. A host that does not implement the listener is silently ignored and
     * mListener stays null. Choosing a size in the picker then fails inside its try block.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Inflates the layout, wires the views and starts listening for Wi-Fi changes; the player
     * itself is created later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, " PhotoSetFragment__onCreateView");

        view = inflater.inflate(R.layout.photo, container, false);

        mToastComon = ToastComon.createToastConfig();
        initViews();
        // Only the network STATE_CHANGE action passes this filter.
        IntentFilter wifiFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(wifiRecevier, wifiFilter);
        return view;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Looks up every view used later; the fields stay null if the layout lacks an id, and any
        // later use then throws.
        wifiImageView = (ImageView) view.findViewById(R.id.wifi);
        ivCard = (ImageView) view.findViewById(R.id.sdcard);
        button_capture = (Button) view.findViewById(R.id.button_capture2);
        recordTimeTextView = (TextView) view.findViewById(R.id.textView_top_max_record_time2);
        resTextView = (TextView) view.findViewById(R.id.textView_top_resolution2);
        imageView_battery = (ImageView) view.findViewById(R.id.imageView_battery2);
        mPhotoSize = (RelativeLayout) view.findViewById(R.id.layout_top2);

        mVideoViewContainer = (RelativeLayout) view.findViewById(R.id.videoview_container);
        checkScreenOrientation();
        // In landscape a tap hides or shows both the capture button and the size bar. In portrait
        // taps do nothing, since onPortraitOrientation forces both visible without resetting
        // showPorat.
        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isPorat) {
                    if(showPorat) {
                        showPorat = false;
                        button_capture.setVisibility(View.GONE);
                        mPhotoSize.setVisibility(View.GONE);
                    }else{
                        showPorat = true;
                        button_capture.setVisibility(View.VISIBLE);
                        mPhotoSize.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * The fragment takes over only when MyApp.page is 1; any other value sends the app to the
     * video page through changeMode.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "photoFragment onResume,  MyApp.page:" + MyApp.page);
        if (MyApp.page == 1) {
            NVTKitModel.setAskMenuItemBeforePlay(false);
            dialog = new CustomDialog((Activity) context);
            isPause = false;
            // Routes device notifications to eventHandler while this page is active.
            NVTKitModel.setWifiEventListener(eventHandler);
            // The overlay stays up until onPrepared, onError or a failed mode change hides it.
            showLoad(true);
            // onPause releases and nulls the player, so every resume after a pause builds a fresh
            // one.
            if (mPlayer == null) {
                mPlayer = new XLiveVideoView(getActivity());
                mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                mPlayer.setOnErrorListener(onPlayerErrorListener);
                mPlayer.setStartOnPrepared(true);
                mVideoViewContainer.addView(mPlayer);
                // The params come from addView, so this cast relies on mVideoViewContainer being a
                // RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayer.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置layout的宽度
                lp.height = 0;//设置layout的高度
                lp.addRule(RelativeLayout.CENTER_VERTICAL);//设置居中
                mPlayer.setLayoutParams(lp);
                checkScreenOrientation();
            }
            onResumeTask();
            // Both listener setups run on every resume and replace the listeners set before.
            initPhotoRightPanel();
            initTop();
        } else {
            changeMode();
        }
    }

    /**
     * Queries the free photo count on the worker and shows it; a null answer leaves the text as it
     * was.
     */
    public void getMaxPhoto() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                    if (free_capture_num != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordTimeTextView.setText(free_capture_num);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * which is the position picked in the size dialog. It maps through list_capturesize_index to
     * the value sent to the device and through list_capturesize to the label shown. Labels change
     * and the stream reloads only when both the size command and the count query return non-null.
     * Any exception, such as an index out of range, hides the overlay.
     */
    public void getPhoto(final int which) {
        showLoad(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String setPhotoSize = NVTKitModel.setPhotoSize(ProfileItem.list_capturesize_index.get(which));
                    if (setPhotoSize != null) {
                        final String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                        if (free_capture_num != null) {
                            try {
                                // Waits half a second after the size change, on the worker thread,
                                // before the UI is updated and the stream reloaded.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resTextView.setText(ProfileItem.list_capturesize.get(which));
                                    recordTimeTextView.setText(free_capture_num);
                                    rushView(true);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    showLoad(false);
                }
            }
        });
    }

    private void initTop() {


        // Opens a list dialog built from ProfileItem.list_capturesize; any error while building it
        // is printed and no dialog appears.
        mPhotoSize.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                try {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter((Activity) context, R.layout.simple, ProfileItem.list_capturesize);
                    View customTitleLayout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_title, null);
                    TextView title = customTitleLayout.findViewById(R.id.custom_title);
                    title.setText(R.string.set_photo);
                    new AlertDialog.Builder((Activity) context)
                            .setCustomTitle(customTitleLayout)
                            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPhoto(which);
                                    // getPhoto only queues the work, so the host hears of the new
                                    // size label before the device has confirmed it.
                                    mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_PHOTO, ProfileItem.list_capturesize.get(which)));
                                    dialog.dismiss();
                                }
                            }).create().show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only records landscape; the controls keep their visibility until the preview is tapped.
     */
    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        this.isPorat = false;
        if (mPlayer != null) {
            mPlayer.onLandscapeOrientation();
        }
    }

    /**
     * Posts "show" on EventBus and forces both controls visible, since a tap in landscape may have
     * hidden them.
     */
    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        this.isPorat = true;
        EventBus.getDefault().post("show");
        button_capture.setVisibility(View.VISIBLE);
        mPhotoSize.setVisibility(View.VISIBLE);

        if (mPlayer != null) {
            mPlayer.onPortraitOrientation();
        }
    }


    /**
     * On the worker it makes up to three changeMode(MODE_PHOTO) attempts, sleeping 200 ms after
     * each answer other than "success". On success while not paused, it schedules
     * checkDeviceStatus 200 ms later on a Timer thread, then points the player at Util.photo_url,
     * prepares it and stops. A success seen while paused is not acted on, and the loop tries again
     * without sleeping.
     */
    private void onResumeTask() {

        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    String photoMode = null;
                    boolean success = false;
                    for (; i < 3; i++) {
                        photoMode = NVTKitModel.changeMode(MyNVTIK.MODE_PHOTO);
                        Log.e(TAG, "拍照模式:" + photoMode + ",isPause:" + isPause + ",i:" + i);
                        if ("success".equals(photoMode)) {
                            if (!isPause) {
                                // The timer cancels itself once its one task has run, ending its
                                // thread.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        checkDeviceStatus();
                                        timer.cancel();
                                    }
                                }, 200);

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The player may have been released by onPause while this
                                        // task was running.
                                        if (mPlayer != null) {
                                            mPlayer.setDataSource(Util.photo_url);
                                            rushView(false);
                                        }
                                        Log.e(TAG, "photo刷流");
                                    }
                                });
                                success = true;
                                break;
                            }
                        } else {
                            SystemClock.sleep(200);
                        }
                    }

                    // photoMode holds only the last attempt's answer, so the toast shows only when
                    // that attempt returned null; three non-null failures just hide the overlay
                    // below.
                    if (photoMode == null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.mode_change_fail);
                            }
                        });
                    }

                    // Reached both after three failed attempts and after three successes seen
                    // while paused.
                    if (!success) {
                        showLoad(false);
                    }

                } catch (Exception e) {
                    showLoad(false);
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Runs on the Timer thread. If status key "2016" holds "1", it leaves at once for the video
     * page and returns false. Otherwise it shows the size label for key "1002", whose value
     * indexes list_capturesize; a value of "2" shows the third label. It then shows the free photo
     * count and queries the TF card.
     */
    private boolean checkDeviceStatus() {

        try {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            if (deviceStatusMap != null) {
                MyApp.StatusMap = deviceStatusMap;
                if (deviceStatusMap.get("2016") != null) {
                    if ("1".equals(deviceStatusMap.get("2016"))) {
                        changeMode();
                        return false;
                    }
                }
                Iterator iter = deviceStatusMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    final String val = (String) entry.getValue();
                    if ("1002".equals(key)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A non-numeric value or an out-of-range index is caught here
                                    // and leaves the label unchanged.
                                    resTextView.setText(ProfileItem.list_capturesize.get(Integer.valueOf(val)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

            }
            // Queried even when the status map is null.
            free_capture_num = NVTKitModel.qryMaxPhotoNum();
            if (free_capture_num != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordTimeTextView.setText(free_capture_num);

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sits outside the try, so the card query runs even when the status calls above threw.
        StorageModelHelper storageModelHelper = new StorageModelHelper();
        storageModelHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, cardStatus -> {
            hasSDCard = storageModelHelper.isTfCardInsert();
            // The callback may arrive off the UI thread, so the visibility change is posted to the
            // fragment's view, unless the view is already destroyed (the page was left).
            View v = getView();
            if (v != null) {
                v.post(() -> ivCard.setVisibility(storageModelHelper.isTfCardInsert() ? View.VISIBLE : View.GONE));
            }
        });

        return true;

    }


    // 是否可以拍照
    public void canTakePhoto(boolean isTake) {
        // Only clickability changes; the button's look stays the same.
        if (isTake) {
            button_capture.setClickable(true);
        } else {
            button_capture.setClickable(false);
        }
    }

    // 初始化拍照右边的
    private void initPhotoRightPanel() {
        // Rebound on every resume; each tap queues one capture.
        button_capture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    /**
     * Checks the cached hasSDCard, which reflects the last card query, not a fresh one. The result
     * map of MyNVTIK.takePhoto is read on the UI thread. Status "0" updates the count from
     * FREEPICNUM and plays the shutter sound, while "-7", "-11", "-12", "-30" and "-31" each show
     * a card toast. Any other status shows nothing.
     */
    private void takePhoto() {
        if (!hasSDCard) {
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_no_sdcard);
        } else {
            showLoad(true);
            single.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Map result = MyNVTIK.takePhoto();
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (result != null) {
                                    if ("0".equals(result.get("Status"))) {
                                        {
                                            free_capture_num = (String) result.get("FREEPICNUM");
                                            recordTimeTextView.setText(free_capture_num);
                                            // The previous shutter player is stopped and released
                                            // before a new one is made, so at most one is held.
                                            if (mediaPlayer != null) {
                                                mediaPlayer.stop();
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                            }
                                            mediaPlayer = MediaPlayer.create(MyApp.getApp(), R.raw.captrue);
                                            // A player just returned by MediaPlayer.create is
                                            // prepared but not playing, so this starts the sound.
                                            if (!mediaPlayer.isPlaying()) {
                                                mediaPlayer.start();
                                            } else {
                                                mediaPlayer.reset();
                                            }
                                        }
                                    } else if (result.get("Status").equals("-7") ||
                                            result.get("Status").equals("-11") || result.get("Status").equals("-12")) {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                                    } else if (result.get("Status").equals("-30")) {  // 卡未格式化
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_un_format_free);
                                    } else if (result.get("Status").equals("-31")) {  //未获取卡信息
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_format_free_waiting);
                                    }
                                }
                            }
                        });
                        showLoad(false);
                    } catch (Exception e) {
                        Log.e(TAG, "takePhoto异常" + e.toString());
                    }
                }
            });
        }
    }


    /**
     * Shutter sound player: replaced on each successful capture and released in onDestroy.
     */
    MediaPlayer mediaPlayer;


    /**
     * Does nothing once the fragment has no activity, since getActivity then returns null.
     */
    private void showLoad(boolean isLoad) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setLoading(isLoad);
        }
    }

    /**
     * Passes isOrderWifi to MainActivity.toWifi. The handler passes true for the qwer text, a lost
     * connection and heartbeat "on", and false 2.5 s after message 6.
     */
    private void toWifi(boolean isOrderWifi) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.toWifi(isOrderWifi);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        showLoad(false);

    }

    /**
     * Closes the notify socket and releases the player. Removing it from the container and nulling
     * the field makes pending UI tasks skip it and makes the next resume build a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        NVTKitModel.closeNotifySocket();
        if (mPlayer != null) {
            mPlayer.reset();
            mVideoViewContainer.removeView(mPlayer);
            mPlayer.release();
            mPlayer = null;
        }

        Log.e(TAG, "onPause");


    }

    /**
     * Drops pending handler messages, including a delayed toWifi from message 6. It also releases
     * the shutter sound, unregisters the receiver registered in onCreateView and shuts the worker
     * down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (wifiRecevier != null) {
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (single != null) {
            single.shutdown();
        }
        Log.e(TAG, "onDestory");
    }

    /**
     * Hands the app to the video page: it posts "video" on EventBus, sets play mode 1 and waits 2
     * s on the calling thread. It then sets MyApp.page to 0, starts MainActivity and finishes the
     * current activity. Callers are onResume when page is not 1, checkDeviceStatus when key "2016"
     * is "1", and message 22.
     */
    private void changeMode() {
        EventBus.getDefault().post("video");
        NVTKitModel.setPlayMode(1);
        SystemClock.sleep(2000);
        MyApp.page = 0;
        Intent mIntent = new Intent();
        mIntent.setClass(MyApp.getApp(), MainActivity.class);
        startActivity(mIntent);
        getActivity().finish();
    }


    /**
     * An inner class, so message handling calls the fragment's fields and methods directly.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        @SuppressWarnings("unused")
        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Each message's obj is turned into text and matched against the cases below in order,
            // so only the first matching branch runs.
            String notidyMsg = msg.obj.toString();
            Log.e(TAG, "拍照界面信息" + notidyMsg);

            if (notidyMsg.contains("init fail")) {
                showLoad(false);
            }
            if (Util.isContainExactWord(notidyMsg, "&")) {
                String[] array = notidyMsg.split("&");
                switch (array[0]) {

                    case "1":
                        break;
                    case "2":
                        break;
                    case "3":
                        break;
                    case "5":
                        break;

                    case "6":
                        break;
                }
            } else if (Util.isContainExactWord(notidyMsg, "qwer")) {
                toWifi(true);
            } else if (Util.isContainExactWord(notidyMsg, "SocketHBModel")) {

                // The "on" test comes first, so a text matching both words takes the "on" path.
                if (Util.isContainExactWord(notidyMsg, "on")) {
                    toWifi(true);
                } else if (Util.isContainExactWord(notidyMsg, "off")) {
                    showLoad(false);
                }

            } else if (notidyMsg.equals(String.valueOf(6))) {
                // Shown 2.5 s later, without holding up the UI thread.
                postDelayed(() -> toWifi(false), 2500);

            } else if (notidyMsg.equals(String.valueOf(-8))) {

                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_err);

            } else if (notidyMsg.equals(String.valueOf(-9)) || notidyMsg.equals(String.valueOf(-10)) || notidyMsg.equals(String.valueOf(7))) {

            } else if (notidyMsg.equals("22")) {
                // Message 22: autoRecordStart stops further automatic reloads on player errors,
                // both controls stop taking taps, and the page switches to video.
                autoRecordStart = true;
                button_capture.setClickable(false);
                mPhotoSize.setClickable(false);
                changeMode();

            } else if (notidyMsg.equals("26")) {
                // Message 26 captures exactly as a button tap would, including the card check.
                takePhoto();
            } else if (notidyMsg.equals("9")) {
                // Messages 9 and 10 call onResume directly. That queues another mode-change task
                // and rebinds the listeners, and it builds a player only if none exists.
                onResume();
            } else if (notidyMsg.equals("10")) {
                onResume();
            } else if (notidyMsg.equals(String.valueOf(-1001))) {
            } else if (notidyMsg.equals(NVTCommand.NOTIFY_LOST)) {
                toWifi(true);
            } else if (notidyMsg.equals(String.valueOf(8))) {
                // Message 8 rebuilds and prepares the stream without touching the retry counter.
                rushView(true);
            } else if (notidyMsg.equals(String.valueOf(30))) {
                //卡未格式化
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_un_format_free);
            } else if (notidyMsg.equals(String.valueOf(31))) {
                //未获取到卡信息
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_format_free_waiting);
            }
        }
    }


    /**
     * Implemented by the host; after a size pick it receives an Interaction of type TYPE_PHOTO
     * carrying the chosen size label.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Interaction interaction);
    }
}
