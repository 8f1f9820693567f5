package com.tortetec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;

import com.candid.aian.R;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.bean.FileItem;
import com.tortetec.bean.ProfileItem;
import com.tortetec.bean.VideoInfoBean;
import com.tortetec.model.CardStatus;
import com.tortetec.model.StorageModelHelper;
import com.tortetec.util.HttpUtilXml;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;
import com.tortetec.util.SaxService;
import com.tortetec.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The device command layer (NVTKitModel / MyNVTIK over NVTCommand) against the camera stand-in: the reply rules the
 * screens test, the structured replies they read, the notification hand-off and the storage helper built on it.
 */
public class DeviceLayerTest extends AppTestBase {
    /**
     * The application Robolectric builds for the test; it supplies string resources and the
     * context for Formatter.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetDeviceState() {
        // Removes any handler left by an earlier test, so it cannot collect this test's
        // notifications.
        NVTKitModel.removeWifiEventListener();
        Util.cannotBeDeleted = false;
        // get_pofile fills this static list. Clearing it lets the test at 733 expect exactly five
        // entries instead of entries piled on from earlier tests.
        ProfileItem.list_cyclic_rec.clear();
    }

    @After
    public void closeNotifications() {
        NVTKitModel.removeWifiEventListener();
    }

    /** A main-looper handler that keeps each msg.obj text, marked when it was not handled on the main looper. */
    private static Handler collector(List<String> into) {
        // The handler is bound to the main looper, so messages posted from worker threads run only
        // when the test idles that looper.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The "off-main " prefix makes the exact list comparisons in the tests fail if a
                // message is ever handled on another looper.
                into.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off-main ") + msg.obj);
            }
        };
    }

    /** Runs the main looper for a while, so that anything still under way has arrived. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms of looper time plus a 50 ms real sleep give late messages about half
        // a second to arrive. That is what lets a test assert that something never came.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void repliesGiveSuccessRawStatusOrValueAsTheirCallersTest() {
        assertEquals("success", NVTKitModel.changeMode(MyNVTIK.MODE_PHOTO));
        assertEquals(0, camera.mode());
        assertEquals("success", NVTKitModel.changeMode(MyNVTIK.MODE_MOVIE));

        // The tap path reads the raw start status; stop and the snapshot are checked against "success".
        assertEquals("0", MyNVTIK.recordStart());
        assertTrue(camera.isRecording());
        assertEquals("success", NVTKitModel.movie_rec_trigger_rawenc());
        int files = camera.files().size();
        assertEquals("success", NVTKitModel.recordStop());
        assertFalse(camera.isRecording());
        assertEquals(files + 1, camera.files().size());

        Map<?, ?> photo = NVTKitModel.takePhoto();
        assertEquals("0", photo.get("Status"));
        assertTrue(Long.parseLong((String) photo.get("FREEPICNUM")) > 0);
        assertTrue(Long.parseLong(NVTKitModel.qryMaxRecSec()) > 0);
        assertEquals("0", NVTKitModel.qryRecTime());
        // customCommand gives the Value where there is one, else the Status; a raw URL gives the Status.
        assertEquals("100", NVTKitModel.customCommand("9948"));
        // Command 9983 has no Value in its reply, so customCommand falls back to the Status "0".
        assertEquals("0", NVTKitModel.customCommand("9983"));
        assertEquals("0", NVTKitModel.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=2007&par=0"));
        assertEquals("0", camera.status().get("2007"));

        // A refused command gives its Status text.
        assertEquals("-5", NVTKitModel.setMovieRecordSize("9"));
        // With the card full, recording and photos are refused with "-11", and the maximum
        // recording time drops to "0".
        camera.fillCard();
        assertEquals("-11", MyNVTIK.recordStart());
        assertFalse(camera.isRecording());
        assertEquals("-11", NVTKitModel.takePhoto().get("Status"));
        assertEquals("0", NVTKitModel.qryMaxRecSec());
    }

    @Test
    public void everyKindOfCommandGivesNullWhenTheCameraDoesNotAnswer() {
        // The profile is read while the camera still answers, so the test has the five loop
        // lengths to compare with after the failures.
        new ProfileItem().get_pofile();
        List<String> loops = new ArrayList<>(ProfileItem.list_cyclic_rec);
        assertEquals(5, loops.size());
        camera.stop();

        assertNull(NVTKitModel.changeMode(MyNVTIK.MODE_MOVIE));
        assertNull(MyNVTIK.recordStart());
        assertNull(NVTKitModel.recordStop());
        assertNull(NVTKitModel.qryMaxRecSec());
        assertNull(NVTKitModel.customCommand("9948"));
        assertNull(NVTKitModel.takePhoto());
        assertNull(NVTKitModel.qryDeviceStatus());
        assertNull(MyNVTIK.getFileList());
        assertNull(NVTKitModel.qryDiskSpace(StorageModelHelper.TF_CARD_TYPE));
        assertNull(NVTKitModel.qryMenuItemList());
        // The readers built on them fall back: no sizes, and the profile lists stay as they were.
        assertTrue(ParseXMLSAX.getInstance().parse().isEmpty());
        new ProfileItem().get_pofile();
        // A get_pofile call that gets no reply leaves the static list exactly as the earlier
        // successful read left it.
        assertEquals(loops, ProfileItem.list_cyclic_rec);
    }

    @Test
    public void structuredRepliesGiveWhatTheScreensRead() {
        assertEquals(camera.status(), NVTKitModel.qryDeviceStatus());
        assertTrue(NVTKitModel.get_liveView_FMT().get("MovieLiveViewLink").toString().startsWith("rtsp://"));

        // The file list as ListActivity turns it into card URLs; the stand-in's card has two locked files.
        List<String> paths = new ArrayList<>();
        int locked = 0;
        for (FileItem f : MyNVTIK.getFileList().getFileItemList()) {
            // The part after the colon is taken and its backslashes are turned into slashes. For
            // example "A:\CARDV\MOVIE\x.MP4" gives "/CARDV/MOVIE/x.MP4", and substring(1) then
            // drops the leading slash to match the form camera.files() uses.
            String path = f.FPATH.split(":")[1].replace("\\", "/");
            assertTrue(path, path.endsWith("/" + f.NAME));
            paths.add(path.substring(1));
            assertTrue(Long.parseLong(f.SIZE) > 0);
            assertTrue(f.TIME, f.TIME.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            // ATTR "33" counts as a locked file, and every other entry must carry "32".
            if ("33".equals(f.ATTR)) {
                locked++;
            } else {
                assertEquals("32", f.ATTR);
            }
        }
        assertEquals(camera.files(), paths);
        assertEquals(2, locked);

        List<VideoInfoBean> sizes = ParseXMLSAX.getInstance().parse();
        assertEquals(3, sizes.size());
        VideoInfoBean first = sizes.get(0);
        // Checks the first entry's index, resolution and frame rate, joined by spaces.
        assertEquals("0 1920*1080 30", first.getIndex() + " " + first.getSize() + " " + first.getFrameRate());

        ParseResult space = NVTKitModel.qryDiskSpace(StorageModelHelper.EMMC_TYPE);
        assertEquals(camera.freeBytes(0), Long.parseLong(space.getValue()));
        // The total is 8L << 30 = 8,589,934,592 bytes (8 GiB), while Value carries the free bytes.
        assertEquals(8L << 30, Long.parseLong(space.getTotal()));

        new ProfileItem().get_pofile();
        // The loop lengths are resolved to the app's string resources in this order.
        assertEquals(Arrays.asList(app.getString(R.string.one_min), app.getString(R.string.two_min),
                app.getString(R.string.th_min), app.getString(R.string.five_min), app.getString(R.string.ten_min)),
                ProfileItem.list_cyclic_rec);
        assertEquals(Arrays.asList("12M", "8M", "5M", "3M"), ProfileItem.list_capturesize);
        assertEquals(Arrays.asList("0", "1", "2", "3"), ProfileItem.list_capturesize_index);
        assertEquals(Arrays.asList("0", "1", "2"), ProfileItem.list_double_index);
    }

    @Test
    public void notificationsReachTheCurrentHandlerUntilItIsRemoved() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        NVTKitModel.setWifiEventListener(collector(first));
        waitFor("the notification connection opens", () -> camera.notificationCount() == 1);
        camera.push("27");
        waitFor("27 reaches the handler", () -> first.equals(List.of("27")));

        // The next screen takes the open connection over.
        NVTKitModel.setWifiEventListener(collector(second));
        camera.pressRecordButton();
        waitFor("1 reaches the new handler", () -> second.equals(List.of("1")));
        assertEquals(List.of("27"), first);
        // Still one connection: handing over to the second handler reused the open one.
        assertEquals(1, camera.notificationCount());

        camera.dropNotifications();
        waitFor("the lost connection is told", () -> second.equals(List.of("1", "-1002")));

        // Registering again reopens the dropped connection.
        NVTKitModel.setWifiEventListener(collector(second));
        waitFor("the connection opens again", () -> camera.notificationCount() == 1);
        NVTKitModel.removeWifiEventListener();
        camera.push("2");
        settle();
        // After removal, the pushed "2" reaches neither handler, even after settle has given it
        // time.
        assertEquals(List.of("1", "-1002"), second);
        assertEquals(List.of("27"), first);
    }

    @Test
    public void kitInitTellsWhenTheCameraDoesNotAnswer() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        new NVTKitModel(app, collector(told));
        // The constructor does its work in the background and asks the camera for cmd 3016.
        waitFor("the kit asks the camera", () -> camera.requests().contains("/?custom=1&cmd=3016"));
        settle();
        // While the camera answers, the kit tells the handler nothing.
        assertEquals(List.of(), told);

        camera.stop();
        new NVTKitModel(app, collector(told));
        waitFor("the kit tells it is invalid", () -> told.equals(List.of("NVTKIT_INIT_INVALID")));
    }

    @Test
    public void storageHelperFollowsTheCamerasCardAndMemory() {
        StorageModelHelper storage = new StorageModelHelper();
        CardStatus[] status = new CardStatus[1];
        // The callbacks run before the call returns, so the test reads status[0] right after the
        // call.
        storage.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, s -> status[0] = s);
        assertEquals(CardStatus.noumal, status[0]);
        assertTrue(storage.isTfCardInsert());

        String[] space = new String[1];
        storage.queryDiskSpace(StorageModelHelper.TF_CARD_TYPE, s -> space[0] = s);
        assertEquals(Formatter.formatFileSize(app, camera.freeBytes(1)) + "/"
                + Formatter.formatFileSize(app, 32L << 30), space[0]);

        boolean[] done = new boolean[1];
        storage.change2PlayBackModel(ok -> done[0] = ok);
        assertTrue(done[0]);
        assertEquals(MyNVTIK.MODE_PLAYBACK, camera.mode());

        // A memory switch counts only on the camera's "0".
        storage.changeMemory(StorageModelHelper.TF_CARD_TYPE, (ok, type) -> done[0] = ok);
        assertTrue(done[0]);
        assertEquals(StorageModelHelper.TF_CARD_TYPE, storage.mChangeMemory);
        // Memory 7 is refused: the callback gets false and mChangeMemory keeps the TF card.
        storage.changeMemory(7, (ok, type) -> done[0] = ok);
        assertFalse(done[0]);
        assertEquals(StorageModelHelper.TF_CARD_TYPE, storage.mChangeMemory);
        // With a null callback, the camera is still switched back to the eMMC.
        storage.changeDefaultMemory(null);
        assertEquals(StorageModelHelper.EMMC_TYPE, camera.memory());

        // EMMC is kept while cannotBeDeleted is set; the TF card is formatted.
        Util.cannotBeDeleted = true;
        // While cannotBeDeleted is set, formatting the eMMC reports false and its files stay on
        // it.
        storage.formatStorage(StorageModelHelper.EMMC_TYPE, ok -> done[0] = ok);
        assertFalse(done[0]);
        assertNotEquals(List.of(), camera.files(0));
        storage.formatStorage(StorageModelHelper.TF_CARD_TYPE, ok -> done[0] = ok);
        assertTrue(done[0]);
        assertEquals(List.of(), camera.files(1));

        camera.fillCard();
        storage.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, s -> status[0] = s);
        assertEquals(CardStatus.full, status[0]);
        camera.setCardInserted(false);
        // A null callback is accepted here, and isTfCardInsert is still updated from the reply.
        storage.queryCardStatus(StorageModelHelper.TF_CARD_TYPE, null);
        assertFalse(storage.isTfCardInsert());
        // Each memory keeps its own status.
        storage.queryCardStatus(StorageModelHelper.EMMC_TYPE, s -> status[0] = s);
        assertEquals(CardStatus.noumal, status[0]);
        assertFalse(storage.isTfCardInsert());
    }

    @Test
    public void handshakeReplyDecodesToWhatTheConnectionScreenLooksFor() throws Exception {
        // Sends the handshake command 9999 with a str parameter and reads the reply's "String"
        // elements.
        InputStream reply = HttpUtilXml.getXML("http://192.168.1.254/?custom=1&cmd=9999&str=87654321");
        List<HashMap<String, String>> nodes = SaxService.readXML(reply, "String");
        String decoded = ConnectionActivity.decryptBASE64(nodes.get(0).get("String"));
        assertNotNull(decoded);
        // The test requires only that decoding gives text containing this fixed character
        // sequence.
        assertTrue(decoded.contains("\u78ee\ue6de\ufffd\u0017\u9cf2"));
    }
}
