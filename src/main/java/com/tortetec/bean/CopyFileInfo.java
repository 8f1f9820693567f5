/*
 * One file of a copy-to-card job: name, camera URL (prefix of the copy command) and copy progress
 * in percent (0-100).
 */
package com.tortetec.bean;

public class CopyFileInfo {
    private String name;
    private String url;
    private int schedule;

    public CopyFileInfo(String name, String url, int schedule) {
        this.name = name;
        this.url = url;
        this.schedule = schedule;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getSchedule() {
        return schedule;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        return "CopyFileInfo{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", schedule=" + schedule +
                '}';
    }
}
