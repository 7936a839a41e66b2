/*
 * Builds a table one row at a time: createCell and addCell place cells into currentRow, and newRow
 * closes it. adjustTable then computes column widths and row heights and positions every cell.
 * spanRows is a queue of per-row lists: entry i holds cells whose row span still covers the row i
 * places after the current one. newRow drops the head, so entry 0 always describes the row being
 * built.
 */
package com.belrilor.mdp.ui.browser;

import java.util.Vector;

public final class HtmlTable extends HtmlItem {
	int colCount = 0;
	int cellpadding;
	int cellspacing;
	int border;
	Vector rows = new Vector();
	/**
	 * Each element is a Vector of HtmlCell waiting to be given placeholders in an upcoming row.
	 */
	Vector spanRows = new Vector();
	HtmlRow currentRow;
	HtmlCell currentCell;

	HtmlTable(float ypos, Line line, int border) {
		currentRow = new HtmlRow(this);
		this.line = line;
		this.border = border;
		this.cellpadding = 2;
		this.cellspacing = 2;
		this.rect.y = ypos;
		this.color = 16777215; // white
		this.type = 8;
	}

	HtmlCell createCell(float ypos, Line line) {
		currentCell = new HtmlCell(this, ypos, line, cellpadding);
		return currentCell;
	}

	/**
	 * Adds currentCell, the cell from the latest createCell call.
	 */
	void addCell(HtmlCell cell) {
		currentRow.addCell(currentCell);
	}

	/**
	 * Sizes the finished row, widens colCount if needed and advances the span queue; the returned
	 * bottom is where the next row can start.
	 */
	float newRow() {
		float ypos = currentRow.adjustRowPosition();

		rows.addElement(currentRow);
		if (colCount < currentRow.size()) {
			colCount = currentRow.size();
		}

		if (spanRows.size() > 0) {
			spanRows.removeElementAt(0);
		}
		currentRow = new HtmlRow(this);
		return ypos;
	}


