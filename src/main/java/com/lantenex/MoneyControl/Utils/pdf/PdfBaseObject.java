package com.lantenex.MoneyControl.Utils.pdf;

/**
 * A piece of PDF text: content enclosed by optional begin and end markers.
 */
public class PdfBaseObject {

  private String beginMarker = "";

  private String endMarker = "";

  private StringBuilder content = new StringBuilder();

  public PdfBaseObject() {
  }

  /**
   * Sets the marker written before the content, with optional line breaks around it.
   */
  public void setBeginMarker(String marker, boolean newLineBefore, boolean newLineAfter) {
    beginMarker = (newLineBefore ? "\n" : "") + marker + (newLineAfter ? "\n" : "");
  }

  /**
   * Sets the marker written after the content, with optional line breaks around it.
   */
  public void setEndMarker(String marker, boolean newLineBefore, boolean newLineAfter) {
    endMarker = (newLineBefore ? "\n" : "") + marker + (newLineAfter ? "\n" : "");
  }

  public void setContent(String text) {
    content = new StringBuilder(text);
  }

  public void addContent(String text) {
    content.append(text);
  }

  public String getContent() {
    return content.toString();
  }

  public String render() {
    return beginMarker + content + endMarker;
  }
}
