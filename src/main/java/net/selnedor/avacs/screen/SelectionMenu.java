package net.selnedor.avacs.screen;

import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.TextUtil;

/**
 * A menu panel for choosing between selections
 */
public class SelectionMenu extends MenuPanel {
	int[] rowHeights;
	AnimatedSprite[] icons;
	String[][] cells;
	boolean[] highlighted;

	int anchor = 0;
	int columns = 1;
	int column1Width = 0;
	int column2Width = 0;
	int column3Width = 0;
	/** Character used to mark highlighted items */
	char highlightMarker = '_';

	int totalHeight;

	@Override
	public void relayout() {
		String[] rows = new String[0];
		if (label != null && label.length() > 0) {
			rows = TextUtil.split(label, itemSeparator);
		}

		// columnCount and the new arrays are sized before any row is parsed, so a row that throws
		// partway leaves the earlier rows filled and the later ones null.
		columnCount = rows.length;
		/* reset the selection to the first item if it is out of range */
		if (selectedCol >= columnCount) {
			selectedCol = 0;
			scrollOffset[0] = 0;
		}

		cells = new String[columnCount][4];
		icons = new AnimatedSprite[columnCount];
		rowHeights = new int[columnCount];
		highlighted = new boolean[columnCount];
		int rowsHeight = 0;

		// Each row is split on pairSeparator into 3, 4 or 5 fields: field 0 is an id, field 1 is
		// the label, and the last field is the icon name. A 4-field row adds one text column and a
		// 5-field row adds two. A row with fewer than 3 fields throws on the indexing below.
		for (int c = 0; c < columnCount; c++) {
			/* split the row into columns */
			String[] select = TextUtil.split(rows[c], pairSeparator);

			// columns keeps the count of the last row only, so the width code below assumes every
			// row has the same shape.
			columns = select.length;

			/* set the first column's text */
			cells[c][0] = select[0];

			/* set the next column's text */
			cells[c][1] = select[1];
			/* see if we have to highlight this item */
			if (cells[c][1].length() > 0 && cells[c][1].charAt(0) == highlightMarker) {
				highlighted[c] = true;
				// The marker character is removed before unescaping, so an escaped marker at the
				// start of the label is not taken as a highlight.
				cells[c][1] = cells[c][1].substring(1);
			} else {
				highlighted[c] = false;
			}
			/* now convert special character codes to normal characters */
			cells[c][1] = TextUtil.unescape(cells[c][1], escapeChar);

			if (columns == 4) {
				/* set the next column's text */
				cells[c][2] = TextUtil.unescape(select[2], escapeChar);
				/* load the next column's icon */
				icons[c] = AnimatedSprite.load(select[3]);
			} else if (columns == 5) {
				/* set the next column's text */
				cells[c][2] = TextUtil.unescape(select[2], escapeChar);
				/* set the next column's text */
				cells[c][3] = TextUtil.unescape(select[3], escapeChar);
				/* load the next column's icon */
				icons[c] = AnimatedSprite.load(select[4]);
			} else {
				/* load this row's icon */
				icons[c] = AnimatedSprite.load(select[2]);
			}

			/* tally the height needed for this row */
			rowHeights[c] = (textHeight + 1);
			// A row's height is textHeight + 1, or the icon frame height + 1 when that is taller.
			// For example, textHeight 12 with a 16 px icon gives 17.
			if (icons[c] != null && icons[c].getFrameHeight() > rowHeights[c])
				rowHeights[c] = (icons[c].getFrameHeight() + 1);
			/* increase the total height required */
			rowsHeight += rowHeights[c];
		}
		/* set the required height */
		totalHeight = rowsHeight;

		/* determine the column widths */
		column1Width = panelWidth - 8;
		// columns that an earlier layout had and these rows lack go back to 0
		column2Width = 0;
		column3Width = 0;

		// These provisional widths split the inner width (panelWidth minus 8 for the borders) as
		// 2/3 and 1/3. With panelWidth 128 this gives 80 and 40. When visible, the measured widths
		// below replace them.
		if (columns == 4) {
			column1Width = (panelWidth - 8) * 2 / 3;
			column2Width = (panelWidth - 8) / 3;
		}
		// The five-field split is 1/2, 1/4 and 1/4. With panelWidth 128 this gives 60, 30 and 30.
		if (columns == 5) {
			column1Width = (panelWidth - 8) / 2;
			column2Width = (panelWidth - 8) / 4;
			column3Width = (panelWidth - 8) / 4;
		}

		/* do we need to redo the panel layout? */
		if (visible) {
			/* we've got layout in our grasp now so let's figure out our height */
			int endHeight = 1 + titleHeight + 10;
			/* add the height needed for the selection rows */
			endHeight += rowsHeight;

			// Leaves room for the bottom action bar, textHeight + 4, whenever a first action
			// exists.
			if (firstAction != 0)
				endHeight += textHeight + 4;
			/* if our chosen height is too big revert */
			if (endHeight > panelHeight) {
				// Growing back to the saved height first lets a relayout enlarge a panel that an
				// earlier, shorter list shrank. It re-centres by moving panelY up half the
				// difference.
				panelY -= (panelHeightCopy - panelHeight) / 2;
				panelHeight = panelHeightCopy;
			}

			/* layout the panel to the smaller height */
			if (panelHeight > endHeight) {
				// Shrinking by the surplus and moving down half of it keeps the panel centred
				// vertically.
				panelY += (panelHeight - endHeight) / 2;
				panelHeight = endHeight;
			}

			/* now get the required width based on the text split into columns */
			int secondWidth = 0;
			int thirdWidth = 0;
			int firstWidth = 0;
			for (int r = 0; r < columnCount; r++) {
				/* accumulate the width of the first column */
				int cell1Width = ChatLayout.measureTextWidth(paint, cells[r][1]) + 3;
				/* accumulate into the the first column width if we have an icon */
				if (icons[r] != null)
					cell1Width += icons[r].getFrameWidth();
				/* is this our widest item? */
				if (cell1Width > firstWidth)
					firstWidth = cell1Width;

				/* accumulate the width of the second column */
				if (column2Width > 0) {
					// The label is padded by 3 plus any icon width, and the other columns by 2.
					int cell2Width = ChatLayout.measureTextWidth(paint, cells[r][2]) + 2;
					/* is this our widest? */
					if (cell2Width > secondWidth)
						secondWidth = cell2Width;
				}

				/* accumulate the width of the third column */
				if (column3Width > 0) {
					int cell3Width = ChatLayout.measureTextWidth(paint, cells[r][3]) + 2;
					/* is this our widest? */
					if (cell3Width > thirdWidth)
						thirdWidth = cell3Width;
				}
			}

			/*
			 * will the three columns fit across the panel or do we have to shorten
			 * Columns?
			 */
			int columnMax = firstWidth + secondWidth + thirdWidth;
			/* adjust for margins and borders */
			columnMax += 10;
			/* the bottom bar may need more width than the columns */
			int newWidth = ChatLayout.measureBubbleWidth(paint, secondAction, caption, hint);
			/* is it bigger? */
			if (newWidth > columnMax)
				columnMax = newWidth;

			/* layout the panel to the smaller width */
			if (panelWidth > columnMax) {
				// The panel only ever narrows here, centred by moving panelX half the surplus.
				// Growing back relies on updateBounds in onStateChanged.
				panelX += (panelWidth - columnMax) / 2;
				panelWidth = columnMax;
			}

			/* figure out the size of the three columns */
			int innerWidth = panelWidth - 8;
			column1Width = innerWidth;
			if (columns == 4) {
				// When both columns do not fit, the one that fits within 2/3 of the inner width
				// keeps its natural width and the other takes the rest. If neither fits, each gets
				// half. For example, with inner width 120, first 70 and second 90, column 1 gets
				// 70 and column 2 gets 50.
				if (firstWidth + secondWidth > innerWidth) {
					if (firstWidth <= innerWidth * 2 / 3) {
						column1Width = firstWidth;
						column2Width = innerWidth - firstWidth;
					} else if (secondWidth <= innerWidth * 2 / 3) {
						column1Width = innerWidth - secondWidth;
						column2Width = secondWidth;
					} else {
						column1Width = innerWidth / 2;
						column2Width = innerWidth / 2;
					}
				} else {
					/* column's fit just fine with their text */
					column1Width = firstWidth;
					column2Width = secondWidth;
				}

				/* should we make the first column bigger */
				if (column2Width + column1Width < innerWidth) {
					// Any spare width goes to the first column, so the columns always span the
					// whole inner width.
					column1Width = innerWidth - column2Width;
				}
			}
			if (columns == 5) {
				if (firstWidth + secondWidth + thirdWidth > innerWidth) {
					// Column 1 is capped at half the inner width, and columns 2 and 3 then share
					// what remains using the same 2/3 rule as the four-field case.
					if (firstWidth <= innerWidth / 2) {
						column1Width = firstWidth;
					} else {
						column1Width = innerWidth / 2;
					}
					if (secondWidth + thirdWidth <= innerWidth - column1Width) {
						column2Width = secondWidth;
						column3Width = thirdWidth;
					} else {
						/*
						 * check available space after the column 1 re-adjust
						 */
						int availableWidth = innerWidth - column1Width;
						if (secondWidth <= availableWidth * 2 / 3) {
							column2Width = secondWidth;
							column3Width = availableWidth - secondWidth;
						} else if (thirdWidth <= availableWidth * 2 / 3) {
							column2Width = availableWidth - thirdWidth;
							column3Width = thirdWidth;
						} else {
							column2Width = availableWidth / 2;
							column3Width = availableWidth / 2;
						}
					}
				} else {
					/* column's fit just fine with their text */
					column1Width = firstWidth;
					column2Width = secondWidth;
					column3Width = thirdWidth;
				}
				/* should we make the first column bigger */
				if (column3Width + column2Width + column1Width < innerWidth) {
					// Any spare width again goes to column 1, so the three columns total
					// innerWidth.
					column1Width = innerWidth - column2Width - column3Width;
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas2 g) {
		/* draw the title area */
		softKeyBounds = ChatLayout.layoutButtons(
				titleBlock,
				g,
				panelX,
				panelY,
				panelWidth,
				panelHeight,
				paint,
				textHeight, titleHeight, title,
				colorSets[7][frameIndex], colorSets[6][frameIndex],
				colorSets[0][frameIndex], colorSets[2][frameIndex], colorSets[3][frameIndex], selectedItem, colorSets[4][frameIndex],
				colorSets[5][frameIndex], colorSets[16][frameIndex], colorSets[15][frameIndex],
				hasDelete,
				itemTypes, animating, true, colorSets[1][frameIndex], ticks, 15, offsetY,
				pressed, leftText, rightText);

		// The row area's height drops by an extra textHeight + 4 when a first action reserves the
		// bottom bar, the same amount relayout adds.
		boolean eventHeld = ChatLayout.drawMenuRows(
				cells, icons, highlighted, columnCount, selectedCol, rowHeights,
				paint, textHeight, g,
				panelX + 3,
				panelY + titleHeight + 4,
				panelWidth - 8,
				firstAction == 0 ? panelHeight - titleHeight - 9
						: panelHeight - textHeight
								- titleHeight - 13, textHeight + 1,
				column1Width, column2Width, column3Width, colorSets[17][frameIndex], colorSets[18][frameIndex],
				colorSets[19][frameIndex], colorSets[20][frameIndex],
				colorSets[21][frameIndex], colorSets[22][frameIndex],
				colorSets[23][frameIndex], colorSets[24][frameIndex],
				colorSets[25][frameIndex], colorSets[26][frameIndex],
				colorSets[27][frameIndex], colorSets[28][frameIndex],
				colorSets[29][frameIndex], idleTicks, 10, scrollOffset, currentStep, offsetX,
				icon, iconAnchor, pressed);

		/* draw the bottom bar */
		g.clipRect(panelX, panelY, panelWidth, panelHeight);
		navBounds = ChatLayout.layoutSlots(firstAction, secondAction, selectedItem,
				itemTypes, caption, hint, paint, textHeight, g, panelX + 2,
				panelY + panelHeight - 2, panelWidth - 6,
				colorSets[14][frameIndex], colorSets[15][frameIndex],
				colorSets[12][frameIndex], colorSets[13][frameIndex],
				colorSets[2][frameIndex], colorSets[3][frameIndex],
				colorSets[0][frameIndex], 0, moveTicks, 10, offsetY, animating, pressed);

		/* draw the frame around the canvas */
		g.clipRect(panelX, panelY, panelWidth, panelHeight);
		// The frame's height ends at the top edge of the nav bar, navBounds[0][1], so the nav bar
		// must be drawn first.
		ChatLayout.drawFramed(g, panelX + 2, panelY + titleHeight + 3,
				panelWidth - 6, navBounds[0][1]
				- panelY - titleHeight - 4,
				colorSets[2][frameIndex], colorSets[3][frameIndex], false, colorSets[9][frameIndex], null, 0, ticks);

		/* draw a scrollbar if the total info exceeds the display height */
		if (totalHeight > (firstAction == 0 ? panelHeight - titleHeight - 11
				: panelHeight - textHeight - titleHeight - 15)) {
			ChatLayout.drawTicks(g, panelX + panelWidth - 5, panelY
					+ titleHeight + 5, 1,
					firstAction == 0 ? panelHeight - titleHeight - 11
							: panelHeight - textHeight
									- titleHeight - 15,
							textHeight + 1, columnCount, selectedCol, colorSets[30][frameIndex]);

		}

		/* notify the listener when the rows report a held event */
		if (eventHeld)
			/* do the onSelect method */
			listener.onSelect(this, fastStep, true);
	}

	@Override
	protected void onStateChanged(boolean full) {
		/* layout the panel style */
		if (updateBounds(full))
			panelHeightCopy = panelHeight;

		// The panel grows by the title growth and moves up by half of it, which keeps it centred.
		// This must run before relayout, which measures against titleHeight.
		int oldTitleHeight = titleHeight;
		/* grow the panel to fit the title block */
		if (titleBlock != null && titleHeight <= titleBlock.getFrameHeight()) {
			titleHeight = titleBlock.getFrameHeight();
			panelHeight += titleHeight - oldTitleHeight;
			/* adjust for the difference in the title height */
			panelY -= (titleHeight - oldTitleHeight) / 2;
		}
		/* layout the number of items/panel height */
		relayout();
	}

	@Override
	public boolean onPress(int x, int y) {
		/* check whether the press is inside the panel horizontally */
		int panelRight = panelX + panelWidth + 3;
		// A press counts as inside the panel between 4 px right of its left edge and 3 px beyond
		// its right edge.
		if (x > panelX + 4 && x < panelRight) {
			/* check if we are between the top of the panel and the select bar */
			int panelTop = panelY + titleHeight + 5;
			/* figure out where the bottom of the panel is */
			int panelBottom = (panelY + panelHeight - titleHeight - 9);

			// Without a bottom action bar, the hit area reaches textHeight further down.
			if (firstAction == 0)
				panelBottom += textHeight;

			if (y > panelTop && y < panelBottom) {
				/* a press on the scrollbar jumps to the matching item */
				if (x > panelRight - textHeight - 10
						&& totalHeight > (firstAction == 0 ? panelHeight - titleHeight - 11
								: panelHeight
										- titleHeight - textHeight - 15)) {
					/* move to the appropriate number of items you skip */
					selectedCol = (y - panelTop) * columnCount
							/ (panelBottom - panelTop);
					return true;
				}

				/* it's probably in the actual canvas frame */
				touchX = x;
				touchY = y;
				scrolling = true;
				/* which row has been selected */
				int rowsHeight = 0;
				for (int r = 0; r < columnCount; r++) {
					// Row tops are summed from the row heights and shifted by scrollOffset[0], so
					// the hit test follows the scrolled content.
					int rowTop = panelY + rowsHeight + titleHeight + 5
							- scrollOffset[0];
					/* keep a running total of the row height */
					rowsHeight += rowHeights[r];
					/* where does the row end */
					int rowBottom = rowTop + rowHeights[r];

					/* bracket the selected row */
					if (y > rowTop && y < rowBottom) {
						// A press on the row that is already selected acts as the key code 105
						// instead of reselecting it.
						if (selectedCol == r) {
							onKey(105);
							return true;
						}
						/* select the touched row */
						selectedCol = r;
						idleTicks = 0;
						return true;
					}
				}

			}
		}

		// Presses outside the row area, or between rows, fall through to the base panel.
		return super.onPress(x, y);
	}

	/**
	 * Returns the extra text of the selected menu panel - the first column on
	 * the currently selected row.
	 * 
	 * @return The selected extra text
	 */
	@Override
	public String getExtraText() {
		// Field 0 of the row, which is never shown, serves as the selection's value. An empty menu
		// gives "".
		return (columnCount > 0) ? cells[selectedCol][0] : "";
	}
}
