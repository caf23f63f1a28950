package com.lantenex.MoneyControl.Utils.pdf;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import com.lantenex.MoneyControl.R;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lays out an A4 portrait report from top to bottom with a y cursor that only moves down. A new
 * page starts whenever an element does not fit in the frame.
 */
public class PdfReport {

	/**
	 * Next free y position in PDF points. The origin is bottom-left, so adding content lowers this
	 * value, and ensureSpace keeps it above frameArea.bottom.
	 */
	private int cursorY;
	Rect frameArea;
	/**
	 * Gap the previous element asked for below itself. moveDown uses the larger of this and the
	 * new request, so neighbouring gaps merge instead of adding up.
	 */
	private int lastSpacing;
	PdfDocument document;
	/**
	 * Built as Rect(left, top, right, bottom) with top 842 above bottom 0, following the upward
	 * PDF y axis. Rect.height() is therefore negative, so only the edges are used.
	 */
	Rect pageBounds;
	Rect contentArea;
	Context context;

	/**
	 * These typefaces only measure text. The font the PDF actually shows is chosen separately by
	 * setFont with a base font name, so the measuring typeface should match the font set before
	 * drawing.
	 */
	Typeface regularFont = Typeface.create("Helvetica", Typeface.NORMAL);
	Typeface headerFont = Typeface.create("Helvetica", Typeface.NORMAL);
	Typeface footerFont = Typeface.create("Helvetica", Typeface.NORMAL);
	Typeface titleFont = Typeface.create("Helvetica", Typeface.BOLD);
	Typeface boldFont = Typeface.create("Helvetica", Typeface.BOLD);
	Typeface labelFont = Typeface.create("Helvetica", Typeface.NORMAL);
	Typeface valueFont = Typeface.create("Helvetica", Typeface.BOLD);
	Typeface tableFont = Typeface.create("Helvetica", Typeface.NORMAL);
	Typeface tableHeaderFont = Typeface.create("Helvetica", Typeface.BOLD);

	public PdfReport(Context context) {

		this.context = context;

		// max text height for headers and footers is always one text line
		float headerTextHeight = measureTextBlock("Testy", 10, headerFont).y;
		// The header band is one text line plus 3pt for the gap and the rule under it. The footer
		// band is built the same way.
		float headerHeight = headerTextHeight + 2 + 1;

		float footerTextHeight = measureTextBlock("Testy", 10, footerFont).y;
		float footerHeight = footerTextHeight + 2 + 1;

		// With the margins below, the content area spans x 60..545 and y 50..792. The frame starts
		// 25pt under the header band, e.g. at y 757 for a 10pt band, and ends 10pt above the
		// footer band.
		pageBounds = new Rect(0, 842, 595, 0);
		// A4 portrait 595 x 842
		// A4 landscape: 842 x 595

		// document margin: 60pt on the left, 50pt on the other sides
		contentArea = new Rect(pageBounds.left + 60, pageBounds.top - 50,
				pageBounds.right - 50, pageBounds.bottom + 50);
		// frame: below the header and above the footer
		frameArea = new Rect(contentArea.left, (int) (contentArea.top
				- headerHeight - 25f), contentArea.right,
				(int) (footerHeight + contentArea.bottom + 10f));

		// Must match the pageBounds size. The constructor already opens page 1, so drawHeader
		// decorates that page.
		document = new PdfDocument(595, 842);
		// drawHeader also puts cursorY at the frame top, so it must run after frameArea is set.
		drawHeader();
	}

