/*
 * Exposes device control as static calls: most take their arguments to NVTCommand and pass its
 * reply back, a few fix the argument themselves, and the Wi-Fi access-point calls go to WifiAPUtil
 * instead. Alongside them sit capability flags and a version string, and some queries answer from
 * those flags rather than asking the device. No method keeps a result, so the only shared state is
 * the static fields. mContext and eventHandler must be set by other code before isNeedVlc or
 * startSocketHB run.
 */
package com.tortetec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.util.Log;

import com.tortetec.wifiConnect.WifiAPUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static front for device commands; each method forwards to NVTCommand and returns its result unchanged.
 */
public class MyNVTIK {

    private static String TAG = "NVTKitModel";

    /**
     * Reported by getInitState; nothing in this class assigns it, so here it stays 1, the same
     * number as INIT_FAIL_CONNECTION_FAIL.
     */
    private static int state = 1;

    /**
     * Returned as-is by getVersion; it is a fixed string, not read from the device.
     */
    private static String sdk_version = "1.5.1";

    /**
     * The mode constant for photo mode.
     */
    public static final int MODE_PHOTO = 0;

    /**
     * The mode constant for movie mode.
     */
    public static final int MODE_MOVIE = 1;

    /**
     * The mode constant for playback mode.
     */
    public static final int MODE_PLAYBACK = 2;

    /**
     * Shows that the control kit instance is init success.
     */
    public static final int INIT_SUCCESS = 0;

    /**
     * Shows that the control kit instance is init fail as connection fail.
     */
    public static final int INIT_FAIL_CONNECTION_FAIL = 1;

    /**
     * Shows that the control kit instance is init fail as bad command.
     */
    public static final int INIT_FAIL_BAD_COMMAND = 2;

    /**
     * Shows that the control kit instance is init fail as unknown device.
     */
    public static final int INIT_FAIL_UNKNOWN_DEVICE = 3;

    private static boolean isTvFormat = false;
    private static boolean isSupGsensor = false;

    private static boolean isValid = true;

    /**
     * Public and mutable, so any class can change these; qryDeviceCapForSocketHB returns
     * isHeartbeatAble, which starts false.
     */
    public static boolean isRecAble = true;
    public static boolean isMacHotSpotAble = true;
    public static boolean isHeartbeatAble = false;
    public static boolean isHeartbeat = true;
    private static boolean isNeedVLC = true;
    /**
     * Private and not reassigned in this class, so devAPPSessionFuncEnabled returns false.
     */
    private static boolean isSocketHeartbeatAble = false;
    /**
     * Read by isNeedVlc and startSocketHB; nothing here assigns them, so a subclass or
     * same-package code must set them first, and isNeedVlc throws NullPointerException while
     * mContext is null.
     */
    protected static Context mContext;
    protected static Handler eventHandler;


    /**
     * Returns raw TreeMap and Map types as NVTCommand gives them, so keys and values reach callers
     * as Object.
     */
    public static TreeMap  qryMenuItemList()
    {
        return   NVTCommand.qryMenuItemList();
    }

    public static  Map   qryDeviceStatus()
    {
        return   NVTCommand.qryDeviceStatus();
    }

    public static String  setMovieTime(String year,        String month,        String day )
    {
        return NVTCommand.setMovieTime(year,month,day);
    }

    public static int getInitState() {
        return state;
    }

    public static String changeMode(int mode)
    {
        return   NVTCommand.changeMode(mode);
    }

    public static Map  takePhoto()
    {
        return  NVTCommand.takePhoto();
    }

    public static InputStream takePicOnrecord()
    {
        return  NVTCommand.takePicOnRecord();
    }

    public static String movie_rec_trigger_rawenc()
    {
        return  NVTCommand.movieRecTriggerRawenc();
    }

    /**
     * Start and stop share one command and differ only in the argument: "1" for start, "0" for
     * stop.
     */
    public static String recordStart()
    {
        return  NVTCommand.movieRecord("1");
    }

    public static String recordStop()
    {
        return  NVTCommand.movieRecord("0");
    }

    public static ParseResult qryDeviceRecSizeList()
    {
        return NVTCommand.qryDeviceRecSizeList();
    }

    public static String qryBatteryStatus()
    {
        return NVTCommand.qryBatteryStatus();
    }

    public static String qryMaxRecSec()
    {
        return NVTCommand.qryMaxRecSec();
    }

    public static String qryMaxPhotoNum()
    {
        return NVTCommand.qryMaxPhotoNum();
    }

    public static String setMovieEV(String tem)
    {
        return NVTCommand.setMovieEV(tem);
    }

