/*
 * Draws and drives one on-screen panel whose behaviour is chosen by the inherited `type`. Type 30
 * is a scrolling list of chat lines with soft keys and a fading icon, type 24 a bar that fills
 * over a delay, type 23 a carousel of queued text segments, type 32 two labels side by side, and
 * types 31, 34 and 35 an icon strip along the top, left or right edge. relayout parses `label`
 * into per-type state, onDraw paints one frame and advances counters, and onKey and onPress turn
 * input into base-panel keys or listener commands. getExtraText returns the value of the selected
 * entry. The list rows and segment queues are static, so every instance shares them.
 */
package net.selnedor.avacs.screen;

import android.graphics.Bitmap;

import java.util.Vector;

import net.selnedor.avacs.LiveChat;
import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.TextUtil;

public class MessagePanel extends MenuPanel {

	// rows of the intro list; index 0 holds the row's text, 3 its measured size, 4 marks a selectable row, 5 its image
	private static Vector lineEntries = new Vector(60, 10);

	// queued carousel segments
	private static Vector segmentKeys = new Vector(7, 2);
	/**
	 * These five vectors are parallel queues: element i of each describes the same segment.
	 * relayout case 23 appends to all five together and advanceSegment removes from all five
	 * together, so changing only one would misalign every later segment.
	 */
	private static Vector segmentColors = new Vector(7, 2);
	private static Vector segmentFlags = new Vector(7, 2);
	private static Vector segmentData = new Vector(7, 2);
	private static Vector segmentImages = new Vector(7, 2);

	// intro animation state
	private static int introTicks = 0;
	/**
	 * Counts draws of the fading icon; onDraw shows each frame for three draws, and onPress
	 * restarts it once it passes six times the frame count.
	 */
	private static int animFrame = 0;
	/**
	 * Index 0 holds the loaded and scaled bitmap, and the later entries hold tinted copies of it.
	 */
	private static Bitmap[] introFrames = null;

	int delayMs = 0;
	int padding = 4;

	/**
	 * Number of lines from the selected row onward, recomputed through countLinesFrom whenever
	 * selectedCol changes.
	 */
	int selectedLines;
	/**
	 * A one-element array, so a callee given it can write the value back.
	 */
	int[] scrollRef = new int[1];
	int fps = 8;
	/**
	 * Thousandths of a pixel the bar grows per tick; see the worked example in relayout case 24.
	 */
	int stepDuration;
	int maxStep = 0;
	/**
	 * Recomputed on every icon-strip draw from the first icon, never below 16.
	 */
	int cellSize = 16;
	int cellGap = 4;

	// carousel scroll state
	int[] currentFillColors = new int[2];
	int[] nextFillColors = new int[2];
	int[] currentStrokeColors = new int[2];
	int[] nextStrokeColors = new int[2];
	/**
	 * Set to a quarter of the width of "A" in relayout, then to half that width in onStateChanged.
	 */
	int scrollStep = 5;
	/**
	 * X offsets of the current and next segment, relative to panelX.
	 */
	int posA, posB;
	/**
	 * Pixel widths of the current and next segment; when both are zero nothing is shown and onDraw
	 * pulls a new segment.
	 */
	int leftAdvance = 0;
	int rightAdvance = 0;
	/**
	 * Flag of the segment in view: 0 scrolls leftwards, any other value scrolls rightwards.
	 */
	int currentKey = 0;

	/**
	 * For each icon, index 0 is the value getExtraText returns and index 1 is the unescaped
	 * description drawn as a tooltip.
	 */
	String[][] rows;
	AnimatedSprite[] icons;

	int totalHeight, extraSpace;
	int listTop, listLeft;

	// carousel segments currently shown
	Object[] currentData;
	Object[] nextData;
	AnimatedSprite currentImage;
	AnimatedSprite nextImage;
	String[] labels;
	int[] labelWidths;
	String title3;

	/**
	 * Reads the mode flag at the head of the segment flag vector.
	 */
	private int peekFlag(Object element) {
		return ((Integer) segmentFlags.firstElement()).intValue();
	}

