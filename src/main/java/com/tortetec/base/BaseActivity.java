/*
 * Base activity that screens extend for shared behaviour: a one-time permission request remembered
 * through SPUtil, toasts for storage-card states, a single non-cancelable loading dialog, a return
 * to ConnectionActivity, and fullscreen toggling by orientation. onCreate builds mToastComon and
 * dialog, so the toast and dialog helpers need it to have run first. Toast and dialog work is
 * always posted to the UI thread, so these helpers can be called from background threads.
 */
package com.tortetec.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelveren.xplayer.IOrientationChanged;
import com.candid.aian.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.tortetec.CustomDialog;
import com.tortetec.NVTKitModel;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.model.CardStatus;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.SPUtil;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseActivity extends FragmentActivity implements IOrientationChanged {
    public ToastComon mToastComon;
    private String TAG = "BaseActivity";
    CustomDialog dialog;
    /**
     * Read and written only inside the runnables that setLoading posts to the UI thread.
     */
    private boolean mIsLoading = false;
    /**
     * A single worker runs the tasks queued by toWifi one at a time, in submission order.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToastComon = ToastComon.createToastConfig();
        dialog = new CustomDialog(this);
    }


    /**
     * SPUtil yields true for a key never stored, so the first call with a key requests the
     * permissions and then stores false; every later call with that key does nothing, whatever the
     * user answered.
     */
    public void permissionPopup(String[] param, String key) {
        if (SPUtil.getInstance().getBoolean(key,true)) {
            requestPermission(param);
            SPUtil.getInstance().putBoolean(key,false);
        }
    }

    private void requestPermission(String[] param) {
        XXPermissions.with(this)
                .permission(param)
                .request(new OnPermission() {
                    // A full grant stores true under "grante_permission"; a partial grant only
                    // shows a toast and stores nothing.
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        if (all) {
                            Toast.makeText(BaseActivity.this, R.string.hasPermission, Toast.LENGTH_SHORT).show();
                            SPUtil.getInstance().putBoolean("grante_permission",true);
                        } else {
                            Toast.makeText(BaseActivity.this, R.string.noAllPermission, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if (quick) {
                            Toast.makeText(BaseActivity.this, R.string.refusePermission, Toast.LENGTH_SHORT).show();
                            XXPermissions.gotoPermissionSettings(BaseActivity.this);
                        } else {
                            Toast.makeText(BaseActivity.this, R.string.failPermission, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    public void hintDeviceCardStatus(Activity activity, CardStatus cardStatus, int type) {
        // A null status returns before anything is posted to the UI thread.
        if (cardStatus == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "卡状态" + cardStatus);
                switch (cardStatus) {
                    case unInsert:
                        showToast(activity, R.string.toast_no_sdcard);
                        break;
                    case full:
                        // The eMMC-full text is chosen only when Util.hasCopyFuntion is set and
                        // type is 0; any other type, or the flag off, shows the card-full text.
                        // Statuses not listed in this switch show nothing.
                        if (Util.hasCopyFuntion && type == StorageModelHelper.EMMC_TYPE) {
                            showToast(activity, R.string.toast_emmc_full);
                        } else {
                            showToast(activity, R.string.toast_card_full);
                        }
                        break;
                    case unusual:
                        showToast(activity, R.string.card_err);
                        break;
                }

            }
        });

    }

    /**
     * Posts to this activity's UI thread but shows the toast with the given context, which may
     * belong to another activity.
     */
    public void showToast(Context activity, int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToastComon.ToastShow(activity, Toast.LENGTH_SHORT, resId);
            }
        });

    }

    public void setLoading(boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    // The flag keeps repeated open calls from calling show() again while the
                    // dialog is up; a close always dismisses and clears it, even without an
                    // earlier open.
                    if (!mIsLoading) {
                        dialog.setCancelable(false);
                        dialog.show();
                        Log.e(TAG, "dialog.show()");
                        mIsLoading = true;
                    }
                } else {
                    mIsLoading = false;
                    dialog.dismiss();
                    Log.e(TAG, "dialog.dismiss()");
                }
            }
        });
    }

    /**
     * With isLive, the calling thread sleeps 500 ms and get_liveView_FMT is queued on the worker,
     * where it may still run after this activity finishes.
     */
    public void toWifi(boolean isLive) {
        Log.e(TAG, "toWifi:" + isLive);
        if(isLive){
            SystemClock.sleep(500);
            service.execute(new Runnable() {
                @Override
                public void run() {
                    MyNVTIK.get_liveView_FMT();
                }
            });
        }
        NVTKitModel.closeNotifySocket();
        Intent intent = new Intent(this, ConnectionActivity.class);
        // CLEAR_TOP finishes any activities above an existing ConnectionActivity in this task, so
        // it ends up on top of the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Log.e(TAG, "toWifi_ConnectionActivity");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape sets fullscreen and portrait clears it; any other orientation value leaves the
        // window flags as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // land
            onLandscapeOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // port
            onPortraitOrientation();
        }
    }


    /**
     * Applies the same rule from the current configuration, for a subclass that needs it without
     * waiting for a configuration change.
     */
    public void checkScreenOrientation() {
        int screenOrientation = this.getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // land
            onLandscapeOrientation();
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // port
            onPortraitOrientation();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // OR-ing keeps the other window flags; setAttributes applies the change to the window.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onPortraitOrientation() {
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        // AND with the complement clears only FLAG_FULLSCREEN and leaves every other flag
        // untouched.
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
    }

}
