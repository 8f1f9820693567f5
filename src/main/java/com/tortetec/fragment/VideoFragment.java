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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveren.xplayer.IXMediaPlayer;
import com.pelveren.xplayer.XLiveVideoView;
import com.candid.aian.R;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.ParseXMLSAX;
import com.tortetec.activity.MainActivity;
import com.tortetec.base.BaseFragment;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.bean.VideoInfoBean;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.CountdownUtils;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NoDoubleClickListener;
import com.tortetec.util.SPUtil;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoFragment extends BaseFragment {
    public String TAG = "VideoFragment";
    /**
     * Set in onAttach from the host activity and cleared in onDetach; receives recording state,
     * resolution label, sound state and lens changes as Interaction objects.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Optional callback set through setOnListener; takeVideo hands it isRecording just before a
     * successful start sets the flag to true, so it receives the old value there.
     */
    public onListener oListener;
    /**
     * One worker thread for the device commands submitted here, so those requests run strictly in
     * submission order; a task that submits another task, as rushMaxTime does, queues it behind
     * itself. Shut down in onDestroy.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private RelativeLayout movie_topPanel;
    private Chronometer chronometer;
    /**
     * Holds only the repeating timer started by test1000, so onPause can cancel it;
     * notifyPauseVideo uses its own local Timer instead.
     */
    private Timer timer;
    private TextView resTextView;//分辨率
    /**
     * Index into ProfileItem.list_cyclic_rec, set from status key 2003 in qryDeviceStatus and 0
     * until that key arrives.
     */
    private int cyclicRecord;//循环录像
    private WifiManager wManager;
    private WifiInfo wifiInfo;
    /**
     * Last signal strength in dBm read by wifiRecevier, compared against its thresholds.
     */
    private int stringLenthString;
    private IntentFilter wifiIntentFilter;//wifi检测
    private TextView maxRecordTimeTextView;
    /**
     * CyclicTime is the loop-recording length text; onChronometerTick compares it against the
     * th_min, five_min, ten_min, one_min and two_min string resources.
     */
    private String time, CyclicTime;
    private ImageView imageView_battery;
    /**
     * maxTime is the last remaining-seconds reply stored by rushMaxTime, kept as text; the tick
     * listener parses it to restart the countdown.
     */
    private String ack_battery, maxTime;
    private RelativeLayout mVideoViewContainer;
    /**
     * Created in onResume and released and set to null in onPause, so every use checks it for null
     * first.
     */
    private XLiveVideoView mPlayer = null;
    /**
     * isShowSong turns false when a status reply lacks key 2007 and no shown code sets it back, so
     * the sound button stays hidden for this instance. isPause is true from onPause to the next
     * onResume.
     */
    private boolean isShowSong = true, isPause = false;//默认开启
    private ImageView wifiImageView, ivCard, iv_change_double, ivOpenSong;
    /**
     * Plays the start or stop sound; a new instance is created for each sound and the previous one
     * is stopped and released first.
     */
    private MediaPlayer mediaPlayer;
    private ToastComon mToastComon;
    /**
     * Mirrors the device sound setting; the sound button click sends the opposite value and flips
     * it.
     */
    private boolean isOpen = false;//是否开启声音
    /**
     * Last status reply, also published as MyApp.StatusMap for other screens.
     */
    private Map<String, String> deviceStatusMap;
    private String max_rec_time;
    private long lastTimeMillis = 0L;
    /**
     * sDCardFull is set by notifications -12, -7 and -11 and cleared only through
     * changeCradStatus; while set, notification 1 does not start recording and takeVideo reports a
     * full card. showPorat tracks whether the controls are shown in landscape.
     */
    private boolean sDCardFull = false, showPorat = true;
    private long videoSizeTime = 0L;
    private long lastTimeMillis2 = 0l;
    private long lastTimeMillis3 = 0L;
    private Context context;
    /**
     * True in portrait; a tap on the video hides or shows the controls only when this is false.
     */
    private boolean isPorat = true;//是否是竖屏
    StorageModelHelper storageHelper;
    private boolean hasDouble = false;//判断是否开启双录
    /**
     * Last lens value reported by key 3028 or sent by the lens button, looked up in
     * ProfileItem.list_double_index to choose the next one.
     */
    private String doubleStatus;
    /**
     * Written on both the worker thread and the UI thread; setRecTime reads it to draw the record
     * button, chronometer and red dot.
     */
    private boolean isRecording = false;    //判断是否正在录制
    /**
     * Position of doubleStatus in list_double_index, or -1 when it is the last entry, so that
     * adding 1 wraps to the first entry.
     */
    private int statusIndex;
    private ImageView image_record;
    /**
     * Counts player errors since the last successful prepare; onError restarts the stream only
     * while it is at most 3.
     */
    private int reconCounter = 0;
    private Button ivRecordImageView, button_record;
    /**
     * Drives the remaining-time text in maxRecordTimeTextView while recording; stopped on stop,
     * pause and when the text reaches zero.
     */
    private CountdownUtils countdownUtils;
    private Map<String, String> sensorchangedMap;
    private View view;
    /**
     * Scratch item reused while getVideoRec walks the parsed resolution list.
     */
    private VideoInfoBean videoInfoBean = new VideoInfoBean();
    private List<VideoInfoBean> videoInfoBeanList = new ArrayList<>();
    /**
     * Parallel lists built by getVideoRec: secIndexList holds the device index of each resolution
     * and secList its label at the same position.
     */
    private List<String> secIndexList = new ArrayList<>();
    private List<String> secList = new ArrayList<>();

    /**
     * Used when the system re-creates the fragment; context is then set in onAttach, while
     * storageHelper is set only by the two-argument constructor.
     */
    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the context for runOnUiThread casts and the helper used for card status queries.
     */
    public VideoFragment(Context context, StorageModelHelper storageHelper) {
        this.context = context;
        this.storageHelper = storageHelper;
    }

    /**
     * Receives the device's notification messages once onResume passes it to
     * NVTKitModel.setWifiEventListener; onDestroy drops its pending messages and delayed posts.
     */
    MyHandler eventHandler = new MyHandler(this.getActivity());

    /**
     * Dispatches each notification by its text; device work is queued on the single executor and
     * UI changes happen directly, since a Handler built without a Looper argument runs on the
     * thread that created it.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // msg.obj must be non-null, because toString is called on it at once; the text is a
            // numeric code, a pair joined by "&", or a heartbeat message naming SocketHBModel.
            String notifyMsg = msg.obj.toString();
            Log.e(TAG, "信息是：" + notifyMsg);
            // An init failure only hides the loading indicator; the text is still checked against
            // the other cases below.
            if (notifyMsg.contains("init fail")) {
                showLoad(false);
            }

            // For a pair the part before the first "&" is the code; code "5" clicks the record
            // button as a tap would, so takeVideo starts or stops recording depending on
            // isRecording.
            if (Util.isContainExactWord(notifyMsg, "&")) {
                String[] split = notifyMsg.split("&");
                switch (split[0]) {
                    case "5":
                        button_record.callOnClick();
                        break;
                }
            }

            // Heartbeat messages: "on" opens the Wi-Fi screen through the host, "off" only hides
            // the loading indicator.
            if (Util.isContainExactWord(notifyMsg, "SocketHBModel")) {
                if (Util.isContainExactWord(notifyMsg, "on")) {
                    toWifi(true);
                } else if (Util.isContainExactWord(notifyMsg, "off")) {
                    showLoad(false);
                }
            } else if (notifyMsg.equals(String.valueOf(1))) {
                //开始录像
                if (!sDCardFull) {
                    // Code 1 starts recording from the device side: loading is shown, the worker
                    // sends the start, and a null reply hides loading and leaves the state
                    // unchanged.
                    showLoad(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = NVTKitModel.recordStart();
                                Log.e(TAG, "开始录像2001:" + res);
                                if (res == null) {
                                    showLoad(false);
                                    return;
                                }
                                //设置播放模式为1
                                NVTKitModel.setPlayMode(1);
                                String s = NVTKitModel.qryMaxRecSec();
                                if (s != null) {
                                    // A reply that is not a number makes parseLong throw; the
                                    // catch below then hides loading and the recording flag stays
                                    // as it was.
                                    countdownUtils.show(Long.parseLong(s), maxRecordTimeTextView);
                                }
                                isRecording = true;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, true));
                                }
                                // setRecTime runs before the stream restart so the stop icon, red
                                // dot and chronometer appear; its own btnRecClick call then syncs
                                // the chronometer with the device.
                                setRecTime();
                                // Restarting the stream is what ends the loading indicator on
                                // success: the new player's onPrepared or onError calls
                                // showLoad(false).
                                rushView(true);
                            } catch (Exception e) {
                                showLoad(false);
                                e.printStackTrace();
                                Log.e(TAG, "通知1异常" + e.toString());
                            }
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                        }
                    });
                }
            } else if (notifyMsg.equals(String.valueOf(2))) {
                //停止录像
                showLoad(true);
                // Code 2 stops recording: after a non-null stop reply the countdown is stopped
                // before isRecording is cleared, the host is told, and the controls are redrawn.
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String res = NVTKitModel.recordStop();//停止录像
                            Log.e(TAG, "暂停录像2001:" + res);
                            if (res == null) {
                                showLoad(false);
                                return;
                            }
                            // A null reply returns earlier, so the countdown and the recording
                            // state are left as they were.
                            countdownUtils.stopRun();
                            isRecording = false;
                            if (mListener != null) {
                                mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, false));
                            }
                            setRecTime();
                            rushView(true);
                        } catch (Exception e) {
                            showLoad(false);
                            e.printStackTrace();
                            Log.e(TAG, "通知2异常" + e.toString());
                        }
                    }
                });
            } else if (notifyMsg.equals(String.valueOf(3))) {
                // These codes show the Wi-Fi screen 2.5 s later, posted on this handler, so the UI
                // thread and any notification queued behind them are not held up.
                postDelayed(() -> toWifi(false), 2500);
            } else if (notifyMsg.equals(String.valueOf(4))) {
                //声音打开
                ivOpenSong.setImageResource(R.mipmap.open_song);
                // The host learns of sound changes as Interaction type 2 with "1" for on and "0"
                // for off, the same values the sound button sends.
                mListener.onFragmentInteraction(new Interaction(2, "1"));
                isOpen = true;
            } else if (notifyMsg.equals(String.valueOf(5))) {
                //声音关闭
                ivOpenSong.setImageResource(R.mipmap.close_song);
                mListener.onFragmentInteraction(new Interaction(2, "0"));
                isOpen = false;
            } else if (notifyMsg.equals(String.valueOf(6))) {
                postDelayed(() -> toWifi(false), 2500);
            } else if (notifyMsg.equals(String.valueOf(7))) {
                postDelayed(() -> toWifi(false), 2500);
            } else if (notifyMsg.equals(String.valueOf(8))) {
                //重新获取配置并刷新画面
                try {
                    // Code 8 reloads the profile and redraws the screen; a recording in progress
                    // is ended locally first, without asking the device.
                    showLoad(true);
                    // The double-lens button stays non-clickable while it is visible during the
                    // refresh, so the lens cannot be switched while the profile is being reloaded;
                    // the reload below makes it clickable again when it is done.
                    if (iv_change_double.getVisibility() == View.VISIBLE) {
                        iv_change_double.setClickable(false);
                    } else {
                        iv_change_double.setClickable(true);
                    }
                    // Only the local state changes here: the countdown stops, the host is told,
                    // and setRecTime shows the idle controls.
                    if (isRecording) {
                        countdownUtils.stopRun();
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, false));
                        }
                        setRecTime();
                    }
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A fixed 800 ms pause on the worker before the stream restarts and the
                            // profile and resolution list are queried again. The stream restarts
                            // before the background reload has finished.
                            SystemClock.sleep(800);
                            // Order on the worker: restart the stream, reload the profile, rebuild
                            // MyApp.movieList and movieIndexList, then queue a remaining-time
                            // refresh that runs after this task finishes.
                            rushView(true);
                            ProfileItem profileItem = new ProfileItem();
                            profileItem.get_pofile();
                            getVideoRec();
                            rushMaxTime();
                            // The status query runs only when a resolution list exists, because
                            // the 2002 value is matched against movieIndexList to pick the label
                            // to show.
                            if (MyApp.movieList.size() > 0) {
                                Map<String, String> sensorchangedMap = NVTKitModel.qryDeviceStatus();
                                Log.e(TAG, "录像界面的状态值2:" + sensorchangedMap);
                                if (sensorchangedMap != null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sensorchangedMap.get("2002") != null) {
                                                String resIndex = sensorchangedMap.get("2002");
                                                for (int i = 0; i < MyApp.movieIndexList.size(); i++) { // 用得到的索引数组与获取的索引对比，然后通过序号显示前台列表值
                                                    if (MyApp.movieIndexList.get(i).equals(resIndex)) {
                                                        resTextView.setText(MyApp.movieList.get(i));
                                                    }
                                                }
                                            }
                                            // The presence of key 3028 alone decides whether the
                                            // lens button is shown, and its value becomes the
                                            // current lens.
                                            if (sensorchangedMap.get("3028") != null) {
                                                hasDouble = true;
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus = sensorchangedMap.get("3028");
                                                Log.e("录像界面", doubleStatus);
                                            } else {
                                                hasDouble = false;
                                                iv_change_double.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                            ((Activity) context).runOnUiThread(() -> iv_change_double.setClickable(true));
                        }
                    });
                } catch (Exception e) {
                    showLoad(false);
                    e.printStackTrace();
                    Log.e(TAG, "通知8异常" + e.toString());
                }
            } else if (notifyMsg.equals(String.valueOf(9))) {//恢复录像界面
                // Code 9 restores the screen: the record button accepts taps again, the remaining
                // time is refreshed, the host gets the current recording state, and the stream
                // restarts.
                showLoad(true);
                button_record.setClickable(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rushMaxTime();
                            if (mListener != null) {
                                mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, isRecording));
                            }
                            rushView(true);
                        } catch (Exception e) {
                            showLoad(false);
                            Log.e(TAG, "通知9异常" + e.toString());
                        }
                    }
                });
            } else if (notifyMsg.equals(String.valueOf(10))) {
                // Codes 10, -8 and -9 end the local recording state and restart the stream one
                // second later through notifyPauseVideo.
                notifyPauseVideo();
            } else if (notifyMsg.equals(String.valueOf(-8))) {
                //禁用录像按钮
                button_record.setClickable(false);
                notifyPauseVideo();
            } else if (notifyMsg.equals(String.valueOf(-12)) || notifyMsg.equals(String.valueOf(-7)) || notifyMsg.equals(String.valueOf(-11))) {
                //tf卡满
                sDCardFull = true;
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                notifyPauseVideo();
            } else if (notifyMsg.equals(String.valueOf(-9))) {
                notifyPauseVideo();
            } else if (notifyMsg.equals(String.valueOf(-10))) {
                //不处理
            } else if (notifyMsg.equals("27")) {
                //重置计时
                btnClick();
            } else if (notifyMsg.equals(String.valueOf(-1001))) {
                // Codes -1001 and -1002 open the Wi-Fi screen at once, without the 2.5 s delay
                // used for codes 3, 6 and 7.
                toWifi(true);
            } else if (notifyMsg.equals(String.valueOf(-1002))) {
                toWifi(true);
            } else if (notifyMsg.equals(String.valueOf(30))) {
                //未格式化
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_un_format_free);
            } else if (notifyMsg.equals(String.valueOf(31))) {
                // Code 31 only shows a toast; no state changes.
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_format_free_waiting);
            }
        }
    }

    /**
     * Ends the recording state locally if it was on, then restarts the stream after one second;
     * the Timer thread only calls rushView, which itself hops to the UI thread.
     */
    private void notifyPauseVideo() {
        try {
            if (isRecording) {
                countdownUtils.stopRun();
                isRecording = false;
                if (mListener != null) {
                    mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, false));
                }
                setRecTime();
            }
            // A new Timer is created on every call and is not kept in the timer field, so onPause
            // does not cancel it; it cancels itself once its one task has run, ending its thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    rushView(true);
                    timer.cancel();
                }
            }, 1000);//延迟1秒后刷新画面
        } catch (Exception e) {
            // An exception here only hides the loading indicator; the stream is not restarted.
            showLoad(false);
            Log.e(TAG, "notifyPauseVideo异常" + e.toString());
        }
    }

    //设置录像按钮是否可点击
    public void canTakeVideo(boolean canTake) {
        // Lets the host allow or block record button taps; the notification handler also does this
        // for codes -8 and 9.
        if (canTake) {
            button_record.setClickable(true);
        } else {
            button_record.setClickable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, creates the toast and countdown helpers, registers the Wi-Fi
        // receiver on the activity (onDestroy unregisters it), then finds the views and wires the
        // listeners in that order, since setClick needs the views.
        view = inflater.inflate(R.layout.activity_photo, container, false);
        mToastComon = ToastComon.createToastConfig();
        countdownUtils = new CountdownUtils();
        // The receiver reads EXTRA_NETWORK_INFO, which this network-state broadcast carries.
        IntentFilter mIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(wifiRecevier, mIntentFilter);
        initViews(view);
        setClick();
        return view;
    }

    /**
     * Looks up the views and fixes the initial visibility of the remaining-time text from
     * Util.showMemorySpace.
     */
    private void initViews(View view) {
        //录像界面的wifi
        wifiImageView = (ImageView) view.findViewById(R.id.wifi);
        image_record = (ImageView) view.findViewById(R.id.image_onRecord);

        resTextView = (TextView) view.findViewById(R.id.textView_top_resolution);//分辨率
        maxRecordTimeTextView = (TextView) view.findViewById(R.id.textView_top_max_record_time);//录像剩余的时间
        imageView_battery = (ImageView) view.findViewById(R.id.imageView_battery);//电池电量
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        ivOpenSong = (ImageView) view.findViewById(R.id.open_song);//声音
        iv_change_double = (ImageView) view.findViewById(R.id.iv_change_double);//双录

        movie_topPanel = (RelativeLayout) view.findViewById(R.id.layout_top);//分辨率部分的布局 可以点击出dialog

        button_record = (Button) view.findViewById(R.id.button_record);//开始录像
        chronometer = (Chronometer) view.findViewById(R.id.timer);//记录开始录像的时间

        /**
         * System.currentTimeMillis()函数返回从1970年1月1日午夜 到当前的 毫秒数   
         * SystemClock.elapsedRealtime()函数返回从系统开机到当前的毫秒数  
         * chronometer 的效果将显示SystemClock.elapsedRealtime() 参数的值的动态显示效果。  
         * chronometer.setBase(SystemClock.elapsedRealtime() - base)；表示  计时器的开始时间是base
         */
        chronometer.setOnChronometerTickListener(new OnChronometerTickListenerImpl());

        ivRecordImageView = (Button) view.findViewById(R.id.iv_recording_photo);//录像的小圆点
        ivCard = (ImageView) view.findViewById(R.id.sdcard);//录像界面sd卡状态描述

        mVideoViewContainer = (RelativeLayout) view.findViewById(R.id.videoview_container);
        if (Util.showMemorySpace) {
            maxRecordTimeTextView.setVisibility(View.VISIBLE);
        } else {
            maxRecordTimeTextView.setVisibility(View.GONE);
        }
        checkScreenOrientation();
        Log.e(TAG, "竖屏:" + isPorat);
    }

    /**
     * Wires the taps: video area, sound button, resolution panel, lens button, red dot and record
     * button.
     */
    private void setClick() {
        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In portrait a tap on the video does nothing. In landscape each tap hides or
                // shows the controls, with showPorat holding the current state; setRecTime and
                // onPortraitOrientation set it back to shown.
                if(!isPorat){
                    if (showPorat) {
                        showPorat = false;
                        button_record.setVisibility(View.INVISIBLE);//录像开始按钮
                        movie_topPanel.setVisibility(View.INVISIBLE);//分辨率设置区域
                        // The sound button, red dot and lens button are only touched when they
                        // apply: the device reported sound, a recording is running, or the device
                        // has a second lens.
                        if (isShowSong) {
                            ivOpenSong.setVisibility(View.INVISIBLE);//开启摄像头声音
                        }
                        if (isRecording) {
                            ivRecordImageView.setVisibility(View.GONE);//小圆点
                        }
                        if (hasDouble) {
                            iv_change_double.setVisibility(View.GONE);//切换双录镜头显示
                        }
                    } else {
                        showPorat = true;
                        button_record.setVisibility(View.VISIBLE);//录像开始按钮
                        movie_topPanel.setVisibility(View.VISIBLE);//分辨率设置区域
                        if (isShowSong) {
                            ivOpenSong.setVisibility(View.VISIBLE);//开启摄像头声音
                        }
                        if (isRecording) {
                            ivRecordImageView.setVisibility(View.VISIBLE);//小圆点
                        }
                        if (hasDouble) {
                            iv_change_double.setVisibility(View.VISIBLE);//切换双录镜头显示
                        }
                    }
                }

            }
        });

        // Sends the opposite of isOpen as the sound parameter, 0 to turn it off and 1 to turn it
        // on. The command's reply is not read, so the icon and isOpen flip whatever the device
        // answers.
        ivOpenSong.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isOpen) {
                            NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=2007&par=0");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivOpenSong.setImageResource(R.mipmap.close_song);
                                    mListener.onFragmentInteraction(new Interaction(2, "0"));
                                }
                            });
                            // isOpen is updated on the worker right after the icon update is
                            // posted, so the next click sends the opposite value.
                            isOpen = false;
                        } else {
                            NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=2007&par=1");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivOpenSong.setImageResource(R.mipmap.open_song);
                                    mListener.onFragmentInteraction(new Interaction(2, "1"));
                                }
                            });
                            isOpen = true;
                        }
                    }
                });

            }
        });

        movie_topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置分辨率
                if (null != MyApp.movieList && MyApp.movieList.size() > 1) {
                    setVideoReslution();
                }
            }
        });

        // Picks the next lens value after doubleStatus in list_double_index, wrapping at the end.
        // For the list "0","1","2" with current "2", statusIndex becomes 2, which is last, so it
        // becomes -1 and "0" is sent. With current "1", "2" is sent. Matching uses contains, so
        // when several entries contain the value the last of them wins; with no match statusIndex
        // keeps its previous value.
        iv_change_double.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                try {
                    showLoad(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (ProfileItem.list_double_index.size() != 0) {
                                for (int i = 0; i < ProfileItem.list_double_index.size(); i++) {
                                    if (ProfileItem.list_double_index.get(i).contains(doubleStatus)) {
                                        statusIndex = i;
                                        if (statusIndex == ProfileItem.list_double_index.size() - 1) {
                                            statusIndex = -1;
                                        }
                                    }
                                }
                                // Entries must be numeric text, since Integer.valueOf parses them;
                                // the 500 ms wait comes before the new value is stored and the
                                // stream restarted.
                                NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=3028&par=" + Integer.valueOf(ProfileItem.list_double_index.get(statusIndex + 1)));
                                SystemClock.sleep(500);
                                doubleStatus = ProfileItem.list_double_index.get(statusIndex + 1);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The host receives the new position plus "A" as type 2;
                                        // for example, switching to position 2 sends "2A". The
                                        // stream restart then hides the loading indicator.
                                        mListener.onFragmentInteraction(new Interaction(2, (statusIndex + 1) + "A"));
                                        rushView(true);
                                    }
                                });
                            } else {
                                // With no lens list nothing is sent and only the loading indicator
                                // is removed.
                                showLoad(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoad(false);
                    Log.e(TAG, "双录点击异常" + e.toString());
                }

            }
        });
        // The red dot triggers a snapshot command during recording; the toast appears only when
        // the reply is exactly "success", and loading is hidden either way.
        ivRecordImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                showLoad(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String res = NVTKitModel.movie_rec_trigger_rawenc();
                            if ("success".equals(res)) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_cut_photo);
                                    }
                                });
                            }
                            showLoad(false);
                        } catch (Exception e) {
                            showLoad(false);
                            e.printStackTrace();
                            Log.e(TAG, "抓拍点击异常" + e.toString());
                        }
                    }

                });

            }
        });

        button_record.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                // takeVideo decides between start and stop from isRecording, so this single button
                // toggles recording.
                takeVideo();
            }
        });
    }

    /**
     * Returns the loop length text at cyclicRecord; an index past the list end throws
     * IndexOutOfBoundsException.
     */
    public String getCyclicTime() {
        return ProfileItem.list_cyclic_rec.get(cyclicRecord);
    }

    /**
     * Syncs the chronometer with the device's elapsed recording seconds, read on the worker and
     * applied on the UI thread. Skipped while paused.
     */
    public void btnRecClick() {
        try {
            if(!isPause){
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        String res = NVTKitModel.qryRecTime();
                        Log.e(TAG, "2016:" + res);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Chronometer c = chronometer;
                                // With no reply, the chronometer keeps its current base. Only the
                                // hour prefix is recomputed, from the time elapsed so far.
                                if (TextUtils.isEmpty(res)) {
                                    c.setFormat(String.format("%02d", (int) (((SystemClock.elapsedRealtime()) - c.getBase()) / 1000 / 60 / 60)) + ":%s");
                                    c.start();
                                } else {
                                    // Example: a reply of "125" sets the base 125 000 ms back, so
                                    // the chronometer shows 02:05 behind the prefix "00:", giving
                                    // 00:02:05.
                                    c.setBase(SystemClock.elapsedRealtime() - Integer.valueOf(res) * 1000);
                                    // The hour prefix is two digits before the chronometer's
                                    // MM:SS. The format string is fixed when the call is made and
                                    // does not update as time passes.
                                    c.setFormat(String.format("%02d", (int) (((SystemClock.elapsedRealtime()) - c.getBase()) / 1000 / 60 / 60)) + ":%s");
                                    c.start();
                                }
                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "拍照异常" + e.toString());
        }
    }

    /**
     * Restarts the chronometer from now. Right after setBase the elapsed time is 0, so the prefix
     * is always "00:" and the display begins at 00:00:00.
     */
    public void btnClick() {
        Chronometer c = chronometer;
        c.setBase(SystemClock.elapsedRealtime());
        c.setFormat("0" + String.valueOf((int) (((SystemClock.elapsedRealtime()) - c.getBase()) / 1000 / 60)) + ":%s");
        c.start();

    }

    /**
     * Hides the chronometer and the recording image and stops the ticks, which also stops the tick
     * listener's checks; setRecTime and onDestroy use it.
     */
    public void showStopUI() {
        try {
            chronometer.setVisibility(View.INVISIBLE);
            image_record.setVisibility(View.INVISIBLE);
            chronometer.stop();//停止计时器
        } catch (Exception e) {
            Log.e(TAG, "showStopUI异常" + e.toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG,"videoFragment onResume,  MyApp.page:"+MyApp.page);
        if(MyApp.page == 0) {
            showLoad(true);
            NVTKitModel.setAskMenuItemBeforePlay(false);//不需要在RTSP流之前发送获取文件列表请求。
            // onPause closes the notify socket, so the handler is registered again on each resume.
            NVTKitModel.setWifiEventListener(eventHandler);//初始化注册,重新设置通知回调。
            isPause = false;
            // A player is built only when none exists, which after onPause is always the case. It
            // is added full width with height 0, centred vertically; orientation changes are
            // passed to it by the two orientation callbacks.
            if (mPlayer == null) {
                mPlayer = new XLiveVideoView(getActivity());
                mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                mPlayer.setOnErrorListener(onPlayerErrorListener);
                // With start-on-prepared set, each prepare() call in rushView also starts
                // playback.
                mPlayer.setStartOnPrepared(true);
                mVideoViewContainer.addView(mPlayer);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPlayer.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = 0;
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mPlayer.setLayoutParams(params);
                checkScreenOrientation();
            }
            // The device work for resuming runs on the worker; see onResumeTask.
            onResumeTask();
        }

    }

    /**
     * A successful prepare clears the retry count and ends the loading indicator shown by whatever
     * caused the restart.
     */
    final IXMediaPlayer.OnPreparedListener onPlayerPreparedListener = new IXMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IXMediaPlayer mp) {
            reconCounter = 0;
            showLoad(false);
        }
    };

    /**
     * Each error counts toward at most 3 restarts since the last successful prepare; for example
     * the fourth error in a row only hides the loading indicator.
     */
    final IXMediaPlayer.OnErrorListener onPlayerErrorListener = new IXMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IXMediaPlayer iMediaPlayer, int what, int extra) {
            //出错时重新连接，最多3次
            Log.e(TAG, "PhotoFragment onError : what = " + what + ", extra = " + extra);
            if (++reconCounter <= 3) {
                rushView(true);
            }
            showLoad(false);
            return true;
        }
    };

    /**
     * Restarts playback on the UI thread; with no attached activity or no player nothing happens.
     * With reset the player is recreated for Util.movie_url and both listeners are attached again
     * before prepare, so the retry counting and loading handling keep working.
     */
    public void rushView(final boolean reset) {
        if (getActivity() == null)
            return;
        // 播放
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null)
                    return;
                if (reset) {
                    mPlayer.recreatePlayer(Util.movie_url, true);
                    mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                    mPlayer.setOnErrorListener(onPlayerErrorListener);
                }
                Log.e(TAG, "Util.movie_url = " + Util.movie_url);
                mPlayer.prepare();
            }

        });
    }

    /**
     * Refreshes status, record controls and remaining time on the worker, but only on page 0. The
     * stream is restarted at once, without waiting for those queries.
     */
    public void rushVideoFragment() {
        if(MyApp.page == 0){
        single.execute(new Runnable() {
            @Override
            public void run() {
                qryDeviceStatus();
                setRecTime();
                qryMaxRecSec();
            }
        });
        rushView(true);
        Log.e(TAG,"videoFragment onResume");}

    }

    //9963  设置编码格式
    public String setEnCodingType(int AvcHevc) {
        String result = null;
        try {
            result = NVTKitModel.setEnCodingType(AvcHevc);
            Log.e(TAG, "设置:" + result);
        } catch (Exception e) {
            e.printStackTrace();
            showLoad(false);
            Log.e(TAG, "9963异常" + e.toString());
        }
        return result;
    }

    /**
     * Runs on the worker. Sets the resolution whose device index sits at position which in
     * movieIndexList, then fetches the remaining seconds and shows them with the new label.
     */
    public void setRelotionMax(final int which) {
        try {
            final String result = NVTKitModel.setMovieRecordSize(MyApp.movieIndexList.get(which));
            Log.e(TAG, "设置:" + result);
            if (result != null) {
                final String s = NVTKitModel.qryMaxRecSec();
                if (s != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MyApp.movieList != null) {
                                resTextView.setText(MyApp.movieList.get(which));
                            }
                            if (s != null) {
                                // Negative values are clamped to zero. For 3725 s, hh is 1, mm is
                                // 62 % 60 = 2 and ss is 5, giving "01:02:05".
                                int maxRecTime = Integer.valueOf(s);
                                if (maxRecTime < 0) {
                                    maxRecTime = 0;
                                }
                                int hh = maxRecTime / 3600;//60*60
                                int mm = (maxRecTime / 60) % 60;
                                int ss = maxRecTime % 60;
                                String mmStamp = String.format("%02d", hh) + ":" + String.format("%02d", mm) + ":" + String.format("%02d", ss);
                                maxRecordTimeTextView.setText(mmStamp);
                            }
                            // The stream restart picks up the new resolution, and its prepared or
                            // error callback hides the loading indicator.
                            rushView(true);
                        }
                    });
                } else {
                    // Without a remaining-time reply the label and stream are left as they are and
                    // only loading is hidden.
                    showLoad(false);
                }

            } else {
                // No reply to the size change: the loading indicator from the dialog click goes.
                showLoad(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showLoad(false);
            Log.e(TAG, "2009异常" + e.toString());
        }
    }

    private void setVideoReslution() {
        // Resolution changes are refused while recording, with a toast.
        if (!isRecording) {
            try {
                ArrayAdapter<String> reslutionAdapter = new ArrayAdapter<>((Activity) context, R.layout.simple, MyApp.movieList);
                View customTitle = LayoutInflater.from(getActivity()).inflate(R.layout.custom_title, null);
                TextView custom_title = (TextView) customTitle.findViewById(R.id.custom_title);
                custom_title.setText(R.string.set_reslution);
                new AlertDialog.Builder((Activity) context)
                        .setCustomTitle(customTitle)
                        .setAdapter(reslutionAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                showLoad(true);
                                single.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRelotionMax(which);
                                    }
                                });

                                // Finds the last position whose index equals the chosen one; this
                                // is which unless indices repeat, for example the indices
                                // "0","1","0" with the first chosen give 2. The host gets that
                                // position's label.
                                int i_s = 0;
                                String index_s = MyApp.movieIndexList.get(which);
                                for (int i = 0; i < MyApp.movieIndexList.size(); i++) { // 通过获取的索引从数组取值，然后通过序号显示前台列表值
                                    if (MyApp.movieIndexList.get(i).equals(index_s)) {
                                        i_s = i;
                                    }
                                }
                                mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_RESULION, MyApp.movieList.get(i_s)));
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "2002异常：" + e.toString());
            }
        } else {
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_stop_record);
        }
    }

    //横屏时的监听
    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        isPorat = false;
        setRecTime();
        if (mPlayer != null) {
            mPlayer.onLandscapeOrientation();
        }
    }

    //竖屏的时候的监听
    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        isPorat = true;
        setRecTime();
        button_record.setVisibility(View.VISIBLE);//录像开始按钮
        movie_topPanel.setVisibility(View.VISIBLE);//分辨率设置区域
        if (isShowSong) {
            ivOpenSong.setVisibility(View.VISIBLE);//开启摄像头声音
        }
        if (isRecording) {
            ivRecordImageView.setVisibility(View.VISIBLE);//小圆点
        }
        if (hasDouble) {
            iv_change_double.setVisibility(View.VISIBLE);//切换双录镜头显示
        }
        if (mPlayer != null) {
            mPlayer.onPortraitOrientation();
        }
    }

    /**
     * Shows the chronometer, recording image and record button for a running recording.
     */
    private void setVisible() {
        chronometer.setVisibility(View.VISIBLE);
        image_record.setVisibility(View.VISIBLE);
        button_record.setVisibility(View.VISIBLE);
    }

    /**
     * Tries up to 3 times, 200 ms apart, to switch the device to movie mode. On "success", unless
     * paused meanwhile, it loads the device state, sets play mode 1 and starts the stream without
     * recreating the player.
     */
    private void onResumeTask() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                String mode_change_result = null;
                boolean hideLoad = true;
                try {
                    // 设置录像模式
                    for (int i = 0; i < 3; i++) {
                        // Only the last reply is kept, so after three failures mode_change_result
                        // holds the third reply.
                        mode_change_result = NVTKitModel.changeMode(MyNVTIK.MODE_MOVIE);//模式变更请求，模式为1
                        Log.e(TAG, "3001:" + mode_change_result + ",isPause:" + isPause + ",i:" + i);
                        if ("success".equals(mode_change_result)) {
                            if (!isPause) {
                                getDeviceStatus();
                                //设置播放模式
                                NVTKitModel.setPlayMode(1);
                                if (mPlayer != null) {
                                    mPlayer.setDataSource(Util.movie_url);
                                    rushView(false);
                                    hideLoad = false;
                                }
                            }
                            break;
                        }
                        SystemClock.sleep(200);
                    }

                    // The failure toast appears only when the last reply was null; a non-null
                    // reply other than "success" ends the loop silently.
                    if (null == mode_change_result) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.mode_change_fail);
                            }
                        });
                    }
                    // Loading is hidden here only when no stream was started: a failed mode
                    // change, a pause meanwhile, or no player. Otherwise the player callbacks hide
                    // it.
                    if (hideLoad) {
                        showLoad(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "onResumeTask异常" + e.toString());
                }
            }
        });
        Log.e(TAG, "onResumeTask" + isRecording);
    }

    //计时回调：剩余时间归零时重新查询，并按循环录像时长重置计时
    public class OnChronometerTickListenerImpl implements Chronometer.OnChronometerTickListener {

        @Override
        public void onChronometerTick(Chronometer chronometer) {
            try {
                // The countdown is stopped, a refresh is queued on the worker, and the UI thread
                // waits 500 ms; maxTime then holds whatever reply rushMaxTime has stored by that
                // moment.
                if (maxRecordTimeTextView.getText().toString().contains("00:00:00")) {
                    countdownUtils.stopRun();

                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            rushMaxTime();
                        }
                    });
                    Thread.sleep(500);
                    if (isRecording) {
                        if (maxTime != null) {
                            Log.e(TAG, "maxTime:" + maxTime);
                            // The countdown restarts only while recording and only for a positive
                            // number of seconds, so a zero reply leaves it stopped.
                            if (Long.parseLong(maxTime) > 0) {
                                countdownUtils.show(Long.parseLong(maxTime), maxRecordTimeTextView);
                            }
                        }
                    }
                }
                // CyclicTime is refreshed from the profile list on each tick when that list has
                // entries.
                if (ProfileItem.list_cyclic_rec.size() > 0) {
                    CyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onChronometerTick异常" + e.toString());
            }
            Chronometer c = VideoFragment.this.chronometer;
            Log.e(TAG, "Chronometer：" + ((SystemClock.elapsedRealtime() - c.getBase()) / 1000) + ",CyclicTime:" + CyclicTime);
            // Elapsed seconds use integer division, so the three-minute case fires at 181 s. The
            // base is reset to now, then btnRecClick sets it again from the device's reply.
            if (getString(R.string.th_min).equals(CyclicTime) && (SystemClock.elapsedRealtime() - c.getBase()) / 1000 > 180) {
                c.setBase(SystemClock.elapsedRealtime());//重置为起始时间
                btnRecClick();
            }
            if (getString(R.string.five_min).equals(CyclicTime) && (SystemClock.elapsedRealtime() - c.getBase()) / 1000 > 300) {
                c.setBase(SystemClock.elapsedRealtime());
                btnRecClick();
            }
            if (getString(R.string.ten_min).equals(CyclicTime) && (SystemClock.elapsedRealtime() - c.getBase()) / 1000 > 600) {
                c.setBase(SystemClock.elapsedRealtime());
                btnRecClick();
            }
            if (getString(R.string.one_min).equals(CyclicTime) && (SystemClock.elapsedRealtime() - c.getBase()) / 1000 > 60) {
                c.setBase(SystemClock.elapsedRealtime());
                btnRecClick();
            }
            if (getString(R.string.two_min).equals(CyclicTime) && (SystemClock.elapsedRealtime() - c.getBase()) / 1000 > 120) {
                c.setBase(SystemClock.elapsedRealtime());
                btnRecClick();
            }
        }
    }

    /**
     * Calls takeVideo every 5 s, starting 5 s after the call, so recording alternates between
     * start and stop; onPause cancels it through the timer field.
     */
    private void test1000() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                takeVideo();
            }
        }, 5000, 5000);
    }

    /**
     * Queries the remaining recording seconds on the worker, keeps the reply in maxTime for the
     * tick listener, and shows it as HH:MM:SS on the UI thread. A null reply changes nothing, and
     * a non-numeric one is caught and logged.
     */
    public void rushMaxTime() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                maxTime = NVTKitModel.qryMaxRecSec();
                if (maxTime != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int maxRecTime = Integer.valueOf(maxTime);
                                if (maxRecTime < 0) {
                                    maxRecTime = 0;
                                }
                                int hh = maxRecTime / 3600;
                                int mm = (maxRecTime / 60) % 60;
                                int ss = maxRecTime % 60;
                                String mmStamp = String.format("%02d", hh) + ":" + String.format("%02d", mm) + ":" + String.format("%02d", ss);
                                maxRecordTimeTextView.setText(mmStamp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "rushMaxTime异常" + e.toString());
                            }

                        }
                    });
                }
            }
        });
    }

    //获取设备的状态
    public boolean getDeviceStatus() {
        try {
            getRec(1);
            getVideoRec();
            setMovieDate();
            qryDeviceStatus();
            qryCardStatus();//卡相关状态的更新显示
            qryMaxRecSec();
            setRecTime();
        } catch (Exception e) {
            Log.e(TAG, "getDeviceStatus异常" + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the live view links for movie and photo mode, with up to 3 attempts 100 ms apart; any
     * exception, including a missing map or key, leads to the next attempt.
     */
    private void getRec(int i) {
        if (i > 3) return;
        try {
            Map map = MyNVTIK.get_liveView_FMT();
            Log.e(TAG, map.get("MovieLiveViewLink").toString());
            if (map != null) {
                Util.movie_url = map.get("MovieLiveViewLink").toString();
                Util.photo_url = map.get("PhotoLiveViewLink").toString();
                Log.e(TAG, "Util.movie_url:" + Util.movie_url + ",Util.photo_url:" + Util.photo_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "2019异常:" + e.toString());
            SystemClock.sleep(100);
            getRec(i + 1);
        }
    }

    /**
     * Rebuilds the resolution lists from the XML parse. A parsed size "1920*1080" with frame rate
     * "30" becomes the label "1920*1080 30P" paired with its index. An empty parse gives four
     * default labels with indices 0 to 3. An exception leaves the lists as they were at that
     * point.
     */
    private void getVideoRec() {
        try {
            videoInfoBeanList.clear();
            secList.clear();
            secIndexList.clear();
            videoInfoBeanList = ParseXMLSAX.getInstance().parse();
            Log.e(TAG, "数据----" + videoInfoBeanList.toString() + videoInfoBeanList.size());
            if (videoInfoBeanList.size() != 0) {
                for (int i = 0; i < videoInfoBeanList.size(); i++) {
                    videoInfoBean = videoInfoBeanList.get(i);
                    String size = videoInfoBean.getSize();
                    String frameRate = videoInfoBean.getFrameRate();
                    String index = videoInfoBean.getIndex();
                    secList.add(size + " " + frameRate + "P");
                    secIndexList.add(index);
                }
                // MyApp.movieList and movieIndexList are shared with other code; both are replaced
                // together so positions keep pairing a label with its device index.
                MyApp.movieList.clear();
                MyApp.movieIndexList.clear();
                if (MyApp.movieList.size() == 0) {
                    MyApp.movieList.addAll(secList);
                }
                if (MyApp.movieIndexList.size() == 0) {
                    MyApp.movieIndexList.addAll(secIndexList);
                }
            } else {
                MyApp.movieList.clear();
                MyApp.movieIndexList.clear();
                MyApp.movieList.add("1920*1080 30P");
                MyApp.movieList.add("1280*720 30P");
                MyApp.movieList.add("848*480 30P");
                MyApp.movieList.add("640*480 30P");
                MyApp.movieIndexList.add("0");
                MyApp.movieIndexList.add("1");
                MyApp.movieIndexList.add("2");
                MyApp.movieIndexList.add("3");
            }
            Log.e(TAG, "引导视频分辨率" + MyApp.movieList.toString() + "  " + MyApp.movieIndexList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getVideoRec异常" + e.toString());
        }
    }

    /**
     * Runs on the caller's thread, which is the worker here. While recording, the countdown
     * restarts from the reply; the reply is also shown as HH:MM:SS. Skipped while paused.
     */
    private void qryMaxRecSec() {
        if(!isPause){
        max_rec_time = NVTKitModel.qryMaxRecSec();
        Log.e(TAG, "2009:" + max_rec_time);
        if (isRecording) {
            if (max_rec_time != null) {
                countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
            }
        }
        if (max_rec_time != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int maxRecTime = Integer.valueOf(max_rec_time);
                        if (maxRecTime < 0) {
                            maxRecTime = 0;
                        }
                        int hh = maxRecTime / 3600;//60*60
                        int mm = (maxRecTime / 60) % 60;
                        int ss = maxRecTime % 60;
                        String mmStamp = String.format("%02d", hh) + ":" + String.format("%02d", mm) + ":" + String.format("%02d", ss);
                        maxRecordTimeTextView.setText(mmStamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "qryMaxRecSec异常" + e.toString());
                    }

                }
            });
        }
    }
    }
    /**
     * Stores the status reply and applies it on the UI thread. Key 2016 equal to "1" means
     * recording, any other value means not recording. Each key then gets its own posted runnable,
     * which runs after the current one finishes.
     */
    public void qryDeviceStatus() {
        if(!isPause) {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            if(deviceStatusMap != null) {
                Log.e(TAG, "3014:" + deviceStatusMap.toString());
                MyApp.StatusMap = deviceStatusMap;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceStatusMap.get("2016") != null) {
                            if ("1".equals(deviceStatusMap.get("2016"))) {//录像已经开始
                                isRecording = true;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, true));
                                }
                            } else {
                                isRecording = false;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, false));
                                }
                            }
                        }

                        for (final String key : deviceStatusMap.keySet()) {
                            final String value = deviceStatusMap.get(key);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (key) {
                                        case "3028":
                                            // An empty 3028 value leaves the lens button as it
                                            // was; only a non-empty value shows it.
                                            if (!TextUtils.isEmpty(value)) {
                                                hasDouble = true;
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus = value;
                                                Log.e(TAG, "3028:" + doubleStatus);
                                            }
                                            break;
                                        case "2002":
                                            Log.e(TAG, "2002:" + MyApp.movieIndexList.size() + value);
                                            // Several positions with the same index would each set
                                            // the label, and the last one wins.
                                            for (int i = 0; i < MyApp.movieIndexList.size(); i++) { // 用得到的索引数组与获取的索引对比，然后通过序号显示前台列表值
                                                if (MyApp.movieIndexList.get(i).equals(value)) {
                                                    resTextView.setText(MyApp.movieList.get(i));
                                                }
                                            }
                                            break;
                                        case "2007":
                                            if ("0".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.close_song);
                                                isOpen = false;
                                            }
                                            if ("1".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.open_song);
                                                isOpen = true;
                                            }
                                            break;
                                        case "2003":
                                            // Integer.valueOf throws on a non-numeric value; an
                                            // index past the profile list leaves CyclicTime
                                            // unchanged.
                                            cyclicRecord = Integer.valueOf(value);
                                            if (cyclicRecord < ProfileItem.list_cyclic_rec.size()) {
                                                CyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                                            }
                                            Log.e(TAG, "循环录像：" + CyclicTime);
                                            break;
                                    }
                                }
                            });
                        }
                        // Without key 2007 the sound button is hidden and isShowSong is cleared,
                        // so later redraws keep it hidden.
                        if (!deviceStatusMap.containsKey("2007")) {
                            isShowSong = false;
                            ivOpenSong.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        }
    }

    /**
     * 查询SD卡状态
     */
    private void qryCardStatus() {
        // Asks the helper for the card status; the callback shows the card icon only when a card
        // is inserted. Skipped while paused.
        if(!isPause){
        storageHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, status -> {
            // The card icon is updated through the view's message queue, because the callback may
            // arrive off the UI thread. getView() is null once the view is destroyed; then there
            // is no icon to update.
            View v = getView();
            if (v != null) {
                v.post(() -> ivCard.setVisibility(storageHelper.isTfCardInsert() ? View.VISIBLE : View.GONE));
            }
        });
        }
    }

    /**
     * Maps the battery reply to an icon; "0" and "1" share the same icon, and any other reply
     * leaves the icon unchanged. Skipped while paused.
     */
    private void qryBatteryStatus() {
        if(!isPause) {
        ack_battery = NVTKitModel.qryBatteryStatus();
        Log.e(TAG, "3019:" + ack_battery);
        if (ack_battery != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (ack_battery) {
                        case "0":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_75);
                            break;
                        case "1":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_75);
                            break;
                        case "2":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_half);
                            break;
                        case "3":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_zero);
                            break;
                        case "4":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_25);
                            break;
                        case "5":
                            imageView_battery.setBackgroundResource(R.mipmap.battery_charging);
                            break;
                    }
                }
            });
        }
    }
    }

    /**
     * 同步当前日期和时间到设备
     */
    private void setMovieDate() {
        if(!isPause){
            String updateFrequency = SPUtil.getInstance().getString("time_sync_type", "1");
        if ("1".equals(updateFrequency)) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1. Values are not zero-padded, so 09:05:07
            // is sent as 9:5:7.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            String res = NVTKitModel.setMovieDate(String.valueOf(year), String.valueOf(month), String.valueOf(day));
            Log.e(TAG, "3005 result=" + res);
            if (res != null) {
                res = NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=3006&str=" + String.valueOf(hour) + ":" + String.valueOf(minute) + ":" + String.valueOf(second));
                Log.e(TAG, "3006 result=" + res);
            }
        }
    }
    }


    /**
     * The only place sDCardFull is cleared, after which starts are allowed again.
     */
    public void changeCradStatus() {
        sDCardFull = false;
    }

    /**
     * Starts or stops recording on the worker depending on isRecording, then restarts the stream
     * in every case. The new player's callbacks end the loading indicator shown at the start.
     */
    private void takeVideo() {
        showLoad(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                if (!isRecording) {
                    try {
                        // Unless Util.hasCopyFuntion is set, the card is checked first; with no
                        // card a toast is posted and nothing is sent.
                        if (!Util.hasCopyFuntion) {
                            storageHelper.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, null);
                            if (!storageHelper.isTfCardInsert()) {
                                getView().post(() -> mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_no_sdcard));
                                showLoad(false);
                                return;
                            }
                        }
                        String res = MyNVTIK.recordStart();
                        Log.e(TAG, "2001:" + res);
                        if (!TextUtils.isEmpty(res)) {
                            // A card-full reply or a card already marked full gives the full-card
                            // toast even when the device answered "0", and isRecording stays
                            // false. "-30" and "-31" have their own toasts; any other non-"0"
                            // reply shows the generic error.
                            if ("-7".equals(res) || "-11".equals(res) || "-12".equals(res) || sDCardFull) {
                                //卡满
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                                    }
                                });
                            } else if ("-30".equals(res)) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_un_format_free);
                                    }
                                });
                            } else if ("-31".equals(res)) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_format_free_waiting);
                                    }
                                });
                            } else if ("0".equals(res)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mediaPlayer != null) {
                                            mediaPlayer.stop();
                                            mediaPlayer.release();
                                            mediaPlayer = null;
                                        }
                                        // A freshly created MediaPlayer is not playing, so the
                                        // start sound begins at once.
                                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.recording);
                                        if (!mediaPlayer.isPlaying()) {
                                            mediaPlayer.start();
                                        } else {
                                            mediaPlayer.reset();
                                        }
                                        if (oListener != null) {
                                            oListener.is(isRecording);
                                        }
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, true));
                                        }
                                        isRecording = true;

                                        // The base reset shows zero right away; setRecTime posts
                                        // another UI task whose btnRecClick then syncs with the
                                        // device time.
                                        chronometer.setBase(SystemClock.elapsedRealtime());//重置为起始时间
                                        setRecTime();
                                    }
                                });
                                // The countdown starts from the device's remaining seconds, read
                                // after the UI updates were posted.
                                String s = NVTKitModel.qryMaxRecSec();
                                if (s != null) {
                                    countdownUtils.show(Long.parseLong(s), maxRecordTimeTextView);
                                }

                            } else {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                                    }
                                });
                            }
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "recordStart异常" + e.toString());
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                            }
                        });
                    }

                } else {
                    stopVideo();
                }
                rushView(true);
            }
        });
    }

    /**
     * Runs on the worker. Only a "success" reply counts as stopped: the countdown stops, the stop
     * sound plays, isRecording is cleared on the UI thread, and the remaining time is re-read. Any
     * other reply shows the error toast and keeps recording state.
     */
    private void stopVideo() {
        try {
            String result = NVTKitModel.recordStop();
            Log.e(TAG, "停止录像：" + result);
            if (result != null && "success".equals(result)) {
                countdownUtils.stopRun();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.lltop);
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.reset();
                        }
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(Interaction.TYPE_IS_RUNNING, false));
                        }
                        Log.e(TAG, "这里调用10" + isRecording);
                        setRecTime();
                    }
                });
                final String s = NVTKitModel.qryMaxRecSec();

                if (s != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Same HH:MM:SS conversion as setRelotionMax, with negatives shown
                                // as 00:00:00.
                                int maxRecTime = Integer.valueOf(s);
                                if (maxRecTime < 0) {
                                    maxRecTime = 0;
                                }
                                int hh = maxRecTime / 3600;//60*60
                                int mm = (maxRecTime / 60) % 60;
                                int ss = maxRecTime % 60;
                                String mmStamp = String.format("%02d", hh) + ":" + String.format("%02d", mm) + ":" + String.format("%02d", ss);
                                maxRecordTimeTextView.setText(mmStamp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);//接口调用失败
                    }
                });
                Log.e(TAG, "这里调用11 result为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "recordStop异常" + e.toString());
        }
    }

    /**
     * Posts a redraw of the record controls to the UI thread from isRecording. Recording shows the
     * stop icon, dot and chronometer, and syncs the time through btnRecClick; idle shows the start
     * icon and stops the chronometer. In both cases the main controls become visible and showPorat
     * is reset.
     */
    private void setRecTime() {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG,"isRecording:"+isRecording);
                    if (!isRecording) {
                        ivRecordImageView.setVisibility(View.INVISIBLE);//小圆点
                        showStopUI();
                        button_record.setBackgroundResource(R.mipmap.record_start);
                    } else {
                        setVisible();
                        btnRecClick();
                        ivRecordImageView.setVisibility(View.VISIBLE);//小圆点
                        button_record.setBackgroundResource(R.mipmap.record_syop);
                    }
                    button_record.setVisibility(View.VISIBLE);//录像开始按钮
                    movie_topPanel.setVisibility(View.VISIBLE);//分辨率设置区域
                    if (isShowSong) {
                        ivOpenSong.setVisibility(View.VISIBLE);//开启摄像头声音
                    }
                    showPorat = true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "setRecTime异常" + e.toString());
        }

    }

    /**
     * No-op when detached; otherwise the host activity's loading indicator is toggled.
     */
    private void showLoad(boolean isShow) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoading(isShow);
        }
    }

    /**
     * No-op when detached; the host decides what showing the Wi-Fi screen means.
     */
    private void toWifi(boolean isShow) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).toWifi(isShow);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen always clears the loading indicator.
        showLoad(false);
    }

    @Override
    public void onPause() {
        // Pausing stops all device-driven updates. The query methods check isPause, the lens
        // button is hidden until a status reply shows it again, and the notify socket is closed.
        // The player is removed and released, so onResume builds a new one.
        super.onPause();
        isPause = true;
        hasDouble = false;
        iv_change_double.setVisibility(View.GONE);
        Log.e(TAG, "onPause:" + isPause);
        countdownUtils.stopRun();
        NVTKitModel.closeNotifySocket();
        if (timer != null) {
            timer.cancel();
        }
        if (mPlayer != null) {
            mPlayer.reset();
            mVideoViewContainer.removeView(mPlayer);
            mPlayer.release();
            mPlayer = null;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, the listener calls that check for null send nothing.
        mListener = null;
    }

    public void setOnListener(onListener listener) {
        this.oListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // The context is the activity attached to, also when the system rebuilt this fragment
            // through the empty constructor. A host that is no listener only gets logged, and
            // mListener stays null.
            context = activity;
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The host receives TYPE_IS_RUNNING with a boolean and TYPE_RESULION with a resolution label.
     * It also receives type 2 with "0" or "1" for sound, or a position followed by "A" for the
     * lens.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Interaction interaction);
    }


    /**
     * Called only from takeVideo on a successful start.
     */
    public interface onListener {
        void is(boolean is);
    }

    /**
     * Updates the Wi-Fi icon from the signal strength on each network state broadcast; other
     * states leave the icon unchanged.
     */
    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Signal strength is shown only once connected, using thresholds in dBm: below -70
            // weak, -70 to -51 medium, else strong.
            if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                try {
                    wManager = (WifiManager) ((Activity) context).getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    wifiInfo = wManager.getConnectionInfo();
                    if (wifiInfo.getBSSID() != null) {
                        stringLenthString = wifiInfo.getRssi();
                        // Examples: -71 dBm gives wifi0, -65 gives wifi2, -50 gives wifi3.
                        if (stringLenthString < -70) {
                            wifiImageView.setImageResource(R.mipmap.wifi0);
                        } else if (stringLenthString < -50 & stringLenthString >= -70) {
                            wifiImageView.setImageResource(R.mipmap.wifi2);
                        } else {
                            wifiImageView.setImageResource(R.mipmap.wifi3);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "wifiRecevier异常"+e.toString());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        showStopUI();
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (wifiRecevier != null) {
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (single != null) {
            single.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Log.e(TAG, "onDestroy");
    }
}
