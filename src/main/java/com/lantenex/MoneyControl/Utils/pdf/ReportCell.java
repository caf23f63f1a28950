/*
 * Holds one table cell's text and 0xRRGGBB color; PdfReport replaces the text with its wrapped
 * form before drawing.
 */
package com.lantenex.MoneyControl.Utils.pdf;

/**
 * Cell properties
 * 
 * 
 */
public class ReportCell {
  public String text;
  public int    color;

  /**
   * Color 0 renders the text black.
   */
  public ReportCell(String text) {
    this.text = text;
    this.color = 0;
  }

  public ReportCell(String text, int color) {
    this.text = text;
    this.color = color;
  }
}
