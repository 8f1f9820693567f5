/*
 * Message object carrying a type code and, depending on which constructor built it, either a name
 * and URL, a running flag, or a resolution string in relotion. Fields the chosen constructor does
 * not set stay null or false, and with no setters an instance never changes after construction.
 */
package com.tortetec.bean;

public class Interaction {
    //需要更新 录像或者查询下载是否开启
    public static final int TYPE_IS_RUNNING = 1;
    //分辨率发生改变
    public static final int TYPE_RESULION = 2;
    // 拍照模式开启
    public static final int TYPE_PHOTO = 3;
    // 拍照正在下载
    public static final int TYPE_DOWN_PHOTO = 4;
    // 视频正在下载
    public static final int TYPE_DOWN_MOVIE = 5;
    //闪灯和AEB
    public static final int TYPE_SING = 6;
    private String name;
    private int type;
    private boolean isRunning;
    private String url;
    private String relotion ;

    public Interaction(String name, String url,int type) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public Interaction(int type, boolean isRunning) {
        this.type = type;
        this.isRunning = isRunning;
    }

    public String getName() {
        return name;
    }

    public String  getUrl() {
        return url;
    }

    public Interaction(int type, String relotion) {
        this.type = type;
        this.relotion = relotion;
    }

    public int getType() {
        return type;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public String getRelotion() {
        return relotion;
    }

}
