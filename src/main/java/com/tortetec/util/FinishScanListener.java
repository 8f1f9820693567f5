/*
 * Callback pair: one receives the list from a finished scan, the other the address of a device
 * that connected.
 */
package com.tortetec.util;

import com.tortetec.bean.ClientScanResult;

import java.util.ArrayList;

public interface FinishScanListener {
	public void onFinishScan(ArrayList<ClientScanResult> wifiList);
	public void onDeviceConnect(String addr);
}
