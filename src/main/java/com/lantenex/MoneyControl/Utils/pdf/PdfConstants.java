package com.lantenex.MoneyControl.Utils.pdf;

/**
 * Holds static fields shared by every document in the process, so changing one affects all later
 * output. The ISO-8859-1 charset matches the encoding savePdf uses when writing the bytes.
 */
public class PdfConstants {

  /**
   * Whether streams are compressed.
   */
  static public boolean compressed = false;

  /**
   * Specifies the number of bits per color component.
   */
  static public int bitsPerComponent = 8;

  /**
   * Specifies the color space.
   */
  static public String colorSpace = "/DeviceRGB";

  /**
   * Specifies various attributes of the font or CID character set
   */
  static public int defaultFlags = 0;

  /**
   * The charset used for the PDF output
   */
  static public String charsetName = "ISO-8859-1";

  /**
   * Object identifier counter.
   */
  private static int    nextObjectId = 0;

  /**
   * A PdfObject associated with this object
   */
  private PdfObject     value;

  /**
   * Text string used to refer to this object in a PDF
   */
  private String        key;

  /**
   * Renders the text key and the object as a string: the key, a space,
   * and the object's reference.
   * 
   * @return A string rendering of this fragment;
   */
  public String render() {
    return key + " " + value.getReference();
  }
}
