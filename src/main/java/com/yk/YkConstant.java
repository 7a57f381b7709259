/*
 * Groups the SDK's constants into nested interfaces: print and receive states, paper types, head
 * widths in dots, print methods, printer model names, ZPL speeds, firmware update status codes and
 * device types. It also holds a mutable SDK version string.
 */
package com.yk;

public class YkConstant {
  /**
   * Static but not final, so it can be reassigned at runtime and is not a compile-time constant;
   * readers see whatever value it holds when they read it.
   */
  public static String SDK_VERSION = "1.0.57";
  
  /**
   * Interface fields are implicitly public static final, so the explicit modifiers change nothing.
   * The int values are compile-time constants inlined into callers, so changing one means
   * recompiling every class that uses it.
   */
  public static interface D81PrintState {
    public static final int FREE = 0;
    
    /**
     * Only two states are named here, FREE as 0 and BUSY as 1; any other value has no name in this
     * class.
     */
    public static final int BUSY = 1;
  }
  
  public static interface D81ReceiverState {
    /**
     * RECEIVER_SUCCESS is 0 and the failure and not-received cases take 1 to 3.
     */
    public static final int RECEIVER_SUCCESS = 0;
    
    public static final int NOT_RECEIVER = 1;
    
    public static final int RECEIVER_ERROR_LAST = 2;
    
    public static final int RECEIVER_ERROR_ALL = 3;
  }
  
  public static interface DevicePaperType {
    /**
     * UNKNOW is -1, which keeps it outside the 0 to 2 range used by CON, GAP and MARK.
     */
    public static final int UNKNOW = -1;
    
    public static final int CON = 0;
    
    public static final int GAP = 1;
    
    public static final int MARK = 2;
  }
  
  /**
   * The values are counts of dots across the print width. Each name's suffix matches its value
   * except YKPrinterWidthDot_100, whose value is 96. The list is not sorted, since 1228 comes
   * after 1680.
   */
  public static interface WidthDot {
    public static final int YKPrinterWidthDot_384 = 384;
    
    public static final int YKPrinterWidthDot_576 = 576;
    
    public static final int YKPrinterWidthDot_864 = 864;
    
    public static final int YKPrinterWidthDot_1280 = 1280;
    
    public static final int YKPrinterWidthDot_1680 = 1680;
    
    public static final int YKPrinterWidthDot_1228 = 1228;
    
    public static final int YKPrinterWidthDot_100 = 96;
  }
  
  public static interface PrintMethodV2 {
    public static final int NORMAL = 0;
    
    public static final int HALF_STEP = 1;
  }
  
  /**
   * Each constant with a non-empty value holds exactly its own name, for example BQ1_GAP is
   * "BQ1_GAP". Variants such as GAP, MARK, LABEL, SHIFT, DEMO or CLOUD follow the base model they
   * extend.
   */
  public static interface PrinterModel {
    public static final String BQ1 = "";
    
    public static final String BQ1_GAP = "BQ1_GAP";
    
    public static final String BX1 = "";
    
    public static final String BX1_GAP = "BX1_GAP";
    
    public static final String BX1_MARK = "BX1_MARK";
    
    public static final String CP03 = "";
    
    public static final String CP03_LABEL = "CP03_LABEL";
    
    public static final String CP03_LABEL_SHIFT = "CP03_LABEL_SHIFT";
    
    public static final String CP03_LABEL_T = "CP03_LABEL_T";
    
    public static final String CP03_LABEL_T_SHIFT = "CP03_LABEL_T_SHIFT";
    
    public static final String CP03_SHIFT = "CP03_SHIFT";
    
    public static final String CP4 = "";
    
    public static final String CP4_LABEL = "CP4_LABEL";
    
    public static final String CP4_LABEL_T = "CP4_LABEL_T";
    
    public static final String D81 = "";
    
    public static final String D81_CLOUD = "D81_CLOUD";
    
    public static final String D82 = "";
    
    public static final String D82_CLOUD = "D82_CLOUD";
    
    public static final String EM_200DPI_2INCH = "";
    
    public static final String EM_300DPI_2INCH = "";
    
    public static final String HP1 = "";
    
    public static final String HP1_GAP = "HP1_GAP";
    
