/*
 * Snapshot of a printer's reported state, filled in one constructor call. It holds version strings
 * and the device ID, mechanism and paper flags, battery and temperature, a flag per connection
 * type, print settings, network and server settings, event codes and update progress. The fields
 * are package-private, so other classes in com.yk can read or change them directly even though
 * this class only offers getters.
 */
package com.yk;

public class YKPrinterInfoV2 {
  /**
   * The version and ID strings are stored as passed; null is not checked anywhere in this class.
   */
  String firmwareVersion;
  
  String protocolVersion;
  
  String hardwareVersion;
  
  String deviceID;
  
  /**
   * The status flags from isPrinting to isUpgrading follow the same order as the constructor's
   * boolean parameters. The order matters because all of them share a type, so swapped arguments
   * still compile.
   */
  boolean isPrinting;
  
  boolean isCutting;
  
  boolean isSuspent;
  
  boolean isRolling;
  
  boolean isTaskInProgress;
  
  boolean isTaskBusy;
  
  /**
   * Each link type has its own field, including isBleConnected and isSppConnected further down.
   * isBtConnected is not computed from the BLE or SPP flags in this class.
   */
  boolean isUsbConnected;
  
  boolean isBtConnected;
  
  boolean isWifiConnected;
  
  boolean isLANConnected;
  
  boolean isCloudConnected;
  
  boolean isDownloading;
  
  boolean isUncap;
  
  boolean isLowBattery;
  
  boolean isOverHeating;
  
  boolean isPaperOut;
  
  boolean isCutterStuck;
  
  boolean isPaperNotEjected;
  
  boolean isCharging;
  
  boolean isUpgrading;
  
  /**
   * Stored as received; nothing here limits it to the range 0 to 100.
   */
  int batteryPercentage;
  
  /**
   * density, speed, printStartPos, printWidth and printDelay are plain ints whose units this class
   * does not define.
   */
  int density;
  
  int speed;
  
  int printStartPos;
  
  int printWidth;
  
  int printDelay;
  
  String deviceIP;
  
  String wifiName;
  
  /**
   * Held as a plain String and returned unchanged by getWifiPassword.
   */
  String wifiPassword;
  
  String serverAddr;
  
  int serverPort;
  
  /**
   * The event fields and updateStatus are numeric codes. YkConstant.UpdateStatus names the values
   * 0, 1, 2 and 255, but nothing here restricts updateStatus to them.
   */
  int wifiEvent;
  
  int taskReqEvent;
  
  int otaEvent;
  
  int updateStatus;
  
  int updatePkgCount;
  
  int updatePercentage;
  
  boolean isBleConnected;
  
  boolean isSppConnected;
  
  /**
   * Named ifFeeding rather than isFeeding, which is why its getter is isIfFeeding.
   */
  boolean ifFeeding;
  
  /**
   * temper and autoOffTime are stored with no unit or range check.
   */
  int temper;
  
  int autoOffTime;
  
  /**
   * Takes all 46 values by position and copies each one to the field of the same name, with no
   * defaults or validation. Callers must match the exact order. For example, isBleConnected and
   * isSppConnected come right after updatePercentage, not next to the other link flags, and
   * ifFeeding, temper and autoOffTime come last.
   */
  public YKPrinterInfoV2(String firmwareVersion, String protocolVersion, String hardwareVersion, String deviceID,
      boolean isPrinting, boolean isCutting, boolean isSuspent, boolean isRolling, boolean isTaskInProgress,
      boolean isTaskBusy, boolean isUsbConnected, boolean isBtConnected, boolean isWifiConnected,
      boolean isLANConnected, boolean isCloudConnected, boolean isDownloading, boolean isUncap,
      boolean isLowBattery, boolean isOverHeating, boolean isPaperOut, boolean isCutterStuck,
      boolean isPaperNotEjected, boolean isCharging, boolean isUpgrading, int batteryPercentage, int density,
      int speed, int printStartPos, int printWidth, int printDelay, String deviceIP, String wifiName,
      String wifiPassword, String serverAddr, int serverPort, int wifiEvent, int taskReqEvent, int otaEvent,
      int updateStatus, int updatePkgCount, int updatePercentage, boolean isBleConnected, boolean isSppConnected,
      boolean ifFeeding, int temper, int autoOffTime) {
    this.firmwareVersion = firmwareVersion;
    this.protocolVersion = protocolVersion;
    this.hardwareVersion = hardwareVersion;
    this.deviceID = deviceID;
    this.isPrinting = isPrinting;
    this.isCutting = isCutting;
    this.isSuspent = isSuspent;
    this.isRolling = isRolling;
    this.isTaskInProgress = isTaskInProgress;
    this.isTaskBusy = isTaskBusy;
    this.isUsbConnected = isUsbConnected;
    this.isBtConnected = isBtConnected;
    this.isWifiConnected = isWifiConnected;
    this.isLANConnected = isLANConnected;
    this.isCloudConnected = isCloudConnected;
    this.isDownloading = isDownloading;
    this.isUncap = isUncap;
    this.isLowBattery = isLowBattery;
    this.isOverHeating = isOverHeating;
    this.isPaperOut = isPaperOut;
    this.isCutterStuck = isCutterStuck;
    this.isPaperNotEjected = isPaperNotEjected;
    this.isCharging = isCharging;
    this.isUpgrading = isUpgrading;
    this.batteryPercentage = batteryPercentage;
    this.density = density;
    this.speed = speed;
    this.printStartPos = printStartPos;
    this.printWidth = printWidth;
    this.printDelay = printDelay;
    this.deviceIP = deviceIP;
    this.wifiName = wifiName;
    this.wifiPassword = wifiPassword;
    this.serverAddr = serverAddr;
    this.serverPort = serverPort;
    this.wifiEvent = wifiEvent;
    this.taskReqEvent = taskReqEvent;
    this.otaEvent = otaEvent;
    this.updateStatus = updateStatus;
    this.updatePkgCount = updatePkgCount;
    this.updatePercentage = updatePercentage;
    this.isBleConnected = isBleConnected;
    this.isSppConnected = isSppConnected;
    this.ifFeeding = ifFeeding;
    this.temper = temper;
    this.autoOffTime = autoOffTime;
  }
  
