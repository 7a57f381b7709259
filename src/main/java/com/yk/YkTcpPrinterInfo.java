/*
 * A value object for one reply from the printer's Wi-Fi module: the constructor stores its 18
 * arguments in private fields, and the getters return them unchanged. The class has no setters and
 * derives or validates nothing.
 */
package com.yk;

/**
 * Wifi模块打印机回包信息实体类
 */

public class YkTcpPrinterInfo {

    /**
     * The fields are declared below the constructor, which Java allows. The ten boolean flags are
     * positional and adjacent, so a call site that orders them differently compiles but puts flags
     * in the wrong fields.
     */
    public YkTcpPrinterInfo(int printStatus, int receiveStatus, String deviceName, String deviceID, String deviceMac,
                            String wifiName, boolean ifWithCutter, boolean ifWithTM, boolean isError, boolean isAbnormal,
                            boolean isFeedWithPress, boolean isBusy, boolean isCutterError, boolean isUncap,
                            boolean isOverHeating, boolean isPaperOut, int updataStatus, int RSSI) {
        this.printStatus = printStatus;
        this.receiveStatus = receiveStatus;
        this.deviceName = deviceName;
        this.deviceID = deviceID;
        this.deviceMac = deviceMac;
        this.wifiName = wifiName;
        this.ifWithCutter = ifWithCutter;
        this.ifWithTM = ifWithTM;
        this.isError = isError;
        this.isAbnormal = isAbnormal;
        this.isFeedWithPress = isFeedWithPress;
        this.isBusy = isBusy;
        this.isCutterError = isCutterError;
        this.isUncap = isUncap;
        this.isOverHeating = isOverHeating;
        this.isPaperOut = isPaperOut;
        this.updataStatus = updataStatus;
        this.RSSI = RSSI;
    }


    /**
     * The status codes are kept as raw ints; nothing here checks their range or meaning.
     */
    private int printStatus;

    private int receiveStatus;

    private String deviceName;
    private String deviceID;
    private String deviceMac;
    private String wifiName;

    private boolean ifWithCutter;
    private boolean ifWithTM;
    private boolean isError;
    private boolean isAbnormal;
    private boolean isFeedWithPress;
    private boolean isBusy;
    private boolean isCutterError;
    private boolean isUncap;
    private boolean isOverHeating;
    private boolean isPaperOut;
    private int updataStatus;

    private int RSSI;

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getPrintStatus() {
        return printStatus;
    }

    public int getRSSI() {
        return RSSI;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public int getUpdataStatus() {
        return updataStatus;
    }

    public String getWifiName() {
        return wifiName;
    }

    public boolean isAbnormal() {
        return isAbnormal;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isCutterError() {
        return isCutterError;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isFeedWithPress() {
        return isFeedWithPress;
    }

    /**
     * The ifWith flags are read through getters with an isIf prefix, built from the field names.
     */
    public boolean isIfWithCutter() {
        return ifWithCutter;
    }

    public boolean isIfWithTM() {
        return ifWithTM;
    }

    public boolean isOverHeating() {
        return isOverHeating;
    }

    public boolean isPaperOut() {
        return isPaperOut;
    }

    public boolean isUncap() {
        return isUncap;
    }

}