    public static ParseResult getFileList()
    {
        return NVTCommand.getFileList();
    }

    public static String  delFileFromUrl(String UrlString)
    {
        return NVTCommand.delFileFromUrl(UrlString);
    }

    public static String  delAllDeviceFile()
    {
        return NVTCommand.delAllDeviceFile();
    }

    public static Map  qrySSID()
    {
        return NVTCommand.qrySSID();
    }

    public static String  netSetSSID(String value)
    {
        return NVTCommand.netSetSSID(value);
    }

    public static String  netSetPassword(String value)
    {
        return NVTCommand.netSetPassword(value);
    }

    public static String  setMovieMotionDet(boolean able)
    {
        return NVTCommand.setMovieMotionDet(able);
    }

    public static String  setMovieAudio(boolean able)
    {
        return NVTCommand.setMovieAudio(able);
    }

    public static String  setMovieDTOSD(boolean able)
    {
        return NVTCommand.setMovieDTOSD(able);
    }

    public static String  setMovieWDR(boolean able)
    {
        return NVTCommand.setMovieWDR(able);
    }

    public static String  setPowerOffTime(String mode)
    {
        return NVTCommand.setPowerOffTime(mode);
    }


    public static String  setMovieCyclicRec(String mode)
    {
        return NVTCommand.setMovieCyclicRec(mode);
    }

    public static String  setMovieRecordSize(String mode)
    {
        return NVTCommand.setMovieRecordSize(mode);
    }

    public static String  setPhotoSize(String mode)
    {
        return NVTCommand.setPhotoSize(mode);
    }

    public static String  setMovieGSensorSens(String mode)
    {
        return NVTCommand.setMovieGSensorSens(mode);
    }

    public static String  setTVFormat(String mode)
    {
        return NVTCommand.setTVFormat(mode);
    }

    public static String  devSysReset()
    {
        return NVTCommand.devSysReset();
    }

    public static String  devFormatStorage(String mode)
    {
        return NVTCommand.devFormatStorage(mode);
    }

    public static String  setMovieRecOnConnect(boolean able)
    {
        return NVTCommand.setMovieRecOnConnect(able);
    }

    public static String  qryDiskSpace()
    {
        return NVTCommand.qryDiskSpace();
    }

    public static String  qryFWVersion()
    {
        return NVTCommand.qryFWVersion();
    }

    public static String  qryCardStatus()
    {
        return NVTCommand.qryCardStatus();
    }

    /**
     * Closes the notification socket, then removes the handler NVTCommand keeps for it;
     * closeNotifySocket on its own does only the first step.
     */
    public static void  removeWifiEventListener()
    {
        Log.e("WifiEvent", "remove eventHandler");
        NVTCommand.closeNotifySocket();
        NVTCommand.removeNotifyHandler();
    }

    public static String  setMovieDate(String year,        String month,        String day  )
    {
        return NVTCommand.setMovieDate(year,month,day);
    }

    public static String  setDeviceLanguage(String mode)
    {
        return NVTCommand.setDeviceLanguage(mode);
    }




    /**
     * movie record time
     */
    public static String  qryRecTime()
    {
        return NVTCommand.qryRecTime();
    }

    /**
     * get File Info From Url
     */
    public static String  getFileInfoFromUrl(String url)
    {
        return NVTCommand.getFileInfoFromUrl(url);
    }



    /**
     * Network reconnection
     */
    public static void  netReConnect()
    {
        NVTCommand.netReConnect();
    }


    public static String  netRemoveLast()
    {
        return NVTCommand.netRemoveLast();
    }


    /**
     * Takes a whole command string; autoTestDone shows the form it is given there, a full http URL
     * with query parameters.
     */
    public static String  customFunctionForCommand(String cmd)
    {
        return NVTCommand.customFunctionForCommand(cmd);
    }




    public static String  devHeartBeat()
    {
        return NVTCommand.devHeartBeat();
    }

    public static String  devSaveAllSettings()
    {
        return NVTCommand.devSaveAllSettings();
    }

    public static String  devQryFWUploadURL()
    {
        return NVTCommand.devQryFWUploadURL();
    }

    public static String  devExeFWUpdate()
    {
        return NVTCommand.devExeFWUpdate();
    }

    public static String  qryDeviceCapForTVOut()
    {
        return NVTCommand.qryDeviceCapForTVOut();
    }

    public static Bitmap getScreenImageFromURL(String urlString)
    {
        return NVTCommand.getScreenImageFromURL(urlString);
    }

