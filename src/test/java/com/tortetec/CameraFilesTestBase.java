package com.tortetec;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.candid.aian.R;
import com.tortetec.activity.ListActivity;
import com.tortetec.util.SPUtil;
import com.tortetec.util.Util;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Opens the camera file list as MainActivity's file tab does after a handshake with the stand-in: consent given,
 * the Util flags that ConnectionActivity.dynamicDisplay derives from the camera's status, the phone's download
 * folders in this test's temp folder.
 */
public abstract class CameraFilesTestBase extends AppTestBase {
    protected ActivityController<ListActivity> controller;
    protected ListActivity activity;
    protected ListView list;

    @Before
    public void prepareApp() throws Exception {
        SPUtil.getInstance().putBoolean("user_privacy_grante", true);
        Map<String, String> status = camera.status();
        Util.showPhotoMode = status.containsKey("1002");
        Util.hasCopyFuntion = status.containsKey("9950");
        Util.hasChangeMemoryFuntion = status.containsKey("9946");
        Util.hasTFStorageSpaceFuntion = status.containsKey("3017");
        Util.isNationalStandard = !status.containsKey("3010");
        Util.showMemorySpace = !status.containsKey("2009");
        Util.cannotBeDeleted = false;
        // The phone's storage: a short path as on a phone (xUtils' lock-file names lose the file name on the long
        // paths of Robolectric's own temp folders, so that two downloads would lock each other out).
        File phone = folder.newFolder("sd");
        ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
        Util.root_path = new File(phone, "DCIM").getPath();
        Util.local_photo_path = Util.root_path + "/WisdomEye/PHOTO";
        Util.local_movie_path = Util.root_path + "/WisdomEye/MOVIE";
        MyApp.isTurnFront = false;
    }

    @After
    public void closeList() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the list and waits until it shows every file of the camera's current memory. */
    protected void openList() throws InterruptedException {
        controller = Robolectric.buildActivity(ListActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.custom_list);
        waitFor("list of the eMMC shown", () -> camera.memory() == 0 && list.getCount() == camera.files(0).size()
                && list.getChildCount() == list.getCount());
    }

    protected void waitForRows(int count) throws InterruptedException {
        waitFor(count + " rows shown", () -> list.getCount() == count && list.getChildCount() == count);
    }

    /** The file names the list shows, top to bottom. */
    protected String[] rowNames() {
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((com.tortetec.bean.ListItem) list.getItemAtPosition(i)).getName();
        }
        return names;
    }

    protected View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Ticks a row's box in edit mode as a finger does (the adapter only counts pressed boxes). */
    protected void tick(String name) throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the screen shows the last changes
        CheckBox box = row(name).findViewById(R.id.show_choose);
        waitFor("box shown", box::isShown);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    protected void click(int id) {
        View v = activity.findViewById(id);
        assertTrue("view shown", v.isShown());
        v.performClick();
    }

    /** Presses the given button of the dialog shown last. */
    protected void pressInDialog(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(clickText(dialog.getWindow().getDecorView(), activity.getString(text)));
    }

    /** Text of the newest toast, whether the app's own layout (ToastComon) or a plain one. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        TextView text = view == null ? null : view.findViewById(androidx.media.R.id.text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Names of the camera's files in one memory (0 eMMC, 1 TF) under a folder, e.g. "PHOTO". */
    protected List<String> cardNames(int memory, String kind) {
        return camera.files(memory).stream().filter(f -> f.contains("/" + kind + "/"))
                .map(f -> Paths.get(f).getFileName().toString()).toList();
    }

    protected Path cardFile(int memory, String kind, String name) {
        return (memory == 1 ? camera.cardDir() : camera.cardDir().resolve("EMMC")).resolve("CARDV").resolve(kind)
                .resolve(name);
    }
}
