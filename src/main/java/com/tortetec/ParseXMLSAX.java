/*
 * A lazily created shared instance whose parse asks MyNVTIK for the recording-size reply and
 * copies five keys of each reply item into a new bean, returning a new list on every call.
 */
package com.tortetec;

import android.util.Log;

import com.tortetec.bean.VideoInfoBean;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the device's movie-size list (3030) into VideoInfoBean items.
 */
public class ParseXMLSAX {

    private static final String TAG = "ParseXMLSAX";

    private static ParseXMLSAX instance;

    private ParseXMLSAX() {
    }

    /**
     * Synchronized so that two threads calling at the same time on first use cannot create two
     * instances.
     */
    public static synchronized ParseXMLSAX getInstance() {
        if (instance == null) {
            instance = new ParseXMLSAX();
        }
        return instance;
    }

    /**
     * One bean per movie size in the device's order; empty when the device does not answer.
     */
    public List<VideoInfoBean> parse() {
        List<VideoInfoBean> list = new ArrayList<>();
        ParseResult result = MyNVTIK.qryDeviceRecSizeList();
        if (result == null || result.getItemList() == null) {
            Log.e(TAG, "3030: no answer");
            return list;
        }
        for (HashMap<String, String> item : result.getItemList()) {
            VideoInfoBean bean = new VideoInfoBean();
            // A key missing from an item leaves that bean field null; no value is checked or
            // converted.
            bean.setName(item.get("Name"));
            bean.setIndex(item.get("Index"));
            bean.setSize(item.get("Size"));
            bean.setFrameRate(item.get("FrameRate"));
            bean.setType(item.get("Type"));
            list.add(bean);
        }
        return list;
    }
}
