package com.lantenex.MoneyControl.Utils.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The document's pages object and the pages under it, all of one size.
 */
public class PageTree {

  private final XrefTable xrefTable;

  private final PdfObject pagesObject;

  private final List<PageContent> pages = new ArrayList<PageContent>();

  private final int width;

  private final int height;

  public PageTree(XrefTable xrefTable, int width, int height) {
    this.xrefTable = xrefTable;
    this.width = width;
    this.height = height;
    pagesObject = xrefTable.createObject();
  }

  public PdfObject getPagesObject() {
    return pagesObject;
  }

  /**
   * Creates a page under this tree. Its content stream is registered here; the caller registers
   * the page object itself.
   */
  public PageContent createPage() {
    PageContent page = new PageContent(xrefTable, pagesObject);
    pages.add(page);
    return page;
  }

  /**
   * Writes the pages object and every page's dictionary and content stream.
   */
  public void writePages() {
    StringBuilder kids = new StringBuilder();
    for (PageContent page : pages) {
      page.write();
      kids.append(page.getObject().getReference()).append(' ');
    }
    pagesObject.setContent("  /Type /Pages\n  /Kids [ " + kids + "]\n  /Count " + pages.size()
        + "\n  /MediaBox [0 0 " + width + " " + height + "]\n");
  }

  public int getPageCount() {
    return pages.size();
  }
}
