/*
 * Mutable data row for one file in a list: name, path, modification time, URL, size, time code,
 * video seconds and resolution, attribute, a selection flag and an image-download flag, each with
 * a getter and setter. isChoose and getIsChoose return the same field, and setResulition writes
 * the field that getResultion reads.
 */
package com.tortetec.bean;

/**
 * 数据条目
 */
public class ListItem {

    private String name;//文件名称
    private String Fpath;//文件路径
    private String time;//文件修改时间
    private String url;//文件url
    private String size;//文件大小
    private String timeCode;//时间戳
    private String second;//视频秒速
    private String resultion;//视频分辨率
    /**
     * Defaults to false, so a fresh item is unselected until setIsChoose(true) is called.
     */
    private boolean isChoose;//文件是否选中
    private String attr;//文件属性
    /**
     * Defaults to false until setImageDownload is called.
     */
    private boolean imageDownload;
    public boolean isImageDownload() {
        return imageDownload;
    }

    public void setImageDownload(boolean imageDownload) {
        this.imageDownload = imageDownload;
    }
    public String getResultion() {
        return resultion;
    }

    public void setResulition(String resulition) {
        this.resultion = resulition;
    }
    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }
    public boolean isChoose() {
        return isChoose;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }
    public boolean getIsChoose() {
        return isChoose;
    }


    public String getTimeCode() {
        return timeCode;
    }

    public void setTimeCode(String timeCode) {
        this.timeCode = timeCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }



    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFpath() {
        return Fpath;
    }

    public void setFpath(String fpath) {
        Fpath = fpath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Only name, Fpath, time, url, size, timeCode and isChoose appear in the text; second,
     * resultion, attr and imageDownload are left out, and null fields print as null.
     */
    @Override
    public String toString() {
        return "ListItem{" +
                "name='" + name + '\'' +
                ", Fpath='" + Fpath + '\'' +
                ", time='" + time + '\'' +
                ", url='" + url + '\'' +
                ", size='" + size + '\'' +
                ", timeCode='" + timeCode + '\'' +
                ", isChoose=" + isChoose +
                '}';
    }
}
