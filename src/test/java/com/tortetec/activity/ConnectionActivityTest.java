/*
 * Tests the connection screen: the privacy consent dialog, the camera handshake (cmd 9999, then
 * the status query 3014) that sets Util's static feature flags before MainActivity opens, the copy
 * dialog shown while the camera is copying, and the screen's Wi-Fi, drawer, toast and local-file
 * controls and its double back exit. Robolectric shadows supply the started intents, dialogs and
 * toasts, SPUtil holds what is persisted, and the camera's request log and status map show what
 * reached the device. The feature flags are static and shared by every test, so clearFlags resets
 * them first.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.candid.aian.R;
import com.sun.net.httpserver.HttpServer;
import com.tortetec.AppTestBase;
import com.tortetec.CopyDailog;
import com.tortetec.CustomNoticeDialog;
import com.tortetec.util.SPUtil;
import com.tortetec.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConnectionActivityTest extends AppTestBase {

    /**
     * Util's flags are static and outlive a test; the handshake test asserts all six true and the
     * failed-handshake test asserts two false, so each test must start with them cleared.
     */
    @Before
    public void clearFlags() {
        Util.showPhotoMode = false;
        Util.hasCopyFuntion = false;
        Util.hasChangeMemoryFuntion = false;
        Util.hasTFStorageSpaceFuntion = false;
        Util.isNationalStandard = false;
        Util.showMemorySpace = false;
    }

    @Test
    public void consentLinksOpenThePagesRejectClosesAndAcceptConnectsToMain() throws Exception {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity activity = controller.get();
        // The consent notice is shown at setup, before any camera request.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof CustomNoticeDialog && consent.isShowing());

        // The two links of the message open the privacy policy and the user agreement.
        TextView message = spannedText(consent.getWindow().getDecorView());
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans are expected, in this order: the content2 text opening type
        // privacy, then the content4 text opening type user.
        assertEquals(2, links.length);
        String[][] expected = {{activity.getString(R.string.content2), "privacy"},
                {activity.getString(R.string.content4), "user"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // The span is clicked directly with the message view as argument, as a tap on the link
            // would do.
            links[i].onClick(message);
            Intent page = nextStarted(activity);
            assertEquals(IntroductionActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(expected[i][1], page.getStringExtra("type"));
        }

        // Reject only closes: no consent stored, the camera is not asked, the notice returns on resume.
        assertTrue(clickText(consent.getWindow().getDecorView(), activity.getString(R.string.reject)));
        // Runs main-thread work queued by the click for half a second of looper time before the
        // dialog state is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(consent.isShowing());
        assertFalse(SPUtil.getInstance().getBoolean("user_privacy_grante", false));
        assertTrue(camera.requests().isEmpty());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // Since no consent was stored, pausing and resuming must show the same dialog instance
        // again.
        controller.pause().resume();
        assertTrue(consent.isShowing());

        // Accept stores consent and shakes hands with the camera, reads its status flags, then opens MainActivity.
        assertTrue(clickText(consent.getWindow().getDecorView(), activity.getString(R.string.accept)));
        assertFalse(consent.isShowing());
        assertTrue(SPUtil.getInstance().getBoolean("user_privacy_grante", false));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The handshake must send 9999 with exactly this str value, then query the status flags
        // with 3014.
        assertTrue(camera.requests().contains("/?custom=1&cmd=9999&str=87654321"));
        assertTrue(camera.requests().contains("/?custom=1&cmd=3014"));
        // The stand-in reports 1002, 9950, 9946 and 3017 but neither 3010 nor 2009.
        assertTrue(Util.showPhotoMode && Util.hasCopyFuntion && Util.hasChangeMemoryFuntion
                && Util.hasTFStorageSpaceFuntion && Util.isNationalStandard && Util.showMemorySpace);
        // Four of the flags are also persisted, under these keys, so they must read true from
        // SPUtil.
        for (String key : new String[]{"display_photo_mode", "display_copy_funtion", "display_format_item",
                "display_memory_space"}) {
            assertTrue(key, SPUtil.getInstance().getBoolean(key, false));
        }
    }

    @Test
    public void aCopyRunningOnTheCameraShowsTheCopyDialogUntilItEndsThenMain() throws Exception {
        // Stored consent skips the notice, so setup goes straight to the handshake.
        SPUtil.getInstance().putBoolean("user_privacy_grante", true);
        // A copy of an MP4 is started on the camera directly with cmd 9949 par 1 before the
        // activity exists; status 9950 then reads 1.
        String movie = camera.files().stream().filter(f -> f.endsWith(".MP4")).findFirst().get();
        HttpURLConnection copy = (HttpURLConnection) new URL("http://192.168.1.254/" + movie
                + "?custom=1&cmd=9949&par=1").openConnection();
        assertEquals(200, copy.getResponseCode());
        copy.disconnect();
        assertEquals("1", camera.status().get("9950"));

        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The dialog depends on the handshake finding 9950 set, which happens off the main thread,
        // so it is polled.
        waitFor("the copy dialog is shown", () -> ShadowDialog.getLatestDialog() instanceof CopyDailog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog copyDialog = ShadowDialog.getLatestDialog();
        // MainActivity must not be started while the copy is still running.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // The dialog follows the camera's progress (9948) and, once the copy ends, opens the preview.
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // After MainActivity starts, the camera reports 9950 as 0, so the copy had ended first;
        // the dialog closes afterwards.
        assertEquals("0", camera.status().get("9950"));
        waitFor("the copy dialog is closed", () -> !copyDialog.isShowing());
    }

    @Test
    public void aHandshakeWithoutTheMarkerOrWithoutAReplyStaysOnTheScreen() throws Exception {
        SPUtil.getInstance().putBoolean("user_privacy_grante", true);
        // A device answering 9999 with other text, then one answering with an error status.
        List<String> asked = new CopyOnWriteArrayList<>();
        // A one-element array lets each loop pass change the HTTP status the handler answers with.
        int[] status = {200};
        // Port 0 lets the system pick a free port, read back below with getAddress.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            // The reply is a well-formed 9999 answer whose String holds the Base64 of DASHCAM
            // rather than the marker the test name says the app expects.
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>9999</Cmd>\n<Status>0</Status>\n"
                    + "<String>" + Base64.getEncoder().encodeToString("DASHCAM".getBytes(StandardCharsets.US_ASCII))
                    + "</String>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Setting http.proxyPort to this server's port routes the app's requests here, which the
        // asked list then confirms.
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
            ConnectionActivity activity = controller.get();
            // Waits up to 10 seconds for an empty task on activity.single, used as a barrier
            // behind the handshake that setup started.
            activity.single.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // First pass answers 200 with the wrong marker, second answers 503; each resume
            // repeats the handshake, so exactly one 9999 request and no 3014 must arrive per pass.
            for (int code : new int[]{200, 503}) {
                status[0] = code;
                asked.clear();
                controller.pause().resume();
                activity.single.submit(() -> { }).get(10, TimeUnit.SECONDS);
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                assertEquals(List.of("custom=1&cmd=9999&str=87654321"), asked);
                assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
                // Neither failure may set flags, leave a dialog showing, start an activity or
                // finish the screen.
                assertFalse(Util.hasCopyFuntion || Util.showPhotoMode);
                assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
                assertFalse(activity.isFinishing());
            }
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void connectionScreenControls() throws Exception {
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The touch view opens the system Wi-Fi settings.
        activity.findViewById(R.id.touch).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(activity).getAction());

        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout2);
        View drawerContent = activity.findViewById(R.id.drawerContent2);
        assertFalse(drawer.isDrawerOpen(drawerContent));
        activity.findViewById(R.id.rg_setting2).performClick();
        // The slide advances as drawing would drive it.
        waitFor("the drawer opens", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(drawerContent);
        });
        // The setting click also shows a toast naming the app and its installed version, joined by
        // a full-width colon.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.set_app_version) + "：" + activity.getString(R.string.app_name)
                + "(" + version + ")", toastText());

        activity.findViewById(R.id.rg_recoder2).performClick();
        assertEquals(activity.getString(R.string.toast_introduce), toastText());

        // Both the file entry and set_local open LocalFileActivity.
        for (int id : new int[]{R.id.rg_file2, R.id.set_local}) {
            activity.findViewById(id).performClick();
            assertEquals(LocalFileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }

        // Back twice within 2 s ends the process; presses further apart only show the notice again.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowToast.reset();
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.toast_exit_app), toastText());
            Thread.sleep(2100); // the app reads the wall clock
            ShadowToast.reset();
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.toast_exit_app), toastText());
            // The third press follows the second well within 2 s, so it must exit with status 0.
            try {
                activity.onBackPressed();
                fail("the second press did not exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            // Restoring the previous manager lets later tests run with normal exit handling.
            System.setSecurityManager(before);
        }
    }

    /**
     * Reads the text from the latest toast's own view; with no toast shown yet, getLatestToast
     * gives null and this throws a NullPointerException.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(androidx.media.R.id.text))
                .getText().toString();
    }

    /**
     * Depth-first search: a TextView whose text is Spanned is returned at once, otherwise each
     * child of a ViewGroup is searched in order and the first match wins; null if none is found.
     */
    private static TextView spannedText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = spannedText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
