/*
 * Drives MainActivity through its live-view page (VideoFragment) and photo page (PhotoSetFragment)
 * against the camera object of AppTestBase. That object records the app's requests, keeps a status
 * map and a file list, and pushes notifications. Every test but the countdown one first calls
 * openMain, which sets the static state, opens the activity, and waits for "LIVE" on the player
 * and exactly one notification connection. Helpers read the current page's views, the resource ids
 * behind drawables and the latest toast. Most checks poll with waitFor because the app answers on
 * other threads.
 */
package com.tortetec.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.candid.aian.R;
import com.pelveren.xplayer.XLiveVideoView;
import com.tortetec.AppTestBase;
import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.bean.ProfileItem;
import com.tortetec.fragment.PhotoSetFragment;
import com.tortetec.fragment.VideoFragment;
import com.tortetec.util.CountdownUtils;
import com.tortetec.util.SPUtil;
import com.tortetec.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connected screen (MainActivity) with its live-view page (VideoFragment) and photo page
 * (PhotoSetFragment), driven against the camera stand-in, with the camera's notifications.
 */
public class MainActivityTest extends AppTestBase {
    /**
     * Set by openMain; every helper that reads views goes through this activity's current
     * fragment.
     */
    private MainActivity main;

    @Before
    public void noOldNotifyConnection() {
        // A notification connection left over from an earlier test could keep the count in
        // openMain from reaching exactly 1, so it is closed before each test.
        NVTKitModel.closeNotifySocket();
    }

