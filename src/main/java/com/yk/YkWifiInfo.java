/*
 * Read-only pair of an ssid string and an rssi integer, both set once in the constructor.
 */
package com.yk;

/**
 * 打印机扫描到的一个Wifi网络
 */
public class YkWifiInfo {
    private String ssid;
    private int rssi;

    public YkWifiInfo(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
