/*
 * A camera file chosen for download: name, URL on the camera and size in bytes (as text). Two
 * MediaFile objects are equal when name and URL match, which DownloadListItem relies on.
 */
package com.tortetec.bean;

import com.tortetec.util.Util;

import java.util.Objects;

public class MediaFile {
    private String name;
    private String url;
    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Local download target: the photo folder for JPG names, the movie folder for anything else
     * (the rule of Util.newFile).
     */
    public String getFilePath() {
        return Util.newFile(name).getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaFile that = (MediaFile) o;
        return Objects.equals(name, that.name) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }

    @Override
    public String toString() {
        return "MediaFile{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", size='" + size + '\'' +
                '}';
    }
}
