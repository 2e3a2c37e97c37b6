/*
 * Lays out, draws and handles input for one panel whose kind is chosen by the inherited type:
 * wrapped help text (2), a list of comments (5), an RGB colour slider (6), a table of labels and
 * values (11), an image container (15) and a timed feedback splash (25). relayout parses label or
 * tag into this class's fields and fits panelX, panelY, panelWidth and panelHeight to the content.
 * onStateChanged recentres the panel and, for types 2, 5 and 15, lays it out again. onDraw draws
 * the frame first, which fills navBounds for the content code that follows. onKey and onPress
 * change the selection or colour, and getExtraText reports the result for the current type.
 */
package net.selnedor.avacs.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

import net.selnedor.avacs.LiveChat;
import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.TextUtil;

public class ContentView extends MenuPanel {
	// Table: label, value and name for each row
	String[][] rows;
	/**
	 * When a row's value is a colour, relayout replaces that row's entry with the parsed component
	 * array, and onDraw picks index 0 for frameIndex 0 and index 1 otherwise.
	 */
	int[][] rowIcons; //[n] - colors for row, [n][1] < 0 if none
	
	// marks a row whose value is a color
	char colorMarker = '*';
	
	// Comments title, help/slider/feedback extra text, feedback caption and footer
	String title2, subtitle2 = "", caption2, label2;
	
	// Feedback pictures
	Object splash = null;
	/**
	 * Loaded during relayout when null, reloaded once the splash times out, and released at the
	 * end of the reveal.
	 */
	Object animation = null;
	
	// Slider
	int[] hexColor;
	/**
	 * One entry per channel, indexed 0 to 2 by its shift in shifts. Slot 3 holds the 0 to 255
	 * level that builds hexColor[3], and relayout fills slots 2, 1 and 0 with successively darker
	 * steps of that level.
	 */
	int[][] channelLevels;
	/**
	 * Slot 1 falls from 255 towards 255 / sliderSteps as the step index grows, and slot 0 is two
	 * thirds of it. onDraw shifts the chosen slot into the channel's bit position.
	 */
	int[][] gradient;
	/**
	 * Bit offsets of the red, green and blue bytes in an RGB int. scrollRange[0] is set by
	 * relayout for comments, passed to drawListRows and subtracted from row positions in onPress.
	 */
	int[] shifts = {16, 8, 0}, scrollRange = new int[1];
	/**
	 * sliderSteps is half of trackLength because each gradient strip is drawn two pixels tall.
	 */
	int trackLength, columnWidth, thumbWidth, sliderSteps;
	
	// Feedback
	int frameWidth, frameHeight, frameCount2 = 12;
	int fillColor = 0, strokeColor = 0;
	/**
	 * The splash bitmap stays on screen until 3000 ms after this time.
	 */
	long startTime;
	
	// Container
	AnimatedSprite image = null;
	/**
	 * Set to -115 on an Exception or -116 on an Error while decoding the image. While non-zero,
	 * onDraw reports it to the listener and draws no image.
	 */
	int errorCode = 0;
	String errorText = "";
	/**
	 * Hides the superclass field of the same name, which the comments code reads as
	 * super.scrollable. When true, the image is drawn centred on the whole screen without a frame.
	 */
	boolean scrollable = false;
	
	// Help and comments
	Vector items = new Vector<>(30, 10);
	int[] itemWidths;
	int[] itemHeights;
	String[] parts;
	int totalHeight;
	/**
	 * For tables rowHeight is the pixel height of a row. For comments it carries the index
	 * returned by buildChatLines into the next call.
	 */
	int focusIndex, rowHeight = 0, selectedOffset, listHeight;
	int pendingState = 0;
	
	public ContentView() {
		super();
	}
	
