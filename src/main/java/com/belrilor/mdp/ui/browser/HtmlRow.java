/*
 * Holds the cells of one table row and inserts placeholder cells so that column indexes line up
 * across rows. Before each real cell it fills slots still covered by row spans from earlier rows.
 * After the cell it adds one placeholder for each extra column the cell spans.
 */
package com.belrilor.mdp.ui.browser;

import java.util.Vector;

final class HtmlRow {
	int color;
	int alignment;
	float y2pos;
	Vector cells = new Vector();
	HtmlTable table;

	HtmlRow(HtmlTable table) {
		this.table = table;
	}

	void addCell(HtmlCell cell) {
		// Repeats until no pending row span claims the next slot, so several stacked spans are all
		// filled before the new cell.
		HtmlCell span = table.getRowSpan(cells.size());
		while (span != null) {
			cells.addElement(new HtmlCell(span, true));
			addColSpan(span);
			span = table.getRowSpan(cells.size());
		}
		cell.rowPos = cells.size();
		cells.addElement(cell);
		addColSpan(cell);
		// Registers the cell so later rows reserve its slot for the rest of its row span.
		table.addRowSpan(cell);
	}


	void addColSpan(HtmlCell cell) {
		for (int i = 1; i < cell.colSpan; i++) {
			cells.addElement(new HtmlCell(cell, false));
		}
	}

	/**
	 * Sizes every cell; only cells spanning a single row raise the row bottom, and the value
	 * returned is one less than that bottom.
	 */
	float adjustRowPosition() {
		int n = cells.size();
		HtmlCell cell;

		for (int i = 0; i < n; i++) {
			cell = (HtmlCell) cells.elementAt(i);
			cell.calculateSize();
			if (cell.rect.Y2() > y2pos) {
				if (cell.rowSpan == 1.0f) {
					y2pos = cell.rect.Y2();
				}
			}
		}
		return (y2pos - 1);
	}

	HtmlCell cellAt(int pos) {
		return (HtmlCell) cells.elementAt(pos);

	}

	int size() {
		return cells.size();
	}

	void translateX(float xOff) {
		int n = cells.size();
		HtmlCell cell;

		for (int i = 0; i < n; i++) {
			cell = (HtmlCell) cells.elementAt(i);
			cell.adjustXPos(cell.rect.x + xOff, true);
		}

	}

	void translateY(float yOff) {
		int n = cells.size();
		HtmlCell cell;

		for (int i = 0; i < n; i++) {
			cell = (HtmlCell) cells.elementAt(i);
			cell.adjustYPos(cell.rect.y + yOff, true);
		}
	}

}
