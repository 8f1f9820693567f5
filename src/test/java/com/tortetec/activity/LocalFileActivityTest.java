package com.tortetec.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.candid.aian.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalFileActivityTest extends ViewerTestBase {

    private static final String VIDEO = "2024_0101_120000_001.MP4";
    private static final String PHOTO = "2024_0101_120500_002.JPG";

    private static LocalFileActivity open() {
        return Robolectric.buildActivity(LocalFileActivity.class).setup().get();
    }

    /** Waits until the list shows the given number of rows. */
    private static ListView rows(LocalFileActivity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(R.id.custom_list);
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }

    private static Intent openRow(LocalFileActivity activity, ListView list, int position) throws InterruptedException {
        list.performItemClick(list.getChildAt(position), position, position);
        return nextStarted(activity);
    }

    private static boolean ticked(ListView list, int row) {
        CheckBox box = list.getChildAt(row).findViewById(R.id.show_choose);
        return box.isShown() && box.isChecked();
    }

    @Test
    public void downloadedVideosAndPhotosAreListedAndOpened() throws Exception {
        File video = phoneFile(false, VIDEO, new byte[4096]);
        File photo = phoneFile(true, PHOTO, new byte[2048]);
        LocalFileActivity activity = open();

        Intent play = openRow(activity, rows(activity, 1), 0);
        assertEquals(SuperVideoDetailsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(VIDEO, play.getStringExtra("name"));
        assertEquals(video.getPath(), play.getStringExtra("url"));
        assertEquals("local", play.getStringExtra("type"));
        assertTrue(play.getBooleanExtra("isExists", false));

        activity.findViewById(R.id.button_photo).performClick();
        Intent view = openRow(activity, rows(activity, 1), 0);
        assertEquals(GalleryActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(PHOTO, view.getStringExtra("name"));
        assertEquals(photo.getPath(), view.getStringExtra("url"));
        assertEquals("local", view.getStringExtra("type"));
    }

    @Test
    public void scanDropsEmptyDownloadsButKeepsWhatItCannotRead() throws Exception {
        File empty = phoneFile(false, VIDEO, new byte[0]);
        File folder = new File(empty.getParentFile(), "2024_0101_130000");
        assertTrue(folder.mkdir());
        File inside = new File(folder, "clip.MP4");
        Files.write(inside.toPath(), new byte[1024]);

        open();
        assertFalse("an empty download is removed", empty.exists());
        assertTrue("an entry that cannot be opened stays", inside.exists());
    }

    @Test
    public void selectedFilesOrAllFilesAreDeletedAfterConfirmation() throws Exception {
        File[] videos = {phoneFile(false, "2024_0101_120000_001.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120100_002.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120200_003.MP4", new byte[4096])};
        File photo = phoneFile(true, PHOTO, new byte[2048]);
        LocalFileActivity activity = open();
        ListView list = rows(activity, 3);

        activity.findViewById(R.id.tv_choose).performClick();
        waitFor("the rows show check boxes", () -> list.getChildAt(1).findViewById(R.id.show_choose).isShown());
        CheckBox box = list.getChildAt(1).findViewById(R.id.show_choose);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        activity.findViewById(R.id.delete_all).performClick();
        confirm();
        rows(activity, 2);
        assertFalse(videos[1].exists());
        assertTrue(videos[0].exists() && videos[2].exists());

        activity.findViewById(R.id.tv_choose).performClick();
        activity.findViewById(R.id.choose_all_delete).performClick();
        waitFor("every row is ticked", () -> ticked(list, 0) && ticked(list, 1));
        activity.findViewById(R.id.delete_all).performClick();
        confirm();
        rows(activity, 0);
        assertEquals(0, new File(videos[0].getParent()).list().length);
        assertTrue("the other tab's folder is kept", photo.exists());
    }
}
