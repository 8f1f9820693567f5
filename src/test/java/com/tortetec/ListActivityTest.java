/*
 * Drives the camera file list screen and checks both what it asks the camera over HTTP and what it
 * shows. Each test starts with openList, reads the card's contents through cardNames and
 * camera.files, then acts on the list with click, tick, pressInDialog and row. Loading, thumbnails
 * and deletes finish off the main thread, so the tests wait with waitFor or waitForRows. The
 * camera's request log, mode, memory index and files are the record most assertions compare
 * against, across tabs, opening rows, storage permission, leaving the screen and deletion.
 */
package com.tortetec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.candid.aian.R;
import com.tortetec.activity.GalleryActivity;
import com.tortetec.activity.SuperVideoDetailsActivity;
import com.tortetec.adapter.AlbumListAdapter;
import com.tortetec.util.SPUtil;
import com.tortetec.util.Util;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8 (camera file list) and job 9 (delete camera files). */
public class ListActivityTest extends CameraFilesTestBase {

    @Test
    public void listOpensInPlaybackModeWithThumbnailsAndFiltersByTab() throws Exception {
        openList();
        // The test name calls mode 2 playback mode, and the next assertion checks the request that
        // sets it (cmd 3001 with par 2).
        assertEquals(2, camera.mode());
        assertTrue(camera.requests().contains("/?custom=1&cmd=3001&par=2"));
        // Memory index 0 pairs with the memory_emmc label; the TF card test later switches to
        // index 1.
        assertEquals(0, camera.memory());
        assertEquals(activity.getString(R.string.memory_emmc),
                ((TextView) activity.findViewById(R.id.tv_memory)).getText().toString());
        // The all tab must hold the union of both folders on card 0, in the name order sorted
        // below.
        List<String> photos = cardNames(0, "PHOTO"), movies = cardNames(0, "MOVIE");
        List<String> all = new ArrayList<>(photos);
        all.addAll(movies);
        all.sort((a, b) -> b.compareTo(a)); // names carry the time: newest first
        assertArrayEquals(all.toArray(), rowNames());

        // Each row shows the camera's thumbnail of its file.
        ImageView thumb = row(photos.get(0)).findViewById(R.id.thumbImage);
        // A one-element array lets the lambda keep the Glide request it finds, because locals
        // captured by a lambda must be effectively final.
        Request[] glide = new Request[1];
        // Waits until Glide has put a request on the view's tag and that request is complete;
        // checking only for a drawable could pass while the placeholder is still showing.
        waitFor("thumbnail loaded", () -> (glide[0] = (Request) thumb.getTag(
                com.bumptech.glide.R.id.glide_custom_view_target_tag)) != null && glide[0].isComplete());
        Drawable placeholder = activity.getDrawable(R.drawable.placeholder);
        // A width that differs from the placeholder's shows that a loaded thumbnail replaced it,
        // and the next line ties the load to cmd 4001 on that photo.
        assertNotEquals(placeholder.getIntrinsicWidth(), thumb.getDrawable().getIntrinsicWidth());
        assertTrue(camera.requests().contains("/CARDV/PHOTO/" + photos.get(0) + "?custom=1&cmd=4001"));

        // Each tab click reloads the rows, so the count is awaited before the names are compared.
        click(R.id.button_movie);
        waitForRows(movies.size());
        // Movies are only checked as a set, while the photo tab below must match the card's photo
        // names in order.
        assertTrue(Arrays.stream(rowNames()).allMatch(movies::contains));
        click(R.id.button_photo);
        waitForRows(photos.size());
        assertEquals(photos, List.of(rowNames()));
        // Going back to the all tab must restore the full count.
        click(R.id.file_all);
        waitForRows(all.size());
    }

    @Test
    public void rowsOpenPhotosInTheGalleryAndVideosInThePlayer() throws Exception {
        openList();
        String photo = cardNames(0, "PHOTO").get(0), movie = cardNames(0, "MOVIE").get(0);

        // performItemClick needs the row's position, taken from the current row order.
        list.performItemClick(row(photo), List.of(rowNames()).indexOf(photo), 0);
        Intent gallery = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(photo, gallery.getStringExtra("name"));
        // The URL is the camera's fixed address plus the card folder and file name; isExists is
        // false because no phone copy exists yet.
        assertEquals("http://192.168.1.254/CARDV/PHOTO/" + photo, gallery.getStringExtra("url"));
        assertFalse(gallery.getBooleanExtra("isExists", true));

        list.performItemClick(row(movie), List.of(rowNames()).indexOf(movie), 0);
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperVideoDetailsActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(movie, player.getStringExtra("name"));
        assertEquals("http://192.168.1.254/CARDV/MOVIE/" + movie, player.getStringExtra("url"));
        // isLive must be false for a file played from the card.
        assertFalse(player.getBooleanExtra("isLive", true));

        // A photo already downloaded opens from the phone.
        File local = new File(Util.local_photo_path, photo);
        // mkdirs creates the phone photo folder in case it does not exist yet.
        local.getParentFile().mkdirs();
        // Copying the card file gives the phone copy the same name and real content.
        Files.copy(cardFile(0, "PHOTO", photo), local.toPath());
        list.performItemClick(row(photo), List.of(rowNames()).indexOf(photo), 0);
        gallery = Shadows.shadowOf(activity).getNextStartedActivity();
        // Once the file exists on the phone, the url extra becomes the local path instead of the
        // camera URL, and isExists turns true.
        assertEquals(local.getPath(), gallery.getStringExtra("url"));
        assertTrue(gallery.getBooleanExtra("isExists", false));
    }