    /** Opens MainActivity as ConnectionActivity does after a handshake with the stand-in. */
    private void openMain() throws InterruptedException {
        SPUtil.getInstance().putBoolean("user_privacy_grante", true);
        Map<String, String> status = camera.status(); // the flags ConnectionActivity.dynamicDisplay sets
        Util.showPhotoMode = status.containsKey("1002");
        Util.hasCopyFuntion = status.containsKey("9950");
        Util.showMemorySpace = !status.containsKey("2009");
        // The profile and the NVTKitModel bound to the main looper are set up before
        // buildActivity, so the activity starts with both in place.
        new ProfileItem().get_pofile();
        new NVTKitModel(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // Page 0 makes the live-view page the first one; liveViewPageShowsTheCameraState checks
        // for VideoFragment with page 0.
        MyApp.page = 0;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both waits come before any test acts: the player must report "LIVE", and the camera must
        // count one notification connection, which the pushed notifications in later tests travel
        // over.
        waitFor("the live view plays", () -> "LIVE".equals(playerState()));
        waitFor("the notification connection is open", () -> camera.notificationCount() == 1);
    }

    private Fragment page() {
        // The fragment in fragment_container changes when the tabs switch, so each lookup reads
        // the current one.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        return page().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String playerState() {
        // Returns null until the page and its view exist, so waitFor can poll it before the
        // fragment is created.
        ViewGroup container = page() == null || page().getView() == null ? null : view(R.id.videoview_container);
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof XLiveVideoView) {
                // The player's first child is read as a TextView holding its state text, such as
                // "LIVE".
                return ((TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    private int image(int id) {
        // Compares resources rather than Drawable objects: Robolectric records the resource id
        // each drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private static String toast() {
        // Null when no toast has been shown; otherwise the text of the toast view's child with the
        // id text.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(androidx.media.R.id.text)).getText().toString();
    }

    private static String hms(String seconds) {
        int s = Integer.parseInt(seconds);
        // Example: "3725" gives 3725 / 3600 = 1 hour, 3725 / 60 = 62, 62 % 60 = 2 minutes and 3725
        // % 60 = 5 seconds, so "01:02:05".
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The record, sound and lens buttons take a second tap only 2 s (wall clock) after the first. */
    private static void tapAgain(View v) throws InterruptedException {
        // Thread.sleep, not a looper idle, because the guard counts real time; 2100 ms leaves 100
        // ms over the 2 s.
        Thread.sleep(2100);
        v.performClick();
    }

    private void startRecordingByButton() throws InterruptedException {
        view(R.id.button_record).performClick();
        // Waits first for the camera to record, then for the button's background to become the
        // stop image record_syop.
        waitFor("the camera records", camera::isRecording);
        waitFor("the stop button shows", () -> background(R.id.button_record) == R.mipmap.record_syop);
    }

    /** The phone joined the camera's Wi-Fi with the given signal strength. */
    private void wifiSignal(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        // The broadcast carries a connected Wi-Fi NetworkInfo, as Android sends when the phone
        // joins a network.
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Android hands a receiver registered through an activity that activity as its context; Robolectric's
        // sendBroadcast would hand it the base context, so the broadcast is delivered here as Android does.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Only receivers whose filter has this action get it, each called directly with
                // the activity as context.
                w.broadcastReceiver.onReceive(main, intent);
            }
        }
    }

    @Test
    public void liveViewPageShowsTheCameraState() throws Exception {
        openMain();
        assertTrue(page() instanceof VideoFragment);
        assertEquals(0, MyApp.page);
        assertTrue(camera.requests().contains("/?custom=1&cmd=3001&par=1"));
        // The label expected for the camera's current size index is "1920*1080 30P".
        waitFor("the size of index 2002 shows", () -> "1920*1080 30P".equals(text(R.id.textView_top_resolution)));
        // The expected remaining time is the camera's own answer from NVTKitModel.qryMaxRecSec
        // converted by hms, so the label must match it in hh:mm:ss.
        String left = hms(NVTKitModel.qryMaxRecSec());
        waitFor("the remaining record time", () -> left.equals(text(R.id.textView_top_max_record_time)));
        assertEquals(R.mipmap.open_song, image(R.id.open_song));
        assertEquals(View.VISIBLE, view(R.id.iv_change_double).getVisibility());
        // the phone's date and time went to the camera
        List<String> requests = camera.requests();
        // The date request carries str=YYYY-MM-DD; its three parts are parsed and must equal
        // today's date on the machine running the test.
        String date = requests.stream().filter(r -> r.contains("cmd=3005&str=")).findFirst().orElseThrow();
        String[] ymd = date.substring(date.indexOf("str=") + 4).split("-");
        assertEquals(LocalDate.now(), LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
                Integer.parseInt(ymd[2])));
        assertTrue(requests.stream().anyMatch(r -> r.contains("cmd=3006&str=")));
        // Wi-Fi signal icon: below -70 weak, from -70 to above -50 medium
        wifiSignal(-71);
        assertEquals(R.mipmap.wifi0, image(R.id.wifi));
        wifiSignal(-70);
        assertEquals(R.mipmap.wifi2, image(R.id.wifi));
        wifiSignal(-40);
        assertEquals(R.mipmap.wifi3, image(R.id.wifi));
    }

    @Test
    public void recordButtonRecordsSnapshotsAndStopsOnTheCamera() throws Exception {
        openMain();
        startRecordingByButton();
        assertEquals(View.VISIBLE, view(R.id.timer).getVisibility());
        assertFalse("other tabs are locked while recording", main.findViewById(R.id.rg_photo).isEnabled());
        // no resolution change while recording
        view(R.id.layout_top).performClick();
        // Tapping the size area while recording must open no dialog and must toast
        // toast_stop_record instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.toast_stop_record), toast());
        // snapshot while recording
        List<String> before = camera.files();
        view(R.id.iv_recording_photo).performClick();
        waitFor("a snapshot is on the card", () -> camera.files().size() == before.size() + 1);
        assertTrue(camera.files().stream().filter(f -> !before.contains(f)).allMatch(f -> f.startsWith("CARDV/PHOTO/")));
        waitFor("the snapshot toast", () -> main.getString(R.string.toast_cut_photo).equals(toast()));

        // This second tap on the record button stops recording, so it must come after the 2 s
        // guard.
        tapAgain(view(R.id.button_record));
        waitFor("the camera stops", () -> !camera.isRecording());
        waitFor("the start button shows", () -> background(R.id.button_record) == R.mipmap.record_start);
        // The stopped recording leaves a new file under CARDV/MOVIE/, compared against the list
        // taken before the snapshot.
        waitFor("the movie is on the card", () -> camera.files().stream()
                .filter(f -> !before.contains(f)).anyMatch(f -> f.startsWith("CARDV/MOVIE/")));
        assertTrue(main.findViewById(R.id.rg_photo).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.timer).getVisibility());
    }

    @Test
    public void resolutionSoundAndLensChangeTheCameraSettings() throws Exception {
        openMain();
        view(R.id.layout_top).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists one row per entry of MyApp.movieList, and item 2 is picked.
        assertEquals(MyApp.movieList.size(), sizes.getListView().getAdapter().getCount());
        shadowOf(sizes).clickOnItem(2);
        // Status key 2002 holds the size index; the label follows movieList.get(2), and the
        // remaining time must change to the camera's answer for size 2.
        waitFor("the camera has size 2", () -> "2".equals(camera.status().get("2002")));
        waitFor("the size label", () -> MyApp.movieList.get(2).equals(text(R.id.textView_top_resolution)));
        waitFor("the remaining time of size 2",
                () -> hms(NVTKitModel.qryMaxRecSec()).equals(text(R.id.textView_top_max_record_time)));

        // The sound icon turns the camera's key 2007 to "0" and the icon to close_song; the lens
        // button then sets key 3028 to "1", and the player must reach "LIVE" again.
        view(R.id.open_song).performClick();
        waitFor("the camera's sound is off", () -> "0".equals(camera.status().get("2007")));
        waitFor("the sound-off icon", () -> image(R.id.open_song) == R.mipmap.close_song);
        view(R.id.iv_change_double).performClick();
        waitFor("the camera shows the next lens", () -> "1".equals(camera.status().get("3028")));
        waitFor("the live view is back", () -> "LIVE".equals(playerState()));
    }

    @Test
    public void unansweredResolutionChangeClearsTheLoadingIndicator() throws Exception {
        openMain();
        view(R.id.layout_top).performClick();
        // The old proxy port is saved and restored in finally, so that later tests reach the
        // camera again.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the camera gives no reply
        try {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            // The loading dialog must close even without a reply; key 2002 stays "0" because the
            // request never reached the camera.
            waitFor("the loading indicator goes", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("0", camera.status().get("2002"));
    }

    @Test
    public void refreshAndWifiNotificationsKeepTheLiveViewPageWorking() throws Exception {
        openMain();
        // "8": the camera's settings changed; the page reloads them, then the lens button takes taps again
        long asked = camera.requests().stream().filter(r -> r.contains("cmd=3030")).count();
        camera.push("8");
        waitFor("the sizes are asked again",
                () -> camera.requests().stream().filter(r -> r.contains("cmd=3030")).count() > asked);
        waitFor("the lens button takes taps", () -> view(R.id.iv_change_double).isClickable());
        // "3": the connection screen follows 2.5 s later; the notifications meanwhile still act at once
        camera.push("3");
        // This sound push, sent after "3", must still change the icon before the screen is left.
        camera.pressSoundButton();
        waitFor("the sound-off icon", () -> image(R.id.open_song) == R.mipmap.close_song);
        assertFalse("the page is left only after 2.5 s", main.isFinishing());
        // nextStarted must then return the start of ConnectionActivity, once the delay has passed.
        assertEquals(ConnectionActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void cameraNotificationsActOnTheLiveViewPage() throws Exception {
        openMain();
        // the camera's own sound button pushes "4"/"5"
        camera.pressSoundButton();
        waitFor("the sound-off icon", () -> image(R.id.open_song) == R.mipmap.close_song);
        camera.pressSoundButton();
        waitFor("the sound-on icon", () -> image(R.id.open_song) == R.mipmap.open_song);
        // the camera's own record button pushes "1"/"2"
        camera.pressRecordButton();
        waitFor("the stop button shows", () -> background(R.id.button_record) == R.mipmap.record_syop);
        assertTrue(camera.isRecording());
        camera.pressRecordButton();
        waitFor("the start button shows", () -> background(R.id.button_record) == R.mipmap.record_start);
        assertFalse(camera.isRecording());
        // a full card pushes "-11": the recording state ends, and a new start is refused
        startRecordingByButton();
        camera.fillCard();
        waitFor("the card-full toast", () -> main.getString(R.string.toast_card_full).equals(toast()));
        waitFor("the start button shows", () -> background(R.id.button_record) == R.mipmap.record_start);
        assertTrue(main.findViewById(R.id.rg_photo).isEnabled());
        // The toast record is cleared so that the next card-full toast can only come from the
        // refused start, not from the earlier push.
        ShadowToast.reset();
        // The start tap comes after the 2 s guard; the camera must still not record.
        tapAgain(view(R.id.button_record));
        waitFor("the card-full toast again", () -> main.getString(R.string.toast_card_full).equals(toast()));
        assertFalse(camera.isRecording());
    }

    @Test
    public void cardBackLeavesTheFileTabOpenWhileNothingRecords() throws Exception {
        openMain();
        // After "-8" the record button stops taking taps.
        camera.setCardInserted(false); // "-8"
        waitFor("recording is disabled", () -> !view(R.id.button_record).isClickable());
        // The number of remaining-time requests (cmd=2009) before the card returns.
        long asked = camera.requests().stream().filter(r -> r.contains("cmd=2009")).count();
        camera.setCardInserted(true); // "9": the page reports its state, then asks the remaining time again
        waitFor("recording is allowed again", () -> view(R.id.button_record).isClickable());
        waitFor("the remaining time is asked again",
                () -> camera.requests().stream().filter(r -> r.contains("cmd=2009")).count() > asked);
        // Pending main-thread work is run so that the file tab's state is settled before it is
        // checked and tapped.
        ShadowLooper.idleMainLooper();
        assertFalse(camera.isRecording());
        assertTrue(main.findViewById(R.id.rg_file).isEnabled());
        main.findViewById(R.id.rg_file).performClick();
        // With nothing recording, the file tab starts ListActivity at once.
        assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostNotificationConnectionReturnsToTheConnectionScreen() throws Exception {
        openMain();
        // Once the camera drops the notification connection, the app must start ConnectionActivity
        // and finish MainActivity.
        camera.dropNotifications();
        Intent next = nextStarted(main);
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void photoTabTakesPhotosAndSetsThePhotoSize() throws Exception {
        openMain();
        // Switching to the photo tab replaces the page, sets MyApp.page to 1 and puts the camera
        // into mode 0.
        main.findViewById(R.id.rg_photo).performClick();
        waitFor("the photo page", () -> page() instanceof PhotoSetFragment);
        assertEquals(1, MyApp.page);
        waitFor("the camera is in photo mode", () -> camera.mode() == 0);
        waitFor("the photo live view plays", () -> "LIVE".equals(playerState()));
        // The free photo count must equal the camera's answer from qryMaxPhotoNum, and the size
        // label must equal list_capturesize.get(0).
        waitFor("the free photo count", () -> NVTKitModel.qryMaxPhotoNum().equals(text(R.id.textView_top_max_record_time2)));
        waitFor("the photo size", () -> ProfileItem.list_capturesize.get(0).equals(text(R.id.textView_top_resolution2)));

        List<String> before = camera.files();
        view(R.id.button_capture2).performClick();
        waitFor("a photo is on the card", () -> camera.files().size() == before.size() + 1);
        assertTrue(camera.files().stream().filter(f -> !before.contains(f)).allMatch(f -> f.startsWith("CARDV/PHOTO/")));

        // Picking item 3 sets key 1002 to "3"; the count label must then equal the camera's answer
        // for the new size.
        view(R.id.layout_top2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor("the camera has photo size 3", () -> "3".equals(camera.status().get("1002")));
        waitFor("the size label", () -> ProfileItem.list_capturesize.get(3).equals(text(R.id.textView_top_resolution2)));
        assertEquals(NVTKitModel.qryMaxPhotoNum(), text(R.id.textView_top_max_record_time2));
        // The Wi-Fi icon also follows the signal on the photo page: -70 gives wifi2.
        wifiSignal(-70);
        assertEquals(R.mipmap.wifi2, image(R.id.wifi));
    }

    @Test
    public void fileTabOpensTheListAndBackTwiceLeaves() throws Exception {
        openMain();
        // Leaving for the file list also finishes MainActivity.
        main.findViewById(R.id.rg_file).performClick();
        assertEquals(ListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A second openMain builds a new activity for the back-button check.
        openMain();
        // The first back press keeps the activity; the second sets MyApp.isExit and finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(MyApp.isExit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void recordedTimeShowsHoursMinutesSeconds() throws Exception {
        openMain();
        startRecordingByButton();
        // Robolectric never reports the window as shown, and a Chronometer only runs in a shown window
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // 65 s of looper time pass while recording.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        camera.stop(); // the recorded time (2016) goes unanswered: the app keeps its own count
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the landscape change the timer must still show more than a minute, so the count
        // carries across the change instead of starting again at zero.
        main.onConfigurationChanged(land);
        // 30 rounds of 50 ms advance both looper time and real time by about 1.5 s, letting posted
        // and background work finish after the change.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        String shown = ((TextView) view(R.id.timer)).getText().toString();
        // The pattern accepts any count from 60 to 119 seconds.
        assertTrue(shown, shown.matches("00:01:\\d\\d"));
    }

    @Test
    public void remainingTimeCountdownShownAgainStillTicksOncePerSecond() {
        TextView left = new TextView(RuntimeEnvironment.getApplication());
        CountdownUtils countdown = new CountdownUtils();
        // Showing the countdown twice on the same view must leave only one timer ticking.
        countdown.show(100, left);
        countdown.show(100, left);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // 100 s minus 3 ticks leaves 97 s, shown as "00:01:37"; two running timers would reach 94
        // s, "00:01:34".
        assertEquals("00:01:37", left.getText().toString());
    }
}
