package com.lantenex.MoneyControl.Utils.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for a table that contains 1) multiple sections of value rows,
 * 2) individual values and 3) headers/naming of both
 * 
 */
public class ReportTable {
  /**
   * the header columns
   */
  private ArrayList<ReportColumn> headers = new ArrayList<>();

  /**
   * the values that will be written at the end of the table
   */
  private ArrayList<ReportColumn> values = new ArrayList<>();

  /**
   * the sections, each holding the cells of one row
   */
  private ArrayList<ArrayList<ReportCell>> sections = new ArrayList<>();

  /**
   * the cells of the value row
   */
  private ArrayList<ReportCell> valueCells = new ArrayList<>();

  /**
   * 
   * @return the number of defined table header columns
   */
  public int getHeaderCount() {
    return this.headers.size();
  }

  /**
   * 
   * @param section
   *          see {@link ReportTable#getSectionCount()}
   * @param column
   *          the col number, starting at 0
   * @return the cell if available
   */
  public ReportCell getCell(int section, int column) {
    // A missing section or column gives null, so a short row leaves its remaining cells blank.
    ReportCell retVal = null;

    if (section >= 0 && section < sections.size()) {
      ArrayList<ReportCell> sectionRows = sections.get(section);
      if (column >= 0 && column < sectionRows.size()) {
        retVal = sectionRows.get(column);
      }
    }

    return retVal;
  }

  /**
   * 
   * @param i
   *          the index of the requested header
   * @return the header object for index
   */
  public ReportColumn getHeader(int i) {
    // ArrayList.get throws for an index outside the header list.
    return this.headers.get(i);
  }

  /**
   * 
   * @param widthFractionOfTotalTableWidth
   *          (0 - 1.0f)
   * @param label
   *          table header name
   * @param alignment
   *          alignment of the cells in this column
   */
  public void addHeaderColumn(float widthFractionOfTotalTableWidth, String label,
      PdfReport.Alignment alignment) {
    ReportColumn column = new ReportColumn();
    // This is a fraction of the frame width. Columns are placed side by side without clamping, so
    // fractions summing above 1 run past the right edge.
    column.widthFraction = widthFractionOfTotalTableWidth;
    column.label = label;
    column.alignment = alignment;
    headers.add(column);
  }

  /**
   * Value columns lay out the value row separately from the header columns and may use different
   * widths.
   */
  public void addValueColumn(float widthFractionOfTotalTableWidth, PdfReport.Alignment alignment) {
    ReportColumn column = new ReportColumn();
    column.widthFraction = widthFractionOfTotalTableWidth;
    column.label = "";
    column.alignment = alignment;
    this.values.add(column);
  }

  /**
   * The cell at position i belongs to value column i.
   */
  public void addValueCell(ReportCell cell) {
    valueCells.add(cell);
  }

  public int getValueCount() {
    return this.values.size();
  }

  public ReportColumn getValue(int i) {
    return this.values.get(i);
  }

  public ReportCell getValueCell(int i) {
    if (i >= 0 && i < valueCells.size()) {
      return valueCells.get(i);
    }
    return null;
  }

  /**
   * Returns the live row list. Cells added to it later, in column order, are drawn.
   */
  public List<ReportCell> addSection() {
    ArrayList<ReportCell> rows = new ArrayList<ReportCell>();
    sections.add(rows);
    return rows;
  }

  public int getSectionCount() {
    return this.sections.size();
  }
};
