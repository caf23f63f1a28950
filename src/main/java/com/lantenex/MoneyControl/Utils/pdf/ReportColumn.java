package com.lantenex.MoneyControl.Utils.pdf;

/**
 * Column properties
 * 
 * 
 */
public class ReportColumn {
  /**
   * Share of the frame width; left at 0, the column has no width.
   */
  public float            widthFraction;

  /**
   * a description text
   */
  public String           label     = "";

  /**
   * the alignment of the value(s) below the header
   */
  public PdfReport.Alignment alignment = PdfReport.Alignment.Left;
}
