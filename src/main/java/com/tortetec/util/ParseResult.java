package com.tortetec.util;

import com.tortetec.bean.FileItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parsed list or space reply: the file list (3015), the movie-size items (3030) or free/total
 * bytes (3017). NVTCommand fills the fields.
 */
public class ParseResult {

    String value;
    String total;
    ArrayList<FileItem> fileItemList;
    ArrayList<HashMap<String, String>> itemList;

    /**
     * Free bytes for 3017.
     */
    public String getValue() {
        return value;
    }

    /**
     * Total bytes for 3017, or null when the device does not send it.
     */
    public String getTotal() {
        return total;
    }

    public ArrayList<FileItem> getFileItemList() {
        return fileItemList;
    }

    /**
     * One map per {@code <Item>} of a list reply (tags Name, Index, Size, FrameRate, Type for 3030).
     */
    public ArrayList<HashMap<String, String>> getItemList() {
        return itemList;
    }
}