	/**
	 * Measures a block of text handles multiple newlines
	 */
	private Point measureTextBlock(String s, float textSize, Typeface typeface) {
		// x is the widest line's advance width. y is the sum of the line heights plus 2pt and the
		// font leading between lines. A line's height is its ascent above the baseline only,
		// without descenders. Null or empty text gives (0, 0).
		Point p = null;

		if (s != null && s.length() != 0) {
			// String.split drops trailing empty strings, so a final newline adds no height. Inner
			// empty lines add only the gap.
			String[] lines = s.split("\n");
			String lineToMeasure = s;
			if (lines != null && lines.length > 0) {
				lineToMeasure = lines[0];
			}

			Paint pnt = new Paint();
			pnt.setTextSize(textSize);
			pnt.setTypeface(typeface);

			Rect bounds = new Rect();
			float advanceWidth = pnt.measureText(lineToMeasure);
			pnt.getTextBounds(lineToMeasure, 0, lineToMeasure.length(),
					bounds);
			p = new Point((int) advanceWidth, Math.abs(bounds.top));

			// handle multiple lines:
			if (lines != null) {
				Paint.FontMetrics fm = pnt.getFontMetrics();
				for (int i = 1; i < lines.length; i++) {

					// These lines contain no newline, so the recursion is one level deep. Example:
					// two 9pt lines with zero leading give y = 9 + 2 + 9 = 20. drawAlignedLines
					// steps upward by the same amount, so keep the two in step.
					Point pNext = measureTextBlock(lines[i], textSize, typeface);

					// horizontal extent is the maximum width of the lines:
					p.x = Math.max(p.x, pNext.x);
					// vertical extent is the sum of the line heights plus the line spacing
					p.y = (int) (p.y + (2 + fm.leading) + pNext.y);
				}
			}
		} else {
			p = new Point(0, 0);
		}

		return p;
	}

	/**
	 * wraps the Text with "\n"-chars if len(text) > width
	 * 
	 * @param text
	 *            the text to be wrapped
	 * @param width
	 *            the width in postscript points
	 * @return the wrapped text
	 */
	private String wrapText(String text, float width, float fontSize,
			Typeface font) {
		// Text that fits, or a single character, is returned unchanged. A break goes before the
		// last space that still fit, and that space is dropped. Without such a space, the line is
		// cut before the overflowing character. Example with every glyph at 6pt and width 20: "ab
		// cd" overflows at 'c' (24pt), so it yields "ab", skips the space and ends as "ab\ncd".
		// A line break already in the text starts the next line at zero width, so wrapped text
		// comes back unchanged when it is wrapped again.
		String retVal = "";

		if (text != null && text.length() > 0) {
			char[] chars = text.toCharArray();
			if (chars.length == 1) {
				retVal += chars[0];
			} else {
				int lastBreakableChar = -1;
				int lastBreak = -1;
				float sum = 0.0f;

				Paint p = new Paint();
				p.setTextSize(fontSize);
				p.setTypeface(font);

				float[] widths = new float[chars.length];
				for (int i = 0; i < chars.length; i++) {
					// Each glyph counts at 97% of its measured width, so a wrapped line can be up
					// to about 3% wider than width.
					widths[i] = 0.97f * p.measureText(chars, i, 1);
					sum += widths[i];
					if (chars[i] == '\n') {
						sum = 0;
						lastBreakableChar = -1;
					} else if (sum <= width) {
						// the sum of all chars doesn't exceed the width
						if (chars[i] == ' ') {
							// char is a space -> good candidate for line break
							lastBreakableChar = i;
						}
					} else {
						// the sum of all chars exceeds the width -> break necessary

						int breakPos = 0;
						if (lastBreakableChar != -1) {
							// last space -> break before it
							breakPos = lastBreakableChar - 1;
						} else {
							// no space -> break before the current char
							breakPos = i - 1;
						}

						// add the chars from lastBreak + 1 to breakPos chars and then
						// append "\n"
						if (retVal.length() > 0) {
							// note: empty lines will have no "\n"
							retVal += "\n";
						}
						for (int j = lastBreak + 1; j <= breakPos; ++j) {
							retVal += chars[j];
						}

						lastBreak = breakPos;
						if (lastBreakableChar == breakPos + 1) {
							// the space at the break is skipped
							lastBreak = breakPos + 1;
						}

						// reduce sum by the widths of all chars to the point of break
						sum = 0;
						// The new line's running width starts with the characters already carried
						// past the break.
						for (int j = lastBreak + 1; j <= i; ++j) {
							sum += widths[j];
						}

						lastBreakableChar = -1;
					}
				}

				if (retVal.length() > 0) {
					// note: empty lines will have no "\n"
					retVal += "\n";
				}

				// Add the chars from lastBreak to the end:
				for (int j = lastBreak + 1; j < chars.length; ++j) {
					retVal += chars[j];
				}
			}
		}

		return retVal;
	}

	private void drawHorizontalLine(int x1, int y, int x2) {
		// Sets a 1pt width and a solid dash pattern every time, then moveto, lineto and stroke.
		document.writeContent("1 w [] 0 d\n");
		document.writeContent(String.format(Locale.US, "%d %d m %d %d l S\n", x1,
				y, x2, y));
	}

