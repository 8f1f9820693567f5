package com.tortetec.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.candid.aian.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import dashcam.CameraStandIn;

/**
 * Starts the app the way Android does, with Robolectric as the host: the dash-camera stand-in runs on
 * this machine and the JVM's proxy settings point the app at it; the manifest's launcher activity is
 * launched, and every screen the app opens by itself is followed, printed and drawn to
 * target/start/NN-Name.png. With -Dconsent=accept the consent dialog's accept button is pressed, as a
 * person would, and the start goes on to the screens that follow. Not part of the test run:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dconsent=accept]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int shot;

    @Test
    public void start() throws Exception {
        CameraStandIn camera = CameraStandIn.start(Files.createTempDirectory("card"));
        camera.pointJvmAtIt();
        // The host's part: Robolectric's MediaPlayer needs media info to play the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication()
                    .getPackageManager().queryIntentActivities(main, 0);
            Intent intent = main.setComponent(new ComponentName(launchers.get(0).activityInfo.packageName,
                    launchers.get(0).activityInfo.name));
            boolean accept = "accept".equals(System.getProperty("consent"));
            for (int screen = 0; intent != null && screen < 8; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Activity activity = controller.get();
                intent = follow(activity);
                System.out.println("START reached " + type.getSimpleName());
                screenshot(activity);
                if (intent == null && accept && ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().isShowing()) {
                    accept = false;
                    Dialog consent = ShadowDialog.getLatestDialog();
                    pressButton(consent.getWindow().getDecorView(), activity.getString(R.string.accept));
                    System.out.println("START pressed accept");
                    intent = follow(activity);
                }
            }
        } finally {
            camera.stop();
        }
    }

    /** Clicks the view that shows the given text, as a person's tap would. */
    private static boolean pressButton(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pressButton(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app run for up to 10 s of its time (and real time for its worker threads). */
    private static Intent follow(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/start", String.format("%02d-%s.png", ++shot,
                activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screenshot " + file);
    }
}
