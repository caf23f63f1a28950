package com.lantenex.MoneyControl.Utils.pdf;

/**
 * An indirect PDF object: "id 0 obj << content >> [stream] endobj".
 */
public class PdfObject extends PdfBaseObject {

  private final int id;

  private StreamObject stream;

  public PdfObject(int id) {
    this.id = id;
    setBeginMarker(id + " 0 obj\n<<", false, true);
    setEndMarker(">>", false, true);
  }

  public int getId() {
    return id;
  }

  /**
   * @return the text that refers to this object, e.g. "3 0 R"
   */
  public String getReference() {
    return id + " 0 R";
  }

  /**
   * Attaches a stream that is written after the object's dictionary.
   */
  public void setStream(StreamObject stream) {
    this.stream = stream;
  }

  @Override
  public String render() {
    return super.render() + (stream != null ? stream.render() : "") + "endobj\n";
  }
}
