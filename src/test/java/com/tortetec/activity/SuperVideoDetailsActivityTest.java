/*
 * Tests SuperVideoDetailsActivity, which plays a video from the phone or from the camera's card,
 * opened with extras from phoneExtras or cameraExtras. A Toast shadow makes toast creation fail
 * off a looper thread, and the shared ToastComon is cleared before each test. The tests cover
 * playing to the end and sharing, downloading a card video and reporting a failed download, and
 * deleting phone, card and locked card files after confirmation.
 */
package com.tortetec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.candid.aian.R;
import com.pelveren.xplayer.XVideoView;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LooperToast replaces the Toast shadow for this class, so a toast made on a thread without a
 * looper fails here as it does on a device.
 */
@Config(shadows = SuperVideoDetailsActivityTest.LooperToast.class)
public class SuperVideoDetailsActivityTest extends ViewerTestBase {

    /** A toast needs a looper thread, as on a device. */
    @Implements(Toast.class)
    public static class LooperToast extends ShadowToast {
        @Implementation
        protected void __constructor__(Context context) {
            // Looper.myLooper() returns null on a thread that never called Looper.prepare().
            if (Looper.myLooper() == null) {
                throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
            }
        }
    }

    @Before
    public void noToastYet() throws Exception {
        // The static toastComon field is set to null through reflection, so no ToastComon from an
        // earlier test is reused.
        Field shared = ToastComon.class.getDeclaredField("toastComon");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private static SuperVideoDetailsActivity open(Bundle extras) {
        // The explicit component pairs the app's package name with the activity's class name, and
        // the given extras are copied into the intent.
        return Robolectric.buildActivity(SuperVideoDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW).setClassName("com.candid.aian", SuperVideoDetailsActivity.class.getName())
                        .putExtras(extras)).setup().get();
    }

    private static void prepared(SuperVideoDetailsActivity player) throws InterruptedException {
        // The download button turning enabled is taken as the sign that the video has been opened.
        waitFor("the video is opened", () -> player.findViewById(R.id.movie_dow).isEnabled());
    }

    @Test
    public void phoneVideoPlaysToCompletionAndIsShared() throws Exception {
        // The phone copy holds a card movie's bytes, so the player has a real video to play.
        File video = phoneFile(false, "2024_0101_120000_001.MP4", Files.readAllBytes(cardFile(false, false)));
        SuperVideoDetailsActivity activity = open(phoneExtras(video));
        XVideoView player = activity.findViewById(R.id.view_x_player);
        waitFor("the video plays", player::isPlaying);

        activity.findViewById(R.id.movie_share).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT; its stream must be a
        // file URI of the phone copy.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("file://" + video.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        assertFalse(activity.isFinishing());
        // One second of looper time lets the clip reach its end; the player then stops and the
        // screen finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
        assertTrue("the screen closes when the video ends", activity.isFinishing());
        waitFor("the camera session was kept alive", () -> camera.requests().contains("/?custom=1&cmd=9983"));
    }

    @Test
    public void cameraVideoDownloadsToThePhoneAndAFailedDownloadIsReported() throws Exception {
        Path movie = cardFile(false, false);
        SuperVideoDetailsActivity activity = open(cameraExtras(movie));
        prepared(activity);
        activity.findViewById(R.id.movie_dow).performClick();
        // The screen closes when the download ends; the phone copy must then match the card file
        // byte for byte, and the success toast must show.
        waitFor("the download ends", activity::isFinishing);
        File saved = new File(Util.local_movie_path, movie.getFileName().toString());
        assertArrayEquals(Files.readAllBytes(movie), Files.readAllBytes(saved.toPath()));
        assertEquals(text(R.string.toast_download_success), ShadowToast.getTextOfLatestToast());

        // The copy is removed so the second round can check that a failed download leaves no file.
        assertTrue(saved.delete());
        SuperVideoDetailsActivity failing = open(cameraExtras(movie));
        prepared(failing);
        Files.delete(movie); // gone from the card meanwhile, as when loop recording overwrites it
        failing.findViewById(R.id.movie_dow).performClick();
        // The failure is shown through ToastComon, read by toastComonText, rather than through the
        // latest Toast.
        waitFor("the failure is shown", () -> text(R.string.muti_dowload_excepyion).equals(toastComonText()));
        assertFalse(saved.exists());
    }

    @Test
    public void deleteRemovesThePhoneOrCardVideoButNotALockedOne() throws Exception {
        File video = phoneFile(false, "2024_0101_120000_001.MP4", new byte[4096]);
        SuperVideoDetailsActivity local = open(phoneExtras(video));
        local.findViewById(R.id.movie_delete).performClick();
        confirm();
        assertFalse(video.exists());
        waitFor("the screen closes", local::isFinishing);

        Path movie = cardFile(false, false);
        SuperVideoDetailsActivity remote = open(cameraExtras(movie));
        remote.findViewById(R.id.movie_delete).performClick();
        confirm();
        // A card video is deleted on the camera, and the screen closes.
        waitFor("the card file is deleted", () -> !Files.exists(movie) && remote.isFinishing());

        Path locked = cardFile(false, true);
        SuperVideoDetailsActivity refused = open(cameraExtras(locked));
        refused.findViewById(R.id.movie_delete).performClick();
        confirm();
        // A locked card file is refused with the file_attr message and stays on the card.
        assertEquals(text(R.string.file_attr), toastComonText());
        assertTrue(Files.exists(locked));
        // Only the earlier unlocked card delete sent cmd=4003, so the count is 1: the locked file
        // produced no delete request.
        assertEquals(1, camera.requests().stream().filter(r -> r.contains("cmd=4003")).count());
    }
}