    public static final String HP2 = "";
    
    public static final String HP2_GAP = "HP2_GAP";
    
    public static final String HP3 = "";
    
    public static final String HP3_GAP = "HP3_GAP";
    
    public static final String HP4 = "";
    
    public static final String HP4_GAP = "HP4_GAP";
    
    public static final String HP5 = "";
    
    public static final String HP5_GAP = "HP5_GAP";
    
    public static final String HP6 = "";
    
    public static final String HP6_C = "";
    
    public static final String HP6_C_GAP = "";
    
    public static final String HP6_GAP = "HP6_GAP";
    
    public static final String HP7 = "";
    
    public static final String K2 = "";
    
    public static final String K2_GAP = "K2_GAP";
    
    public static final String K2_MARK = "K2_MARK";
    
    public static final String MP2 = "";
    
    public static final String MP3 = "";
    
    public static final String MP3_C = "";
    
    public static final String NT2 = "";
    
    public static final String NT2_LABEL = "NT2_LABEL";
    
    public static final String NT2_LABEL_T = "NT2_LABEL_T";
    
    public static final String P800 = "";
    
    public static final String P800_DEMO = "P800_DEMO";
    
    public static final String P800_MARK = "P800_MARK";
    
    public static final String P800_MARK_A4 = "P800_MARK_A4";
    
    public static final String P800_MARK_A4_DEMO = "P800_MARK_A4_DEMO";
    
    public static final String P81 = "";
    
    public static final String P82 = "";
    
    public static final String P83 = "";
    
    public static final String P83_DEMO = "P83_DEMO";
    
    public static final String P83_MARK = "P83_MARK";
    
    public static final String P83_MARK_A4 = "P83_MARK_A4";
    
    public static final String P83_MARK_A4_DEMO = "P83_MARK_A4_DEMO";
    
    public static final String P84 = "";
    
    public static final String P84_ANTI_W = "P84_ANTI_W";
    
    public static final String PB821 = "";
    
    public static final String PB821_DEMO = "PB821_DEMO";
    
    public static final String PB821_MARK = "PB821_MARK";
    
    public static final String PB821_MARK_A4_DEMO = "PB821_MARK_A4_DEMO";
    
    public static final String PB821_MARK_UL_DEMO = "PB821_MARK_UL_DEMO";
    
    public static final String S001 = "";
    
    public static final String S001_GAP = "S001_GAP";
    
    public static final String S001_MARK = "S001_MARK";
    
    public static final String S002 = "";
    
    public static final String S002_SHIFT = "S002_SHIFT";
    
    public static final String T81 = "";
    
    public static final String TP1 = "";
    
    public static final String TP1_Y = "";
    
    public static final String TP2 = "";
    
    public static final String TP2_S = "";
    
    public static final String TP2_Y = "";
    
    public static final String TP3 = "";
    
    public static final String TP4 = "";
    
    public static final String TP4_2 = "";
    
    public static final String TP4_3 = "";
    
    public static final String TP4_4 = "";
    
    public static final String TP6 = "";
    
    public static final String X3 = "";
    
    public static final String X3_SHIFT = "X3_SHIFT";
  }
  
  public static interface ZPLSpeed {
    /**
     * The values rise from FAST at 0 to SLOW at 2, so a larger number means a slower setting.
     */
    public static final int FAST = 0;
    
    public static final int NORMAL = 1;
    
    public static final int SLOW = 2;
  }
  
  public static interface UpdateStatus {
    public static final int FIRMWARE_STATUS_READY = 0;
    
    public static final int FIRMWARE_STATUS_WRITING = 1;
    
    public static final int FIRMWARE_STATUS_VERIFY = 2;
    
    /**
     * ERROR is 255 and stands apart from the sequential codes 0 to 2 that the other states use.
     */
    public static final int FIRMWARE_STATUS_ERROR = 255;
  }
  
  public static interface DeviceType {
    public static final int CUS = 0;
    
    public static final int ZPL = 1;
    
    public static final int H702 = 2;
    
    /**
     * CUS_V2 takes the next free code, 3, rather than a value next to CUS at 0.
     */
    public static final int CUS_V2 = 3;
  }
}