  /**
   * Every field has exactly one getter, and each returns its field unchanged. The get and is
   * groups are each in alphabetical order rather than constructor order.
   */
  public int getAutoOffTime() {
    return this.autoOffTime;
  }
  
  public int getBatteryPercentage() {
    return this.batteryPercentage;
  }
  
  public int getDensity() {
    return this.density;
  }
  
  public String getDeviceID() {
    return this.deviceID;
  }
  
  public String getDeviceIP() {
    return this.deviceIP;
  }
  
  public String getFirmwareVersion() {
    return this.firmwareVersion;
  }
  
  public String getHardwareVersion() {
    return this.hardwareVersion;
  }
  
  public int getOtaEvent() {
    return this.otaEvent;
  }
  
  public int getPrintDelay() {
    return this.printDelay;
  }
  
  public int getPrintStartPos() {
    return this.printStartPos;
  }
  
  public int getPrintWidth() {
    return this.printWidth;
  }
  
  public String getProtocolVersion() {
    return this.protocolVersion;
  }
  
  public String getServerAddr() {
    return this.serverAddr;
  }
  
  public int getServerPort() {
    return this.serverPort;
  }
  
  public int getSpeed() {
    return this.speed;
  }
  
  public int getTaskReqEvent() {
    return this.taskReqEvent;
  }
  
  public int getTemper() {
    return this.temper;
  }
  
  public int getUpdatePercentage() {
    return this.updatePercentage;
  }
  
  public int getUpdatePkgCount() {
    return this.updatePkgCount;
  }
  
  public int getUpdateStatus() {
    return this.updateStatus;
  }
  
  public int getWifiEvent() {
    return this.wifiEvent;
  }
  
  public String getWifiName() {
    return this.wifiName;
  }
  
  public String getWifiPassword() {
    return this.wifiPassword;
  }
  
  public boolean isBleConnected() {
    return this.isBleConnected;
  }
  
  public boolean isBtConnected() {
    return this.isBtConnected;
  }
  
  public boolean isCharging() {
    return this.isCharging;
  }
  
  public boolean isCloudConnected() {
    return this.isCloudConnected;
  }
  
  public boolean isCutterStuck() {
    return this.isCutterStuck;
  }
  
  public boolean isCutting() {
    return this.isCutting;
  }
  
  public boolean isDownloading() {
    return this.isDownloading;
  }
  
  public boolean isIfFeeding() {
    return this.ifFeeding;
  }
  
  public boolean isLANConnected() {
    return this.isLANConnected;
  }
  
  public boolean isLowBattery() {
    return this.isLowBattery;
  }
  
  public boolean isOverHeating() {
    return this.isOverHeating;
  }
  
  public boolean isPaperNotEjected() {
    return this.isPaperNotEjected;
  }
  
  public boolean isPaperOut() {
    return this.isPaperOut;
  }
  
  public boolean isPrinting() {
    return this.isPrinting;
  }
  
  public boolean isRolling() {
    return this.isRolling;
  }
  
  public boolean isSppConnected() {
    return this.isSppConnected;
  }
  
  public boolean isSuspent() {
    return this.isSuspent;
  }
  
  public boolean isTaskBusy() {
    return this.isTaskBusy;
  }
  
  public boolean isTaskInProgress() {
    return this.isTaskInProgress;
  }
  
  public boolean isUncap() {
    return this.isUncap;
  }
  
  public boolean isUpgrading() {
    return this.isUpgrading;
  }
  
  public boolean isUsbConnected() {
    return this.isUsbConnected;
  }
  
  public boolean isWifiConnected() {
    return this.isWifiConnected;
  }
}
