/*
 * Value holder for a paper description made of four ints: type, width, length and color. They are
 * set once in the constructor and read through getters; there are no setters.
 */
package com.yk;

public class YkPaperType {
  private int paperType;
  
  private int width;
  
  private int length;
  
  private int color;
  
  public YkPaperType(int paperType, int width, int length, int color) {
    this.paperType = paperType;
    this.width = width;
    this.length = length;
    this.color = color;
  }
  
  public int getColor() {
    return this.color;
  }
  
  public int getLength() {
    return this.length;
  }
  
  public int getPaperType() {
    return this.paperType;
  }
  
  public int getWidth() {
    return this.width;
  }
}
