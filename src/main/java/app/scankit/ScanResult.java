/*
 * Pair sent to Dart: the scanned text and an int scan type, boxed into a fresh HashMap by every
 * toMap call.
 */
package app.scankit;

import java.util.HashMap;

public class ScanResult {
  private String originalValue;
  private int scanType;

  public ScanResult(String originalValue, int scanType) {
    this.originalValue = originalValue;
    this.scanType = scanType;
  }

  /**
   * Consumers read these keys by name, so renaming one breaks them.
   */
  HashMap<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("originalValue", originalValue);
    map.put("scanType", scanType);
    return map;
  }
}
