/*
 * Static entry point that forwards byte arrays to PrintNative, Compress, Code941, F2Function and
 * DFunction. In code, an integer type constant picks the routine. init stores a string in the
 * app's shared preferences.
 */
package com.galnotra.libnative;

import android.content.SharedPreferences;

import app.context.AppContextHolder;

public class NativeManage {
  public static final int CODE_TYPE_Compress_LIHU = 11;
  
  public static final int CODE_TYPE_Compress_ESC = 12;
  
  public static final int CODE_TYPE_Compress_CPCL = 13;
  
  public static final int CODE_TYPE_Compress_TSPL = 14;
  
  public static final int CODE_TYPE_DFunction_CODE = 21;
  
  public static final int CODE_TYPE_DFunction_DP = 22;
  
  public static final int CODE_TYPE_F2Function_FD = 41;
  
  public static final int CODE_TYPE_Code941_CODE = 31;
  
  public static byte[] a(byte[] data) {
    return PrintNative.a(data);
  }
  
  public static byte[] b(byte[] data) {
    return PrintNative.b(data);
  }
  
  /**
   * Types without a case here fall through the switch and return the input array unchanged, for
   * example CODE_TYPE_DFunction_CODE (21) and CODE_TYPE_DFunction_DP (22).
   */
  public static byte[] code(int type, byte[] data) {
    switch (type) {
      case CODE_TYPE_Compress_LIHU:
        return Compress.codeLihu(data);
      case CODE_TYPE_Compress_ESC:
        return Compress.codeESC(data);
      case CODE_TYPE_Compress_CPCL:
        return Compress.codeCPCL(data);
      case CODE_TYPE_Compress_TSPL:
        return Compress.codeTSPL(data);
      case CODE_TYPE_Code941_CODE:
        return Code941.code(data);
      case CODE_TYPE_F2Function_FD:
        return F2Function.F2Data(data);
    } 
    return data;
  }
  
  /**
   * The processed result is delivered through the listener, not through a return value.
   */
  public static void dataprocesser(byte[] data, int width, int height, DFunction.OnProcessedDataListener listener) {
    DFunction.dataprocesser(data, width, height, listener);
  }
  
  public static void init(String value) {
    // Mode 0 is Context.MODE_PRIVATE; the context comes from AppContextHolder, which must already
    // hold one when init runs.
    SharedPreferences.Editor editor = AppContextHolder.getContext().getSharedPreferences("", 0).edit();
    editor.putString("YX_SDK_SP_STR", value);
    // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
    // crash right after this may lose the value.
    editor.apply();
  }
  
  public static byte[] analysisData(byte[] data) {
    return PrintNative.analysisData(data);
  }

}
