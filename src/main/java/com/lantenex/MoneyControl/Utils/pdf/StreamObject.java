package com.lantenex.MoneyControl.Utils.pdf;

public class StreamObject extends PdfBaseObject {

  /**
   * Creates a stream object enclosed by the
   * stream-begin/end markers.
   */
  public StreamObject() {
    // Encloses the object's content between the stream and endstream keywords.
    setBeginMarker("stream", false, true);
    setEndMarker("endstream", false, true);
  }

}
