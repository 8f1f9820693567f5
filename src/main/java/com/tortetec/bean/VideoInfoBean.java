/*
 * Holds one video entry's name, index, size, frame rate and type, all as strings, so numeric
 * values such as the sample size 950828000 stay text and callers must parse them before any
 * arithmetic.
 */
package com.tortetec.bean;

public class VideoInfoBean {

    /**
     * Name : CC_off_SD.mp4
     * Index : 1
     * Size : 950828000
     * FrameRate : 30
     */

    private String Name;
    private String Index;
    private String Size;
    private String FrameRate;
    private String Type;
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getIndex() {
        return Index;
    }

    public void setIndex(String index) {
        Index = index;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public String getFrameRate() {
        return FrameRate;
    }

    public void setFrameRate(String frameRate) {
        FrameRate = frameRate;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }


    /**
     * Lists all five fields with each value in single quotes; a null field prints as 'null' inside
     * the quotes.
     */
    @Override
    public String toString() {
        return "VideoInfoBean{" +
                "Name='" + Name + '\'' +
                ", Index='" + Index + '\'' +
                ", Size='" + Size + '\'' +
                ", FrameRate='" + FrameRate + '\'' +
                ", Type='" + Type + '\'' +
                '}';
    }
}
