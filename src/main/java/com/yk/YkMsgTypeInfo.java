/*
 * Holds nine boolean flags, one per printer message kind: firmware version, printer status, the
 * separate 81 status, firmware upgrade state, paper type, max unit count, max trans unit, complete
 * print and serial number. Each flag is read through a getter. The class has no setters, so the
 * constructor is the only code here that writes the flags.
 */
package com.yk;

public class YkMsgTypeInfo {
  private boolean ifFirmwareVersion;
  
  private boolean ifPrinterStatus;
  
  private boolean ifPrinterStatus81;
  
  private boolean ifFirmwareUpgradeState;
  
  private boolean ifPaperType;
  
  private boolean ifMaxUnitCount;
  
  private boolean ifMaxTransUnit;
  
  private boolean ifCompletePrint;
  
  private boolean ifSerialNumber;
  
  /**
   * Clears every flag explicitly, although false is already Java's default for boolean fields.
   */
  public YkMsgTypeInfo() {
    this.ifFirmwareVersion = false;
    this.ifPrinterStatus = false;
    this.ifPrinterStatus81 = false;
    this.ifFirmwareUpgradeState = false;
    this.ifPaperType = false;
    this.ifMaxUnitCount = false;
    this.ifMaxTransUnit = false;
    this.ifCompletePrint = false;
    this.ifSerialNumber = false;
  }
  
  public boolean isIfCompletePrint() {
    return this.ifCompletePrint;
  }
  
  public boolean isIfFirmwareUpgradeState() {
    return this.ifFirmwareUpgradeState;
  }
  
  public boolean isIfFirmwareVersion() {
    return this.ifFirmwareVersion;
  }
  
  public boolean isIfMaxTransUnit() {
    return this.ifMaxTransUnit;
  }
  
  public boolean isIfMaxUnitCount() {
    return this.ifMaxUnitCount;
  }
  
  public boolean isIfPaperType() {
    return this.ifPaperType;
  }
  
  public boolean isIfPrinterStatus() {
    return this.ifPrinterStatus;
  }
  
  public boolean isIfSerialNumber() {
    return this.ifSerialNumber;
  }
  
  /**
   * Spelled isifPrinterStatus81 with a lowercase i, unlike the other getters, so callers must use
   * this exact name.
   */
  public boolean isifPrinterStatus81() {
    return this.ifPrinterStatus81;
  }
}
