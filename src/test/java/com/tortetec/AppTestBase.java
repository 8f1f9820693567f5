package com.tortetec;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortetec.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dashcam.CameraStandIn;

import static org.junit.Assert.assertTrue;

/**
 * Runs each test against a fresh dash-camera stand-in that the JVM's proxy settings point the app at, with the
 * app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = CameraStandIn.start(folder.newFolder("card").toPath());
        camera.pointJvmAtIt();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MyApp.page = 0;
        MyApp.isExit = false;
        MyApp.isDowloading = false;
        MyApp.showC = false;
    }

    @After
    public void stopCamera() {
        camera.stop();
        // Glide outlives a test, and the next stand-in may name its files alike: drop what it cached.
        Glide.tearDown();
        FileUtils.deleteFile(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper and lets worker threads go on until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("an activity is started", () -> next[0] != null
                || (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Clicks the view that shows the given text, as a person's tap would. */
    protected static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