	private void fillRect(int left, int y, int width, int height, int color) {
		setFillColor(color);
		// The PDF re operator takes the lower-left corner, so y is the bottom edge. The fill color
		// stays set afterwards.
		document.writeContent(String.format(Locale.US, "%d %d %d %d re f\n", left,
				y, width, height));
	}

	/**
	 * extracts the red,green and blue color fragments and converts them to float
	 * values to build a correct PDF color operator.
	 * 
	 * @param color
	 *            the full color value
	 * @param operator
	 *            the operator name ("rg","RG")
	 */
	private void writeColorOperator(int color, String operator) {
		// Reads 0xRRGGBB and ignores any higher byte. Locale.US keeps the decimal point that PDF
		// syntax needs. Example: 0xF2F2F2 gives 242/255 per channel, written as 0.95 0.95 0.95.
		document.writeContent(String.format(Locale.US, "%.2f %.2f %.2f %s\n",
				(float) ((color >> 16) & 0xFF) / 255.0,
				(float) ((color >> 8) & 0xFF) / 255f,
				(float) (color & 0xFF) / 255.0, operator));
	}

	/**
	 * Draws the table header of the currently active table
	 * 
	 * @param table
	 *            the table object
	 * @param ignoreHeight
	 *            do not use the first "ignoreHeight" points of space on the next
	 *            page
	 */
	private void drawTableHeader(ReportTable table, int ignoreHeight) {
		// Leaves at least 25pt above the header. The ensureSpace call inside moveDown may already
		// start a new page.
		moveDown(25);

		setFillBlack();
		setStrokeBlack();

		// pre-calculate text wrapping and determine the maximal text height of all
		// cells
		float maximalTextHeight = 0f;
		ArrayList<String> wrappedTexts = new ArrayList<String>();
		for (int i = 0; i < table.getHeaderCount(); ++i) {
			ReportColumn column = table.getHeader(i);
			float colWidth = frameArea.right - frameArea.left;
			colWidth *= column.widthFraction;
			// keep 5pt space on each side of the text
			// 5 is the minimal offset from the column borders for the text
			float maxTextWidth = colWidth - 2 * 5f;
			String wrappedText = wrapText(column.label, maxTextWidth, 12f,
					tableHeaderFont);
			wrappedTexts.add(wrappedText);
			Point textSize = measureTextBlock(wrappedText, 12f, tableHeaderFont);
			// The row is the tallest label plus 5pt padding above and below plus 2pt for the two
			// rules, so a 9pt label gives a 21pt row. ignoreHeight reserves room for the next row
			// so the header is not left alone at a page bottom.
			maximalTextHeight = Math.max(maximalTextHeight, textSize.y);
		}

		// add the maximum text height to the default cell height:
		// keep 5pt space on each side of the text
		float rowHeight = 5f * 2 + maximalTextHeight + 2f;

		// check if we have space on the page:
		// add "ignoreHeight" to the rowheight. We want to keep some empty space
		// e.g. under a table title on a new page
		ensureSpace((int) (ignoreHeight + rowHeight));

		// for the background, set all to black:
		setFillBlack();
		// Color and font are set after ensureSpace on purpose. A page break switches to a new
		// page's content stream, font resources belong to each page, and operators written earlier
		// stay on the old page.
		drawRuleAtCursor();

		// set Bold font:
		setFont("Helvetica-Bold");

		// keep 5pt space on the top of the text
		int y = cursorY - 1 // line width
				- 5 // space on top
				- (int) maximalTextHeight;
		// y is the baseline of each label's bottom line: the cursor minus the 1pt rule, 5pt
		// padding and the tallest label. Shorter labels therefore share the bottom baseline.
		int x = frameArea.left; // paint rect over full width
		for (int i = 0; i < table.getHeaderCount(); ++i) {
			ReportColumn column = table.getHeader(i);

			// calculate the table column width from the fraction, full width and
			// percentage
			int colWidth = frameArea.right - frameArea.left;
			// The compound assignment truncates to int, so column edges advance in whole points
			// and a few points may stay free at the frame's right.
			colWidth *= column.widthFraction;

			drawAlignedLines(wrappedTexts.get(i),
					PdfReport.Alignment.Center, y, x + 5, x + colWidth - 5, 12,
					tableHeaderFont);

			x += colWidth;
		}

		// make sure the text rect will be past the rectangle area:
		cursorY -= 2f + rowHeight - 1;
		// The cursor has dropped by the row height plus 1 before this rule. One more point below
		// it and lastSpacing 0 let the first row start directly underneath.
		drawRuleAtCursor();

		cursorY -= 1;
		lastSpacing = 0;
	}

