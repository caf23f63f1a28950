package com.lantenex.MoneyControl.Utils.pdf;

/**
 * A Simplified PDF document class that supports adding text and raw content to any amount of
 * pages. The writeXXX() methods are located in the hierarchical structure as follows:<br />
 * <br />
 * PdfDocument -> PageTree -> PageContent. <br />
 * 
 */
public class PdfDocument {

  /** The body of the document. */
  private XrefTable xrefTable;

  /** The document catalog */
  private PdfObject catalog;

  /** Collection of all individual pages */
  private PageTree  pageTree;

  /**
   * The current "scope of activity". Every writeXX() call will be written to this page.
   */
  private PageContent currentPage;

  /**
   * Creates a PDF document with A4 paper size.
   */
  public PdfDocument() {
    // 595 x 842 points is A4 portrait.
    initialize(595, 842);
  }

  /**
   * Creates a PDF document with given paper size. Currently just pass 595 & 842 for A4
   * 
   * @param width
   * @param height
   */
  public PdfDocument(int width, int height) {
    initialize(width, height);
  }

  private void initialize(int width, int height) {
    this.xrefTable = new XrefTable();

    // The catalog is registered first and the pages object second. writeCatalog refers to the
    // pages object, so the page tree must exist before it runs.
    catalog = this.xrefTable.createObject();
    this.xrefTable.addObject(catalog);

    this.pageTree = new PageTree(xrefTable, width, height);
    this.xrefTable.addObject(this.pageTree.getPagesObject());

    writeCatalog();

    // Every document starts with one open page, so write calls always have a current page.
    startNewPage();
  }

  // Sets the document catalog information
  private void writeCatalog() {
    catalog.setContent("  /Type /Catalog\n  /Pages " + pageTree.getPagesObject().getReference() + "\n");
  }

  /**
   * Insert a new Page object with new content stream. and set it as the current document position
   */
  public void startNewPage() {
    // Later write calls go only to this page. That includes font resources, which must be added
    // again on each new page.
    currentPage = pageTree.createPage();
    xrefTable.addObject(currentPage.getObject());
    pageTree.writePages();
  }

  // Write Operators

  /**
   * Write a Text object to the document content stream. The transformation matrix is set to the
   * identity matrix - i.e. the text goes straight up, no strange rotation or scaling
   * transformations.
   * 
   * @param xpos
   *          x coordinate of the text
   * @param ypos
   *          y coordinate of the text
   * @param size
   *          font point size of the text
   * @param text
   *          the text to be written
   */
  public void writeText(int xpos, int ypos, int size, String text) {
    writeTextWithMatrix(xpos, ypos, size, text, "1 0 0 1");
  }

  /**
   * 
   * @param xpos
   *          x coordinate of the text
   * @param ypos
   *          y coordinate of the text
   * @param size
   *          font point size of the text
   * @param text
   *          the text to be written
   * @param matrix
   *          the string representing the transformation matrix
   */
  public void writeTextWithMatrix(int xpos, int ypos, int size, String text, String matrix) {
    currentPage.writeText(xpos, ypos, size, text, matrix);
  }

  /**
   * Write line object
   * 
   * @param content
   */
  public void writeContent(String content) {
    currentPage.writeContent(content);
  }

  /**
   * Adds a font resource to the current page
   * 
   * @param subtype
   *          the font subtype
   * @param baseFont
   *          the base font name
   * @param encoding
   *          the font encoding
   */
  public void addFontResource(String subtype, String baseFont, String encoding) {
    // Affects the current page only.
    currentPage.addFont(subtype, baseFont, encoding);
  }

  /**
   * @return the page count
   */
  public int getPageCount() {
    return pageTree.getPageCount();
  }

  /**
   * Create the PDF document description as a text string.
   * 
   * @return the string representation of the PDF document
   */
  public String render() {
    // Write last page's text as well
    pageTree.writePages();
    return xrefTable.render();
  }

}
