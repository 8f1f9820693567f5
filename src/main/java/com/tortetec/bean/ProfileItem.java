package com.tortetec.bean;

import android.content.Context;
import android.util.Log;

import com.candid.aian.R;
import com.tortetec.MyApp;
import com.tortetec.util.MyNVTIK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device profile: the menu list (3031) read into static lists for the settings dialogs.
 * Positions follow the device's option order, so a status index (3014) picks the entry.
 */
public class ProfileItem {

    private static final String TAG = "ProfileItem";

    /**
     * Photo sizes (menu 1002) as labels, and their device indexes at the same positions.
     */
    public static List<String> list_capturesize = new ArrayList<>();
    public static List<String> list_capturesize_index = new ArrayList<>();

    /**
     * Loop-recording lengths (menu 2003) as the app's labels one_min .. ten_min.
     */
    public static List<String> list_cyclic_rec = new ArrayList<>();

    /**
     * Dual-lens modes (menu 3028) as their numeric device indexes.
     */
    public static List<String> list_double_index = new ArrayList<>();

    /**
     * Asks the device for its menu list and refills the lists; without an answer they stay as
     * they are. Runs on a background thread.
     */
    @SuppressWarnings("unchecked")
    public void get_pofile() {
        TreeMap<String, LinkedHashMap<String, String>> menu = MyNVTIK.qryMenuItemList();
        Log.e(TAG, "3031:" + menu);
        if (menu == null) {
            return;
        }
        Map<String, String> capture = options(menu, "1002");
        refill(list_capturesize, new ArrayList<>(capture.values()));
        refill(list_capturesize_index, new ArrayList<>(capture.keySet()));

        List<String> cyclic = new ArrayList<>();
        for (String id : options(menu, "2003").values()) {
            cyclic.add(cyclicLabel(id));
        }
        refill(list_cyclic_rec, cyclic);

        refill(list_double_index, new ArrayList<>(options(menu, "3028").keySet()));
    }

    private static Map<String, String> options(TreeMap<String, LinkedHashMap<String, String>> menu, String cmd) {
        Map<String, String> options = menu.get(cmd);
        return options != null ? options : new LinkedHashMap<String, String>();
    }

    private static void refill(List<String> list, List<String> values) {
        list.clear();
        list.addAll(values);
    }

    /**
     * Label for a loop-recording Id ("1MIN" .. "10MIN") in the current language; other Ids stay
     * as they are.
     */
    private static String cyclicLabel(String id) {
        Context context = MyApp.getApp();
        switch (id) {
            case "1MIN":
                return context.getString(R.string.one_min);
            case "2MIN":
                return context.getString(R.string.two_min);
            case "3MIN":
                return context.getString(R.string.th_min);
            case "5MIN":
                return context.getString(R.string.five_min);
            case "10MIN":
                return context.getString(R.string.ten_min);
            default:
                return id;
        }
    }
}
