/*
 * Gives viewer-screen tests a shared setup and helpers. Before each test the phone's photo and
 * movie folders are emptied, and phoneFile then fills them. cardFile picks a file from the
 * camera's card by folder and lock state; cameraExtras or phoneExtras turn a file into the extras
 * a viewer screen starts with. confirm, text and toastComonText press and read what the screen
 * shows through Robolectric's shadows.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.candid.aian.R;
import com.tortetec.AppTestBase;
import com.tortetec.util.SPUtil;
import com.tortetec.util.Util;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/** The phone's download folders, the camera's card files and the screens' dialogs and toasts. */
public abstract class ViewerTestBase extends AppTestBase {

    @Before
    public void emptyPhoneFolders() throws IOException {
        SPUtil.getInstance().putBoolean("permission_first_storage_open", false);
        // The folders must exist before they are listed below.
        Util.checkLocalFolder();
        for (String folder : new String[]{Util.local_photo_path, Util.local_movie_path}) {
            for (File f : new File(folder).listFiles()) {
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    // Reverse path order visits children before their parent, so each folder is
                    // already empty when its own delete runs.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** A file of the phone's photo or movie folder. */
    protected static File phoneFile(boolean photo, String name, byte[] content) throws IOException {
        File f = new File(photo ? Util.local_photo_path : Util.local_movie_path, name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** The first photo or movie on the camera's card that is (or is not) locked. */
    protected Path cardFile(boolean photo, boolean locked) throws IOException {
        for (String rel : camera.files()) {
            Path p = camera.cardDir().resolve(rel);
            // Files are taken in the camera's listing order, so the result is the first match,
            // e.g. the first locked file under /PHOTO/ for (true, true).
            if (rel.contains(photo ? "/PHOTO/" : "/MOVIE/") && locked(p) == locked) {
                return p;
            }
        }
        // Fails the test instead of returning null when the card has no such file.
        throw new AssertionError("no such card file");
    }

    /**
     * A file counts as locked when its owner-write bit is off, the same rule the camera uses for
     * ATTR 33.
     */
    private static boolean locked(Path p) throws IOException {
        return !Files.getPosixFilePermissions(p).contains(PosixFilePermission.OWNER_WRITE);
    }

    /** The extras ListActivity gives a card file that is not on the phone. */
    protected static Bundle cameraExtras(Path f) throws IOException {
        String dir = f.getParent().getFileName().toString(), name = f.getFileName().toString();
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("path", "A:\\CARDV\\" + dir + "\\" + name);
        b.putString("size", String.valueOf(Files.size(f)));
        // 33 marks a locked file and 32 an unlocked one, as in the camera's file list.
        b.putString("attr", locked(f) ? "33" : "32");
        b.putString("type", "list");
        b.putString("url", "http://" + Util.getDeciceIP() + "/CARDV/" + dir + "/" + name);
        b.putBoolean("isExists", false);
        b.putInt("position", 0);
        b.putBoolean("isLive", false);
        return b;
    }

    /** The extras LocalFileActivity gives a file of the phone. */
    protected static Bundle phoneExtras(File f) {
        Bundle b = new Bundle();
        b.putString("name", f.getName());
        b.putString("url", f.getPath());
        b.putString("type", "local");
        b.putBoolean("isExists", true);
        return b;
    }

    /** Presses OK on the confirmation dialog on screen. */
    protected static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a confirmation dialog is shown", dialog != null && dialog.isShowing());
        // Fails unless a view in the dialog shows the confirm string and could be clicked.
        assertTrue(clickText(dialog.getWindow().getDecorView(), text(R.string.confirm)));
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of the last ToastComon toast. */
    protected static String toastComonText() {
        // Null when no toast was shown, or when the latest one has no custom view.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? null : ((TextView) view.findViewById(androidx.media.R.id.text)).getText().toString();
    }
}
