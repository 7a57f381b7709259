/*
 * Holds three ints about A4 paper, set once in the constructor and read through getters; there are
 * no setters.
 */
package com.yk;

public class YkPaperTypeA4 {
  private int nfcType;
  
  private int nfcVersion;
  
  private int validLength;
  
  /**
   * The parameter order is validLength, then nfcType, then nfcVersion, which differs from the
   * field declaration order.
   */
  public YkPaperTypeA4(int validLength, int nfcType, int nfcVersion) {
    this.validLength = validLength;
    this.nfcType = nfcType;
    this.nfcVersion = nfcVersion;
  }
  
  public int getNfcType() {
    return this.nfcType;
  }
  
  public int getNfcVersion() {
    return this.nfcVersion;
  }
  
  public int getValidLength() {
    return this.validLength;
  }
}
