package com.lantenex.MoneyControl.Utils.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The body of a PDF document: its indirect objects and the cross-reference table that locates
 * them. The first object added is the document catalog (the trailer's root).
 */
public class XrefTable {

  private final List<PdfObject> objects = new ArrayList<PdfObject>();

  private int lastId = 0;

  /**
   * Creates an object with the next free object number. It is written only once added.
   */
  public PdfObject createObject() {
    return new PdfObject(++lastId);
  }

  public void addObject(PdfObject object) {
    if (!objects.contains(object))
      objects.add(object);
  }

  /**
   * Writes the header, every object, the cross-reference table and the trailer. The offsets
   * count characters, which are bytes in the single-byte charset the document is saved with.
   */
  public String render() {
    List<PdfObject> sorted = new ArrayList<PdfObject>(objects);
    Collections.sort(sorted, new Comparator<PdfObject>() {
      @Override
      public int compare(PdfObject a, PdfObject b) {
        return a.getId() - b.getId();
      }
    });
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[lastId + 1];
    for (PdfObject object : sorted) {
      offsets[object.getId()] = pdf.length();
      pdf.append(object.render());
    }
    int xrefOffset = pdf.length();
    pdf.append("xref\n0 ").append(lastId + 1).append("\n0000000000 65535 f \n");
    for (int id = 1; id <= lastId; id++)
      pdf.append(String.format("%010d %05d %s \n", offsets[id], offsets[id] == 0 ? 65535 : 0, offsets[id] == 0 ? "f" : "n"));
    pdf.append("trailer\n<<\n  /Size ").append(lastId + 1);
    if (!sorted.isEmpty())
      pdf.append("\n  /Root ").append(sorted.get(0).getReference());
    pdf.append("\n>>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
    return pdf.toString();
  }
}
