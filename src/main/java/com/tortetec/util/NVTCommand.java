package com.tortetec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tortetec.bean.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Command back-end behind MyNVTIK. Each member sends one HTTP command
 * {@code http://<Util.getDeciceIP()>/?custom=1&cmd=N[&par=X][&str=Y]} and turns the XML reply
 * ({@code <Function><Cmd/><Status/>[<Value/>]</Function>}, lists for status, files and menus) into
 * what the callers test: "success" for Status 0 where a setting or action is checked (else the
 * Status text), the Value of a query, maps and ParseResult for the structured replies. Every member
 * returns null when the camera does not answer.
 * It also holds the notification connection (TCP port 3333): the Status code of each pushed
 * {@code <Function>} document reaches the current handler as msg.obj text, and the loss of the
 * connection as "-1002".
 */
public class NVTCommand {

    private static final String TAG = "NVTCommand";

    private static final int NOTIFY_PORT = 3333;

    /**
     * Handed to the notification handler when the connection drops while it is still wanted.
     */
    public static final String NOTIFY_LOST = "-1002";

    private static int brokenMapTolerate = Util.BLOCKING_LEVEL_NONE;
    private static SocketHBModel hbCallback;
    private static volatile Handler notifyHandler;
    private static Notify notify;

    static String url(int cmd, Object par, String str) {
        return "http://" + Util.getDeciceIP() + "/?custom=1&cmd=" + cmd
                + (par == null ? "" : "&par=" + par) + (str == null ? "" : "&str=" + str);
    }

    /**
     * Reply body of url, or null when the camera does not answer.
     */
    static InputStream fetch(String url) {
        try {
            return HttpUtilXml.getXML(url);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sends url and returns the leaf elements {tag, text} of the reply; null when the camera does
     * not answer, empty when the reply is not XML.
     */
    public static List<String[]> send(String url) {
        InputStream in = fetch(url);
        if (in == null) {
            return null;
        }
        try {
            return SaxService.readLeaves(in);
        } catch (Exception e) {
            Log.e(TAG, "parse " + url + " " + e);
            return new ArrayList<>();
        }
    }

    static List<String[]> cmd(int cmd, Object par, String str) {
        return send(url(cmd, par, str));
    }

    /**
     * First text of tag in a reply; null when absent or when there was no reply.
     */
    public static String field(List<String[]> reply, String tag) {
        if (reply != null) {
            for (String[] leaf : reply) {
                if (leaf[0].equals(tag)) {
                    return leaf[1];
                }
            }
        }
        return null;
    }

    /**
     * Raw Status code of a command.
     */
    public static String status(int cmd, Object par, String str) {
        return field(cmd(cmd, par, str), "Status");
    }

    /**
     * Value of a query command.
     */
    public static String value(int cmd, Object par, String str) {
        return field(cmd(cmd, par, str), "Value");
    }

    /**
     * "success" for Status 0, else the Status text.
     */
    public static String ok(int cmd, Object par, String str) {
        return success(status(cmd, par, str));
    }

    static String success(String status) {
        return "0".equals(status) ? "success" : status;
    }

    /**
     * Every leaf of a reply by tag; the first of a repeated tag wins.
     */
    static Map<String, String> map(List<String[]> reply) {
        if (reply == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] leaf : reply) {
            if (!map.containsKey(leaf[0])) {
                map.put(leaf[0], leaf[1]);
            }
        }
        return map;
    }

    /**
     * One map per element named node of a list reply; null when the camera does not answer.
     */
    static List<HashMap<String, String>> list(int cmd, String node) {
        InputStream in = fetch(url(cmd, null, null));
        if (in == null) {
            return null;
        }
        try {
            return SaxService.readXML(in, node);
        } catch (Exception e) {
            Log.e(TAG, "parse " + cmd + " " + e);
            return new ArrayList<>();
        }
    }

    private static String onOff(boolean able) {
        return able ? "1" : "0";
    }

    // ---- photo (1xxx) ----

    /**
     * 1001 capture: "Status", "FREEPICNUM" and the new file's NAME/FPATH.
     */
    public static Map<String, String> takePhoto() {
        return map(cmd(1001, null, null));
    }

    public static String setPhotoSize(String size) {
        return ok(1002, size, null);
    }

    /**
     * 1003 free photo count.
     */
    public static String qryMaxPhotoNum() {
        return value(1003, null, null);
    }

    // ---- movie (2xxx) ----

    /**
     * 2001 record: start ("1") gives the raw Status, so callers can tell card full (-7/-11/-12),
     * unformatted (-30) and pending (-31); stop ("0") gives "success".
     */
    public static String movieRecord(String par) {
        String status = status(2001, par, null);
        return "1".equals(par) ? status : success(status);
    }

    public static String setMovieRecordSize(String size) {
        return ok(2002, size, null);
    }

    public static String setMovieCyclicRec(String cyclic) {
        return ok(2003, cyclic, null);
    }

    public static String setMovieWDR(boolean wdr) {
        return ok(2004, onOff(wdr), null);
    }

    public static String setMovieEV(String ev) {
        return ok(2005, ev, null);
    }

    public static String setMovieMotionDet(boolean motionDet) {
        return ok(2006, onOff(motionDet), null);
    }

    public static String setMovieAudio(boolean audio) {
        return ok(2007, onOff(audio), null);
    }

    public static String setMovieDTOSD(boolean dateImprint) {
        return ok(2008, onOff(dateImprint), null);
    }

    /**
     * 2009 free recording seconds.
     */
    public static String qryMaxRecSec() {
        return value(2009, null, null);
    }

    public static String setMovieGSensorSens(String gSensor) {
        return ok(2011, gSensor, null);
    }

    public static String setMovieRecOnConnect(boolean recOnConnect) {
        return ok(2012, onOff(recOnConnect), null);
    }

    public static String setMovieBRCLevel(int level) {
        return ok(2013, level, null);
    }

    /**
     * 2016 seconds recorded so far.
     */
    public static String qryRecTime() {
        return value(2016, null, null);
    }

    /**
     * 2017 snapshot while recording.
     */
    public static String movieRecTriggerRawenc() {
        return ok(2017, null, null);
    }

    /**
     * 2017 snapshot while recording, as the raw reply.
     */
    public static InputStream takePicOnRecord() {
        return fetch(url(2017, null, null));
    }

    /**
     * 2019 live-view links: "MovieLiveViewLink" and "PhotoLiveViewLink".
     */
    public static Map<String, String> getLiveViewFMT() {
        return map(cmd(2019, null, null));
    }

    // ---- system (3xxx) ----

    public static String changeMode(int mode) {
        return ok(3001, mode, null);
    }

    public static String netSetSSID(String ssid) {
        return ok(3003, null, ssid);
    }

    public static String netSetPassword(String password) {
        return ok(3004, null, password);
    }

    /**
     * 3005 date, sent as Y-M-D.
     */
    public static String setMovieDate(String year, String month, String day) {
        return ok(3005, null, year + "-" + month + "-" + day);
    }

    /**
     * 3006 time, sent as H:M:S (MyNVTIK.setMovieTime names the parts year, month, day).
     */
    public static String setMovieTime(String hour, String minute, String second) {
        return ok(3006, null, hour + ":" + minute + ":" + second);
    }

    public static String setPowerOffTime(String powerOff) {
        return ok(3007, powerOff, null);
    }

    public static String setDeviceLanguage(String language) {
        return ok(3008, language, null);
    }

    public static String setTVFormat(String tvFormat) {
        return ok(3009, tvFormat, null);
    }

    /**
     * 3010 format; par 0 EMMC, 1 TF card.
     */
    public static String devFormatStorage(String memory) {
        return ok(3010, memory, null);
    }

    public static String devSysReset() {
        return ok(3011, null, null);
    }

    public static String qryFWVersion() {
        return value(3012, null, null);
    }

    public static String devExeFWUpdate() {
        return ok(3013, null, null);
    }

    /**
     * 3014 device status: the pairs Cmd -> Status (1002, 2002, 2003, 2007, 2016, 3028, ...).
     */
    public static Map<String, String> qryDeviceStatus() {
        List<String[]> reply = cmd(3014, null, null);
        if (reply == null) {
            return null;
        }
        Map<String, String> status = new LinkedHashMap<>();
        String key = null;
        for (String[] leaf : reply) {
            if ("Cmd".equals(leaf[0])) {
                key = leaf[1];
            } else if ("Status".equals(leaf[0]) && key != null) {
                status.put(key, leaf[1]);
                key = null;
            }
        }
        return status;
    }

    public static String qryStatus() {
        return status(3014, null, null);
    }

    /**
     * 3015 file list.
     */
    public static ParseResult getFileList() {
        List<HashMap<String, String>> files = list(3015, "File");
        if (files == null) {
            return null;
        }
        ParseResult result = new ParseResult();
        result.fileItemList = new ArrayList<>();
        for (HashMap<String, String> f : files) {
            result.fileItemList.add(new FileItem(f.get("NAME"), f.get("FPATH"), f.get("SIZE"),
                    f.get("TIMECODE"), f.get("TIME"), f.get("ATTR")));
        }
        return result;
    }

    /**
     * 3016 heartbeat: the raw Status.
     */
    public static String devHeartBeat() {
        return status(3016, null, null);
    }

    /**
     * 3017 free bytes.
     */
    public static String qryDiskSpace() {
        return value(3017, null, null);
    }

    /**
     * 3017 for one memory (null = current): free bytes as value, total bytes as total.
     */
    public static ParseResult diskSpace(Object memory) {
        List<String[]> reply = cmd(3017, memory, null);
        if (reply == null) {
            return null;
        }
        ParseResult result = new ParseResult();
        result.value = field(reply, "Value");
        result.total = field(reply, "Total");
        return result;
    }

    public static void netReConnect() {
        cmd(3018, null, null);
    }

    /**
     * 3019 battery level 0..5.
     */
    public static String qryBatteryStatus() {
        return value(3019, null, null);
    }

    public static String devSaveAllSettings() {
        return ok(3021, null, null);
    }

    public static String qryDeviceCapForTVOut() {
        return value(3022, null, null);
    }

    public static String netRemoveLast() {
        return ok(3023, null, null);
    }

    /**
     * 3024 card status of the current memory.
     */
    public static String qryCardStatus() {
        return value(3024, null, null);
    }

    public static String devQryFWUploadURL() {
        return value(3026, null, null);
    }

    public static Map<String, String> qrySSID() {
        return map(cmd(3029, null, null));
    }

    /**
     * 3030 movie sizes: one item map (Name, Index, Size, FrameRate, Type) per size.
     */
    public static ParseResult qryDeviceRecSizeList() {
        List<HashMap<String, String>> items = list(3030, "Item");
        if (items == null) {
            return null;
        }
        ParseResult result = new ParseResult();
        result.itemList = new ArrayList<>(items);
        return result;
    }

    /**
     * 3031 menu list: menu Cmd -> its options Index -> Id, in the device's order.
     */
    public static TreeMap<String, LinkedHashMap<String, String>> qryMenuItemList() {
        List<String[]> reply = cmd(3031, null, null);
        if (reply == null) {
            return null;
        }
        TreeMap<String, LinkedHashMap<String, String>> menu = new TreeMap<>();
        LinkedHashMap<String, String> options = null;
        String index = null;
        String id = null;
        for (String[] leaf : reply) {
            switch (leaf[0]) {
                case "Cmd":
                    options = new LinkedHashMap<>();
                    menu.put(leaf[1], options);
                    index = null;
                    id = null;
                    break;
                case "Index":
                    index = leaf[1];
                    break;
                case "Id":
                    id = leaf[1];
                    break;
            }
            if (options != null && index != null && id != null) {
                options.put(index, id);
                index = null;
                id = null;
            }
        }
        return menu;
    }

    public static String sendHotspotSsidPwd(String ssid, String password) {
        return ok(3032, null, ssid + ":" + password);
    }

    public static String setStationMode(boolean stationMode) {
        return ok(3033, onOff(stationMode), null);
    }

    public static String devAPPSessionOpen() {
        return status(3035, null, null);
    }

    public static String devAPPSessionClose() {
        return status(3036, null, null);
    }

    public static String qryMode() {
        return value(3037, null, null);
    }

    // ---- files (4xxx) ----

    /**
     * 4003 delete one file; path is the URL-encoded device path (FPATH).
     */
    public static String delFileFromUrl(String path) {
        return ok(4003, null, path);
    }

    public static String delAllDeviceFile() {
        return ok(4004, null, null);
    }

    /**
     * File info of a card file URL, as the reply text.
     */
    public static String getFileInfoFromUrl(String fileUrl) {
        InputStream in = fetch(fileUrl + "?custom=1&cmd=4005");
        if (in == null) {
            return null;
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Decodes the image at url (a card file), null when it cannot be read.
     */
    public static Bitmap getScreenImageFromURL(String url) {
        InputStream in = fetch(url);
        return in == null ? null : BitmapFactory.decodeStream(in);
    }

    /**
     * Thumbnail of a card file: url + "?custom=1&cmd=4001".
     */
    public static Bitmap getThumbnailImageFromURL(String url) {
        return getScreenImageFromURL(url + "?custom=1&cmd=4001");
    }

    // ---- raw URLs and settings ----

    /**
     * Sends the full command URL it is given; returns the reply's Status.
     */
    public static String customFunctionForCommand(String url) {
        return field(send(url), "Status");
    }

    /**
     * Command connect/read timeout in milliseconds.
     */
    public static void setWificmdTimeout(int timeout) {
        HttpUtilXml.timeout = timeout;
    }

    /**
     * Kept for the live player (levels Util.BLOCKING_LEVEL_*).
     */
    public static void setVideoBrokenMapTolerate(int level) {
        brokenMapTolerate = level;
    }

    // ---- heartbeat ----

    public static void setHBCallback(SocketHBModel callBack) {
        hbCallback = callBack;
    }

    /**
     * Sends one heartbeat; an unanswered one tells the kept SocketHBModel that the camera is lost.
     */
    public static void sendSocketHB() {
        SocketHBModel callBack = hbCallback;
        if (devHeartBeat() == null && callBack != null) {
            callBack.lost();
        }
    }

    // ---- notification connection ----

    /**
     * Opens the notification connection for handler, or hands the open one over to it.
     */
    public static synchronized void openNotify(Handler handler) {
        notifyHandler = handler;
        if (notify == null) {
            notify = new Notify();
            notify.start();
        }
    }

    /**
     * Closes the notification connection; nothing more is handed on from it.
     */
    public static synchronized void closeNotifySocket() {
        if (notify != null) {
            notify.close();
            notify = null;
        }
    }

    /**
     * Drops the notification handler.
     */
    public static void removeNotifyHandler() {
        notifyHandler = null;
    }

    private static void tell(String code) {
        Handler handler = notifyHandler;
        Log.e(TAG, "notify " + code);
        if (handler != null) {
            handler.obtainMessage(0, code).sendToTarget();
        }
    }

    /**
     * Reads the pushed {@code <Function>} documents and hands each Status on.
     */
    private static class Notify extends Thread {
        private volatile boolean wanted = true;
        private volatile Socket socket;

        Notify() {
            super("NotifySocket");
        }

        @Override
        public void run() {
            try (Socket s = new Socket(Util.getDeciceIP(), NOTIFY_PORT)) {
                socket = s;
                if (wanted) {
                    Reader reader = new InputStreamReader(s.getInputStream(), "UTF-8");
                    StringBuilder buf = new StringBuilder();
                    char[] chunk = new char[1024];
                    int n;
                    while ((n = reader.read(chunk)) != -1) {
                        buf.append(chunk, 0, n);
                        int end;
                        while ((end = buf.indexOf("</Function>")) >= 0) {
                            String doc = buf.substring(0, end);
                            buf.delete(0, end + "</Function>".length());
                            int from = doc.indexOf("<Status>");
                            int to = doc.indexOf("</Status>");
                            if (from >= 0 && to > from && wanted) {
                                tell(doc.substring(from + "<Status>".length(), to).trim());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "notify socket " + e);
            }
            synchronized (NVTCommand.class) {
                if (notify == this) {
                    notify = null;
                }
            }
            if (wanted) {
                tell(NOTIFY_LOST);
            }
        }

        void close() {
            wanted = false;
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e(TAG, "close " + e);
                }
            }
        }
    }
}