	/**
	 * Draws multiline text with the given alignment
	 * 
	 * @param text
	 *            the text
	 * @param alignment
	 *            the alignment of the lines in the text
	 * @param start_y
	 *            the y-position of the last line; the lines above follow upwards
	 */
	private void drawAlignedLines(String text, Alignment alignment, int start_y,
			int min_x, int max_x, int textSize, Typeface font) {
		// start_y is the baseline of the bottom line. Each earlier line sits higher by its height
		// plus 2pt and the font leading, the same step measureTextBlock uses. The text is drawn as
		// given, without wrapping.
		if (text != null && text.length() > 0) {
			String[] lines = text.split("\n");

			// the leading is added to the line distance when writing multiple lines
			float defaultLeading = 0f;
			if (lines.length > 1) {
				Paint pnt = new Paint();
				pnt.setTextSize(textSize);
				pnt.setTypeface(font);
				defaultLeading = pnt.getFontMetrics().leading;
			}

			// Note: the lines are written in backwards order, from the bottom line
			// upwards.
			for (int i = lines.length - 1; i >= 0; --i) {
				String line = lines[i];
				Point p = measureTextBlock(line, textSize, font);
				int x = min_x;
				switch (alignment) {
					case Left:
						// nothing to change
						break;
					case Center:
						// Integer halves, so centering can be off by up to 1pt.
						x += (max_x - min_x) / 2 - p.x / 2;
						break;
					case Right:
						x = max_x - p.x;
						break;
				}

				// p.y is the text length on the y-axis (or height)
				// p.x is the text length on the x-axis (or width)

				// write and move cursor:
				document.writeText(x, start_y, textSize, line);
				// move up to the previous line.
				start_y += p.y + defaultLeading + 2;

			}
		}
	}

	/**
	 * Draws multiline text directly below the cursor
	 * 
	 * @param text
	 *            the text to be drawn
	 * @param alignment
	 *            the alignment of the text
	 * @param min_x
	 *            the minimum x-position of the text
	 * @param max_x
	 *            the maximum x-position of the text
	 * @param textSize
	 *            the text size
	 * @param font
	 *            the font type
	 */
	private void drawAlignedBlock(String text, Alignment alignment, int min_x,
			int max_x, int textSize, Typeface font) {
		if (text != null && text.length() > 0) {
			// Puts the bottom baseline the block's height below the cursor, so the top line starts
			// at cursorY. The cursor is not moved; callers do that.
			Point size = measureTextBlock(text, textSize, font);
			// draw from previous cursor position to the space required for the text:
			drawAlignedLines(text, alignment, cursorY - size.y, min_x, max_x, textSize,
					font);
		}
	}

	/**
	 * draws aligned text with the full frame width
	 * 
	 * @param text
	 *            the text to be drawn
	 * @param alignment
	 *            the alignment
	 * @param textSize
	 *            the fontsize
	 * @param font
	 *            the fontTypeface
	 */
	private void drawAlignedFullWidth(String text, Alignment alignment, int textSize,
			Typeface font) {
		drawAlignedBlock(text, alignment, frameArea.left, frameArea.right, textSize, font);
	}

	/**
	 * draws left aligned text with the full frame width
	 * 
	 * @param text
	 *            the text to be drawn
	 * @param textSize
	 *            the fontsize
	 * @param pnt
	 *            the fontTypeface
	 */
	private void drawLeftText(String text, int textSize, Typeface pnt) {
		drawAlignedBlock(text, Alignment.Left, frameArea.left, frameArea.right,
				textSize, pnt);
	}

