/*
 * Shows the start screen while the phone is not yet linked to the device, and keeps all device
 * access behind a privacy consent flag stored in SPUtil. Each onResume binds the process to the
 * first Wi‑Fi network, then either shows the consent dialog or runs hasPrivacyRights. That method
 * starts analytics and, on one background thread, fetches an XML reply from the device,
 * Base64-decodes its first String entry and, if it holds the expected marker, reads the device
 * status flags into Util and SPUtil. The flags then choose between the copy dialog, whose
 * completion callback also ends in jumpPreview, and opening MainActivity directly; UI work from
 * the worker goes through runOnUiThread.
 */
package com.tortetec.activity;

import Decoder.BASE64Decoder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.candid.aian.R;
import com.tortetec.CopyDailog;
import com.tortetec.CustomDialog;
import com.tortetec.CustomNoticeDialog;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.bean.CopyFileInfo;
import com.tortetec.bean.ProfileItem;
import com.tortetec.util.HttpUtilXml;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.SPUtil;
import com.tortetec.util.SaxService;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description 连接 Activity
 */
public class ConnectionActivity extends FragmentActivity implements View.OnClickListener, CopyDailog.CompleteCallback {
    private String TAG = "ConnectionActivity";
    private CustomNoticeDialog tipDialog;
    private RelativeLayout touch, textView_private, textView_user;
    private LinearLayout setLocal;
    private RadioButton rbRecord, rbPhoto, rbFile, rbSetting;
    private LinearLayout drawerContent;
    private DrawerLayout drawerLayout;
    private ToastComon mToastComon;
    private CustomDialog dialog;
    private CopyDailog mCopyDialog;
    /**
     * Device request URL fetched in hasPrivacyRights. It is a fixed LAN address, so it is
     * reachable only after setProcessNetwork has bound the process to the device's Wi‑Fi.
     */
    private String path = "http://192.168.1.254/?custom=1&cmd=9999&str=87654321";
    /**
     * A single-thread executor, so repeated onResume calls queue their handshakes one after
     * another instead of running them side by side.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private static boolean isClock;
    /**
     * Set in dynamicDisplay from the "9950" status entry and read right after on the same worker
     * thread to choose between the copy dialog and the preview.
     */
    private boolean isCopying;
    private ImageView ivHint;
    /**
     * isFirst and lastTimeMillis drive the press-back-twice-to-exit logic in onBackPressed.
     */
    private boolean isFirst = true;
    private long lastTimeMillis;
    /**
     * Guards setLoading so the loading dialog is shown once per open; it is only read and written
     * on the UI thread.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connetcion);
        initView();
    }

    private void initView() {
        // Must run before onResume, because initData calls tipDialog.isShowing and would fail on a
        // null dialog.
        initHintDialog();

        mToastComon = ToastComon.createToastConfig();
        mCopyDialog = new CopyDailog(this);
        dialog = new CustomDialog(this);
        touch = (RelativeLayout) this.findViewById(R.id.touch);
        rbRecord = (RadioButton) this.findViewById(R.id.rg_recoder2);
        rbPhoto = (RadioButton) this.findViewById(R.id.rg_photo2);
        rbFile = (RadioButton) this.findViewById(R.id.rg_file2);
        rbSetting = (RadioButton) this.findViewById(R.id.rg_setting2);
        setLocal = (LinearLayout) this.findViewById(R.id.set_local);
        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawerLayout2);
        drawerContent = (LinearLayout) this.findViewById(R.id.drawerContent2);
        textView_private = (RelativeLayout) this.findViewById(R.id.relativeLayout_private);
        textView_user = (RelativeLayout) this.findViewById(R.id.relativeLayout_user);
        // Locked closed so the drawer cannot be swiped open; only the settings button in onClick
        // opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ivHint = findViewById(R.id.iv_hint);
        // Picks the hint image by the locale's country: "CN" gets notifi, every other country gets
        // notifi_en.
        if ("CN".equals(getResources().getConfiguration().locale.getCountry())) {
            ivHint.setImageResource(R.mipmap.notifi);
        } else {
            ivHint.setImageResource(R.mipmap.notifi_en);
        }


        textView_private.setOnClickListener(this);
        textView_user.setOnClickListener(this);

        touch.setOnClickListener(this);
        rbRecord.setOnClickListener(this);
        rbPhoto.setOnClickListener(this);
        rbFile.setOnClickListener(this);
        rbSetting.setOnClickListener(this);
        setLocal.setOnClickListener(this);
        drawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "侧滑菜单点击点击了1");
            }
        });
        drawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "侧滑菜单点击点击了2");
            }
        });
        // A finished copy then reaches onCompleteCallback and from there jumpPreview.
        mCopyDialog.setCompleteCallback(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume,MyApp.isExit:" + MyApp.isExit + ",Util.hasPhotoMode:" + Util.showPhotoMode);
        // Util.showPhotoMode holds the result of the last dynamicDisplay run, so the photo button
        // reflects the previous handshake until a new one completes.
        if (Util.showPhotoMode) {
            rbPhoto.setVisibility(View.VISIBLE);
        } else {
            rbPhoto.setVisibility(View.GONE);
        }
        // When MyApp.isExit is set, both shared flags are cleared, analytics is told the process
        // is ending, and the process is killed instead of reconnecting. Otherwise every resume
        // starts a new handshake.
        if (MyApp.isExit) {
            MyApp.isExit = false;
            MyApp.isTurnFront = false;

            MobclickAgent.onKillProcess(this);
            finish();
            Process.killProcess(Process.myPid());
        } else {
            initData("onResume");
        }
    }

    /**
     * Binds the whole process to the first network that ConnectivityManager reports as Wi‑Fi, so
     * later sockets, including the device XML request, use it even when another network is the
     * default. If no Wi‑Fi network exists, nothing is bound.
     */
    private void setProcessNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();      // 获取所有网络
        for (Network network : networks) {      // 遍历所有网络
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);      // 获取对应网络的信息
            if (networkInfo == null) continue;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {   // 这里代码只考虑了WIFI
                // Uses bindProcessToNetwork on API 23 and above and the static
                // setProcessDefaultNetwork below that. The boolean result is only logged, so a
                // failed bind does not stop the handshake.
                boolean setok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? connectivityManager.bindProcessToNetwork(network)      // 适配 API 23+
                        : ConnectivityManager.setProcessDefaultNetwork(network);     // 兼容 API 23 前用法
                Log.e(TAG, "setok:" + setok);
                break;      // 只绑定第一个 WIFI 网络
            }
        }
    }


    /**
     * Decodes the Base64 text and reads the bytes as GBK characters. It returns null if decoding
     * or the charset lookup throws an IOException, so callers must handle null.
     */
    public static String decryptBASE64(String key) {
        String keyword = null;
        try {
            byte[] keyb = new BASE64Decoder().decodeBuffer(key);
            keyword = new String(keyb, "GBK");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return keyword;
    }


    /**
     * Runs on the worker thread because MyNVTIK.qryDeviceStatus asks the device. Each Util flag
     * depends on whether a key is present in the map, not on its value. For example, a map holding
     * "1002" and "9950" but not "3010" gives showPhotoMode true, hasCopyFuntion true and
     * isNationalStandard true. An exception is logged, and flags assigned before it keep their new
     * values.
     */
    private void dynamicDisplay() {
        try {
            Map<String, String> statusMap = MyNVTIK.qryDeviceStatus();
            Log.e(TAG, Arrays.toString(statusMap.entrySet().toArray()));
            Util.showPhotoMode = statusMap.containsKey("1002");
            Util.hasCopyFuntion = statusMap.containsKey("9950");
            Util.hasChangeMemoryFuntion = statusMap.containsKey("9946");
            Util.hasTFStorageSpaceFuntion = statusMap.containsKey("3017");
            // These two flags are inverted: the key being present turns the flag off.
            Util.isNationalStandard = !statusMap.containsKey("3010");
            Util.showMemorySpace = !statusMap.containsKey("2009");
            // Only four flags are saved for later launches; hasChangeMemoryFuntion and
            // hasTFStorageSpaceFuntion stay in memory only.
            SPUtil.getInstance().putBoolean("display_photo_mode", Util.showPhotoMode);
            SPUtil.getInstance().putBoolean("display_copy_funtion", Util.hasCopyFuntion);
            SPUtil.getInstance().putBoolean("display_format_item", Util.isNationalStandard);
            SPUtil.getInstance().putBoolean("display_memory_space", Util.showMemorySpace);
            // isCopying needs the value "1", while hasCopyFuntion needs only the key. A device
            // reporting "9950" as "0" gives hasCopyFuntion true but isCopying false.
            isCopying = Objects.equals(statusMap.get("9950"), "1");
        } catch (Exception e) {
            Log.e(TAG, "异常" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * caller names the calling method, and only "onResume" may open the consent dialog. Without stored
     * consent nothing contacts the device; the accept button then calls hasPrivacyRights directly.
     */
    private void initData(String caller) {
        // 将进程绑定到 WIFI 网络，使对设备的请求走 WIFI
        setProcessNetwork();
        if (!SPUtil.getInstance().getBoolean("user_privacy_grante", false)) {
            // The isShowing check keeps a repeated resume from calling show on a dialog that is
            // already open.
            if (!tipDialog.isShowing() && "onResume".equals(caller)) {
                tipDialog.show();
                Log.e(TAG, "!tipDialog.isShowing");
            }
        } else {
            hasPrivacyRights();
        }
    }

    /**
     * Logs the current SSID, starts the analytics SDK and queues the handshake on single. Inside
     * the task the order is: fetch the XML, parse its "String" elements with SaxService, decode
     * the first one, test for the marker, then query status and branch.
     */
    private void hasPrivacyRights() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        Log.e(TAG, "当前连接WiFi：" + ssid);

        // Reached only from the stored-consent branch of initData or after the accept button saves
        // consent, so analytics never starts before user_privacy_grante is true.
        UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setCatchUncaughtExceptions(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inStream = HttpUtilXml.getXML(path);
                    // If the reply has no "String" element, get(0) throws; that, like a null from
                    // decryptBASE64, lands in the catch below, which logs and clears loading.
                    List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
                    entries.addAll(0, SaxService.readXML(inStream, "String"));
                    String stringXml = decryptBASE64(entries.get(0).get("String"));
                    String marker = "\u78ee\ue6de\ufffd\u0017\u9cf2";
                    // Without the marker there is no status query and no navigation; the screen
                    // stays as it is.
                    if (stringXml.contains(marker)) {
                        dynamicDisplay();
                        // The copy dialog is shown only when the device reports the copy feature
                        // and isCopying; every other case goes straight to the preview.
                        if (Util.hasCopyFuntion && isCopying){
                            setCopyData();
                            showCopyDialog();
                        } else {
                            jumpPreview();
                        }
                    }
                    // Both success and failure end with loading cleared. setLoading itself
                    // switches to the UI thread, so calling it from the worker is fine.
                    isClock = false;
                    setLoading(false);
                    Log.e(TAG, "isClock:" + isClock);
                } catch (Exception e) {
                    Log.e(TAG, "initData异常:" + e.toString());
                    setLoading(false);
                    isClock = false;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the copy dialog a one-entry list with empty strings and 0. This runs on the worker
     * thread, before the dialog is shown.
     */
    private void setCopyData() {
        CopyFileInfo mCopyFileInfo = new CopyFileInfo("", "", 0);
        ArrayList<CopyFileInfo> list = new ArrayList<>();
        list.add(mCopyFileInfo);
        mCopyDialog.setData(list);
    }

    private void showCopyDialog() {
        // Posted to the UI thread because showCopyDialog is called from the handshake worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCopyDialog.show();
            }
        });
    }



    @Override
    public void onCompleteCallback() {
        Log.e(TAG, "拷贝完成");
        jumpPreview();
    }

    // 跳转预览界面
    private void jumpPreview() {
        // 先加载用户样式设置文件，再渲染界面
        ProfileItem profileItem = new ProfileItem();
        profileItem.get_pofile();
        // Passing kitInitHandler routes this NVTKitModel's messages to MyHandler. The instance is
        // not kept, and MyApp.page is reset to 0 before MainActivity starts.
        NVTKitModel nvtKitInit = new NVTKitModel(this, kitInitHandler);
        MyApp.page = 0;
        Intent intent = new Intent();
        intent.setClass(ConnectionActivity.this, MainActivity.class);
        ConnectionActivity.this.startActivity(intent);
    }

    // 跳转拍照、视频文件列表界面
    void goToLocalFile() {
        startActivity(new Intent(this, LocalFileActivity.class));
    }

    /**
     * Switches on the string form of msg.obj, so a message with a null obj throws a
     * NullPointerException. Only "NVTKIT_INIT_INVALID" is handled, by logging msg.what.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.obj.toString()) {
                case "NVTKIT_INIT_INVALID":
                    Log.e(TAG, "NVTKIT_INIT_INVALID = " + msg.what);
                    break;
            }
        }
    }
    /**
     * Handles messages from NVTKitModel
     */
    private Handler kitInitHandler = new MyHandler();

    /**
     * Builds the consent text in this order: content1, content2 as a link to IntroductionActivity
     * with type "privacy", "、", content4 as a link with type "user", then content3. start records
     * each link's first index, so the span covers exactly the text just appended. For example,
     * with content1 of 10 chars and content2 of 6, the first span covers 10 to 16.
     */
    private SpannableStringBuilder setContent() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.content1));

        int start = spannableStringBuilder.length();

        spannableStringBuilder.append(getString(R.string.content2));

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Only the colour is set, and super.updateDrawState is not called, so the default
                // link underline is not drawn.
                ds.setColor(getResources().getColor(R.color.hint_color));
            }
        }, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append("、");
        start = spannableStringBuilder.length();
        spannableStringBuilder.append(getString(R.string.content4));
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                intent.putExtra("type", "user");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.hint_color));
            }
        }, start, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(getString(R.string.content3));
        return spannableStringBuilder;
    }

    /**
     * The button roles are swapped from their labels: the positive button carries R.string.reject
     * and only dismisses. The negative button carries R.string.accept, stores user_privacy_grante
     * and starts the handshake. Rejecting stores nothing, so the dialog comes back on the next
     * resume.
     */
    private void initHintDialog(){
        CustomNoticeDialog.Builder builder = new CustomNoticeDialog.Builder(this);
        builder.setMessage(setContent());
        builder.setTitle(getString(R.string.tips));
        builder.setPositiveButton(R.string.reject, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SPUtil.getInstance().putBoolean("user_privacy_grante", true);
                hasPrivacyRights();
            }
        });
        tipDialog = builder.create();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // rg_recoder2 and rg_photo2 only show a toast here, and rg_file2 and set_local both open
        // the local file list.
        switch (v.getId()) {
            case R.id.relativeLayout_private:
                intent = new Intent(this, IntroductionActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
                break;
            case R.id.relativeLayout_user:
                intent = new Intent(this, IntroductionActivity.class);
                intent.putExtra("type", "user");
                startActivity(intent);
                break;
            case R.id.touch:
                // Opens the system Wi‑Fi settings; coming back triggers onResume and a fresh
                // handshake.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.rg_recoder2:
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_introduce);
                break;
            case R.id.rg_setting2:
                drawerLayout.openDrawer(drawerContent);
                PackageInfo pi = null;
                try {
                    // The version shown comes from PackageManager at run time; a
                    // NameNotFoundException skips the toast, but the drawer stays open.
                    pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    mToastComon.ToastShow(this, Toast.LENGTH_SHORT, getString(R.string.set_app_version) + "：" + getString(R.string.app_name) + "(" + pi.versionName + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rg_photo2:
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_introduce);
                break;
            case R.id.rg_file2:
            case R.id.set_local:
                goToLocalFile();
                break;
        }
    }

    /**
     * Both branches run on the UI thread, which keeps isLoading consistent without locking.
     * Opening while already loading does nothing, and closing always dismisses. Exceptions from
     * show or dismiss are only printed.
     */
    public void setLoading(final boolean isOpen) {
        // 加载圈
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOpen) {
                        if (!isLoading) {
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    } else {
                        isLoading = false;
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // Leaving the screen removes the consent and copy dialogs and closes the drawer. The
        // consent dialog returns on the next resume while consent is still missing.
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        if (mCopyDialog != null &&mCopyDialog.isShowing()){
            mCopyDialog.dismiss();
        }
        if (drawerLayout != null && drawerContent != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows the exit toast and records the time. A later press within 2000 ms
        // of the last recorded press ends the process; otherwise it shows the toast again and
        // records a new time. For example, presses at 0 and 1500 ms exit, while presses at 0 and
        // 2500 ms do not; a third press at 3000 ms then exits.
        if (isFirst) {
            mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
            lastTimeMillis = System.currentTimeMillis();
            isFirst = false;
        } else {
            //两次点击间隔时长，以毫秒为单位
            if (System.currentTimeMillis() - lastTimeMillis < 2000) {
                //退出进程
                System.exit(0);
            } else {
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
                lastTimeMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the drawer again on destroy, guarded the same way as in onPause.
        if (drawerLayout != null && drawerContent != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
        // A handshake already queued still runs; then the worker thread ends.
        single.shutdown();
    }


}
