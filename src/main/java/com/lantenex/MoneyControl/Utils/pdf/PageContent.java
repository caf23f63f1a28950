package com.lantenex.MoneyControl.Utils.pdf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One page: its page object, its content stream and the fonts it uses.
 */
public class PageContent {

  private final XrefTable xrefTable;

  private final PdfObject parent;

  private final PdfObject pageObject;

  private final PdfObject contentObject;

  private final StreamObject stream = new StreamObject();

  /** Font resource name ("/F1") to font object, in the order they were added. */
  private final Map<String, PdfObject> fonts = new LinkedHashMap<String, PdfObject>();

  /** Base font name to resource name. */
  private final Map<String, String> fontNames = new LinkedHashMap<String, String>();

  private String currentFont;

  public PageContent(XrefTable xrefTable, PdfObject parent) {
    this.xrefTable = xrefTable;
    this.parent = parent;
    pageObject = xrefTable.createObject();
    contentObject = xrefTable.createObject();
    contentObject.setStream(stream);
    xrefTable.addObject(contentObject);
  }

  public PdfObject getObject() {
    return pageObject;
  }

  /**
   * Adds a font resource to this page (once per base font) and makes it the current font.
   */
  public void addFont(String subtype, String baseFont, String encoding) {
    currentFont = fontNames.get(baseFont);
    if (currentFont == null) {
      PdfObject font = xrefTable.createObject();
      font.setContent("  /Type /Font\n  /Subtype /" + subtype + "\n  /BaseFont /" + baseFont
          + "\n  /Encoding /" + encoding + "\n");
      xrefTable.addObject(font);
      currentFont = "/F" + (fonts.size() + 1);
      fonts.put(currentFont, font);
      fontNames.put(baseFont, currentFont);
    }
  }

  /**
   * Writes a text object in the current font at the given position.
   */
  public void writeText(int xpos, int ypos, int size, String text, String matrix) {
    if (currentFont == null)
      addFont("Type1", "Helvetica", "WinAnsiEncoding");
    // The document is saved one byte per char (ISO-8859-1), so a character beyond it becomes one
    // '?' here; a surrogate pair left as two chars would shift the cross-reference offsets.
    StringBuilder escaped = new StringBuilder();
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      int c = text.codePointAt(i);
      if (c == '\\' || c == '(' || c == ')')
        escaped.append('\\');
      escaped.append(c > 0xFF ? '?' : (char) c);
    }
    stream.addContent("BT\n" + currentFont + " " + size + " Tf\n" + matrix + " " + xpos + " " + ypos
        + " Tm\n(" + escaped + ") Tj\nET\n");
  }

  /**
   * Writes raw content operators.
   */
  public void writeContent(String content) {
    stream.addContent(content);
  }

  /**
   * Writes the page dictionary and the content stream's length.
   */
  void write() {
    StringBuilder fontList = new StringBuilder();
    for (Map.Entry<String, PdfObject> font : fonts.entrySet())
      fontList.append(font.getKey()).append(' ').append(font.getValue().getReference()).append(' ');
    pageObject.setContent("  /Type /Page\n  /Parent " + parent.getReference() + "\n  /Resources << /Font << "
        + fontList + ">> >>\n  /Contents " + contentObject.getReference() + "\n");
    contentObject.setContent("  /Length " + stream.getContent().length() + "\n");
  }
}
