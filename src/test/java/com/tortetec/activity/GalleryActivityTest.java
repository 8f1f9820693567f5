/*
 * Opens the photo viewer with camera or phone extras and checks showing, downloading, sharing and
 * deleting. Camera files come from cardFile and reach the activity through cameraExtras, while
 * phone files come from phoneFile and phoneExtras. confirm answers the dialog each action raises,
 * and waitFor covers work done off the main thread, with the camera's request log showing which
 * commands reached it.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.candid.aian.R;
import com.tortetec.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryActivityTest extends ViewerTestBase {

    /**
     * Builds the activity from an ACTION_VIEW intent with an explicit component in the
     * com.candid.aian package and the given extras, then runs it through setup.
     */
    private static GalleryActivity open(Bundle extras) {
        return Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_VIEW).setClassName("com.candid.aian", GalleryActivity.class.getName())
                        .putExtras(extras)).setup().get();
    }

    /**
     * A non-null drawable on imageView1 counts as the photo being shown.
     */
    private static void showsPhoto(GalleryActivity gallery) throws InterruptedException {
        ImageView image = gallery.findViewById(R.id.imageView1);
        waitFor("the photo is shown", () -> image.getDrawable() != null);
    }

    @Test
    public void cameraPhotoIsShownAndDownloadedToThePhone() throws Exception {
        // The second flag marks a locked card file, as the locked case below shows; the first is
        // true for photos and false for the movie used later.
        Path photo = cardFile(true, false);
        GalleryActivity gallery = open(cameraExtras(photo));
        showsPhoto(gallery);
        // The thumbnail may be shown before the full photo is asked for.
        waitFor("the full photo is asked for", () -> camera.requests().contains("/CARDV/PHOTO/" + photo.getFileName()));

        // Confirming the download finishes the activity, and the saved bytes must match the card
        // file exactly.
        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        File saved = new File(Util.local_photo_path, photo.getFileName().toString());
        waitFor("the download ends", gallery::isFinishing);
        assertArrayEquals(Files.readAllBytes(photo), Files.readAllBytes(saved.toPath()));
        assertEquals(text(R.string.toast_download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phonePhotoIsShownSharedAndDeleted() throws Exception {
        // The phone copy reuses a card photo's bytes so it decodes as an image.
        File photo = phoneFile(true, "2024_0101_120000_001.JPG", Files.readAllBytes(cardFile(true, false)));
        GalleryActivity gallery = open(phoneExtras(photo));
        showsPhoto(gallery);

        gallery.findViewById(R.id.share_photo).performClick();
        Intent chooser = nextStarted(gallery);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream must be a file URI of the phone path.
        assertEquals("file://" + photo.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        gallery.findViewById(R.id.delete_photo).performClick();
        confirm();
        // Deleting a phone photo takes effect right after confirm: the file is gone and the
        // activity is finishing, with no waiting.
        assertFalse(photo.exists());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cameraDeleteRemovesTheCardFileButALockedOneIsRefused() throws Exception {
        Path photo = cardFile(true, false);
        GalleryActivity gallery = open(cameraExtras(photo));
        gallery.findViewById(R.id.delete_photo).performClick();
        confirm();
        // A camera delete goes over HTTP, so both the removed card file and the finishing activity
        // are polled.
        waitFor("the photo is deleted", () -> !Files.exists(photo) && gallery.isFinishing());

        Path locked = cardFile(true, true);
        GalleryActivity lockedGallery = open(cameraExtras(locked));
        lockedGallery.findViewById(R.id.delete_photo).performClick();
        confirm();
        // For the locked file the choose_lock toast appears, the file stays and the activity stays
        // open; only the first delete ever sent cmd 4003.
        waitFor("the refusal is shown", () -> text(R.string.choose_lock).equals(toastComonText()));
        assertTrue(Files.exists(locked));
        assertFalse(lockedGallery.isFinishing());
        assertEquals(1, camera.requests().stream().filter(r -> r.contains("cmd=4003")).count());
    }

    @Test
    public void videoEntriesUseThePhonesMovieFolder() throws Exception {
        // An all-zero 4096-byte file is enough here, since the video is only deleted, never
        // played.
        File video = phoneFile(false, "2024_0101_120000_001.MP4", new byte[4096]);
        GalleryActivity local = open(phoneExtras(video));
        local.findViewById(R.id.delete_photo).performClick();
        confirm();
        assertFalse("the phone's video is deleted", video.exists());

        Path movie = cardFile(false, false);
        GalleryActivity gallery = open(cameraExtras(movie));
        Files.delete(movie); // gone from the card meanwhile, so the download fails
        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        // The progress dialog is captured right after confirm so the wait can see it close.
        Dialog progress = ShadowDialog.getLatestDialog();
        File partial = new File(Util.local_movie_path, movie.getFileName().toString());
        // Passes only once that dialog has closed and no partial file is left in the phone's movie
        // folder.
        waitFor("the failed download leaves no file", () -> !progress.isShowing() && !partial.exists());
    }
}
