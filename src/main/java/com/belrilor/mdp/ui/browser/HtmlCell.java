/*
 * Sizes and positions one table cell whose content is a singly linked list of Line objects.
 * calculateSize measures the lines plus padding. adjust then moves the cell to the spot and
 * minimum size the table assigns and realigns its content when the box grew. A cell with a
 * non-null target is a placeholder filling a slot covered by another cell's row or column span; it
 * holds no lines.
 */
package com.belrilor.mdp.ui.browser;

final class HtmlCell extends HtmlItem {
	/**
	 * Index in the row's cell list where this cell was added; HtmlTable.getRowSpan compares it to
	 * decide where row-span placeholders go in later rows.
	 */
	int rowPos;
	int cellpadding;
	int extra_padding;
	/**
	 * Content bounds before horizontal padding is added, set by calculateSize and moved along with
	 * the content.
	 */
	BrowserRect textRect;
	float colSpan = 1.0f, rowSpan = 1.0f;
	Line head, tail;
	HtmlCell target;
	boolean useWidth;
	/**
	 * Minimum content width, used only when above zero.
	 */
	int useFixedWidth;

	/**
	 * Placeholder constructor: HtmlRow passes useWidth true for row-span slots, which copy the
	 * target's width, and false for column-span slots, which are 1 wide.
	 */
	HtmlCell(HtmlCell target, boolean useWidth) {
		this.target = target;
		this.useWidth = useWidth;
		this.useFixedWidth = 0;
		this.cellpadding = target.cellpadding;
	}

	HtmlCell(HtmlTable table, float ypos, Line line, int cellpadding) {
		this.line = line;
		this.rect.y = ypos;
		this.color = 16777215; // white
		if (table.border > 0) {
			this.type = 20;
		} else {
			this.type = 8;
		}

		useFixedWidth = 0;
		this.cellpadding = cellpadding;
	}

	void addLine(Line line) {
		if (target != null) {
			// Placeholders hold no lines.
			throw new RuntimeException("You cannot add lines to a placeholder cell");
		}

		if (head == null) {
			tail = head = line;
		} else {
			tail.next = line;
			tail = line;
		}
		// Clearing next keeps the list ending at the newest line even if the line was linked
		// elsewhere before.
		line.next = null;
	}


	void calculateSize() {
		Line line;
		if (head != null) {
			line = head;
			// Starts with top and bottom padding per spanned row, e.g. cellpadding 2,
			// extra_padding 0, rowSpan 1 gives 4, then adds each line's height and keeps the
			// widest line's width.
			rect.height = rowSpan * ((cellpadding + extra_padding) << 1);

			while (line != null) {
				// Shifts each line right by extra_padding.
				line.adjustXPos(line.rect.x + extra_padding);
				rect.height += line.rect.height;
				if (line.rect.width > rect.width) {
					rect.width = line.rect.width;
				}

				line = line.next;
			}

			if (useFixedWidth > 0) {
				if (useFixedWidth > rect.width) {
					rect.width = useFixedWidth;
				}
			}

			// Snapshot taken before the horizontal padding is added, so textRect.width is the pure
			// content width that align compares against.
			textRect = new BrowserRect(rect);
			rect.width += colSpan * ((cellpadding + extra_padding) << 1);
		} else if (useWidth) {
			rect.width = target.rect.width;
		} else {
			rect.width = 1.0f;
		}

		return;
	}

	void adjustXPos(float xpos, boolean includeCell) {
		Line line;
		// With includeCell the whole box, its line and its content move by the same delta; without
		// it only the content moves, so that the first line starts at xpos.
		float deltaX = xpos - rect.x;
		if (includeCell) {
			rect.x += deltaX;
			if (this.line != null) {
				this.line.rect.x += deltaX;
			}
		}

		if (head != null) {
			line = head;

			if (!includeCell) {
				deltaX = xpos - head.rect.x;
			}

			while (line != null) {
				line.adjustXPos(line.rect.x + deltaX);
				line = line.next;
			}
		}

		if (textRect != null) {
			textRect.x += deltaX;
		}

	}

	void adjustYPos(float ypos, boolean includeCell) {
		Line line;
		float deltaY = ypos - rect.y;
		if (includeCell) {
			rect.y += deltaY;
			if (this.line != null) {
				this.line.rect.y += deltaY;
			}
		}

		if (head != null) {
			line = head;

			if (!includeCell) {
				deltaY = ypos - head.rect.y;
			}

			while (line != null) {
				line.adjustYPos(line.rect.y + deltaY);
				line = line.next;
			}
		}

		if (textRect != null) {
			textRect.y += deltaY;
		}

	}

	/**
	 * Only grows the box, never shrinks it, and realigns content only when it grew; the cell's own
	 * line is then set to the final box.
	 */
	void adjust(float xpos, float ypos, float width, float height, boolean includeCell) {
		if (target == null) {
			boolean info = false;

			if (rect.x != xpos) {
				this.adjustXPos(xpos, includeCell);
			}

			if (rect.y != ypos) {
				this.adjustYPos(ypos, includeCell);
			}

			if (rect.width < width) {
				this.rect.width = width;
				info = true;
			}

			if (rect.height < height) {
				this.rect.height = height;
				info = true;
			}

			if (info) {
				align();
			}

			this.line.rect.set(rect);
		} else {
			calculateSize();
		}
	}

	void align() {
		float hSpace, vSpace;

		if (head != null) {
			// Free room left after content and padding on both sides, e.g. width 100, content 60,
			// padding 2 gives 36; right alignment then starts the content at rect.x + 38.
			hSpace = rect.width - textRect.width - ((cellpadding + extra_padding) << 1);
			vSpace = rect.height - textRect.height - ((cellpadding + extra_padding) << 1);

			// horizontal alignment bits: 5 right, 4 center
			if (hSpace > 0) {
				if ((alignment & 7) == 5) {
					adjustXPos(rect.x + hSpace + cellpadding, false);
				} else if ((alignment & 7) == 4) {
					adjustXPos(rect.x + hSpace / 2 + cellpadding, false);
				}

			}

			// vertical alignment bits: 40 bottom, 32 middle
			if (vSpace > 0) {
				if ((alignment & 0x38) == 40) {
					adjustYPos(rect.y + vSpace + cellpadding, false);
				} else if ((alignment & 0x38) == 32) {
					adjustYPos(rect.y + vSpace / 2 + cellpadding, false);
				}

			}
		}
	}

	void alignLines() {
		Line line;
		float hSpace;
		// Line-by-line horizontal alignment used for placeholder cells; nothing is done when
		// alignment is 0 or its low three bits equal 6.
		if (alignment != 0) {
			if ((alignment & 7) != 6) {

				line = head;

				while (line != null) {
					hSpace = rect.width - line.rect.width - ((cellpadding + extra_padding) << 1);
					if (hSpace > 0) {
						if ((alignment & 7) == 5) {
							line.adjustXPos(line.rect.x + hSpace);
						} else if ((alignment & 7) == 4) {
							line.adjustXPos(line.rect.x + hSpace / 2 - cellpadding);
						}
					}

					line = line.next;
				}
			}
		}
	}
}
