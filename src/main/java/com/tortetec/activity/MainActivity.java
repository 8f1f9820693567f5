/*
 * The connected screen: hosts the live-view page named by MyApp.page (0 movie = VideoFragment,
 * 1 photo = PhotoSetFragment) in fragment_container, with a bottom tab bar for record, photo, the
 * camera file list and the settings drawer (version, privacy policy, user agreement). Only the
 * shown page's fragment is ever added: a removed page fragment is destroyed (its executor is shut
 * down), so each switch builds a fresh one, and PhotoSetFragment must never resume while the page
 * is 0 (it would restart this screen). While the movie page records, the other tabs are disabled.
 */
package com.tortetec.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.candid.aian.R;
import com.tortetec.MyApp;
import com.tortetec.base.BaseActivity;
import com.tortetec.base.BaseFragment;
import com.tortetec.bean.Interaction;
import com.tortetec.fragment.PhotoSetFragment;
import com.tortetec.fragment.VideoFragment;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.Util;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        VideoFragment.OnFragmentInteractionListener, PhotoSetFragment.OnFragmentInteractionListener {
    private String TAG = "MainActivity";
    private RadioGroup rgMain;
    private RadioButton rbRecord, rbPhoto, rbFile, rbSetting;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerContent;
    private RelativeLayout textView_private, textView_user;
    private StorageModelHelper storageHelper;
    /**
     * The page fragment currently in fragment_container.
     */
    private BaseFragment currentFragment;
    /**
     * Last recording state reported by VideoFragment (interaction type 1); written from worker
     * threads, read on the UI thread.
     */
    private volatile boolean isRecording = false;
    /**
     * isFirst and lastTimeMillis drive the press-back-twice-to-exit logic in onBackPressed.
     */
    private boolean isFirst = true;
    private long lastTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before any fragment view exists, because PhotoSetFragment posts "show" from
        // its first orientation check.
        EventBus.getDefault().register(this);
        initView();
        storageHelper = new StorageModelHelper();
        checkScreenOrientation();
        showPage(MyApp.page == 1 ? 1 : 0);
    }

    private void initView() {
        rgMain = (RadioGroup) findViewById(R.id.rg_main);
        rbRecord = (RadioButton) findViewById(R.id.rg_recoder);
        rbPhoto = (RadioButton) findViewById(R.id.rg_photo);
        rbFile = (RadioButton) findViewById(R.id.rg_file);
        rbSetting = (RadioButton) findViewById(R.id.rg_setting);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerContent = (LinearLayout) findViewById(R.id.drawerContent);
        textView_private = (RelativeLayout) findViewById(R.id.relativeLayout_private);
        textView_user = (RelativeLayout) findViewById(R.id.relativeLayout_user);
        // Locked closed so the drawer cannot be swiped open; only the settings tab opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        rbRecord.setOnClickListener(this);
        rbPhoto.setOnClickListener(this);
        rbFile.setOnClickListener(this);
        rbSetting.setOnClickListener(this);
        textView_private.setOnClickListener(this);
        textView_user.setOnClickListener(this);
        // The photo tab exists only on devices that reported the photo mode in the handshake.
        rbPhoto.setVisibility(Util.showPhotoMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts a fresh fragment for the page into fragment_container and sets MyApp.page. replace
     * pauses and destroys the old page fragment before the new one resumes.
     */
    private void showPage(int page) {
        Log.e(TAG, "showPage:" + page);
        MyApp.page = page;
        if (page == 1) {
            currentFragment = new PhotoSetFragment(this);
        } else {
            currentFragment = new VideoFragment(this, storageHelper);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, currentFragment)
                .commit();
        checkPageTab();
    }

    /**
     * Keeps the tab of the shown page checked after the file or settings tab was tapped.
     */
    private void checkPageTab() {
        rgMain.check(MyApp.page == 1 ? R.id.rg_photo : R.id.rg_recoder);
    }

    private void setTabsEnabled(boolean enabled) {
        rbPhoto.setEnabled(enabled);
        rbFile.setEnabled(enabled);
        rbSetting.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume,MyApp.page:" + MyApp.page);
        rbPhoto.setVisibility(Util.showPhotoMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rg_recoder:
                if (MyApp.page != 0) {
                    showPage(0);
                }
                break;
            case R.id.rg_photo:
                // While recording the live view must stay; a disabled tab may still get here
                // through a programmatic click.
                if (isRecording) {
                    checkPageTab();
                } else if (MyApp.page != 1 && Util.showPhotoMode) {
                    showPage(1);
                }
                break;
            case R.id.rg_file:
                checkPageTab();
                if (!isRecording) {
                    // ListActivity returns by starting MainActivity again, so this one ends here.
                    intent = new Intent(this, ListActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.rg_setting:
                checkPageTab();
                if (!isRecording) {
                    drawerLayout.openDrawer(drawerContent);
                    try {
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        mToastComon.ToastShow(this, Toast.LENGTH_SHORT, getString(R.string.set_app_version) + "：" + getString(R.string.app_name) + "(" + pi.versionName + ")");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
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
        }
    }

    /**
     * Called by both page fragments, partly from their worker threads. Type 1 is the recording
     * state; type 2 (audio "1"/"0", lens "<n>A", resolution label) and type 3 (photo size label)
     * only report what the fragment already shows.
     */
    @Override
    public void onFragmentInteraction(Interaction interaction) {
        switch (interaction.getType()) {
            case Interaction.TYPE_IS_RUNNING:
                isRecording = interaction.isRunning();
                Log.e(TAG, "录像状态:" + isRecording);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTabsEnabled(!isRecording);
                        if (isRecording && drawerLayout != null) {
                            drawerLayout.closeDrawer(drawerContent);
                        }
                    }
                });
                break;
            default:
                Log.e(TAG, "onFragmentInteraction type:" + interaction.getType() + ",value:" + interaction.getRelotion());
                break;
        }
    }

    /**
     * EventBus String events from PhotoSetFragment: "show" when it returns to portrait (the tab
     * bar comes back), "video" right before it restarts this screen on the movie page.
     */
    public void onEventMainThread(String event) {
        Log.e(TAG, "onEventMainThread:" + event);
        if ("show".equals(event)) {
            rgMain.setVisibility(View.VISIBLE);
        } else if ("video".equals(event)) {
            MyApp.page = 0;
            checkPageTab();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        // Fullscreen live view: the tab bar is hidden until portrait.
        if (rgMain != null) {
            rgMain.setVisibility(View.GONE);
        }
        if (currentFragment != null && currentFragment.getView() != null) {
            currentFragment.onLandscapeOrientation();
        }
    }

    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        if (rgMain != null) {
            rgMain.setVisibility(View.VISIBLE);
        }
        if (currentFragment != null && currentFragment.getView() != null) {
            currentFragment.onPortraitOrientation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (drawerLayout != null && drawerContent != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the last recorded one leaves; ConnectionActivity then
        // ends the process on its resume because isExit is set.
        if (isFirst) {
            mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
            lastTimeMillis = System.currentTimeMillis();
            isFirst = false;
        } else {
            if (System.currentTimeMillis() - lastTimeMillis < 2000) {
                MyApp.isExit = true;
                finish();
            } else {
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
                lastTimeMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