	/**
	 * Selects the icon at the given offset along an icon list; an offset past
	 * the end of the list is passed on to the base panel as key 114.
	 *
	 * @param x offset of the touch along the list
	 */
	private void selectItem(int x) {
		// The cell pitch is cellSize + cellGap. For example, with 16 and 4 the pitch is 20, so
		// five icons accept x below 100 and x = 45 gives index 2. Integer division rounds toward
		// zero, so x from -19 to -1 still yields index 0.
		if (x < (cellSize + cellGap) * columnCount) {
			int index = x / (cellSize + cellGap);
			if (index < 0) {
				super.onKey(114);
				index = 0;
			}

			// Tapping the already selected icon sends key 105. Otherwise the selection moves,
			// idleTicks restarts so the tooltip fades in again, and the listener gets -200.
			if (selectedCol == index) {
				super.onKey(105);
			} else {
				selectedCol = index;
				idleTicks = 0;
				listener.onCommand(itemId, -200, null, null, this);
			}
		} else {
			super.onKey(114);
		}
	}

	/**
	 * Takes the next queued segment, peeks at the one after it when it has the
	 * same flag, and measures both.
	 *
	 * @return true if a segment was taken
	 */
	private boolean advanceSegment() {
		boolean success = true;

		// With no current segment or a zero-width one, the head is taken whatever its flag;
		// otherwise it is taken only when its flag matches currentKey.
		boolean force = currentData == null || leftAdvance == 0;
		// Cleared before the attempt so that a failed take leaves nothing to draw.
		currentData = null;
		nextData = null;

		try {
			if (segmentKeys.size() > 0) {
				int flag = peekFlag(segmentFlags.firstElement());
				if (force || currentKey == flag) {
					currentKey = flag;

					// All five heads are read before any removal, so they still belong to the same
					// segment.
					currentData = (Object[]) segmentData.firstElement();
					currentFillColors = ((int[][]) segmentColors.firstElement())[0];
					currentStrokeColors = ((int[][]) segmentColors.firstElement())[1];
					currentImage = (AnimatedSprite) segmentImages.firstElement();

					segmentKeys.removeElementAt(0);
					segmentColors.removeElementAt(0);
					segmentFlags.removeElementAt(0);
					segmentData.removeElementAt(0);
					segmentImages.removeElementAt(0);
				} else {
					success = false;
				}
			} else {
				success = false;
			}
		} catch (Exception ex) {
			success = false;
		}

		if (success) {
			try {
				// The following segment is only peeked, not removed, so it becomes the current one
				// on the next advance. The second slot is filled only when its flag matches.
				if (segmentKeys.size() > 0) {
					int nextFlag = peekFlag(segmentFlags.firstElement());
					if (currentKey == nextFlag) {
						nextData = (Object[]) segmentData.firstElement();
						nextFillColors = ((int[][]) segmentColors.firstElement())[0];
						nextStrokeColors = ((int[][]) segmentColors.firstElement())[1];
						nextImage = (AnimatedSprite) segmentImages.firstElement();
					}
				}
			} catch (Exception ex) {
				// a broken next segment leaves only the current one shown
			}
		}

		// Both widths are recomputed even when nothing was taken; onDraw relies on zero widths to
		// detect an empty carousel.
		leftAdvance = ChatLayout.measureRowWidths(currentData, paint, textHeight)[0];

		rightAdvance = ChatLayout.measureRowWidths(nextData, paint, textHeight)[0];

		return success;
	}

