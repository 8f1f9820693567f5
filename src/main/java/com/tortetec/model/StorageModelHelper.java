/*
 * Wraps NVTKitModel device calls for the recorder's storage: it queries card status, switches
 * recording memory, reads disk space, formats storage and enters playback mode. Each method makes
 * one blocking device call, reads the returned string, and hands the result to an optional
 * callback on the calling thread before returning. Card status is cached per medium, TF card or
 * EMMC, so an unrecognised reply keeps the last known status. mChangeMemory holds the last memory
 * that a switch succeeded on.
 */
package com.tortetec.model;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.tortetec.MyApp;
import com.tortetec.NVTKitModel;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

public class StorageModelHelper {
    /**
     * Memory ids passed to the device; any id other than TF_CARD_TYPE is cached as EMMC by
     * setStatus.
     */
    public static final int EMMC_TYPE = 0, TF_CARD_TYPE = 1;
    public static final int FILE_ALL = 0, FILE_VIDEO = 1, FILE_IMAGE = 2;
    /**
     * Both statuses start as unInsert, so isTfCardInsert is false until a query returns a known
     * code.
     */
    private CardStatus tfStatus = CardStatus.unInsert;
    private CardStatus emmcStatus = CardStatus.unInsert;
    /**
     * Starts at EMMC_TYPE and changes only when changeMemory succeeds.
     */
    public int mChangeMemory = 0;

    public int getmChangeMemory() {
        return mChangeMemory;
    }

    public CardStatus getTfStatus() {
        return tfStatus;
    }

    public CardStatus getEmmcStatus() {
        return emmcStatus;
    }

    public boolean isTfCardInsert() {
        return tfStatus != CardStatus.unInsert;
    }

    String TAG = getClass().getSimpleName();

    /**
     * 查询存储卡状态
     *
     * @param memory 1. TF卡 0.EMMC
     */
    public void queryCardStatus(int memory, OnCardStatus call) {
        String result = NVTKitModel.qryCardStatus(memory);

        // result must be non-null, because cardStatus switches on it and a switch on a null String
        // throws NullPointerException.
        CardStatus cardStatus = cardStatus(memory, result);
        if (call != null) call.onStatus(cardStatus);
    }

    private CardStatus cardStatus(int memory, String result) {
        CardStatus cardStatus;
        switch (result) {
            case "0":
                cardStatus = setStatus(memory, CardStatus.unInsert);
                break;
            case "1":
            case "3028":
                cardStatus = setStatus(memory, CardStatus.noumal);
                break;
            case "3024":
            case "3025":
            case "3026":
            case "3027":
                cardStatus = setStatus(memory, CardStatus.unusual);
                break;
            case "2":
                cardStatus = setStatus(memory, CardStatus.lock);
                break;
            case "3":
            case "3029":
                cardStatus = setStatus(memory, CardStatus.full);
                break;
            // Any other code, such as an empty reply, changes nothing and returns the status last
            // cached for that medium.
            default:
                if (memory == TF_CARD_TYPE) {
                    cardStatus = tfStatus;
                } else {
                    cardStatus = emmcStatus;
                }
        }
        return cardStatus;
    }

    private CardStatus setStatus(int memory, CardStatus cardStatus) {
        if (memory == TF_CARD_TYPE) { //1. TF卡 0.EMMC
            tfStatus = cardStatus;
        } else {
            emmcStatus = cardStatus;
        }
        return cardStatus;
    }


    public void change2PlayBackModel(OnModeChangeCall call) {
        String result = NVTKitModel.changeMode(MyNVTIK.MODE_PLAYBACK);
        Log.e(TAG, "3001:" + result);
        // Only the exact reply "success" counts; null or any other text reports false.
        boolean success = "success".equals(result);
        if (call != null) call.onChange(success);
    }

    /**
     * 变更默认录影记忆体设定
     */

    public void changeDefaultMemory(OnMemoryChange call) {
        changeMemory(EMMC_TYPE, call);
    }

    /**
     * 变更录影记忆体设定
     *
     * @param memory 0: EMMC 1: TFCard
     */
    public void changeMemory(int memory, OnMemoryChange call) {
        String result = NVTKitModel.changeMemory(memory);
        // Only the exact reply "0" counts as success; isEmpty also makes a null reply false
        // instead of throwing.
        boolean success = !TextUtils.isEmpty(result) && result.equals("0");
        if (success) {
            mChangeMemory = memory;
        }
        if (call != null) {
            call.onChange(success, memory);
        }
    }

    /**
     * 查询储存空间容量
     */
    public void queryDiskSpace(int type, OnDiskSpace call) {
        ParseResult r = NVTKitModel.qryDiskSpace(type);
        // With no reply or no value, the callback still runs with an empty string, so callers need
        // not wait on a missing reply.
        if (r != null && r.getValue() != null) {
            Context context = MyApp.getApp();

            // Both fields must be decimal byte counts or parseLong throws; value "500" with total
            // "1000" gives the two counts, formatted to the locale, joined by "/".
            String value = Formatter.formatFileSize(context, Long.parseLong(r.getValue()));
            if (r.getTotal() != null) {
                value = value + "/" + Formatter.formatFileSize(context, Long.parseLong(r.getTotal()));
            }
            if (call != null) call.call(value);
        } else {
            if (call != null) call.call("");
        }
    }

    /**
     * 格式化存储卡
     *
     * @param memory 0: EMMC 1: TFCard
     */
    public void formatStorage(int memory, OnFormatCall call) {
        boolean success = false;
        // Formats a TF card always, but EMMC only while Util.cannotBeDeleted is false; memory 0
        // with that flag set reports false without contacting the device.
        if ((memory != EMMC_TYPE || !Util.cannotBeDeleted)) {
            String format = NVTKitModel.devFormatStorage(String.valueOf(memory));
            // Any non-null reply counts as success, whatever its text.
            success = format != null;
        }
        if (call != null) call.call(success);
    }

    public interface OnCardStatus {
        void onStatus(CardStatus status);
    }

    public interface OnModeChangeCall {
        void onChange(boolean success);
    }

    public interface OnMemoryChange {
        void onChange(boolean success, int type);
    }

    public interface OnDiskSpace {
        void call(String space);
    }

    public interface OnFormatCall {
        void call(Boolean success);
    }
}
