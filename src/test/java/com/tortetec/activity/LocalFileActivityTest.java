/*
 * Exercises LocalFileActivity, which lists videos and photos saved on the phone, and its
 * AlbumListLocalFileAdapter. Files are written with phoneFile before the activity opens, since the
 * scan already runs during setup. The rows helper waits until the list both counts and lays out
 * the expected rows, so getChildAt can be used. The tests cover opening a row in the player or
 * gallery, the scan removing empty files and closing what it opens, deleting ticked or all rows
 * after confirmation, and the adapter's selection, date headers and check boxes.
 */
package com.tortetec.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.candid.aian.R;
import com.tortetec.adapter.AlbumListLocalFileAdapter;
import com.tortetec.bean.ListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalFileActivityTest extends ViewerTestBase {

    /**
     * phoneFile's first argument picks the folder: false for the video tab, true for the photo
     * tab, as the tab switch in the first test shows.
     */
    private static final String VIDEO = "2024_0101_120000_001.MP4";
    private static final String PHOTO = "2024_0101_120500_002.JPG";

    private static LocalFileActivity open() {
        return Robolectric.buildActivity(LocalFileActivity.class).setup().get();
    }

    /** Waits until the list shows the given number of rows. */
    private static ListView rows(LocalFileActivity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(R.id.custom_list);
        // Both counts are needed: the adapter can report its rows before the ListView has laid out
        // child views, and getChildAt would then return null.
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }

    private static Intent openRow(LocalFileActivity activity, ListView list, int position) throws InterruptedException {
        // The position doubles as the row id; nextStarted then returns the intent that the click
        // started.
        list.performItemClick(list.getChildAt(position), position, position);
        return nextStarted(activity);
    }

    private static boolean ticked(ListView list, int row) {
        CheckBox box = list.getChildAt(row).findViewById(R.id.show_choose);
        // A tick counts only while the box is visible, so a row outside selection mode is never
        // reported as ticked even if its box is checked.
        return box.isShown() && box.isChecked();
    }

    /** Ticks or unticks a row's box as a finger does. */
    private static void tap(View row) {
        CheckBox box = row.findViewById(R.id.show_choose);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** How many of this process's open files lie in the folder. */
    private static long openIn(File folder) {
        // Each entry in /proc/self/fd links to an open file; resolving it to a canonical path lets
        // only files whose real path lies under the folder be counted.
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                // The trailing separator keeps a sibling folder whose name merely starts with this
                // folder's name from matching.
                return fd.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            } catch (IOException e) {
                // A descriptor can close between the listing and the resolving; such an entry is
                // left out rather than failing the count.
                return false;
            }
        }).count();
    }

    @Test
    public void downloadedVideosAndPhotosAreListedAndOpened() throws Exception {
        File video = phoneFile(false, VIDEO, new byte[4096]);
        File photo = phoneFile(true, PHOTO, new byte[2048]);
        LocalFileActivity activity = open();

        // With only the video written, the first list shows one row; tapping it must start
        // SuperVideoDetailsActivity with the name, the full path, the "local" type and isExists
        // set.
        Intent play = openRow(activity, rows(activity, 1), 0);
        assertEquals(SuperVideoDetailsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(VIDEO, play.getStringExtra("name"));
        assertEquals(video.getPath(), play.getStringExtra("url"));
        assertEquals("local", play.getStringExtra("type"));
        assertTrue(play.getBooleanExtra("isExists", false));

        // Switching to the photo tab rescans and shows the single photo, which opens in
        // GalleryActivity.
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
        // The folder's name has the same date-and-time shape as a download, so the scan meets an
        // entry it cannot read as a file. The folder and the clip inside must survive while the
        // zero-byte video is deleted.
        File folder = new File(empty.getParentFile(), "2024_0101_130000");
        assertTrue(folder.mkdir());
        File inside = new File(folder, "clip.MP4");
        Files.write(inside.toPath(), new byte[1024]);

        // The assertions follow open() directly, so the empty file must already be gone when setup
        // returns.
        open();
        assertFalse("an empty download is removed", empty.exists());
        assertTrue("an entry that cannot be opened stays", inside.exists());
    }

    @Test
    public void scanClosesTheFilesItOpens() throws Exception {
        File folder = phoneFile(false, VIDEO, new byte[4096]).getParentFile();
        LocalFileActivity activity = open();
        ImageView thumb = rows(activity, 1).getChildAt(0).findViewById(R.id.thumbImage);
        // Before the rescan, the thumbnail is drawn and no file in the folder is open, so any
        // descriptor counted afterwards belongs to the rescan that the movie button starts.
        waitFor("the thumbnail load ends", () -> thumb.getDrawable() != null && openIn(folder) == 0);
        activity.findViewById(R.id.button_movie).performClick();
        // Checked without waiting: files the rescan opened must already be closed when the click
        // returns.
        assertEquals("files the rescan left open", 0, openIn(folder));
    }

    @Test
    public void selectedFilesOrAllFilesAreDeletedAfterConfirmation() throws Exception {
        File[] videos = {phoneFile(false, "2024_0101_120000_001.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120100_002.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120200_003.MP4", new byte[4096])};
        File photo = phoneFile(true, PHOTO, new byte[2048]);
        LocalFileActivity activity = open();
        ListView list = rows(activity, 3);

        // tv_choose enters selection mode; the boxes appear only after a layout pass, hence the
        // wait.
        activity.findViewById(R.id.tv_choose).performClick();
        waitFor("the rows show check boxes", () -> list.getChildAt(1).findViewById(R.id.show_choose).isShown());
        CheckBox box = list.getChildAt(1).findViewById(R.id.show_choose);
        // Pressed around the click as in tap; only the middle file, 120100_002, is ticked.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        activity.findViewById(R.id.delete_all).performClick();
        confirm();
        // Confirming deletes the ticked file, and the list shrinks from 3 rows to 2.
        rows(activity, 2);
        assertFalse(videos[1].exists());
        assertTrue(videos[0].exists() && videos[2].exists());

        activity.findViewById(R.id.tv_choose).performClick();
        // choose_all_delete ticks both remaining rows; deleting them empties the movie folder,
        // while the photo in the other folder stays.
        activity.findViewById(R.id.choose_all_delete).performClick();
        waitFor("every row is ticked", () -> ticked(list, 0) && ticked(list, 1));
        activity.findViewById(R.id.delete_all).performClick();
        confirm();
        rows(activity, 0);
        assertEquals(0, new File(videos[0].getParent()).list().length);
        assertTrue("the other tab's folder is kept", photo.exists());
    }

    @Test
    public void checkAllOfAnEarlierRoundIsNotKept() throws Exception {
        File[] videos = {phoneFile(false, "2024_0101_120000_001.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120100_002.MP4", new byte[4096]),
                phoneFile(false, "2024_0101_120200_003.MP4", new byte[4096])};
        LocalFileActivity activity = open();
        ListView list = rows(activity, 3);
        activity.findViewById(R.id.tv_choose).performClick();
        // The first round ticks all three rows, then iv_back2 leaves selection mode without
        // deleting anything.
        activity.findViewById(R.id.choose_all_delete).performClick();
        activity.findViewById(R.id.iv_back2).performClick();

        activity.findViewById(R.id.tv_choose).performClick();
        // Runs pending main-thread work so that the new round's boxes are laid out before the tap.
        ShadowLooper.idleMainLooper();
        // If the earlier check-all were kept, all three files would go; only row 1's file may be
        // deleted.
        tap(list.getChildAt(1));
        activity.findViewById(R.id.delete_all).performClick();
        confirm();
        waitFor("the chosen file is deleted", () -> !videos[1].exists());
        assertTrue("the other files are kept", videos[0].exists() && videos[2].exists());
    }

    @Test
    public void adapterKeepsSelectionHeadersAndBoxesInStepWithItsRows() throws Exception {
        ArrayList<ListItem> items = new ArrayList<>();
        // Times are written as yyyyMMddHHmmss; two of the three fall on the same day, 20240202.
        for (String time : new String[]{"20240101120000", "20240202120000", "20240202130000"}) {
            ListItem item = new ListItem();
            item.setName(time + ".MP4");
            item.setTime(time);
            item.setSize("4096");
            items.add(item);
        }
        AlbumListLocalFileAdapter adapter = new AlbumListLocalFileAdapter(open(), items);
        List<List<ListItem>> reported = new ArrayList<>();
        // Each report is copied, so the last element of reported is the selection as it stood at
        // that call.
        adapter.setOnCheckedDataListener(data -> reported.add(new ArrayList<>(data)));
        adapter.paixu();
        adapter.showCheck();
        tap(adapter.getView(0, null, null));
        // noShowCheck followed by showCheck starts a new round. The tick on row 0 from the round
        // before must not carry over, so the last report holds only items.get(2).
        adapter.noShowCheck();
        adapter.showCheck();
        tap(adapter.getView(2, null, null));
        assertEquals("a new round starts with nothing selected",
                Collections.singletonList(items.get(2)), reported.get(reported.size() - 1));

        // After row 0 is removed, the new first row must carry its own date header, "2024/02/02"
        // from 20240202120000. The ticked row, now at position 1, keeps its tick.
        adapter.removeItem(0);
        View first = adapter.getView(0, null, null);
        assertEquals("2024/02/02", ((TextView) first.findViewById(R.id.type_time)).getText().toString());
        assertTrue("the ticked row keeps its tick", ((CheckBox) adapter.getView(1, null, null)
                .findViewById(R.id.show_choose)).isChecked());

        // After an item's time becomes 20240303120000 and paixu runs again, row 0's header must
        // read 2024/03/03.
        items.get(0).setTime("20240303120000");
        adapter.paixu();
        first = adapter.getView(0, null, null);
        assertEquals("2024/03/03", ((TextView) first.findViewById(R.id.type_time)).getText().toString());
    }
}
