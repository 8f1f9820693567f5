package com.tortetec;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.candid.aian.R;
import com.tortetec.bean.CopyFileInfo;
import com.tortetec.util.Util;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 10 (download camera files to the phone) and job 11 (copy to the TF card, memory switch). */
public class CameraFileTransferTest extends CameraFilesTestBase {

    /** The phone folder holds the whole card file. */
    private boolean downloaded(String folder, String kind, String name) {
        try {
            File local = new File(folder, name);
            // Files.mismatch returns -1 only when the two files are byte for byte the same. A
            // partial download therefore fails this check even though the file exists. cardFile(0,
            // ...) is the copy on the eMMC, where the list starts.
            return local.exists() && Files.mismatch(local.toPath(), cardFile(0, kind, name)) == -1;
        } catch (IOException e) {
            // The helper runs inside waitFor's BooleanSupplier lambda, which cannot throw a
            // checked exception, so the IOException is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void selectedFilesDownloadIntoThePhoneFolders() throws Exception {
        openList();
        String photo = cardNames(0, "PHOTO").get(0), movie = cardNames(0, "MOVIE").get(0);
        click(R.id.iv_edit);
        // Pressing download with no row ticked only shows the add_dow_file hint. The toast is
        // already there when the click returns.
        click(R.id.iv_dow);
        assertEquals(activity.getString(R.string.add_dow_file), lastToast());

        // The phone has no free space: nothing is fetched.
        tick(photo);
        click(R.id.iv_dow);
        waitFor("no space", () -> activity.getString(R.string.not_enough_space).equals(lastToast()));
        // isDowloading is still false, so the refusal happened before any download began.
        assertFalse(MyApp.isDowloading);

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        click(R.id.iv_edit);
        tick(photo);
        tick(movie);
        click(R.id.iv_dow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download list dialog is already showing when the click returns, before the test
        // waits for anything.
        assertTrue(dialog instanceof DownloadListDailog && dialog.isShowing());
        waitFor("both files on the phone", () -> downloaded(Util.local_photo_path, "PHOTO", photo)
                && downloaded(Util.local_movie_path, "MOVIE", movie));
        // The test waits in two steps. The files reach the phone first, and only after that do the
        // dialog close and the flag clear, which the success toast follows.
        waitFor("download list closed", () -> !dialog.isShowing() && !MyApp.isDowloading);
        assertEquals(activity.getString(R.string.toast_download_success), lastToast());

        // Files already on the phone are not fetched again.
        click(R.id.iv_edit);
        tick(photo);
        click(R.id.iv_dow);
        // The app checks the phone's folders before it fetches anything, so the file_exit toast
        // appears synchronously with no wait.
        assertEquals(activity.getString(R.string.file_exit), lastToast());
    }

    @Test
    public void downloadListClosedMidwayLetsTheNextDownloadRun() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        openList();
        String photo = cardNames(0, "PHOTO").get(0), movie = cardNames(0, "MOVIE").get(0);
        click(R.id.iv_edit);
        tick(photo);
        tick(movie);
        click(R.id.iv_dow);
        // The second download ticks only the movie, which was part of the cancelled batch. The
        // late reports from that batch must not stop the file from being fetched again or leave
        // isDowloading set.
        DownloadListDailog dialog = (DownloadListDailog) ShadowDialog.getLatestDialog();
        // As the list does when the camera drops the connection; the cancelled downloads report back later.
        dialog.cancelAllDowload();
        dialog.dismiss();

        click(R.id.iv_edit);
        tick(movie);
        click(R.id.iv_dow);
        waitFor("movie on the phone", () -> downloaded(Util.local_movie_path, "MOVIE", movie)
                && !dialog.isShowing() && !MyApp.isDowloading);
        assertEquals(activity.getString(R.string.toast_download_success), lastToast());
    }

    @Test
    public void downloadThatCannotBeSavedIsKeptAndNotReportedDone() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        openList();
        String photo = cardNames(0, "PHOTO").get(0);
        // The phone's photo folder cannot be written: a file stands in its place.
        File photos = new File(Util.local_photo_path);
        // The assertion also guards the setup: mkdirs must create the parent folder and
        // createNewFile must create the blocking file. Otherwise the test would not exercise a
        // folder that cannot be written.
        assertTrue(photos.getParentFile().mkdirs() && photos.createNewFile());
        click(R.id.iv_edit);
        tick(photo);
        click(R.id.iv_dow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("download list closed", () -> !dialog.isShowing() && !MyApp.isDowloading);
        // The fetched file must still be in the external cache directory under its card name after
        // the move to the phone failed.
        assertTrue("download kept", new File(activity.getExternalCacheDir(), photo).exists());
        // Only the absence of the success toast is required; no particular failure message is
        // checked.
        assertNotEquals(activity.getString(R.string.toast_download_success), lastToast());
    }

    @Test
    public void rowButtonsDownloadOneFile() throws Exception {
        openList();
        String photo = cardNames(0, "PHOTO").get(0), movie = cardNames(0, "MOVIE").get(0);
        View photoButton = row(photo).findViewById(R.id.dow_photo);
        // performClick also works on hidden views, so the test first checks that the per-row
        // download button is really shown.
        assertTrue(photoButton.isShown());
        photoButton.performClick();
        waitFor("photo on the phone", () -> downloaded(Util.local_photo_path, "PHOTO", photo)
                && activity.getString(R.string.toast_download_success).equals(lastToast()));
        // row() is called again on each poll, because the ListView may rebind or recycle its row
        // views after a download, and a held reference could point to another file's row.
        waitFor("its button gone", () -> !row(photo).findViewById(R.id.dow_photo).isShown());

        row(movie).findViewById(R.id.dow_movie).performClick();
        waitFor("movie on the phone", () -> downloaded(Util.local_movie_path, "MOVIE", movie)
                && !row(movie).findViewById(R.id.dow_movie).isShown());
    }

    @Test
    public void selectedFilesCopyToTheTfCardWhichTheMemorySwitchShows() throws Exception {
        openList();
        List<String> movies = cardNames(0, "MOVIE");
        click(R.id.iv_edit);
        tick(movies.get(0));
        tick(movies.get(1));
        click(R.id.iv_copy);
        waitFor("copy list shown", () -> ShadowDialog.getLatestDialog() instanceof CopyDailog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Memory 1 is the TF card. containsAll lets other files already be on it.
        waitFor("copied to the TF card", () -> cardNames(1, "MOVIE").containsAll(movies) && !dialog.isShowing());
        for (String movie : movies) {
            assertEquals(-1, Files.mismatch(cardFile(0, "MOVIE", movie), cardFile(1, "MOVIE", movie)));
            assertTrue(camera.requests().contains("/CARDV/MOVIE/" + movie + "?custom=1&cmd=9949&par=1"));
        }

        click(R.id.change_phone);
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The list is showing the eMMC, so the popup hides the eMMC entry and offers only the TF
        // card.
        assertFalse(popup.getContentView().findViewById(R.id.tv_memory_emmc).isShown());
        popup.getContentView().findViewById(R.id.tv_memory_tf).performClick();
        waitFor("TF card shown", () -> camera.memory() == 1 && list.getCount() == camera.files(1).size());
        assertTrue(List.of(rowNames()).containsAll(movies));
        assertEquals(activity.getString(R.string.memory_tf_card),
                ((TextView) activity.findViewById(R.id.tv_memory)).getText().toString());
        // While the TF card is shown the copy button is not visible, so copying only starts from
        // the eMMC view.
        assertTrue(activity.findViewById(R.id.iv_copy).getVisibility() != View.VISIBLE);
    }

    @Test
    public void copyDialogEndsOnTheUiThreadAndCopiesANewListFromItsStart() throws Exception {
        openList();
        List<String> movies = cardNames(0, "MOVIE");
        click(R.id.iv_edit);
        tick(movies.get(0));
        tick(movies.get(1));
        click(R.id.iv_copy);
        waitFor("copy list shown", () -> ShadowDialog.getLatestDialog() instanceof CopyDailog);
        CopyDailog dialog = (CopyDailog) ShadowDialog.getLatestDialog();
        // CopyOnWriteArrayList, because the callback may run on whatever thread ends the copy
        // while the test thread polls the list.
        List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
        // Each completion records whether it ran on the main looper.
        dialog.setCompleteCallback(() -> onUiThread.add(Looper.myLooper() == Looper.getMainLooper()));
        waitFor("copied", () -> !dialog.isShowing() && !onUiThread.isEmpty());

        // The same dialog takes a new, shorter list, as ConnectionActivity reuses its dialog.
        String photo = cardNames(0, "PHOTO").get(0);
        // setData replaces the finished two-movie list with a single photo. The copy must start
        // again from the first entry instead of resuming past the old position.
        dialog.setData(List.of(new CopyFileInfo(photo, "http://192.168.1.254/CARDV/PHOTO/" + photo, 0)));
        dialog.show();
        waitFor("copied again", () -> cardNames(1, "PHOTO").contains(photo) && !dialog.isShowing());
        // contains(false) fails if any completion from either run ended off the UI thread.
        assertFalse("completion off the UI thread", onUiThread.contains(false));
    }

    @Test
    public void copyNeedsTheTfCardStillInserted() throws Exception {
        openList();
        String movie = cardNames(0, "MOVIE").get(0);
        click(R.id.iv_edit);
        tick(movie);
        // The card is taken out after the list has opened but before copy is pressed. The refusal
        // must therefore come from a check made at press time.
        camera.setCardInserted(false);
        click(R.id.iv_copy);
        waitFor("refused", () -> activity.getString(R.string.toast_no_sdcard).equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CopyDailog);
        // Besides showing no copy dialog, the app must never send the camera-side copy command.
        assertFalse(camera.requests().stream().anyMatch(r -> r.contains("cmd=9949")));
    }
}