    public static Bitmap getThumbnailImageFromURL(String urlString)
    {
        return NVTCommand.getThumbnailImageFromURL(urlString);
    }




    public static String getVersion(){
        return sdk_version;
    }



    /**
     * 切换到 STA連線
     */
    public static String  set_station_mode(boolean mode)
    {
        String statusString;
        statusString = NVTCommand.setStationMode(mode);
        return statusString;
    }


    /**
     * 将hostpot ssid 跟密碼 写给设备端
     */
    public static String send_hotspot_ssid_pwd(String ssid,String pwd){
        String statusString;
        statusString = NVTCommand.sendHotspotSsidPwd(ssid,pwd);
        return statusString;
    }



    /**
     * 获取 liveview 格式
     */
    public static Map get_liveView_FMT(){

        return NVTCommand.getLiveViewFMT();

    }

    /**
     * The URL is rebuilt on each call from Util.getDeciceIP, so it follows any address set with
     * Util.setDeciceIP.
     */
    public static String autoTestDone(){

       return  NVTCommand.customFunctionForCommand("http://"+ Util.getDeciceIP() +"/test.htm?custom=1&cmd=3034&par=0");
    }

    public static void setVideoBrokenMapTolerate(int level){
         // 设定顺接的容忍度 0~5
        NVTCommand.setVideoBrokenMapTolerate(level);
    }

    public static void setWificmdTimeout(final int timeout){
        NVTCommand.setWificmdTimeout(timeout);
    }

    // get mode
    public static String qryMode(){
       return NVTCommand.qryMode();
    }

    // get status
    public static String qryStatus(){
        return NVTCommand.qryStatus();
    }



    /**
     * Hands the callback to NVTCommand; startSocketHB separately builds its own SocketHBModel from
     * eventHandler.
     */
    public static void setHBCallback(SocketHBModel _callBack){

        NVTCommand.setHBCallback(_callBack);

    }


    public static   String devAPPSessionOpen(){
        Log.e("3035","3035");
       return     NVTCommand.devAPPSessionOpen();
    }

    public static   String devAPPSessionClose(){
        return   NVTCommand.devAPPSessionClose();
    }



    /**
     * Sends one socket heartbeat through NVTCommand; starting a SocketHBModel is done by
     * startSocketHB instead.
     */
    public static void sendSockectHB(){
        NVTCommand.sendSocketHB();
    }


    public static void closeNotifySocket(){
        NVTCommand.closeNotifySocket();
    }


    public static boolean    devAPPSessionFuncEnabled(){
        return  isSocketHeartbeatAble;
    }


    /**
     * Sends a real heartbeat command and treats only the exact reply "-22" as a closed session;
     * every other reply, including an error text, counts as open.
     */
    public static boolean    devAPPSessionQryIsClosed(){

        String  hbResponseCode   = devHeartBeat();

        if(hbResponseCode.equals("-22"))
        {
            return true;
        }
        else {
            return false;
        }

    }


    public static boolean    qryDeviceCapForSocketHB(){
        return  isHeartbeatAble;
    }

    /**
     * Instance method reading the static mContext; returns true only when both libcompat.7.so and
     * libvlcjni.so are present in the app's native library folder.
     */
    private boolean isNeedVlc(){

        String libDir = mContext.getApplicationInfo().nativeLibraryDir;
        Log.e("Files", "Path: " +libDir);
        File   mfile1 = new File(libDir +"/libcompat.7.so");
        File   mfile3 = new File(libDir +"/libvlcjni.so");
        if(mfile1.exists() && mfile3.exists())
        {
            return true;
        }else{
            return  false;
        }


    }


    /**
     * Each call makes its own SocketHBModel bound to the current eventHandler and starts it.
     */
    public static void startSocketHB(){
        SocketHBModel hbModel = new SocketHBModel(eventHandler);
        hbModel.startSocketHB();
    }

    /**
     * Access-point and Wi-Fi switching go to WifiAPUtil, not NVTCommand, and return its boolean.
     */
    public static boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        return  WifiAPUtil.setWifiApEnabled(wifiConfig,enabled);
    }

    public static boolean setWifiEnabled(boolean enable) {
        return  WifiAPUtil.setWifiEnabled(enable);
    }


    public static String setMovieBRCLevel(int level)
    {
        return NVTCommand.setMovieBRCLevel(level);
    }

    /**
     * Uses the same command as setMovieBRCLevel: true sends level 8001, false sends 8000.
     */
    public static String setMovieBRCEnableFWAdjust(boolean isEnable) {

        return  NVTCommand.setMovieBRCLevel(isEnable?8001:8000);
    }

}