	/**
	 * This method is used to calculate the height needed to draw the table values
	 */
	private float computeTableHeight(ReportTable table) {
		float valueRowHeight = 0;

		for (int i = 0; i < table.getValueCount(); ++i) {
			ReportColumn column = table.getValue(i);
			float colWidth = frameArea.right - frameArea.left;
			colWidth *= column.widthFraction;
			// keep 5pt space on each side of the text
			float maxTextWidth = colWidth - 2 * 5f;

			ReportCell cell = table.getValueCell(i);
			if (cell != null) {
				// we wrap the text to the allowed width
				cell.text = (cell.text != null ? cell.text : "");
				cell.text = wrapText(cell.text, maxTextWidth, 12f, tableHeaderFont);
				Point textSize = measureTextBlock(cell.text, 12f, tableHeaderFont);
				valueRowHeight = Math.max(valueRowHeight, textSize.y);
			}
		}

		// If no value cell has text, the height is a fixed 5pt. Otherwise it is the tallest text
		// plus 5pt padding on both sides and 2pt for the rules.
		if (valueRowHeight == 0) {
			valueRowHeight = 5f;
		} else {
			valueRowHeight += 2 * 5f + 2f;
		}
		return valueRowHeight;
	}

	/**
	 * Draws the report header
	 */
	private void drawHeader() {

		setStrokeBlack();
		setFillBlack();
		Point leftHeaderSize = measureTextBlock("MoneyControl", 10, headerFont);

		// Formatted with the device locale, unlike the PDF operators, which use Locale.US.
		String middleHeader = new SimpleDateFormat("dd.MM.yyyy",
				Locale.getDefault()).format(DateUtils.now());
		Point middleHeaderSize = measureTextBlock(middleHeader, 10, headerFont);

		int maxHeaderHeight = Math.max(leftHeaderSize.y, middleHeaderSize.y);

		setFillBlack();
		// Font resources belong to the current page, so each page registers Helvetica again.
		setFont("Helvetica");
		// draw left header
		document.writeText(
				contentArea.left + 0,
				contentArea.top - maxHeaderHeight,
				10,
				"MoneyControl"
		);

		// draw date header
		// note: text justified right aligned
		int xOffsetCenterHeader = contentArea.right - middleHeaderSize.x;
		document.writeText(
				xOffsetCenterHeader,
				contentArea.top - maxHeaderHeight,
				10,
				middleHeader
		);

		drawRuleAt(contentArea.top - maxHeaderHeight - 1 - 1);

		// write footer
		String footerText = String.format(Locale.getDefault(), "%s %d",
				context.getString(R.string.LOC_Report_PageNo),
				document.getPageCount());
		// The page count equals this page's number because the header is drawn right after the
		// page is created.
		Point p = measureTextBlock(footerText, 10, footerFont);

		// draw footer text
		// note: text justified right aligned
		setFont("Helvetica");
		// The footer baseline sits on the content bottom, and its rule goes 1pt above the text
		// height.
		document.writeText(contentArea.right - p.x,
				contentArea.bottom, 10, footerText);

		// draw line above footer text
		drawRuleAt(contentArea.bottom + p.y + 1);

		// positions the writing cursor at the top of the frame
		cursorY = frameArea.top;
		// Every page starts with the cursor at the frame top and no pending gap.
		lastSpacing = 0;

	}

	/**
	 * Draws a horizontal line at the given y-position in the frame's horizontal
	 * range
	 * 
	 * @param y
	 *            the y-position of the line
	 */
	private void drawRuleAt(int y) {
		drawHorizontalLine(frameArea.left, y, frameArea.right);
	}

	/**
	 * Draws a horizontal line at the cursor position in the frame's horizontal
	 * range
	 */
	private void drawRuleAtCursor() {
		drawHorizontalLine(frameArea.left, cursorY, frameArea.right);
	}

	/**
	 * Sets a new Type1 font with WinAnsiEncoding.
	 * 
	 * @param baseName
	 *            the base font name
	 */
	private void setFont(String baseName) {
		document.addFontResource("Type1", baseName, "WinAnsiEncoding");
	}

	/**
	 * Moves the cursor down by "spacing" pts
	 * 
	 * @param spacing
	 *            the size in pts how far to move down
	 */
	private void moveDown(int spacing) {
		// Gaps collapse: after an element that left 25pt, moveDown(15) moves 25pt, not 40. If the
		// gap alone reaches below the frame, a new page starts and the gap is dropped.
		cursorY -= Math.max(lastSpacing, spacing);
		ensureSpace(0);
	}