	/**
	 * Calculate positions and dimensions for drawn items but do not draw them.
	 */
	@Override
	public void relayout() {
		switch(type) {
		case 2: { // help text
			// the rows are built anew, so a panel shown again does not repeat its text
			items.removeAllElements();
			totalHeight = 0;
			// Part 0 is the text to show and part 1 becomes the extra text returned by
			// getExtraText.
			parts = TextUtil.split(label, itemSeparator);
			if(parts.length > 1) subtitle2 = parts[1];
			
			// Left empty when the split gives no parts, so wrapText gets no elements and no rows
			// are added.
			Object[] elements = new Object[] {};
			if(parts.length > 0) {
				parts[0] = TextUtil.unescape(parts[0], escapeChar);
				elements = ChatLayout.tokenizeText(parts[0]);
			}
			Object[][] wrappedRows = ChatLayout.wrapText(elements, 0, panelWidth - 10, paint, LiveChat.isGpsEnabled() && (offsetX == -2 || offsetX == 1));
			for (int i = 0; i < wrappedRows.length; i++) items.addElement(wrappedRows[i]);
			
			// Without a visible layout these arrays stay all zero, so the scroll search below ends
			// with columnCount 0.
			itemWidths = new int[wrappedRows.length];
			itemHeights = new int[wrappedRows.length];
			// Holds the row count only until the scroll search below replaces it.
			this.columnCount = items.size();
			if(visible) {
				// measure row heights and widths and calculate total list height and width
				
				int max = 0;
				for(int i = 0; i < items.size(); i++) {
					int[] rowSizes = ChatLayout.measureRowWidths(items.elementAt(i), paint, textHeight);
					itemWidths[i] = rowSizes[0];
					itemHeights[i] = rowSizes[1];
					totalHeight += rowSizes[1];
					if(rowSizes[0] > max) max = rowSizes[0];
				}
				
				// Calculate panel width and height
				int width = max + 10;
				// The content plus the title and 13 pixels of margin, and one more text line plus
				// 4 when firstAction is non-zero, since the bottom navigation row is then shown.
				int height = totalHeight + titleHeight + 13;
				if(firstAction != 0) {
					height += textHeight + 4;
				}
				// Take part of view if the screen is too small and all needed to show will not fit
				if(height > panelHeight) {
					// Content taller than the panel restores the saved full height and moves the
					// top up by half the growth to stay centred. For example, panelHeight 100 and
					// panelHeightCopy 160 give panelY -= 30.
					panelY -= (panelHeightCopy - panelHeight) / 2;
					panelHeight = panelHeightCopy;
				}
				// Make panel exactly as big as needed for the content to show
				if(panelHeight > height) {
					// Then the panel shrinks to the content, keeping its centre. For example,
					// panelHeight 160 and height 120 give panelY += 20 and panelHeight 120.
					// Content taller than the full height keeps the full height.
					panelY += (panelHeight - height) / 2;
					panelHeight = height;
				}
				// The panel is never narrower than the bottom captions need.
				int extraWidth = ChatLayout.measureBubbleWidth(paint, secondAction, caption, hint);
				if(extraWidth > width) width = extraWidth;
				if(panelWidth > width) {
					panelX += (panelWidth - width) / 2;
					panelWidth = width;
				}
			}
			
			// start scrolling from the bottom if scrollable
			int sum = 0;
			// Sums row heights from the last row upward until they exceed the room left. For
			// example, five rows of 20 and 50 pixels of room give sums 20, 40 and 60, and stop at
			// i = 3 with columnCount 4. If every row fits, columnCount stays 0.
			int i = this.columnCount;
			this.columnCount = 0;
			for(; i > 0; i--) {
				sum += itemHeights[i - 1];
				// When the scroll hint is shown, another text line and 4 more pixels are taken
				// from the room.
				int available = panelHeight - textHeight - 13;
				if(firstAction != 0) { //there is scroll hint at the bottom
					available = panelHeight - textHeight - textHeight - 17;
				}
				if(sum > available) {
					this.columnCount = i + 1;
					break;
				}
			}
			break;
		}
			
		case 5: { // comments
			// Element 0 is the title and is kept in title2. The whole array goes to
			// buildChatLines, which appends the rows to items.
			String[] chat = TextUtil.split(label, markerChar);
			title2 = chat[0];
			selectedCol = ChatLayout.buildChatLines(chat, items, rowHeight, panelWidth - 10, itemSeparator, escapeChar, paint, textHeight, super.scrollable);
			rowHeight = selectedCol;
			columnCount = items.size();
			totalHeight = 0;
			// The total is the sum of each row's height, read from element 3, index 1.
			for(int i = 0; i < columnCount; i++) {
				totalHeight += ((int[])((Object[])items.elementAt(i))[3])[1];
			}
			focusIndex = selectedCol;
			// This estimate is used only here, and onDraw recomputes it from the top of the
			// navigation row.
			listHeight = panelHeight - titleHeight - 8;
			// A list taller than the room starts scrolled to the bottom, and the same amount
			// becomes the scroll range. For example, total 300 and room 200 give 100 for both.
			if(totalHeight > listHeight) scrollRange[0] = scrollOffset[0] = totalHeight - listHeight;
			selectedOffset = ChatLayout.countLinesFrom(items, selectedCol);
			break;
		}
			
		case 15: // image container
			// The image is decoded only once. tag is cleared only after a successful decode, and a
			// later layout reuses image.
			if(image == null) try {
				// Index 0 is the offset of the image data within tag and index 1 its length, and
				// both branches below use them.
				int[] size = TextUtil.locateImage((byte[])tag);
				if(((byte[])tag)[size[0]] == 'h' && ((byte[])tag)[size[0] + 1] == 't') {  // data starting with "ht" is given as text
					image = AnimatedSprite.load(new String((byte[])tag, size[0], size[1]));
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray((byte[])tag, size[0], size[1]);
					image = new AnimatedSprite(bitmap, "0", "0", 1.0F);
				}
				tag = null;
			} catch (Exception ignored) {
				// Any Exception becomes -115. An Error becomes -116 with its text kept for the
				// listener.
				errorCode = -115;
			} catch (Error err) {
				errorCode = -116;
				errorText = err + ". " + err.getMessage();
			}
			if(image != null) {
				// Adds 9 pixels of frame and the title, plus a text line and 4 pixels when the
				// navigation row is shown.
				int allHeight = image.getFrameHeight() + titleHeight + 9;
				if(firstAction != 0) allHeight += textHeight + 4;
				int allWidth = image.getFrameWidth() + 8;
				// Take part of view if the screen is too small and all needed to show will not fit
				if(allHeight > panelHeight) {
					panelY -= (panelHeightCopy - panelHeight) /2 ;
					panelHeight = panelHeightCopy;
				}
				// An image that fits makes the panel shrink around it, centred in each direction.
				// Otherwise this class's scrollable flag is set and onDraw uses the whole screen.
				if(allWidth <= panelWidth && allHeight <= panelHeight) {
					if(allWidth < panelWidth) {
						panelX += (panelWidth - allWidth) / 2;
						panelWidth = allWidth;
					}
					if(allHeight < panelHeight) {
						panelY += (panelHeight - allHeight) / 2;
						panelHeight = allHeight;
					}
				} else scrollable = true; //take as much area of view as needed
			}
			break;
			
		case 6: { // color slider
			// Part 0 is the colour text and part 1 is an optional caption that getExtraText
			// appends to the result.
			parts = TextUtil.split(label, itemSeparator);
			if(parts.length > 1) subtitle2 = parts[1];
			
			// The onKey and onPress code treats index 3 as the colour itself and indexes 2, 1 and
			// 0 as successively darker steps of it.
			hexColor = ChatLayout.parseArgbComponents(parts[0]);
			
			this.columnCount = 3;
			// Item types -2, -3 and -4 stand for the three channel sliders. Key and touch handlers
			// map them back to channel indexes 0, 1 and 2 with -type - 2. Like init's own items,
			// they are added on the first layout only, so a panel shown again keeps one set.
			if(channelLevels == null) {
				this.itemTypes[itemCount++] = -2;
				this.itemTypes[itemCount++] = -3;
				this.itemTypes[itemCount++] = -4;
			}
			
			// Allocated after the null test above, so the sliders' item types are added only on
			// the first layout.
			channelLevels = new int[columnCount][4];
			
			// Splits the RGB value into channel bytes. For example, 0x3366CC gives 0x33, then
			// (0x3366CC - 0x330000) >> 8 = 0x66, then 0xCC.
			channelLevels[0][3] = hexColor[3] >> shifts[0];
			channelLevels[1][3] = (hexColor[3] - (channelLevels[0][3] << shifts[0])) >> shifts[1];
			channelLevels[2][3] = hexColor[3] - (channelLevels[0][3] << shifts[0]) - (channelLevels[1][3] << shifts[1]);
			
			// Each channel's three shade slots come from repeated -12 brightness steps, starting
			// from its level.
			channelLevels[0][2] = ChatLayout.adjustBrightness(channelLevels[0][3], -12);
			channelLevels[0][1] = ChatLayout.adjustBrightness(channelLevels[0][2], -12);
			channelLevels[0][0] = ChatLayout.adjustBrightness(channelLevels[0][1], -12);
			channelLevels[1][2] = ChatLayout.adjustBrightness(channelLevels[1][3], -12);
			channelLevels[1][1] = ChatLayout.adjustBrightness(channelLevels[1][2], -12);
			channelLevels[1][0] = ChatLayout.adjustBrightness(channelLevels[1][1], -12);
			channelLevels[2][2] = ChatLayout.adjustBrightness(channelLevels[2][3], -12);
			channelLevels[2][1] = ChatLayout.adjustBrightness(channelLevels[2][2], -12);
			channelLevels[2][0] = ChatLayout.adjustBrightness(channelLevels[2][1], -12);
			
			// The height is the title, 60 pixels, a text line and 17 pixels of margin, and never
			// less than half the current panel height.
			int h = titleHeight + 60 + textHeight + 17;
			if(h < (panelHeight / 2)) {
				h = panelHeight / 2;
			}
			// The panel shrinks and stays centred when taller than needed. The check below grows
			// it back to the saved full height when it was too short.
			if(panelHeight > h) {
				panelY += (panelHeight - h) / 2;
				panelHeight = h;
			}
			// Five text heights plus 50, but at least the bottom captions' width plus 20.
			int w = textHeight * 5 + 50;
			int extraWidth = ChatLayout.measureBubbleWidth(paint, secondAction, caption, hint) + 20;
			if(extraWidth > w) w = extraWidth;
			if(h > panelHeight) {
				panelY -= (panelHeightCopy - panelHeight) / 2;
				panelHeight = panelHeightCopy;
			}
			if(panelWidth > w) {
				panelX += (panelWidth - w) / 2;
				panelWidth = w;
			}
			
			// The slider track takes the height left after the title, the navigation line and 17
			// pixels of margins.
			trackLength = panelHeight - titleHeight - textHeight - 17;
			columnWidth = textHeight;
			thumbWidth = textHeight / 3;
			sliderSteps = trackLength / 2;
			
			gradient = new int[sliderSteps][2];
			
			for(int i = 0; i < sliderSteps; i++) {
				// For example, with 50 steps: step 0 gives 255 and 170, and step 25 gives 127 and
				// 84.
				gradient[i][1] = ((sliderSteps - i) * 255 / sliderSteps);
				gradient[i][0] = (gradient[i][1] * 2 /3);
			}
			break;
		}
			
		case 11: { // table of labels and values
			// Rows are separated by markerChar. Each row needs three itemSeparator fields (name,
			// label and value) and a non-empty label, otherwise the indexing below throws.
			String[] strings = TextUtil.split(label, markerChar);
			columnCount = strings.length;
			rows = new String[columnCount][3];
			rowIcons = new int[columnCount][2];
			for(int i = 0; i < columnCount; i++) {
				String[] s = TextUtil.split(strings[i], itemSeparator);
				rows[i][0] = s[0];
				rows[i][1] = TextUtil.unescape(s[1], escapeChar);
				rows[i][2] = TextUtil.unescape(s[2], escapeChar);
				// For example, the label "*Fill" becomes "Fill", and its value text is parsed as a
				// colour for the swatch.
				if(rows[i][1].charAt(0) == colorMarker) { //color value
					rowIcons[i] = ChatLayout.parseArgbComponents(rows[i][2]);
					rows[i][1] = rows[i][1].substring(1);
				} else {
					rowIcons[i][1] = -1;
				}
			}
			// Two text lines plus 7 pixels: the label line and the value line.
			rowHeight = textHeight + textHeight + 7;
			
			if(visible) {
				// The height is the title, all rows, the navigation line and 8 pixels.
				int allHeight = titleHeight + rowHeight * columnCount + textHeight + 8;
				if(panelHeight > allHeight) {
					panelY += (panelHeight - allHeight) / 2;
					panelHeight = allHeight;
				}
				int max = 0;
				for(int i = 0; i < columnCount; i++) {
					int labelWidth = ChatLayout.measureTextWidth(paint, rows[i][1]);
					if(labelWidth > max) max = labelWidth;
					
					int valueWidth = ChatLayout.measureTextWidth(paint, rows[i][2]);
					if(valueWidth > max) max = valueWidth;
				}
				// Adds 10 pixels of margin to the widest label or value, but the panel is never
				// narrower than the bottom captions.
				max += 10;
				int extraWidth = ChatLayout.measureBubbleWidth(paint, secondAction, caption, hint);
				if(extraWidth > max) max = extraWidth;
				if(allHeight > panelHeight) {
					panelY -= (panelHeightCopy - panelHeight) / 2;
					panelHeight = panelHeightCopy;
				}
				if(panelWidth > max) {
					panelX += (panelWidth - max) / 2;
					panelWidth = max;
				}
			}
			break;
		}
			
		case 25: { // feedback splash
			// The panel has a single item, and it is selected.
			fastStep = 2;
			itemCount = 1;
			selectedItem = 0;
			// Needs eight fields: splash file, splash background, animation file, animation
			// background, caption, caption colour, footer and footer colour. The colours are in
			// hexadecimal.
			String[] file = TextUtil.split(label, itemSeparator);
			// Panels of at most 128 by 128 load the file names with an 's' prefix.
			if(panelWidth <= 128 && panelHeight <= 128) {  // small screen
				file[0] = 's' + file[0];  //replace filenames to use small pictures
				file[2] = 's' + file[2];
			}
			splash = TextUtil.loadBitmap(context, file[0]);
			subtitle2 = file[2];
			if(animation == null) animation = TextUtil.loadBitmap(context, subtitle2);
			// Replaces colour set 0 with a new three-slot array. onDraw fills the splash with slot
			// 2 and the animation stage with slot 1.
			colorSets[0] = new int[3];
			colorSets[0][2] = Integer.parseInt(file[1], 16);
			colorSets[0][1] = Integer.parseInt(file[3], 16);
			caption2 = TextUtil.unescape(file[4], escapeChar);
			fillColor = Integer.parseInt(file[5], 16);
			label2 = TextUtil.unescape(file[6], escapeChar);
			strokeColor = Integer.parseInt(file[7], 16);
			// One twelfth of the panel in each direction, matching frameCount2.
			frameWidth = panelWidth / frameCount2;
			frameHeight = panelHeight / frameCount2;
			startTime = System.currentTimeMillis();
			break;
		}

		default:
			break;
		}
	}
	