	@Override
	public void relayout() {
		// Each case splits `label` with itemSeparator and pairSeparator and builds the state that
		// onDraw, onKey and onPress of the same type read.
		switch (type) {
		case 30: {
			closing = true;
			introFrames = new Bitmap[4];
			introFrames[0] = TextUtil.loadBitmap(LiveChat.getAppContext(), "msgentering");

			introFrames[0] = AnimatedSprite.scaleBitmap(introFrames[0], 1, 2.0f);

			// With four frames, alpha is 25, so frames 1 to 3 are tinted to 75, 50 and 25.
			int alpha = 100 / introFrames.length;
			for (int i = 1; i < introFrames.length; i++) {
				introFrames[i] = ChatLayout.tintedBitmap(introFrames[0], 100 - alpha * i);
			}

			String[] topics = TextUtil.split(label, itemSeparator);
			// The label is emptied after its topics are split out.
			label = "";
			// the first item is the title
			title3 = topics[0];
			if (scrollable) {
				scrollRef[0] = 0;
				scrollOffset[0] = 0;
			}
			// Fills the shared lineEntries, wrapping to the panel width less padding and 6, and
			// returns the selection to keep.
			selectedCol = ChatLayout.buildChatLines(topics, lineEntries, selectedCol, panelWidth - padding - 6,
					pairSeparator, escapeChar, paint, textHeight, scrollable);
			// For this type columnCount counts list rows.
			columnCount = lineEntries.size();

			// calculate total height
			totalHeight = 0;
			for (int i = 0; i < columnCount; i++) {
				totalHeight += ((int[]) ((Object[]) lineEntries.elementAt(i))[3])[1];
			}

			listTop = panelY + 1;
			listLeft = panelX + 1;
			// Height left for the list below listTop, passed to drawListRows.
			extraSpace = panelHeight - listTop - 1;
			selectedLines = ChatLayout.countLinesFrom(lineEntries, selectedCol);
			break;
		}
		case 24: {
			// The label holds a delay in milliseconds. For example, 2000 ms at 8 fps gives 125 ms
			// per tick and maxStep 16; with panelWidth 240, stepDuration is 240000000 / 16000 =
			// 15000, so the bar grows 15 px per tick and is full at tick 16.
			delayMs = Integer.parseInt(label);

			maxStep = delayMs / (1000 / fps);
			stepDuration = (panelWidth * 1000 * 1000) / (delayMs * fps);
			break;
		}
		case 23: {
			scrollStep = ChatLayout.measureTextWidth(paint, "A") / 4;
			closing = true;

			String[] segments = TextUtil.split(label, itemSeparator);
			// Segments are padded with four spaces on each side when currentStep is above 1, and
			// with one space otherwise.
			String sep = (currentStep > 1) ? "    " : " ";
			for (int i = 0; i < segments.length; i++) {
				// a segment holds its text, two colours, an optional flag and an optional image
				String[] parts = TextUtil.split(segments[i], pairSeparator);
				// A segment needs at least text and two colours. Shorter ones are dropped.
				if (parts.length < 3) {
					continue;
				}
				String segKey = sep + TextUtil.unescape(parts[0], escapeChar) + sep;

				// A segment equal to the last queued one is not queued again. Only the last
				// element is compared, so "a", "a", "b" queues two segments while "a", "b", "a"
				// queues three.
				if (segmentKeys.size() == 0 || ((String) segmentKeys.lastElement()).compareTo(segKey) != 0) {
					int flag = (parts.length >= 4) ? Integer.parseInt(parts[3]) : 0;
					segmentFlags.addElement(new Integer(flag));
					segmentKeys.addElement(segKey);
					Object[] layout = ChatLayout.tokenizeText(segKey);
					if (flag == 1 && LiveChat.isGpsEnabled()) {
						// reverse the token order
						int len = layout.length;
						Object[] tmp = new Object[len];
						// The index mapping places layout[i1 - 1] at tmp[len - i1]; with three
						// tokens, 0 goes to 2, 1 stays at 1 and 2 goes to 0.
						for (int i1 = 1; i1 <= len; i1++) {
							tmp[len - i1] = layout[i1 - 1];
						}
						layout = tmp;
					}
					segmentData.addElement(layout);

					// Row 0 holds fill components and row 1 stroke components, which is how
					// advanceSegment unpacks them.
					int[][] colors = new int[2][2];
					colors[0] = ChatLayout.parseArgbComponents(parts[1]);
					colors[1] = ChatLayout.parseArgbComponents(parts[2]);
					segmentColors.addElement(colors);

					AnimatedSprite image = null;
					// An image is loaded only for a non-empty fifth part. A null is still appended
					// so the image queue stays aligned with the other four.
					if (parts.length >= 4) {
						if (parts.length >= 5 && parts[4].length() > 0) {
							image = AnimatedSprite.load(parts[4]);
						}
					}
					segmentImages.addElement(image);
				}
			}
			break;
		}
		case 32: {
			closing = true;

			labelWidths = new int[2];
			labels = TextUtil.split(label, itemSeparator);

			labelWidths[0] = ChatLayout.measureTextWidth(paint, labels[0]);
			labelWidths[1] = ChatLayout.measureTextWidth(paint, labels[1]);
			// Places the two labels so they end 2 px before the right edge; for example, widths 50
			// and 30 on a 240 px panel give panelX 158.
			panelX = panelWidth - labelWidths[0] - labelWidths[1] - 2;
			break;
		}
		case 31:
		case 34:
		case 35: {
			fastStep = 4;
			String[] cells = TextUtil.split(label, itemSeparator);
			columnCount = cells.length;

			// Each cell splits into a value, a description and an icon name, and the icon is
			// loaded scaled by 1.3.
			rows = new String[columnCount][2];
			icons = new AnimatedSprite[columnCount];
			for (int i = 0; i < columnCount; i++) {
				String[] cols = TextUtil.split(cells[i], pairSeparator);
				rows[i][0] = cols[0];
				rows[i][1] = TextUtil.unescape(cols[1], escapeChar);

				icons[i] = AnimatedSprite.loadScaled(cols[2], 1.3f);
			}
			// Starts the slide-in below zero: onDraw adds 2 per draw and caps at 5, so from -20
			// the cap is reached on the thirteenth draw.
			ticks = -20;
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onKey(int keyCode) {
		// Input is ignored until the panel is expanded.
		if (!expanded) {
			return;
		}

		switch (type) {
		case 30:
			switch (keyCode) {
			// Passes key 105 to the base with selectedItem set to 1, whereas keys 105 and 111 set
			// it to 0.
			case 101: {
				selectedItem = 1;
				super.onKey(105);
				break;
			}
			case 102: {
				lastTouchTime = System.currentTimeMillis();
				// Sends the selected row's text as command -20, or as 320 when the text starts
				// with "-".
				String value = getExtraText();
				int keyId = -20;
				if (value.startsWith("-")) {
					keyId = 320;
				}
				listener.onCommand(itemId, keyId, value, null, this);
				break;
			}
			case 103: {
				lastTouchTime = System.currentTimeMillis();
				// Walks up to the previous row whose entry 4 is set; row 0 is accepted even if not
				// selectable.
				do {
					--selectedCol;
					if (selectedCol <= 0) {
						selectedCol = 0;
						break;
					}
				} while (((Object[]) lineEntries.elementAt(selectedCol))[4] == null);
				selectedLines = ChatLayout.countLinesFrom(lineEntries, selectedCol);
				break;
			}
			case 104: {
				lastTouchTime = System.currentTimeMillis();
				int i = selectedCol;
				// Walks down to the next selectable row, and restores the starting selection if
				// none is found before the end.
				do {
					++selectedCol;
					if (selectedCol >= columnCount) {
						selectedCol = i;
						break;
					}
				} while (((Object[]) lineEntries.elementAt(selectedCol))[4] == null);
				selectedLines = ChatLayout.countLinesFrom(lineEntries, selectedCol);
				break;
			}
			case 105:
			case 111: {
				selectedItem = 0;
				super.onKey(105);
				break;
			}
			case 110: {
				super.onKey(115);
				break;
			}
			case 114: {
				listener.onCommand(itemId, -210, null, null, this);
				break;
			}
			default: {
				selectedItem = 0;
				super.onKey(keyCode);
				break;
			}
			}
			break;
		case 31:
			switch (keyCode) {
			// In the horizontal strip, keys 101 and 102 are mapped to base keys 103 and 104 and
			// the listener is told; 103 and 104 become 114. Types 34 and 35 swap these two roles.
			case 101: {
				super.onKey(103);
				listener.onCommand(itemId, -200, null, null, this);
				break;
			}
			case 102: {
				super.onKey(104);
				listener.onCommand(itemId, -200, null, null, this);
				break;
			}
			case 103:
			case 104: {
				super.onKey(114);
				break;
			}
			default: {
				super.onKey(keyCode);
				break;
			}
			}
			break;
		case 34:
		case 35:
			switch (keyCode) {
			case 101:
			case 102: {
				super.onKey(114);
				break;
			}
			case 103:
			case 104: {
				super.onKey(keyCode);
				listener.onCommand(itemId, -200, null, null, this);
				break;
			}
			default:
				super.onKey(keyCode);
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDraw(Canvas2 g) {
		switch (type) {
		case 30: {
			// fill the entire canvas with color
			g.setColor(colorSets[32][frameIndex]);
			g.clipRect(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Returns whether the list is still moving; if so, onSelect is called at the end of
			// the frame to keep drawing.
			boolean moving = ChatLayout.drawListRows(g, listLeft, listTop, panelWidth - 2, extraSpace, icon, iconAnchor,
					selectedLines, scrollRef, currentStep, scrollOffset, paint, textHeight,
					frameIndex, columnCount, selectedCol, totalHeight, lineEntries,
					colorSets[30][frameIndex], colorSets[31][frameIndex],
					ticks, offsetX);

			g.clipRect(panelX, panelY, panelWidth, panelHeight);
			// Slots 1 and 2 receive the left and right soft-key boxes. The right box shifts right
			// by keyOffset when a left box was drawn.
			softKeyBounds = new int[3][];
			int keyOffset;
			if (leftText != null) {
				int width = textHeight + 1;
				int height = textHeight + 1;
				softKeyBounds[1] = ChatLayout.drawTitledBox(g, panelX + 1 + 1, panelY + textHeight + 1, width, height,
						colorSets[16][frameIndex], colorSets[4][frameIndex], false, "L", pressed);
				keyOffset = textHeight + 2 + 1;
			} else {
				keyOffset = 1;
			}
			if (rightText != null) {
				int width = textHeight + 1;
				int height = textHeight + 1;
				softKeyBounds[2] = ChatLayout.drawTitledBox(g, panelX + 1 + keyOffset, panelY + textHeight + 1, width, height,
						colorSets[16][frameIndex], colorSets[4][frameIndex], false, "R", pressed);
			}

			if (expanded) {
				// Fires key 101 on the one draw where the static counter equals 24.
				if (introTicks == 24) {
					onKey(101);
				}

				introTicks++;
				int half = introFrames.length;

				// With four frames, t = animFrame / 3. For t from 0 to 3 the frames shown are 3,
				// 2, 1, 0; for t from 4 to 7 they are 0 to 3; from t = 8 nothing is drawn until
				// onPress resets the counter.
				int t = animFrame / 3;
				animFrame++;
				if (t < half * 2) {
					if (t < half) {
						t = half - t - 1;
					} else {
						t -= half;
					}
					g.drawImage(introFrames[t], panelWidth - textHeight * 2 - textHeight / 2 - 2, panelHeight - textHeight * 2
							- textHeight / 2 - 2, 20);
				}
			}

			if (moving) {
				listener.onSelect(this, currentStep, true);
			}
			break;
		}
		case 24: {
			// Wraps back to an empty bar after maxStep ticks.
			if (ticks > maxStep) {
				ticks = 0;
			}
			// display the finished part
			g.clipRect(panelX, panelY, ticks * stepDuration / 1000, textHeight + 2);
			g.setColor(colorSets[10][frameIndex]);
			g.fillRect(panelX, panelY, ticks * stepDuration / 1000, textHeight + 2);

			g.setColor(colorSets[11][frameIndex]);
			g.drawText(title, panelX + 1, panelY, 20);
			// display the unfinished part
			g.clipRect(panelX + ticks * stepDuration / 1000, panelY, panelWidth - ticks * stepDuration / 1000, textHeight + 2);
			g.setColor(colorSets[9][frameIndex]);
			g.fillRect(panelX + ticks * stepDuration / 1000, panelY, panelWidth - ticks * stepDuration / 1000, textHeight + 2);

			g.setColor(colorSets[8][frameIndex]);
			g.drawText(title, panelX + 1, panelY, 20);

			listener.onSelect(this, 0, true);
			break;
		}
		case 23: {
			// With nothing in view, this frame only pulls the next segment and positions it;
			// drawing starts on the next frame.
			if (leftAdvance <= 0 && rightAdvance <= 0) {
				if (advanceSegment()) {
					if (currentKey == 0) {
						// Leftward segments start at the right edge, with the next one half a
						// panel after the end of the current one; panelWidth 240 and width 100
						// give posA 240 and posB 460.
						posA = panelWidth;
						posB = posA + leftAdvance + panelWidth / 2;
					} else {
						posA = panelX - leftAdvance;
						posB = posA - panelWidth / 2 - rightAdvance;
					}
				}
				break;
			}

			if (currentKey == 0) {
				ChatLayout.drawMediaItems(currentImage, currentData, currentFillColors, currentStrokeColors, frameIndex, true, paint, textHeight, g,
						posA + panelX, panelY, textHeight, 0, moveTicks, currentKey);
				ChatLayout.drawMediaItems(nextImage, nextData, nextFillColors, nextStrokeColors, frameIndex, true, paint, textHeight, g,
						posB + panelX, panelY, textHeight, 0, moveTicks, currentKey);

				if (expanded) {
					// Step 1 moves by scrollStep; other steps move by half of scrollStep times the
					// step, so scrollStep 6 at step 3 moves 9 px.
					if (currentStep == 1) {
						posA -= scrollStep;
						posB -= scrollStep;
					} else {
						posA -= (scrollStep / 2) * currentStep;
						posB -= (scrollStep / 2) * currentStep;
					}

					// Once the current segment is fully past the left edge, the peeked one takes
					// its place at posB if there was one; otherwise the new segment restarts at
					// the right edge. advanceSegment updates leftAdvance before posB is
					// recomputed.
					if (posA + leftAdvance < panelX) {
						if (rightAdvance > 0) {
							advanceSegment();
							posA = posB;
							posB = posA + leftAdvance + panelWidth / 2;
						} else {
							advanceSegment();
							posA = panelWidth;
							posB = posA + leftAdvance + panelWidth / 2;
						}
					}
				}
			} else {
				ChatLayout.drawMediaItems(currentImage, currentData, currentFillColors, currentStrokeColors, frameIndex, true, paint, textHeight, g,
						posA + panelX, panelY, textHeight, 0, moveTicks, currentKey);
				ChatLayout.drawMediaItems(nextImage, nextData, nextFillColors, nextStrokeColors, frameIndex, true, paint, textHeight, g,
						posB + panelX, panelY, textHeight, 0, moveTicks, currentKey);

				if (expanded) {
					if (currentStep == 1) {
						posA += scrollStep;
						posB += scrollStep;
					} else {
						posA += (scrollStep / 2) * currentStep;
						posB += (scrollStep / 2) * currentStep;
					}

					// Mirror of the leftward case: the change happens once the segment passes the
					// right edge, and new segments start left of the panel.
					if (posA > panelX + panelWidth) {
						if (rightAdvance > 0) {
							advanceSegment();
							posA = posB;
							posB = posA - rightAdvance - panelWidth / 2;
						} else {
							advanceSegment();
							posA = panelX - leftAdvance;
							posB = posA - rightAdvance - panelWidth / 2;
						}
					}
				}
			}

			listener.onSelect(this, 0, false);
			break;
		}
		case 32: {
			g.setColor(colorSets[33][frameIndex]);
			g.fillRect(panelX, panelY, labelWidths[0], textHeight);
			g.setColor(colorSets[34][frameIndex]);
			g.fillRect(panelX + labelWidths[0], panelY, labelWidths[1], textHeight);

			g.setColor(colorSets[35][frameIndex]);
			g.drawText(labels[0], panelX, panelY, 20);
			g.setColor(colorSets[36][frameIndex]);
			g.drawText(labels[1], panelX + labelWidths[0], panelY, 20);
			break;
		}
		case 31:
		case 34:
		case 35: {
			int x = 0;
			int y = 0;

			// Slide-in offset: while it is still rising, idleTicks is held at 0 so no tooltip
			// appears.
			ticks += 2;
			if (ticks > 5) {
				ticks = 5;
			} else {
				idleTicks = 0;
			}

			// the first icon decides the cell size
			cellSize = 16;
			// Only the first icon's frame height is considered.
			if (icons[0] != null && icons[0].getFrameHeight() > cellSize) {
				cellSize = icons[0].getFrameHeight();
			}

			// Length of the strip along its axis; five icons of 16 with gap 4 give 96.
			int listSize = columnCount * (cellSize + cellGap) - cellGap;
			switch (type) {
			case 31: {
				// Type 31 is centred horizontally at the top, while types 34 and 35 sit on the
				// left and right edges, centred vertically.
				x = (panelWidth - listSize) / 2;
				y = panelY + ticks;
				break;
			}
			case 34: {
				x = panelX + ticks - 1;
				y = (panelHeight - listSize) / 2;
				break;
			}
			case 35: {
				x = panelX + panelWidth - ticks - cellGap - cellSize + 3;
				y = (panelHeight - listSize) / 2;
				break;
			}
			}

			if (type == 31) {
				ChatLayout.drawPanel(g, panelX, y - 4, panelWidth, cellSize + 10, colorSets[0][frameIndex], -1,
						false, false, true, false, pressed);
			} else {
				int y2 = panelY + (panelHeight - listSize) / 2 - 3;
				ChatLayout.drawPanel(g, x - 4, y2, cellSize + 10, listSize + 6, colorSets[0][frameIndex], -1, true,
						true, type == 34, true, pressed);
			}

			// show the text description of the selected icon
			if (expanded && (idleTicks > 2 || pressed)) {
				int x2 = 0;
				int y2 = 0;
				int width = ChatLayout.measureTextWidth(paint, rows[selectedCol][1]);
				switch (type) {
				case 31: {
					// Roughly centres the tooltip under the selected icon: for icon 0 with text 40
					// wide, x2 is x - 14 and the box centre lands at x + 8.
					x2 = x + (selectedCol + 1) * (cellSize + cellGap) - (cellSize + width) / 2 - 2 - cellGap;
					y2 = y + cellSize + 5;
					break;
				}
				case 34: {
					x2 = x + cellSize + 4;
					y2 = y + selectedCol * (cellSize + cellGap) + (cellSize - textHeight) / 2;
					break;
				}
				case 35: {
					x2 = x - 7 - width;
					y2 = y + selectedCol * (cellSize + cellGap) + (cellSize - textHeight) / 2;
					break;
				}
				}

				// Keeps the tooltip inside the panel horizontally.
				if (x2 < 0) {
					x2 = 0;
				}
				if (x2 + width + 4 > panelX + panelWidth) {
					x2 = panelX + panelWidth - width - 4;
				}

				// Picks a fixed colour for animating, one for past 5 or pressed, and one each for
				// idleTicks 3, 4 and 5, so the box fades in over three draws.
				if (animating) {
					g.setColor(11711154);
				} else if (idleTicks > 5 || pressed) {
					g.setColor(16777215);
				} else if (idleTicks == 3) {
					g.setColor(9211020);
				} else if (idleTicks == 4) {
					g.setColor(11711154);
				} else if (idleTicks == 5) {
					g.setColor(14211288);
				}

				g.fillRect(x2 + 1, y2, width + 2, textHeight + 3);
				g.setColor(0);
				g.drawText(rows[selectedCol][1], x2 + 2, y2, 20);
				g.drawEdge(x2, y2 - 1, width + 3, textHeight + 4);
			}

			int i = 0;
			x += 1;
			y += 1;
			// Steps x for the horizontal strip and y for the vertical ones.
			for (i = 0; i < columnCount; i++, x += type == 31 ? cellSize + cellGap : 0, y += type != 31 ? cellSize + cellGap : 0) {
				// The selected icon is drawn one pixel up and left with a bevel when still, and
				// framed while animating.
				if (i == selectedCol) {
					if (!animating) {
						AnimatedSprite.draw(icons[i], true, idleTicks, g, x - 1, y - 1, 20);
						ChatLayout.drawBevel(g, x - 3, y - 3, cellSize + 4, cellSize + 4,
								colorSets[2][frameIndex], colorSets[3][frameIndex], -1);
					} else {
						AnimatedSprite.draw(icons[i], false, idleTicks, g, x, y, 20);
						ChatLayout.drawFramed(g, x - 2, y - 2, cellSize + 4, cellSize + 4,
								colorSets[2][frameIndex], colorSets[3][frameIndex],
								false, colorSets[0][frameIndex], icon, iconAnchor, ticks);
					}
				} else {
					AnimatedSprite.draw(icons[i], false, idleTicks, g, x, y, 20);
				}
			}

			// Asks for more frames until the slide-in reaches its cap.
			if (ticks < 5) {
				listener.onSelect(this, currentStep, true);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onStateChanged(boolean full) {
		switch (type) {
		case 23: {
			panelWidth = screenWidth;
			// Overrides the quarter-width step set in relayout with half the width of "A".
			scrollStep = ChatLayout.measureTextWidth(paint, "A") / 2;
			break;
		}
		case 31:
		case 34:
		case 35: {
			panelHeight = screenHeight;
			panelWidth = screenWidth;
			break;
		}
		case 30: {
			panelHeight = screenHeight;
			panelWidth = screenWidth;
			// Clearing scrollable first keeps relayout from resetting scrollRef and scrollOffset.
			scrollable = false;
			// measure every row again
			totalHeight = ChatLayout.remeasureChatLines(lineEntries, paint, textHeight);
			relayout();
			break;
		}
		case 32: {
			panelWidth = screenWidth;
			relayout();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPress(int x, int y) {
		switch (type) {
		case 30: {
			// A touch after the icon has faded out restarts its animation.
			if (animFrame > introFrames.length * 6) {
				animFrame = 0;
			}

			lastTouchTime = System.currentTimeMillis();
			if (super.onPress(x, y)) {
				break;
			}

			// The right strip acts as a scrollbar when the content is taller than the panel. The
			// row is proportional to y, then moved back to a selectable row: 40 rows, height 320
			// and y 160 give row 20.
			if (x > panelWidth - textHeight && totalHeight > panelHeight) {
				selectedCol = (columnCount * y) / panelHeight;
				while (true) {
					if (selectedCol <= 0) {
						selectedCol = 0;
						break;
					}
					if (((Object[]) lineEntries.elementAt(selectedCol))[4] != null) {
						break;
					}

					--selectedCol;
				}

				selectedLines = ChatLayout.countLinesFrom(lineEntries, selectedCol);
				break;
			}

			// A touch in the top strip sends key 115 in the right quarter and key 101 elsewhere.
			if (y < textHeight + 1) {
				if (x > (panelWidth * 3) / 4) {
					onKey(115);
				} else {
					onKey(101);
				}
				break;
			}

			// The bottom band between the outer eighths, or the corner where the fading icon is
			// drawn, sends key 111.
			if ((y > panelHeight - textHeight - 5 && x > panelWidth / 8 && x < panelWidth - panelWidth / 8)
					|| (y > panelHeight - textHeight * 2 - textHeight / 2 - 2 && x > panelWidth - textHeight * 2
							- textHeight / 2 - 2)) {
				onKey(111);
				break;
			}

			// Hit-tests by summing row heights minus the scroll offset. The bounds are strict, so
			// a touch exactly on a boundary matches no row. The match moves to the selectable row
			// at or above it, and a second tap on the selected row sends key 102.
			int length = 0;
			for (int i = 0; i < columnCount; i++) {
				int top = length - scrollOffset[0];
				int height = ((int[]) ((Object[]) lineEntries.elementAt(i))[3])[1];
				length += height;
				// check if the user has touched the current item
				if (y > top && y < top + height) {
					int row = i;
					while (true) {
						if (row <= 0) {
							row = 0;
							break;
						}
						if (((Object[]) lineEntries.elementAt(row))[4] != null) {
							break;
						}

						--row;
					}
					selectedLines = ChatLayout.countLinesFrom(lineEntries, row);
					touchX = x;
					touchY = y;
					scrolling = true;
					if (selectedCol == row) {
						onKey(102);
					} else {
						selectedCol = row;
					}
				}
			}
			break;
		}
		case 31: {
			if (y < cellSize + cellGap + textHeight) {
				// Converts x to an offset from the start of the strip, using the same centring as
				// onDraw.
				x -= (panelWidth - (columnCount * (cellSize + cellGap) - cellGap)) / 2;
				selectItem(x);
			} else {
				super.onKey(114);
			}
			break;
		}
		case 34: {
			if (x < cellSize + cellGap + textHeight) {
				y -= (panelHeight - (columnCount * (cellSize + cellGap) - cellGap)) / 2;
				selectItem(y);
			} else {
				super.onKey(114);
			}
			break;
		}
		case 35:
			if (x > panelWidth - cellSize - cellGap - textHeight) {
				y -= (panelHeight - (columnCount * (cellSize + cellGap) - cellGap)) / 2;
				selectItem(y);
			} else {
				super.onKey(114);
			}
			break;
		default:
			break;
		}

		// Every touch is reported as consumed.
		return true;
	}

	@Override
	public String getExtraText() {
		String text = "";
		switch (type) {
		case 30: {
			if (columnCount > 0) {
				// Clamps a selection that points past the rebuilt list to its last row.
				if (selectedCol >= lineEntries.size()) {
					selectedCol = lineEntries.size() - 1;
				}
				text = (String) ((Object[]) lineEntries.elementAt(selectedCol))[0];
			}
			break;
		}
		case 31:
		case 34:
		case 35: {
			text = rows[selectedCol][0];
			break;
		}
		default:
			break;
		}

		return text;
	}
}