	/**
	 * draws the value row at the bottom of the passed table
	 * 
	 * @param table
	 *            the table object
	 */
	private void drawTable(ReportTable table) {

		// precalculate the table height
		int valueRowHeight = (int) computeTableHeight(table);

		// from the computed height, substract the top space for the text, the line
		// height, and the bottom space.
		int textHeight = valueRowHeight - 2 * 5 - 2;
		// An empty value list gets 5pt from computeTableHeight, which would give a text height of
		// -7, so 3pt is used instead.
		if (table.getValueCount() == 0) {
			// empty table -> use a minimal text height:
			textHeight = 3;
		}

		// see if we have space for the value row
		ensureSpace(valueRowHeight);

		// for background:
		setFillBlack();
		setStrokeBlack();

		drawRuleAtCursor();
		setFont("Helvetica-Bold");

		// keep 5pt space on the top of the text
		int y = cursorY - 1 // line width
				- 5 // space on top
				- textHeight;

		int x = frameArea.left; // paint rect over full width
		for (int i = 0; i < table.getValueCount(); ++i) {
			ReportColumn column = table.getValue(i);

			// calculate the table column width from the fraction, full width and
			// percentage
			int colWidth = frameArea.right - frameArea.left;
			colWidth *= column.widthFraction;

			// All cells use y as the baseline of their bottom line, so shorter cells line up at
			// the bottom.
			ReportCell cell = table.getValueCell(i);
			if (cell != null) {
				// set font color
				setFillColor(cell.color);
				setStrokeColor(cell.color);

				// draw the text
				// keep 5pt space on each side of the text
				drawAlignedLines(cell.text, column.alignment, y, x + 5, x + colWidth
						- 5, 12, tableHeaderFont);
			}
			x += colWidth;
		}

		// make sure the text rect will be left from the line area
		if (table.getValueCount() > 0) {
			// normal margins:
			cursorY = y - 5;
		} else {
			// Without values the cursor drops only the 3pt text height and the 1pt top rule.
			cursorY -= textHeight + 1;
		}

		// set back to black before drawing line
		setFillBlack();
		setStrokeBlack();
		drawRuleAtCursor();
		cursorY -= 1;
		// Forces at least 25pt before whatever follows the table.
		lastSpacing = 25;

	}

	/**
	 * Checks if the cursor is out of the frame bounds, and starts a new page when
	 * necessary
	 * 
	 * @param height
	 *            the requested space in pt below the cursor
	 * @return true if a page break was executed, false otherwise
	 */
	private boolean ensureSpace(int height) {
		// Space is measured downward from the cursor. After a break the cursor sits at the new
		// frame top; all callers ignore the return value.
		if (cursorY - height < frameArea.bottom) {
			startNewPage();
			return true;
		}
		return false;
	}

	/**
	 * set black as stroke color
	 */
	private void setStrokeBlack() {
		// Only the low 24 bits are read, so 0 is black.
		setStrokeColor(0);
	}

	/**
	 * set black as fill color
	 */
	private void setFillBlack() {
		setFillColor(0);
	}

	/**
	 * sets the color for line and line-stroke pattern
	 * 
	 * @param color
	 *            the color
	 */
	private void setStrokeColor(int color) {
		writeColorOperator(color, "RG");
	}

	/**
	 * sets the fill color for text and shape background
	 * 
	 * @param color
	 *            the color
	 */
	private void setFillColor(int color) {
		writeColorOperator(color, "rg");
	}

	/**
	 * Saves the PDF to the given file
	 * 
	 * @param targetFile
	 *            the file to write to
	 * @return the written file, or null on failure
	 */
	public File savePdf(File targetFile) {

		if (targetFile == null) {
			LogHelper.logChunked("PDFManager savePDF: targetFile is null");
			return null;
		}

		// Delete any file with the same name.
		try {
			if (targetFile.exists()) {
				LogHelper.logChunked("PDFManager savePDF: delete existing");
				targetFile.delete();
			}
			targetFile.createNewFile();

			// save the file to local system
			try {
				FileOutputStream streamToSavePdf = new FileOutputStream(targetFile);
				String pdf = this.document.render();
				// render() builds the full document text and is called only here. ISO-8859-1 maps
				// each char to one byte, and Java writes '?' for characters outside it.
				streamToSavePdf.write(pdf.getBytes("ISO-8859-1"));
				streamToSavePdf.close();
			} catch (Exception ex) {
				LogHelper.logChunked("PDFManager savePDF: inner exception: "
						+ ex.getMessage());
				return null;
			}

		} catch (Exception ex) {
			LogHelper.logChunked("PDFManager savePDF: outer exception: "
					+ ex.getMessage());
			return null;
		}

		// let the media scanner know about the new file
		MediaScannerConnection.scanFile(context,
				new String[] { targetFile.getAbsolutePath() },
				null,
				null
		);
		return targetFile;
	}

