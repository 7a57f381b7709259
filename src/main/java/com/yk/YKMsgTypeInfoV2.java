/*
 * Holds twelve boolean flags, one per message kind: version, printer status, serial number, Wi-Fi
 * event, Wi-Fi config, server config, task request event, firmware upgrade state, OTA event, OTA
 * progress, Wi-Fi list and auto-off time. Each flag is read through an isIf getter. The class has
 * no setters, so the constructor is the only code here that writes the flags.
 */
package com.yk;

public class YKMsgTypeInfoV2 {
  private boolean ifVersion;
  
  private boolean ifPrinterStatus;
  
  private boolean ifSerialNumber;
  
  private boolean ifWifiEvent;
  
  private boolean ifWifiConfig;
  
  private boolean ifServerConfig;
  
  private boolean ifTaskReqEvent;
  
  private boolean ifFirmwareUpgradeState;
  
  private boolean ifOtaEvent;
  
  private boolean ifOtaProgress;
  
  private boolean ifWifiList;
  
  private boolean ifAutoOffTime;
  
  /**
   * Clears every flag explicitly, although false is already Java's default for boolean fields.
   */
  public YKMsgTypeInfoV2() {
    this.ifVersion = false;
    this.ifPrinterStatus = false;
    this.ifSerialNumber = false;
    this.ifWifiEvent = false;
    this.ifWifiConfig = false;
    this.ifServerConfig = false;
    this.ifTaskReqEvent = false;
    this.ifFirmwareUpgradeState = false;
    this.ifOtaEvent = false;
    this.ifOtaProgress = false;
    this.ifWifiList = false;
    this.ifAutoOffTime = false;
  }
  
  /**
   * The getters are in alphabetical order rather than in field order; each returns its flag
   * unchanged.
   */
  public boolean isIfAutoOffTime() {
    return this.ifAutoOffTime;
  }
  
  public boolean isIfFirmwareUpgradeState() {
    return this.ifFirmwareUpgradeState;
  }
  
  public boolean isIfOtaEvent() {
    return this.ifOtaEvent;
  }
  
  public boolean isIfOtaProgress() {
    return this.ifOtaProgress;
  }
  
  public boolean isIfPrinterStatus() {
    return this.ifPrinterStatus;
  }
  
  public boolean isIfSerialNumber() {
    return this.ifSerialNumber;
  }
  
  public boolean isIfServerConfig() {
    return this.ifServerConfig;
  }
  
  public boolean isIfTaskReqEvent() {
    return this.ifTaskReqEvent;
  }
  
  public boolean isIfVersion() {
    return this.ifVersion;
  }
  
  public boolean isIfWifiConfig() {
    return this.ifWifiConfig;
  }
  
  public boolean isIfWifiEvent() {
    return this.ifWifiEvent;
  }
  
  public boolean isIfWifiList() {
    return this.ifWifiList;
  }
}
