/*
 * Holds one snapshot of a printer's state as a plain value object. The constructor copies its 34
 * arguments into the same-named fields, in declaration order, and the getters hand them back
 * unchanged. No method computes, validates or combines values, so every reading is exactly what
 * the building code passed in. The fields are package-private and not final, so other classes in
 * com.yk can still reassign them after construction, and a getter then returns the new value.
 */
package com.yk;

public class YkPrinterInfo {
    /**
     * The String fields may be null: the constructor stores whatever reference it gets, and the
     * getters return it without any check.
     */
    String firmwareVersion;
    float voltage;
    boolean isTurnOn;
    boolean isCutterReady;
    boolean isBtConnected;
    boolean isCharging;
    boolean isPrinting;
    boolean isSuspent;
    boolean isUsbBusy;
    boolean isBtBusy;
    boolean isMotorOutSync;
    boolean isUncap;

    boolean isLowBattery;
    boolean isOverHeating;
    boolean isPaperOut;
    boolean isAllowPrint;
    boolean isValidPaper;
    boolean isUpgrading; //是否进入升级状态
    boolean isUsbConnected;
    boolean isPaperLoaded;
    
    /**
     * These are plain ints with no range checks, so a batteryPercentage above 100 or a negative
     * speed is stored and returned as given.
     */
    int density;
    int autoOffTime;
    int speed;
    int batteryPercentage;
    int updateStatus;
    int updatePkgCount; //请求固件包个数

    String deviceID;
    String deviceMac; //设备Mac地址
    String deviceBLEName;
    String hardwareVersion;

    int maxTransUnit; //最大MTU
    int maxUnitCount; //最大传输为MTU的个数
    int temper;

    int devicePaperType; //设备响应的纸张类型码

    /**
     * The arguments are positional, and 18 of them are adjacent booleans. Swapping two flags at a
     * call site still compiles and silently stores the wrong state, so call sites must follow this
     * exact order, which mirrors the field declarations.
     */
    public YkPrinterInfo(String firmwareVersion, float voltage, boolean isTurnOn, boolean isCutterReady,
                         boolean isBtConnected, boolean isCharging, boolean isPrinting, boolean isSuspent,
                         boolean isUsbBusy, boolean isBtBusy, boolean isMotorOutSync, boolean isUncap, boolean isLowBattery,
                         boolean isOverHeating, boolean isPaperOut, boolean isAllowPrint, boolean isValidPaper,
                         boolean isUpgrading, boolean isUsbConnected, boolean isPaperLoaded, int density,
                         int autoOffTime, int speed, int batteryPercentage, int updateStatus, int updatePkgCount,
                         String deviceID, String deviceMac, String deviceBLEName, String hardwareVersion,
                         int maxTransUnit, int maxUnitCount, int temper, int devicePaperType) {
        // Each assignment needs the this. prefix because every parameter shadows the field of the
        // same name. Without it the parameter would be assigned to itself, and the field would
        // keep its default of null, 0 or false.
        this.firmwareVersion = firmwareVersion;
        this.voltage = voltage;
        this.isTurnOn = isTurnOn;
        this.isCutterReady = isCutterReady;
        this.isBtConnected = isBtConnected;
        this.isCharging = isCharging;
        this.isPrinting = isPrinting;
        this.isSuspent = isSuspent;
        this.isUsbBusy = isUsbBusy;
        this.isBtBusy = isBtBusy;
        this.isMotorOutSync = isMotorOutSync;
        this.isUncap = isUncap;
        this.isLowBattery = isLowBattery;
        this.isOverHeating = isOverHeating;
        this.isPaperOut = isPaperOut;
        this.isAllowPrint = isAllowPrint;
        this.isValidPaper = isValidPaper;
        this.isUpgrading = isUpgrading;
        this.isUsbConnected = isUsbConnected;
        this.isPaperLoaded = isPaperLoaded;
        this.density = density;
        this.autoOffTime = autoOffTime;
        this.speed = speed;
        this.batteryPercentage = batteryPercentage;
        this.updateStatus = updateStatus;
        this.updatePkgCount = updatePkgCount;
        this.deviceID = deviceID;
        this.deviceMac = deviceMac;
        this.deviceBLEName = deviceBLEName;
        this.hardwareVersion = hardwareVersion;
        this.maxTransUnit = maxTransUnit;
        this.maxUnitCount = maxUnitCount;
        this.temper = temper;
        this.devicePaperType = devicePaperType;
    }

    /**
     * No getter converts anything: each returns its field as last assigned, so there is no cached
     * or derived value to keep in sync.
     */
    public int getAutoOffTime() {
        return autoOffTime;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public int getDensity() {
        return density;
    }

    public String getDeviceBLEName() {
        return deviceBLEName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * @return code of paper type
     */
    public int getDevicePaperType() {
        return devicePaperType;
    }

    /**
     * @return firmware version of this device
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public int getMaxTransUnit() {
        return maxTransUnit;
    }

    public int getMaxUnitCount() {
        return maxUnitCount;
    }

    public int getSpeed() {
        return speed;
    }

    public int getTemper() {
        return temper;
    }

    public int getUpdatePkgCount() {
        return updatePkgCount;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public float getVoltage() {
        return voltage;
    }

    /**
     * Each boolean getter reuses its is-prefixed field name as the method name, for example
     * isSuspent() returns isSuspent. Renaming a field leaves its getter's name unchanged unless
     * both are edited.
     */
    public boolean isAllowPrint() {
        return isAllowPrint;
    }

    public boolean isBtBusy() {
        return isBtBusy;
    }

    public boolean isBtConnected() {
        return isBtConnected;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isCutterReady() {
        return isCutterReady;
    }

    public boolean isLowBattery() {
        return isLowBattery;
    }

    public boolean isMotorOutSync() {
        return isMotorOutSync;
    }

    public boolean isOverHeating() {
        return isOverHeating;
    }

    public boolean isPaperLoaded() {
        return isPaperLoaded;
    }

    public boolean isPaperOut() {
        return isPaperOut;
    }

    public boolean isPrinting() {
        return isPrinting;
    }

    public boolean isSuspent() {
        return isSuspent;
    }

    public boolean isTurnOn() {
        return isTurnOn;
    }

    public boolean isUncap() {
        return isUncap;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public boolean isUsbBusy() {
        return isUsbBusy;
    }

    public boolean isUsbConnected() {
        return isUsbConnected;
    }

    public boolean isValidPaper() {
        return isValidPaper;
    }
}
