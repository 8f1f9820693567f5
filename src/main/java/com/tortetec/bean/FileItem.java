/*
 * Public-field record of one file's name, path, size, time code, time and attribute, all kept as
 * strings; the no-argument constructor leaves every field null.
 */
package com.tortetec.bean;

public class FileItem {
    public String NAME;//文件名称
    public String FPATH;//文件路径
    public String SIZE;//文件大小
    public String TIMECODE;
    public String TIME;
    public String ATTR;

    public FileItem() {
    }

    public FileItem(String name, String fpath, String size, String timeCode, String time,String attr) {
        this.NAME = name;
        this.FPATH = fpath;
        this.SIZE = size;
        this.TIMECODE = timeCode;
        this.TIME = time;
        this.ATTR = attr;

    }
}
