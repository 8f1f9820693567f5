/*
 * Tracks one MediaFile in a download list together with its download state, one of the
 * DOWNLOAD_STATE_* codes 0 to 4, and a progress value. Equality and hash code depend only on the
 * wrapped MediaFile, so two items for the same file match in lists and sets whatever their state
 * or progress.
 */
package com.tortetec.bean;

public class DownloadListItem {
    public static final int DOWNLOAD_STATE_PREPARE = 0;
    public static final int DOWNLOAD_STATE_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATE_CANCELLED = 2;
    public static final int DOWNLOAD_STATE_COMPLETED = 3;
    public static final int DOWNLOAD_STATE_FAILURE = 4;
    private static final String TAG = "DownloadListItem";

    private MediaFile mediaFile;
    /**
     * Every new item begins in DOWNLOAD_STATE_PREPARE with progress 0; setState and setProgress
     * store any int without range checks.
     */
    private int state = DOWNLOAD_STATE_PREPARE;
    private int progress = 0;

    public DownloadListItem(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadListItem that = (DownloadListItem) o;

        return mediaFile.equals(that.mediaFile);
    }

    @Override
    public int hashCode() {
        return mediaFile.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadListItem{" +
                "mediaFile=" + mediaFile.toString() +
                ", state=" + state +
                ", progress=" + progress +
                '}';
    }
}