	@Override
	public void onKey(int key) {
		// Keys are ignored until the panel is expanded.
		if(!expanded) {
			return;
		}
		switch(type) {
		case 5: //commented text to scroll up and down
			switch(key) {
			case 103:
				// Steps back to the nearest earlier row with a non-null element 4. Row 0 is
				// accepted whatever it holds.
				do {
					this.selectedCol--;
					if(this.selectedCol <= 0) {
						this.selectedCol = 0;
						break;
					}
				} while (((Object[])items.elementAt(this.selectedCol))[4] == null);
				selectedOffset = ChatLayout.countLinesFrom(items, selectedCol);
				break;
				
			case 104: {
				int previous = this.selectedCol;
				// Steps forward to the next row with a non-null element 4. When none is left, the
				// selection returns to where it started.
				do {
					this.selectedCol++;
					if(this.selectedCol >= this.columnCount) {
						this.selectedCol = previous;
						break;
					}
				} while (((Object[])items.elementAt(this.selectedCol))[4] == null);
				selectedOffset = ChatLayout.countLinesFrom(items, selectedCol);
				break;
			}
				
			default:
				super.onKey(key);
				break;
			}
			break;
			
		case 6:
			switch(key) {
			case 103: //raise selected channel
				// Only slider items have a type below -1. Types -2, -3 and -4 give channel indexes
				// 0, 1 and 2.
				if(itemTypes[selectedItem] < -1) {
					int index = -itemTypes[selectedItem] - 2;
					// Raises the level by 8 and caps it at 255, so 250 becomes 255. hexColor[3] is
					// then rebuilt from all three levels, and its darker steps follow from it.
					channelLevels[index][3] += 8;
					if(channelLevels[index][3] > 255) channelLevels[index][3] = 255;
					channelLevels[index][2] = ChatLayout.adjustBrightness(hexColor[3], -12);
					channelLevels[index][1] = ChatLayout.adjustBrightness(hexColor[2], -12);
					channelLevels[index][0] = ChatLayout.adjustBrightness(hexColor[1], -12);
					hexColor[3] = (channelLevels[0][3] << shifts[0]) + (channelLevels[1][3] << shifts[1]) + channelLevels[2][3];
					hexColor[2] = ChatLayout.adjustBrightness(hexColor[3], -12);
					hexColor[1] = ChatLayout.adjustBrightness(hexColor[2], -12);
					hexColor[0] = ChatLayout.adjustBrightness(hexColor[1], -12);
				}
				break;
				
			case 104: //lower selected channel
				// Lowers the level by 8 and floors it at 0, so 5 becomes 0. The colour is then
				// rebuilt as for raising.
				if(itemTypes[selectedItem] < -1) {
					int index = -itemTypes[selectedItem] - 2;
					channelLevels[index][3] -= 8;
					if(channelLevels[index][3] < 0) channelLevels[index][3] = 0;
					channelLevels[index][2] = ChatLayout.adjustBrightness(hexColor[3], -12);
					channelLevels[index][1] = ChatLayout.adjustBrightness(hexColor[2], -12);
					channelLevels[index][0] = ChatLayout.adjustBrightness(hexColor[1], -12);
					hexColor[3] = (channelLevels[0][3] << shifts[0]) + (channelLevels[1][3] << shifts[1]) + channelLevels[2][3];
					hexColor[2] = ChatLayout.adjustBrightness(hexColor[3], -12);
					hexColor[1] = ChatLayout.adjustBrightness(hexColor[2], -12);
					hexColor[0] = ChatLayout.adjustBrightness(hexColor[1], -12);
				}
				break;
				
			case 105:
				// A selected slider hands the selection back to item 0 before the superclass
				// handles the key.
				if(itemTypes[selectedItem] < -1) selectedItem = 0;
				super.onKey(key);
				break;
				
			default:
				super.onKey(key);
				break;
			}
			break;
			
		case 25:
			// Keys do nothing while the splash is showing. Afterwards, any key reports firstAction
			// to the listener with empty text.
			if(this.splash == null) {
				listener.onAction(type, itemId, firstAction, "", null, this);
			}
			break;
			
		default:
			super.onKey(key);
			break;
		}
	}