	void adjustTable() {
		// Calc tables Col widths and row heights for current layout.
		float colWidths[] = new float[colCount];
		float rowHeights[] = new float[rows.size()];

		int i, j;
		int n;
		int cellCount;
		HtmlRow row;
		HtmlCell cell;
		float xpos, ypos = 0;
		int spacing;
		float x, y;
		float f, diff;
		int delta;

		// Initial widths and heights come only from real cells spanning one column or one row;
		// spanned cells are handled in the loop below.
		for (i = 0, n = rows.size(); i < n; i++) {
			row = (HtmlRow) rows.elementAt(i);

			for (j = 0, cellCount = row.size(); j < cellCount; j++) {
				cell = row.cellAt(j);

				if (cell.target == null) {
					if (colWidths[j] < cell.rect.width && cell.colSpan == 1.0f) {
						colWidths[j] = cell.rect.width;
					}

					if (rowHeights[i] < cell.rect.height && cell.rowSpan == 1.0f) {
						rowHeights[i] = cell.rect.height;
					}
				}
			}
		}

		// Set cell top and left to take padding into account
		for (i = 0, n = rows.size(); i < n; i++) {
			row = (HtmlRow) rows.elementAt(i);

			for (j = 0, cellCount = row.size(); j < cellCount; j++) {
				cell = row.cellAt(j);
				// Insets each cell's content by cellpadding from its current position.
				cell.adjustXPos(cellpadding + cell.rect.x, false);
				cell.adjustYPos(cellpadding + cell.rect.y, false);
			}
		}

		x = rect.x;
		y = rect.y;

		boolean info = true;

		// The extra unit offsets the minus one in each step, e.g. cellspacing 2 gives spacing 3,
		// so each column advances xpos by its width plus 2.
		spacing = cellspacing;
		if (spacing > 0) {
			spacing++;
		}

		// Position cells, growing spanned columns and rows until the layout settles
		while (info) {
			info = false;
			ypos = y + spacing + border - 1;

			for (i = 0, n = rows.size(); i < n; i++) {
				row = (HtmlRow) rows.elementAt(i);
				xpos = x + spacing + border - 1;

				// Adjust cells in the current row
				for (j = 0, cellCount = row.size(); j < cellCount; j++) {
					cell = row.cellAt(j);
					cell.adjust(xpos, ypos, colWidths[j], rowHeights[i], true);

					if (cell.colSpan > 1) {
						// Span width is the covered columns plus the gaps between them, e.g.
						// widths 40 and 50 with spacing 3 give 1 + 42 + 52 - 3 = 92.
						f = Math.min(colWidths.length, j + cell.colSpan);
						delta = 1;

						for (int k = j; k < f; k++) {
							delta += colWidths[k] + spacing - 1;
						}

						delta = delta - spacing;

						if (delta > cell.rect.width) {
							cell.rect.width = delta;
							cell.line.rect.width = delta;
							cell.align();
						} else if (delta < cell.rect.width) {
							// The shortfall is spread one unit at a time round-robin, e.g. a cell
							// 96 wide over 40 and 50 makes them 42 and 52, then the layout reruns.
							diff = cell.rect.width - delta;
							while (diff > 0) {
								for (int k = j; k < f && diff > 0; k++, diff--) {
									colWidths[k]++;
								}
							}
							info = true;
						}
					}

					if (cell.rowSpan > 1) {
						f = Math.min(rowHeights.length, i + cell.rowSpan);
						delta = 1;

						for (int k = i; k < f; k++) {
							delta += rowHeights[k] + spacing - 1;
						}

						delta = delta - spacing;

						if (delta > cell.rect.height) {
							cell.rect.height = delta;
							cell.line.rect.height = delta;
							cell.align();
						} else if (delta < cell.rect.height) {
							diff = cell.rect.height - delta;
							while (diff > 0) {
								for (int k = i; k < f && diff > 0; k++, diff--) {
									rowHeights[k]++;
								}
							}
							info = true;
						}
					}

					xpos += colWidths[j] - 1 + spacing;
				}

				if (xpos - rect.x > rect.width) {
					rect.width = xpos - rect.x;
				}

				ypos += rowHeights[i] - 1 + spacing;
			}
		}

		// Adds the border on the right and, below, on the bottom.
		rect.width += border;
		rect.height = ypos - rect.y + border;

		// Align the lines of placeholder cells.
		for (i = 0, n = rows.size(); i < n; i++) {
			row = (HtmlRow) rows.elementAt(i);

			for (j = 0, cellCount = row.size(); j < cellCount; j++) {
				cell = row.cellAt(j);

				// Only placeholders get per-line alignment here; real cells were aligned by
				// adjust.
				if (cell.target != null) {
					cell.alignLines();
				}
			}
		}

		line.rect.set(rect);
	}

	/**
	 * A cell spanning three rows is added to entries 1 and 2, creating empty lists as needed.
	 */
	void addRowSpan(HtmlCell cell) {
		for (int i = 1; i < cell.rowSpan; i++) {

			while (spanRows.size() <= i) {
				spanRows.addElement(new Vector());
			}
			Vector spanRow = (Vector) spanRows.elementAt(i);
			spanRow.addElement(cell);
		}
	}

	/**
	 * Takes out and returns the first pending span cell whose original column index is at or
	 * before rowPos; HtmlRow.addCell calls this repeatedly until it returns null.
	 */
	HtmlCell getRowSpan(int rowPos) {
		if (spanRows.size() > 0) {
			Vector spanRow = (Vector) spanRows.firstElement();

			HtmlCell cell;
			int n = spanRow.size();

			for (int i = 0; i < n; i++) {
				cell = (HtmlCell) spanRow.elementAt(i);

				if (cell.rowPos <= rowPos) {
					// remove from list
					spanRow.removeElementAt(i);
					return cell;
				}
			}
		}

		return null;
	}


	/**
	 * Moves the table box, then every cell in every row by the same offset.
	 */
	@Override
	public void translateX(float xOff) {
		super.translateX(xOff);

		int n = rows.size();
		HtmlRow row;

		for (int i = 0; i < n; i++) {
			row = (HtmlRow) rows.elementAt(i);
			row.translateX(xOff);
		}

	}

	@Override
	public void translateY(float yOff) {
		super.translateY(yOff);

		int n = rows.size();
		HtmlRow row;

		for (int i = 0; i < n; i++) {
			row = (HtmlRow) rows.elementAt(i);
			row.translateY(yOff);
		}
	}

	public int getBorder() {
		return border;
	}
}