    @Test
    public void leavingTheListEndsItsLoaderThread() throws Exception {
        // Threads alive before opening are recorded, so the loader can be recognised as a new
        // thread whose stack runs inside AlbumListAdapter or any class whose name starts with it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openList();
        // orElseThrow fails the test at once if no such thread is found.
        Thread loader = Thread.getAllStackTraces().entrySet().stream().filter(t -> !before.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(AlbumListAdapter.class.getName())))
                .map(Map.Entry::getKey).findFirst().orElseThrow();
        // The back press finishes the activity; the test then requires the loader thread to stop
        // rather than stay alive.
        activity.onBackPressed();
        waitFor("loader thread ended", () -> !loader.isAlive());
    }

    @Test
    public void firstOpenAsksForStoragePermissionOnceAndReportsTheAnswer() throws Exception {
        openList();
        // Robolectric records the last permission request the activity made.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(request.requestedPermissions));
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Both permissions are reported as granted, as the system would do; the activity must
        // answer with the hasPermission toast and store grante_permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        waitFor("answer reported", () -> activity.getString(R.string.hasPermission).equals(lastToast()));
        assertTrue(SPUtil.getInstance().getBoolean("grante_permission", false));

        // The next opening of the list does not ask again.
        controller.pause().stop().destroy();
        openList();
        // Null means the new activity made no permission request at all.
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void confirmedDeleteRemovesTheSelectedFilesThenAll() throws Exception {
        openList();
        String movie = cardNames(0, "MOVIE").get(0);
        // iv_edit enters selection mode; deleting with nothing ticked only shows the
        // add_delete_not toast.
        click(R.id.iv_edit);
        click(R.id.iv_delete);
        assertEquals(activity.getString(R.string.add_delete_not), lastToast());

        tick(movie);
        click(R.id.iv_delete);
        // Cancel in the confirmation dialog must leave the card untouched.
        pressInDialog(R.string.cancel);
        assertTrue(cardNames(0, "MOVIE").contains(movie));

        click(R.id.iv_delete);
        pressInDialog(R.string.confirm);
        // The delete runs asynchronously, so the card is polled; the request log must then hold a
        // cmd 4003 request naming the movie.
        waitFor("file deleted", () -> !cardNames(0, "MOVIE").contains(movie));
        assertTrue(camera.requests().stream().anyMatch(r -> r.contains("cmd=4003") && r.contains(movie)));
        // The list reloads to the number of files left on card 0.
        waitForRows(camera.files(0).size());
        assertFalse(List.of(rowNames()).contains(movie));

        click(R.id.iv_edit);
        // tv_delete_all selects every file; after confirm both the card and the list must become
        // empty.
        click(R.id.tv_delete_all);
        pressInDialog(R.string.confirm);
        waitFor("card empty", () -> camera.files(0).isEmpty());
        waitFor("list empty", () -> list.getCount() == 0);
    }

    @Test
    public void lockedFilesOnTheTfCardRefuseDeletion() throws Exception {
        openList();
        // Card 1's contents are captured before any action so they can be compared after the
        // refused delete.
        List<String> tf = camera.files(1);
        click(R.id.change_phone);
        // change_phone opens a popup window; its TF entry must be visible before it is clicked.
        TextView toTf = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_memory_tf);
        assertTrue(toTf.isShown());
        toTf.performClick();
        // The switch is done when the camera reports memory 1 and the list holds as many rows as
        // card 1 has files.
        waitFor("TF card shown", () -> camera.memory() == 1 && list.getCount() == tf.size());

        click(R.id.iv_edit);
        click(R.id.tv_delete_all);
        pressInDialog(R.string.confirm);
        waitFor("refused", () -> activity.getString(R.string.choose_lock).equals(lastToast()));
        assertEquals(tf, camera.files(1));
        // No cmd 4003 request at all shows the refusal comes before any delete is sent, which is
        // why card 1 is unchanged.
        assertFalse(camera.requests().stream().anyMatch(r -> r.contains("cmd=4003")));
    }
}