	/**
	 * Inserts a page break and makes sure that the header gets rendered on every
	 * page
	 */
	public void startNewPage() {
		document.startNewPage();
		// Every new page gets the header, the footer and a cursor reset.
		drawHeader();
	}

	/**
	 * Adds vertical space of "spacing" pts to the document
	 * 
	 * @param spacing
	 *            the space in pts
	 */
	public void addSpacing(int spacing) {
		moveDown(spacing);
	}

	/**
	 * Adds a table to the report
	 * 
	 * @param table
	 *            the table object
	 */
	public void addTable(ReportTable table) {
		// Without sections, only the header and the value row are drawn.
		if (table.getSectionCount() == 0) {
			drawTableHeader(table, 0);

			drawTable(table);
		} else {
			// Each section is one row. The first, third and other odd rows get a light gray
			// stripe.
			boolean isOddSection = true;
			for (int s = 0; s < table.getSectionCount(); ++s) {

				// pre-calculate text wrapping and determine the maximal text height of
				// all cells
				ArrayList<Float> textHeights = new ArrayList<Float>();
				float maximalTextHeight = 0f;
				for (int i = 0; i < table.getHeaderCount(); ++i) {
					ReportColumn column = table.getHeader(i);
					float colWidth = frameArea.right - frameArea.left;
					colWidth *= column.widthFraction;
					// keep 5pt space on each side of the text
					float maxTextWidth = colWidth - 2 * 5f;
					ReportCell cell = table.getCell(s, i);
					if (cell != null) {
						cell.text = (cell.text != null ? cell.text : "");
						// Row text is wrapped in place at 10pt to the column width minus 5pt
						// padding per side.
						cell.text = wrapText(cell.text, maxTextWidth, 10f, tableFont);
						Point textSize = measureTextBlock(cell.text, 10f, tableFont);
						textHeights.add((float) textSize.y);
						maximalTextHeight = Math.max(maximalTextHeight, textSize.y);
					} else {
						// keeps textHeights indexed by column
						textHeights.add(0f);
					}
				}

				// calculate the row height from the maximum text height
				// keep 5pt on each side of the text
				int rowHeight = (int) (5f * 2 + maximalTextHeight);

				// With a single section only this branch runs, so no room is reserved for the
				// value row here; drawTable checks that space itself.
				if (s == 0) {
					// for the first section: draw the table header
					// add "rowHeight" to keep space for the first row below the header
					drawTableHeader(table, rowHeight);

				} else if (s == table.getSectionCount() - 1) {

					// for the last section: keep space for the value row as well
					int valueRowHeight = (int) computeTableHeight(table);
					// Keeps the last row and the value row on one page. Middle rows may move to a
					// new page, where the table header is not repeated.
					ensureSpace(rowHeight + valueRowHeight);
				} else {
					// for middle section: check if we have space on the page
					ensureSpace(rowHeight);
				}

				// marker for the table-left-edge
				int borderLineX = frameArea.left;

				// fill row with the background color every 2nd row:
				if (isOddSection) {
					fillRect(frameArea.left, cursorY - rowHeight, frameArea.right
									- frameArea.left, rowHeight,
							0xF2F2F2);
					setFillColor(0xF2F2F2);
				}
				// now toggle
				isOddSection = !isOddSection;
				// write text
				int y = cursorY - 5
						- (int) maximalTextHeight;
				// Set after ensureSpace because a page break needs the font registered on the new
				// page.
				setFont("Helvetica");

				borderLineX = frameArea.left; // paint rect over full width
				for (int i = 0; i < table.getHeaderCount(); ++i) {
					ReportColumn column = table.getHeader(i);

					// calculate the table column width from the fraction, full width and
					// percentage
					float colWidth = frameArea.right - frameArea.left;
					// A 1pt white bar just right of each column edge separates the cells over the
					// gray stripe.
					colWidth *= column.widthFraction;

					// draw border line betweeen cells (left border):
					fillRect(
							(int) (borderLineX + colWidth + 1), cursorY
									- rowHeight, 1, rowHeight, 0xFFFFFF);

					// draw text
					ReportCell cell = table.getCell(s, i);
					// yOffset raises shorter cells so all first lines align. With the tallest cell
					// at 20pt and this one at 9pt, the bottom baseline moves 11pt up.
					if (cell != null) {
						// vertical offset to align the first lines of all cells:
						int yOffset = i < textHeights.size() ? ((int) maximalTextHeight
								- textHeights.get(i).intValue())
								: 0;

						// set font color
						setFillColor(cell.color);
						setStrokeColor(cell.color);

						// write text
						drawAlignedLines(
								cell.text,
								column.alignment, y + yOffset,
								(borderLineX + 5), (int) (borderLineX + colWidth - 5), 10, tableFont);

					}

					borderLineX += colWidth;
				}

				// make sure the text rect will be left from the line area
				cursorY -= rowHeight;
			}
			// for the last row, draw the line below:
			drawTable(table);
		}
	}