	@Override
	public void onDraw(Canvas2 canvas) {
		// The splash and the full-screen image skip the frame. navBounds is refreshed only here,
		// and the content code below and onPress read its first entry as the top of the navigation
		// row.
		if(type != 25 && !scrollable) {
			//filled rectangle, 3-D borders, title
			softKeyBounds = ChatLayout.layoutButtons(titleBlock, canvas, panelX, panelY, panelWidth, panelHeight, paint, textHeight, titleHeight, this.title, colorSets[7][frameIndex], colorSets[6][frameIndex], colorSets[0][frameIndex], colorSets[2][frameIndex], colorSets[3][frameIndex], selectedItem, colorSets[4][frameIndex], colorSets[5][frameIndex], colorSets[16][frameIndex], colorSets[15][frameIndex], hasDelete, this.itemTypes, animating, true, colorSets[1][frameIndex], ticks, 20, offsetY, pressed, this.leftText, this.rightText);
			
			//navigation at the bottom
			this.navBounds = ChatLayout.layoutSlots(firstAction, secondAction, selectedItem, itemTypes, caption, hint, paint, textHeight, canvas, panelX + 2, panelY + panelHeight - 2, panelWidth - 6, colorSets[14][frameIndex], colorSets[15][frameIndex], colorSets[12][frameIndex], colorSets[13][frameIndex], colorSets[2][frameIndex], colorSets[3][frameIndex], colorSets[0][frameIndex], 0, moveTicks, 20, offsetY, animating, pressed);
			
			// Keeps the content drawn below inside the panel.
			canvas.clipRect(panelX, panelY, panelWidth, panelHeight);
		}
		
		//draw content inside them
		switch(type) {
		case 2:
			// The text area runs from below the title down to the top of the navigation row. When
			// layoutItems returns true, the listener is told of the current step.
			ChatLayout.drawFramed(canvas, panelX + 2, panelY + titleHeight + 3, panelWidth - 6, this.navBounds[0][1] - panelY - titleHeight - 4, colorSets[2][frameIndex], colorSets[3][frameIndex], true, colorSets[9][frameIndex], icon, iconAnchor, ticks);
			if(ChatLayout.layoutItems(items, itemWidths, itemHeights, paint, textHeight, canvas, panelX + 3, panelY + titleHeight + 4, panelWidth - 8, this.navBounds[0][1] - panelY - titleHeight - 6, colorSets[8][frameIndex], colorSets[30][frameIndex], ticks, this.selectedCol, columnCount, totalHeight, this.scrollOffset, this.currentStep, this.offsetX)) {
				listener.onSelect(this, this.currentStep, true);
			}
			break;
			
		case 5:
			ChatLayout.drawFramed(canvas, panelX + 2, panelY + titleHeight + 3, panelWidth - 6, this.navBounds[0][1] - panelY - titleHeight - 4, colorSets[2][frameIndex], colorSets[3][frameIndex], true, colorSets[9][frameIndex], icon, iconAnchor, ticks);
			// Recomputed on each frame from the current navigation row, replacing the estimate
			// from relayout.
			listHeight = navBounds[0][1] - panelY - titleHeight - 7;
			if(ChatLayout.drawListRows(canvas, panelX + 3, panelY + titleHeight + 5, panelWidth - 8, listHeight, icon, iconAnchor, selectedOffset, scrollRange, currentStep, this.scrollOffset, paint, textHeight, frameIndex, columnCount, selectedCol, totalHeight, items, colorSets[30][frameIndex], colorSets[10][frameIndex], moveTicks, this.offsetX)) {
				listener.onSelect(this, currentStep, true);
			}
			break;
			
		case 15:
			if(errorCode == 0) {
				if(scrollable) {
					// Subtraction binds tighter than the shift, so each position is half the free
					// screen space.
					AnimatedSprite.draw(image, false, 0, canvas, screenWidth - image.getFrameWidth() >> 1, screenHeight - image.getFrameHeight() >> 1, 20);
					// Rebuilt on each frame. Slot 1 gets the "L" box and slot 2 the "R" box, and
					// the "R" box moves right by a text height plus 3 pixels when the "L" box is
					// present.
					softKeyBounds = new int[3][];
					int leftShift;
					if(leftText != null) {
						softKeyBounds[1] = ChatLayout.drawTitledBox(canvas, panelX + 1 + 1, panelY + 1, textHeight + 1, textHeight + 1, colorSets[16][frameIndex], colorSets[4][frameIndex], false, "L", pressed);
						leftShift = textHeight + 2 + 1;
					} else {
						leftShift = 1;
					}
					if(rightText != null) {
						softKeyBounds[2] = ChatLayout.drawTitledBox(canvas, panelX + 1 + leftShift, panelY + 1, textHeight + 1, textHeight + 1, colorSets[16][frameIndex], colorSets[4][frameIndex], false, "R", pressed);
					}
				} else {
					int topShift;
					if(firstAction == 0) {
						topShift = 0;
					} else {  //scroll hint is present
						// With the navigation row shown, the image is centred in the free height.
						// For example, panelHeight 200, titleHeight 20, textHeight 16 and an image
						// of 100 give 51, which is halved to 25.
						topShift = - textHeight - 13 + panelHeight - titleHeight - image.getFrameHeight();
					}
					AnimatedSprite.draw(this.image, false, 0, canvas, panelX + (panelWidth - 8 - image.getFrameWidth()) / 2 + 3, topShift / 2 + panelY + titleHeight + 4, 20);
					ChatLayout.drawFramed(canvas, panelX + 2, panelY + titleHeight + 3, panelWidth - 6, this.navBounds[0][1] - panelY - titleHeight - 4, colorSets[2][frameIndex], colorSets[3][frameIndex], false, colorSets[9][frameIndex], icon, iconAnchor, ticks);
				}
			} else {
				// The error is sent again on every draw while errorCode stays non-zero.
				listener.onAction(type, itemId, errorCode, errorText, null, this);
			}
			break;
			
		case 11: {
			int y = this.navBounds[0][1] - panelY - 1;
			int deltaY = panelY + titleHeight;
			// A selected row whose bottom lies past the navigation row moves all rows up by one
			// row height minus 4. For example, rowHeight 39, y 100 and selection 2 give 117 > 96.
			if((1 + this.selectedCol) * rowHeight > y - 4) {  //selected row does not fit fully
				deltaY -= rowHeight - 4;
			}
			
			canvas.setColor(colorSets[0][frameIndex]);
			canvas.fillRect(panelX + 2, panelY + titleHeight + 4, panelWidth - 6, panelHeight - titleHeight - this.textHeight - 10);
			
			for(int i = 0; i < columnCount; i++) {
				// The clip is set again for each row before its label is drawn.
				canvas.clipRect(panelX, panelY + titleHeight + 1, panelWidth, y - this.textHeight - 1);
				
				int textColor = colorSets[8][frameIndex];
				int panelColor = colorSets[0][frameIndex];
				
				if(selectedCol == i) { //selection colors
					textColor = colorSets[11][frameIndex];
					panelColor = colorSets[10][frameIndex];
				}
				
				ChatLayout.drawPanel(canvas, panelX + 2, deltaY + 3 + rowHeight * i, panelWidth - 6, textHeight + textHeight + 4, panelColor, 60, true, true, false, false, pressed);
				
				ChatLayout.drawTextCell(null, rows[i][1], paint, textHeight, canvas, panelX + 3, deltaY + 4 + rowHeight * i, panelWidth - 8, textHeight + 1, textColor, -1, idleTicks, 20, offsetX, offsetX, true, true, false, pressed);
				
				canvas.clipRect(panelX, panelY + textHeight + 1, panelWidth, y - this.textHeight - 1);
				if(rowIcons[i][1] >= 0) {
					// A colour row shows a swatch in place of the value text.
					canvas.setColor(rowIcons[i][frameIndex == 0 ? 0 : 1]);
					canvas.fillRect(panelX + 4, deltaY + 6 + this.textHeight + rowHeight * i, panelWidth - 10, textHeight - 1);
				} else {
					if(selectedCol == i) { //draw filled selection rectangle
						ChatLayout.drawFramed(canvas, panelX + 3, deltaY + 5 + this.textHeight + rowHeight * i, panelWidth - 8, this.textHeight + 1, colorSets[2][frameIndex], colorSets[3][frameIndex], true, colorSets[9][frameIndex], null, 0, 0);
					}
					ChatLayout.drawTextCell(null, rows[i][2], paint, textHeight, canvas, panelX + 4, deltaY + 5 + this.textHeight + rowHeight * i, panelWidth - 9, this.textHeight + 1, colorSets[8][frameIndex], -1, idleTicks, 20, offsetX, offsetX, true, true, false, pressed);
				}
			}
			break;
		}
			
		case 6: {
			ChatLayout.drawFramed(canvas, panelX + 2, panelY + titleHeight + 3, panelWidth - 6, this.navBounds[0][1] - panelY - titleHeight - 4, colorSets[2][frameIndex], colorSets[3][frameIndex], true, colorSets[9][frameIndex], icon, iconAnchor, ticks);
			canvas.clipRect(panelX, panelY, panelWidth, panelHeight);
			
			int x = 0;
			int y2 = panelY + titleHeight + 6;
			for(int i = 0; i < columnCount; i++) {
				// Columns are one text height apart, starting one column from the left edge. x
				// keeps the last column's position for the colour preview.
				x = panelX + 2 + columnWidth * (i + 1);
				int left = x - thumbWidth / 2;
				for(int j = 0; j < sliderSteps; j++) {
					// Each strip is 2 pixels tall, and its intensity is shifted into this
					// channel's byte. For example, for channel 0 it is shifted left 16 into red.
					canvas.setColor(gradient[j][frameIndex == 0 ? 0 : 1] << shifts[i]);
					canvas.drawEdge(left, y2 + (j << 1), thumbWidth, 2);
				}
				// Only the column whose slider is the selected item gets the highlight colour.
				int thumbColor = (-itemTypes[selectedItem] - 2 == i ? colorSets[15][frameIndex] : colorSets[12][frameIndex]);
				// Level 0 puts the thumb near the bottom of the track and 255 near the top. For
				// example, trackLength 100 and level 128 give y2 + 48.
				ChatLayout.drawBevel(canvas, x - thumbWidth, y2 + trackLength - channelLevels[i][3] * trackLength / 256 - 2, thumbWidth*2 + 1, 4, colorSets[2][frameIndex], colorSets[3][frameIndex], thumbColor);
			}
			//actual color
			canvas.setColor(hexColor[frameIndex]);
			// The preview sits one column to the right of the last slider.
			canvas.fillRect(columnWidth + x + 1, y2 + 1, columnWidth * 2 - 1, trackLength - 1);  //next to last slider column
			canvas.setColor(hexColor[0]);
			canvas.drawEdge(x + columnWidth, y2, columnWidth * 2, trackLength);
			break;
		}
			
		case 25:
			if(splash != null) {
				// Colour set 0 slot 2 is the splash background set during relayout.
				canvas.setColor(colorSets[0][2]);
				canvas.fillRect(panelX, panelY, panelWidth, panelHeight);
				
				canvas.drawImage((Bitmap)splash, panelX + panelWidth / 2, panelY + panelHeight / 2, 3);
				// After 3 seconds the splash is released, the animation is loaded again, and
				// idleTicks restarts at 0 to drive the reveal.
				if(System.currentTimeMillis() - startTime >= 3000L) {
					((Bitmap)splash).recycle();
					splash = null;
					idleTicks = 0;
					animation = TextUtil.loadBitmap(context, subtitle2);
				}
			} else {
				canvas.setColor(colorSets[0][1]);
				canvas.fillRect(panelX, panelY, panelWidth, panelHeight);
				int paintSizeX = 0;
				int paintSizeY = 0;

				// Size of the revealed area grows, holds, then shrinks
				if (idleTicks >= (frameCount2 + 5)) {
					// With frameCount2 12, ticks 0 to 12 grow the area to the full panel, which
					// holds through tick 17. 29 - idleTicks then shrinks it to nothing at tick 29.
					paintSizeX = frameWidth * (2 * frameCount2 - idleTicks + 5);
					paintSizeY = frameHeight * (2 * frameCount2 - idleTicks + 5);
				} else {
					if (idleTicks <= frameCount2) {
						paintSizeX = frameWidth * idleTicks;
						paintSizeY = frameHeight * idleTicks;
					} else {
						paintSizeX = frameWidth * frameCount2;
						paintSizeY = frameHeight * frameCount2;
					}
				}
				// Past the shrink phase the animation bitmap is released, once, and the view
				// finishes through onKey(0). onKey reports firstAction once splash is null.
				if (idleTicks > (2 * frameCount2 + 5) && animation != null) {
					((Bitmap)animation).recycle();
					animation = null;
					paintSizeX = 0;
					paintSizeY = 0;
					onKey(0);

				}
				// Only a centred rectangle of the animation shows, its size set by the reveal
				// phase.
				canvas.clipRect(panelX + (panelWidth - paintSizeX) / 2, panelY + (panelHeight - paintSizeY) / 2,
						paintSizeX, paintSizeY);

				if(animation != null) {
					canvas.drawImage((Bitmap)animation, panelX + panelWidth / 2, panelY + panelHeight / 2, 3);
				}
				
				canvas.clipRect(panelX, panelY, panelWidth, panelHeight);
				
				canvas.setColor(fillColor);
				// The caption is drawn at y = 1, near the top edge of the canvas, not from panelY.
				canvas.drawText(caption2, panelX + panelWidth / 2, 1, 0x11);
				canvas.setColor(strokeColor);
				canvas.drawText(label2, panelX + 2, panelY + panelHeight - 2, 36);
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onStateChanged(boolean full) {
		switch(type) {
		case 2:
		case 5:
		case 25:
			// Help, comments and splash panels use the superclass's bounds update.
			updateBounds(full);
			break;
			
		case 6:
		case 11:
			// Sliders and tables keep their size and are only centred on the screen.
			panelX = (screenWidth - panelWidth)/2;
			this.panelY = (screenHeight - panelHeight)/2;
			break;
			
		case 15:
			// The image is recentred after a full change, or when the panel no longer fits within
			// 4 pixels of the screen size. scrollable follows whether it is larger than the
			// screen.
			if(full || screenWidth - 4 < this.panelWidth || screenHeight - 4 < this.panelHeight) {
				panelX = (screenWidth - panelWidth) / 2;
				this.panelY = (screenHeight - panelHeight) / 2;
				if(panelWidth > screenWidth || panelHeight > screenHeight) { //image does not fit on screen
					scrollable = true;
				} else {
					scrollable = false;
				}
			}
			break;
			
		default:
			break;
		}
		
		// Use enough screen space to show title at once
		int offset = titleHeight;
		// A title image taller than the title grows the title and the panel by the difference, and
		// moves the panel up by half of it. For example, 16 against 24 gives panelHeight + 8 and
		// panelY - 4.
		if(titleBlock != null && titleHeight <= titleBlock.getFrameHeight()) {
			titleHeight = titleBlock.getFrameHeight();
			panelHeight += titleHeight - offset;
			panelY -= (titleHeight - offset) / 2;
		}
		
		// Cleared before the layouts below. For comments, the remeasured total replaces it.
		totalHeight = 0;
		switch (type) {
		case 2:
			relayout();
			break;
			
		case 5:
			totalHeight = ChatLayout.remeasureChatLines(items, paint, textHeight);
			// Unless scrollable, relayout appends the label's comments to the rows, so only the
			// title is laid out again.
			if(!super.scrollable) label = title2;
			relayout();
			break;
			
		case 15:
			relayout();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Handle a touch at the given coordinates.
	 */
	@Override
	public boolean onPress(int touchX, int touchY) {
		switch(type) {
		case 11:
			// The row index is the distance below the top of the rows divided by rowHeight. For
			// example, start 30, rowHeight 39 and touchY 100 give row 1.
			if(touchX > panelX && touchX < panelX + panelWidth) {
				int start = panelY + titleHeight + 3;
				int finish = start + rowHeight * columnCount;
				if(touchY > start && touchY < finish) {
					int selected = (touchY - start) / rowHeight;
					if(selectedCol == selected) { //second touch acts
						super.onKey(105);
						return true;
					} else { //first select, then act
						selectedCol = selected;
						idleTicks = 0;
						return true;
					}
				}
			}
			break;
			
		case 2: {
			int start = panelY + titleHeight + 4 + 2;
			int finish = this.navBounds[0][1] - 2;
			if(touchY >= start && touchY <= finish && touchX > panelX && touchX < panelX + panelWidth + 3) {
				// When the text overflows, the strip at the right edge, a text height plus 10
				// wide, maps the touch to a row in proportion. For example, start 30, finish 230,
				// columnCount 10 and touchY 130 give 5.
				if(touchX > panelX + panelWidth - textHeight - 10 && totalHeight > finish - start) { //scrollbar
					selectedCol = (touchY - start) * columnCount / (finish - start);
					return true;
				} else {
					// Other touches page down in the lower half and up in the upper half.
					if(touchY > start + (finish - start) / 2) {
						onKey(104);  //lower half
					} else {
						onKey(103);  //upper half
					}
					return true;
				}
			}
			break;
		}
			
		case 5: //select item by touch coordinates
			if(touchX > panelX + 4 && touchX < panelX + panelWidth + 3) {
				int start = panelY + titleHeight + 5;
				int finish = panelY + panelHeight - textHeight - 9;
				if(touchY > start && touchY < finish) {
					// The scrollbar maps the touch in proportion, then moves back to a row that
					// may be selected, as key 103 does.
					if(touchX > panelX + panelWidth + 3 - textHeight - 10 && (totalHeight > panelHeight - titleHeight - textHeight - 14)) { //scroll by scrollbar click
						selectedCol = (touchY - start) * columnCount / (finish - start);
						while(selectedCol > 0 && 
								(((Object[])items.elementAt(selectedCol))[4] == null)) {
							selectedCol--;
						}
						this.selectedOffset = ChatLayout.countLinesFrom(items, selectedCol);
						return true;
					}
					int y2 = 0;
					// Finds the touched row by summing row heights from the top, less the scroll
					// position. The touch is recorded so that later moves scroll the list.
					for (int i = 0; i < columnCount; i++) {
						start = panelY + y2 + titleHeight + 5 - scrollRange[0];
						int height = ((int[])((Object[])items.elementAt(i))[3])[1];
						y2 += height;
						if (touchY > start && touchY < start + height) {
							selectedCol = i;
							while(selectedCol > 0 &&
									(((Object[])items.elementAt(selectedCol))[4] == null)) {
								selectedCol--;
							}
							this.selectedOffset = ChatLayout.countLinesFrom(items, selectedCol);
							this.touchX = touchX;
							this.touchY = touchY;
							scrolling = true; //scroll on move
							return true;
						}
					}
				}
			}
			break;
			
		case 6: {
			int start = panelY + titleHeight + 6;
			int finish = start + trackLength - 1;
			if(touchY >= start && touchY <= finish) {
				for(int i = 0; i < columnCount; i++) {
					int left = panelX + columnWidth * (i + 1) - thumbWidth / 2;
					int right = left + thumbWidth + 4;
					if(touchX >= left && touchX <= right) {
						for(int index = 0; index < itemCount; index++) {
							// With three columns, column i matches item type -(2 + i), so columns
							// 0 to 2 find the sliders -2 to -4.
							if(itemTypes[index] == -(columnCount + i - 1)) {
								selectedItem = index;
							}
						}
						moveTicks = 0;
						
						// A touch at the top of the track gives trackLength - 1 and one at the
						// bottom gives 0. For example, trackLength 100 gives levels from 253 down
						// to 0.
						int level = trackLength - (touchY - start) - 1;
						
						channelLevels[i][3] = level * 256 / trackLength;
						channelLevels[i][2] = ChatLayout.adjustBrightness(hexColor[3], -12);
						channelLevels[i][1] = ChatLayout.adjustBrightness(hexColor[2], -12);
						channelLevels[i][0] = ChatLayout.adjustBrightness(hexColor[1], -12);
						hexColor[3] = (channelLevels[0][3] << shifts[0]) + (channelLevels[1][3] << shifts[1]) + channelLevels[2][3];
						hexColor[2] = ChatLayout.adjustBrightness(hexColor[3], -12);
						hexColor[1] = ChatLayout.adjustBrightness(hexColor[2], -12);
						hexColor[0] = ChatLayout.adjustBrightness(hexColor[1], -12);
						
						return true;
					}
				}
			}
			break;
		}
			
		case 25: //skip the timeout
			// Reports firstAction only after the splash has ended, as key handling does.
			onKey(105);
			break;
			
		case 15:
			// Used only for the full-screen image, below the top text line. The edges act as the
			// soft buttons, the halves send 110 or 111, and the exact centre sends 105.
			if(scrollable && touchY > textHeight + 2) {
				if(touchX < panelX + textHeight + 2) { //left button
					onKey(116);
				} else if(touchX > panelX + panelWidth - textHeight - 2) { //right button
					onKey(117);
				} else if(touchX < panelX + panelWidth / 2) { //left half
					onKey(110);
				} else if(touchX > panelX + panelWidth / 2) { //right half
					onKey(111);
				} else {
					onKey(105);
				}
			}
			break;
			
		default:
			// For other types, any touch acts as key 105.
			super.onKey(105);
			break;
		}
		// Every case that does not return true here also runs the superclass's own touch handling.
		return super.onPress(touchX, touchY);
	}
	
	@Override
	public String getExtraText() {
		String s = "";
		switch(type) {
		case 5:
			s = title2;
			break;
			
		case 2:
			s = subtitle2;
			break;
			
		case 11:
			// The name field of the selected row, or empty text when the table has no rows.
			s = (this.columnCount > 0 ? rows[selectedCol][0] :"");
			break;
			
		case 6:
			// Integer.toHexString drops leading zeros, so pure blue 0x0000ff is reported as "ff".
			// The caption is appended after the item separator only when it is non-empty.
			s = Integer.toHexString(hexColor[3]) + (this.subtitle2 != null && this.subtitle2.length() > 0 ? itemSeparator + this.subtitle2 : "") ;
			break;
			
		case 25:
			// The splash returns empty text and clears its animation file name.
			subtitle2 = "";
			break;
			
		case 15:
			s = label;
			break;
			
		default:
			break;
		}
		return s;
	}
}
