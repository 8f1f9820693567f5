/*
 * Plain value holder for one client scan result: IP address, hardware address, device name and
 * whether it was reachable, all set through the constructor and changeable afterwards through
 * setters.
 */
package com.tortetec.bean;

/**
 * 检测连接客户端返回
 */
public class ClientScanResult {
    /**
     * IP地址
     */
    private String IpAddr;

    /**
     * mac地址
     */
    private String HWAddr;

    /**
     * 设备名称
     */
    private String Device;

    /**
     * 是否可到达
     */
    private boolean isReachable;

    /**
     * Arguments are stored exactly as given, with no null or format checks; super() only runs
     * Object's constructor.
     */
    public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
        super();
        IpAddr = ipAddr;
        HWAddr = hWAddr;
        Device = device;
        this.isReachable = isReachable;
    }

    /**
     * @return the ipAddr
     */
    public String getIpAddr() {
        return IpAddr;
    }

    /**
     * @param ipAddr the ipAddr to set
     */
    public void setIpAddr(String ipAddr) {
        IpAddr = ipAddr;
    }

    /**
     * @return the hWAddr
     */
    public String getHWAddr() {
        return HWAddr;
    }

    /**
     * @param hWAddr the hWAddr to set
     */
    public void setHWAddr(String hWAddr) {
        HWAddr = hWAddr;
    }

    /**
     * @return the device
     */
    public String getDevice() {
        return Device;
    }

    /**
     * @param device the device to set
     */
    public void setDevice(String device) {
        Device = device;
    }

    /**
     * @return the isReachable
     */
    public boolean isReachable() {
        // Read by isReachable and written by setReachable, following the JavaBean naming for a
        // boolean property.
        return isReachable;
    }

    /**
     * @param isReachable the isReachable to set
     */
    public void setReachable(boolean isReachable) {
        this.isReachable = isReachable;
    }
}