	/**
	 * Adds a section title (a large, bold and centered text)
	 * 
	 * @param title
	 *            the section title text
	 */
	public void addSectionTitle(String title) {
		moveDown(20);
		Point p = measureTextBlock(title, 20, titleFont);
		// The title is not wrapped. Afterwards the cursor drops by its height plus 2pt, and
		// lastSpacing 20 keeps at least 20pt below it.
		ensureSpace(p.y);

		setStrokeBlack();
		setFillBlack();
		setFont("Helvetica-Bold");
		drawAlignedFullWidth(title, Alignment.Center, 20, titleFont);

		cursorY -= 2 + p.y;
		lastSpacing = 20;
	}

	/**
	 * Adds a part of regular text
	 * 
	 * @param description
	 *            the text to be passed
	 * @param color
	 *            the font color
	 */
	public void addColoredParagraph(String description, int color) {
		// Null or empty text adds nothing, not even spacing.
		if (description != null && description.length() > 0) {
			moveDown(15);

			setFillColor(color);
			setStrokeColor(color);
			setFont("Helvetica");
			String wrappedText = wrapText(description, frameArea.right
					- frameArea.left, 10f, regularFont);
			Point size = measureTextBlock(wrappedText, 10f, regularFont);
			ensureSpace(size.y);
			drawLeftText(wrappedText, 10, regularFont);

			cursorY -= size.y;
			lastSpacing = 15;
		}
	}

	/**
	 * Adds a key-value pair
	 * 
	 * @param key
	 *            the key part
	 * @param value
	 *            the value part
	 */
	public void addKeyValue(String key, String value) {
		addKeyValueColored(key, value, 0);
	}

	/**
	 * Adds a key-value pair, both left aligned on the same line
	 * 
	 * @param key
	 *            the key part
	 * @param value
	 *            the value part
	 * @param valueColor
	 *            color of the value part
	 */
	public void addKeyValueColored(String key, String value, int valueColor) {
		// Applies only the gap left by the previous element, or starts a page if the cursor is
		// below the frame.
		moveDown(0);

		Point keySize = measureTextBlock(key, 10f, labelFont);
		Point valueSize = measureTextBlock(value, 10f, valueFont);

		// using max height, key and value share the same line
		int maxHeight = Math.max(keySize.y, valueSize.y);
		ensureSpace(maxHeight);

		int y = cursorY - maxHeight;
		setFillBlack();
		setStrokeBlack();
		setFont("Helvetica");

		drawAlignedLines(key, Alignment.Left, y, frameArea.left,
				frameArea.right, 10, labelFont);

		setFillColor(valueColor);
		setStrokeColor(valueColor);
		setFont("Helvetica-Bold");
		// Values start 90pt right of the frame edge on the key's baseline; the key is not wrapped.
		int valueXOffset = 90;
		drawAlignedLines(value, Alignment.Left, y, frameArea.left + valueXOffset,
				frameArea.right, 10, valueFont);

		cursorY -= maxHeight + 2;
		// The next row's moveDown(0) adds these 2pt again. A 7pt row moves the cursor 9pt, then
		// 2pt more, so rows are 11pt apart.
		lastSpacing = 2;

	}

	/**
	 * Left: Align to the left side <br/>
	 * Center: Align to the horizontal center <br/>
	 * Right: Align to the right
	 */
	public static enum Alignment {
		Left, Center, Right
	};
}
