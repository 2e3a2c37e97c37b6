/*
 * Turns raw chat lines into wrapped display rows and paints them onto a Canvas2, along with menus,
 * dialog frames, buttons and gradient panels. buildChatLines parses each raw line, tokenizeText
 * cuts the message into words, line breaks and $name$ sprites, and wrapText packs those tokens
 * into rows. Each row becomes a seven-slot Object array, which remeasureChatLines, countLinesFrom
 * and drawListRows read back. Scroll positions live in one-element int arrays owned by the caller,
 * so the draw methods can move them a step per frame and return true while the motion lasts. The
 * other painters build on drawPanel, drawBevel, drawTextCell and drawIcon, and colour shades come
 * from adjustBrightness and mixColors.
 */
package net.selnedor.avacs.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.Vector;

import net.selnedor.avacs.LiveChat;
import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.TextUtil;

/**
 * Holds only static helpers and keeps no state of its own; all layout state comes in through
 * arguments and the caller's one-element arrays.
 */
public class ChatLayout {

	/**
	 * Scales the red, green and blue channels by (100 + percent) / 100 with integer truncation and
	 * clamps each to 0..255. The alpha byte is dropped, so the result's top byte is always zero.
	 * For 0x804020 and -12: red 128*88/100 = 112, green 56 and blue 28, giving 0x70381C.
	 */
	public static int adjustBrightness(int color, int percent) {
		int r = (0xFF0000 & color) >> 16;
		int g = (0xFF00 & color) >> 8;
		int b = 0xFF & color;

		r = (r * (percent + 100)) / 100;
		if (r > 0xFF) {
			r = 0xFF;
		}
		// The lower clamp matters only when percent is below -100, which makes the factor
		// negative; the same holds for green and blue.
		if (r < 0x0) {
			r = 0x0;
		}

		g = (g * (percent + 100)) / 100;
		if (g > 0xFF) {
			g = 0xFF;
		}
		if (g < 0x0) {
			g = 0x0;
		}

		b = (b * (percent + 100)) / 100;
		if (b > 0xFF) {
			b = 0xFF;
		}
		if (b < 0x0) {
			b = 0x0;
		}
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Android reports ascent as a negative number, so negating it and adding descent gives the
	 * glyph height, and 4 pixels of padding are added.
	 */
	public static int getFontHeight(Paint paint) {
		return (int) (-paint.getFontMetrics().ascent
				+ paint.getFontMetrics().descent + 4.0F);
	}

	/**
	 * With padding 0 the result is text1's width plus 10, and text2 is never measured. Otherwise
	 * the wider of the two texts counts twice, plus 16: widths 40 and 30 give 40 + 40 + 16 = 96.
	 */
	public static int measureBubbleWidth(Paint paint, int padding,
			String text1, String text2) {
		int w = measureTextWidth(paint, text1);

		if (padding != 0) {
			int w2 = measureTextWidth(paint, text2);
			if (w2 <= w) {
				w2 = w;
			}
			w = w2 + (w2 + 16);
		} else {
			w = w + 10;
		}

		return w;
	}

	/**
	 * Measures the whole string with the Paint and truncates the float width; text must not be
	 * null.
	 */
	public static int measureTextWidth(Paint paint, String text) {
		return (int) paint.measureText(text, 0, text.length());
	}

	/**
	 * Counts the row at startIndex plus each following row whose slot 4 is null. buildChatLines
	 * fills slot 4 only on a message's first row, so starting from a first row this gives the
	 * message's row count. The do-while always returns at least 1, even when startIndex is already
	 * past the end.
	 */
	public static int countLinesFrom(Vector vec, int startIndex) {
		int count = 0;
		int elements = vec.size();
		do {
			count++;
		} while (++startIndex < elements
				&& ((Object[]) vec.elementAt(startIndex))[4] == null);
		return count;
	}

	/**
	 * Reads rawLines from index 1 on, so rawLines[0] is never parsed, and appends rows to
	 * chatLines. Each line splits on keySeparator into at least five columns: an id kept in slot
	 * 0, a hex text colour, a sprite name, the user name and the message, followed by an optional
	 * name colour and mirror flag. Each row is an Object[7] holding the id, the text shades, the
	 * tokens and {width, height}. Only a message's first row also holds the name, the sprite and
	 * the name shades. Returns the first row of the selected message, or -1 when chatLines ends up
	 * empty.
	 */
	public static int buildChatLines(String[] rawLines, Vector chatLines,
			int selectedIndex, int maxWidth, char keySeparator,
			char valueSeparator, Paint paint, int rowHeight, boolean doClear) {
		int total = rawLines.length;
		// Without doClear, new rows are appended after the old ones, and the duplicate check below
		// still starts fresh on each call.
		if (doClear) {
			chatLines.removeAllElements();
		}

		String prevText = "";
		String prevUser = "";
		for (int i = 1; i < total; i++) {
			// An exception anywhere in a line, such as a NumberFormatException from a bad hex
			// colour or mirror flag, abandons that line and moves on to the next.
			try {
				String col[] = TextUtil.split(rawLines[i], keySeparator);
				if (col.length < 5) {
					continue;
				}

				// col[1] must be hex text; it becomes four text shades, darkest first.
				int shades[] = parseArgbComponents(col[1]);

				col[3] = TextUtil.unescape(col[3], valueSeparator);
				col[4] = TextUtil.unescape(col[4], valueSeparator);

				// skip an exact repeat of the previous message
				if (col[3].compareTo(prevUser) == 0
						&& col[4].compareTo(prevText) == 0) {
					continue;
				}

				// Only accepted lines update the comparison, so a skipped duplicate leaves the
				// same earlier line as the one to compare against.
				prevUser = col[3];
				prevText = col[4];

				AnimatedSprite smilieSprite = AnimatedSprite.load(col[2]);

				int nameShades[];
				boolean mirrored;
				// Lines with extra columns carry their own name shades, and a seventh column turns on
				// mirroring. Without them, "0" gives black shades, and mirroring stays off.
				if (col.length >= 6) {
					nameShades = parseArgbComponents(col[5]);
					int num = col.length > 6 ? Integer.parseInt(col[6]) : 0;
					mirrored = (num == 1 && LiveChat.isGpsEnabled());
				} else {
					nameShades = parseArgbComponents("0");
					mirrored = false;
				}

				Object parts[] = tokenizeText(col[4]);

				// The first row's tokens follow the sprite and the user name, so their widths go
				// to wrapText as space already used on that row. maxWidth loses 4 pixels of
				// margin.
				int w = 0;
				if (smilieSprite != null) {
					w = w + smilieSprite.getFrameWidth();
				}
				w = w + measureTextWidth(paint, col[3]);

				// An empty message yields no tokens, and wrapText then returns no rows, so nothing
				// is added for that line, not even the name.
				Object lines[][] = wrapText(parts, w, maxWidth - 4, paint,
						mirrored);
				for (int j = 0; j < lines.length; j++) {
					Object arr[] = {col[0], shades, lines[j],
							measureRowWidths(lines[j], paint, rowHeight), null,
							null, null};
					// Only the first row carries the name. Its height is raised to at least the
					// sprite's height and then grows by two thirds of rowHeight, which
					// drawListRows leaves as padding above the content. With rowHeight 18 and a
					// 24-pixel sprite, the first row is 24 + 12 = 36 pixels.
					if (j == 0) {
						if (smilieSprite != null) {
							if (smilieSprite.getFrameHeight() > ((int[]) arr[3])[1]) {
								((int[]) arr[3])[1] = smilieSprite
										.getFrameHeight();
							}
						}
						((int[]) arr[3])[1] = ((int[]) arr[3])[1] + rowHeight
								* 2 / 3;
						arr[4] = col[3];
						arr[5] = smilieSprite;
						arr[6] = nameShades;
					}
					chatLines.addElement(arr);
				}
			} catch (Exception ignored) {
			}
		}

		// Only the newest 50 rows are kept. Removing from the front shifts every index, so
		// selectedIndex moves back by the same count: with 57 rows and selectedIndex 40, seven
		// rows go and the selection becomes 33.
		int rowCount = chatLines.size();
		if (rowCount > 50) {
			int excess = rowCount - 50;
			for (int i = 0; i < excess; i++) {
				chatLines.removeElementAt(0);
			}
			selectedIndex = selectedIndex - excess;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		// doClear always selects the last row, and so does an index past the end.
		if (selectedIndex >= chatLines.size() || doClear) {
			selectedIndex = chatLines.size() - 1;
		}
		if (chatLines != null && chatLines.size() > 0) {
			// step back to the first line of the selected message
			int k = selectedIndex + 1;
			// k starts one past selectedIndex, so the first decrement tests selectedIndex itself;
			// reaching 0 selects row 0 without testing it. With names on rows 0 and 2 and
			// selectedIndex 3, row 3 is passed over and 2 is returned.
			while (true) {
				k--;
				if (k <= 0) {
					selectedIndex = 0;
					break;
				}
				Object obj[] = (Object[]) chatLines.elementAt(k);
				if (obj[4] == null) {
					continue;
				}
				selectedIndex = k;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * Measures the rows built by buildChatLines again, as after a change of paint or text height,
	 * and returns their total height. A message's first row becomes at least as tall as its
	 * sprite, plus two thirds of rowHeight for the name, as buildChatLines made it.
	 */
	public static int remeasureChatLines(Vector chatLines, Paint paint, int rowHeight) {
		int totalHeight = 0;
		for (int i = 0; i < chatLines.size(); i++) {
			Object[] item = (Object[]) chatLines.elementAt(i);
			// Slot 3 gets a fresh {width, height} from the row's tokens. A non-null slot 4 marks a
			// message's first row, and only that row gets the sprite height and the name padding.
			item[3] = measureRowWidths(item[2], paint, rowHeight);
			if (item[4] != null) {
				AnimatedSprite image = (AnimatedSprite) item[5];
				if (image != null && image.getFrameHeight() > ((int[]) item[3])[1]) {
					((int[]) item[3])[1] = image.getFrameHeight();
				}
				((int[]) item[3])[1] += rowHeight * 2 / 3;
			}
			// Every row adds to the total, first rows including their sprite height and padding.
			totalHeight += ((int[]) item[3])[1];
		}
		return totalHeight;
	}

	/**
	 * Copies the image into a new mutable ARGB_8888 bitmap and draws with DST_IN a colour whose
	 * alpha is the low byte of color. Each pixel keeps its RGB, and its alpha is multiplied by
	 * that byte over 255; the red, green and blue bits of color play no part. A color of 0x80
	 * leaves every pixel at about half its opacity, and the source bitmap is not modified.
	 */
	public static Bitmap tintedBitmap(Bitmap image, int color) {
		Bitmap colorMask = image.copy(Bitmap.Config.ARGB_8888, true);
		Canvas p = new Canvas(colorMask);
		int alpha = (color & 255) << 24;
		p.drawColor(alpha, PorterDuff.Mode.DST_IN);
		return colorMask;
	}

	/**
	 * Draws an optional panel, an optional sprite and one line of text in a single cell. An align
	 * of -1 or 0 lays out from the left, sprite first; any other value puts the sprite at the
	 * right edge and right-aligns the text. A negative center centres text narrower than the space
	 * left. Text wider than the cell scrolls once frameIndex passes startFrame.
	 */
	public static void drawTextCell(AnimatedSprite spriteToDraw, String text,
			Paint paint, int fontHeight, Canvas2 canvas, int x, int rowTop,
			int rowWidth, int rowHeight, int textColor, int panelColor,
			int frameIndex, int startFrame, int center, int align,
			boolean blackBorder, boolean doFill, boolean shadowed,
			boolean isPlain) {
		// Only a positive panelColor draws a panel; 0 and negative values leave the background as
		// it is.
		if (panelColor > 0) {
			drawPanel(canvas, x, rowTop + 1, rowWidth, rowHeight, panelColor,
					-1, blackBorder, doFill, shadowed, false, isPlain);
		}
		if (spriteToDraw != null) {
			int spriteWidth = spriteToDraw.getFrameWidth();
			int spriteHeight = spriteToDraw.getFrameHeight();
			if (align < 1 && align > -2) {
				// The subtraction binds before the shift, so the sprite's top is (rowHeight -
				// spriteHeight) / 2, rounded down, below rowTop.
				AnimatedSprite.draw(spriteToDraw, true, frameIndex, canvas, x,
						rowTop + (rowHeight - spriteHeight >> 1), 20);
				x += spriteWidth;
			} else {
				AnimatedSprite.draw(spriteToDraw, true, frameIndex, canvas, x
						+ rowWidth - spriteWidth - 1, rowTop
						+ (rowHeight - spriteHeight >> 1), 20);
			}
			// The sprite's width comes off the cell in both layouts, so the text is placed and
			// measured against what remains.
			rowWidth -= spriteWidth;
		}
		int delayTicks = frameIndex - startFrame;
		canvas.setColor(textColor);
		int yPos = rowTop + (rowHeight - fontHeight >> 1);
		int innerWidth = rowWidth - 2;
		if (align < 1 && align > -2) {
			canvas.drawEdge(x, yPos, innerWidth + 1, rowHeight - 1);
		} else {
			canvas.drawEdge(x + 1, yPos, innerWidth + 1, rowHeight - 2);
		}
		int textWidth = measureTextWidth(paint, text);
		int textX = x + 1;
		// Right alignment ends the text one pixel inside the cell's right edge.
		if (align > 0 || align < -1) {
			textX = x + rowWidth - 1 - textWidth;
		}
		if (center < 0 && textWidth < innerWidth) {
			if (align < 1 && align > -2) {
				textX += (innerWidth - textWidth) / 2;
			} else {
				textX -= (innerWidth - textWidth) / 2;
			}
		}

		// text wider than the cell scrolls, with a second copy following it
		if (delayTicks > 0 && textWidth > innerWidth) {
			// One cycle is the text width plus half the cell width, which leaves a gap of half a
			// cell between the two copies. With innerWidth 100, textWidth 150 and delayTicks 250,
			// the period is 200 and the offset is 250 - 200 = 50. The text then starts 50 pixels
			// to the left, and its copy starts 200 pixels after it, 50 pixels past its end.
			int period = innerWidth / 2 + textWidth;
			int fullCycles = delayTicks / period;
			if (align < 1 && align > -2) {
				textX -= delayTicks - fullCycles * period;
				canvas.drawText(text, textX + period, yPos - 1, 20);
			} else {
				textX += delayTicks - fullCycles * period;
				canvas.drawText(text, textX - period, yPos - 1, 20);
			}
		}
		canvas.drawText(text, textX, yPos - 1, 20);
	}

	/**
	 * Paints one row's tokens in order, moving x right by each item's width as measureRowWidths
	 * counts it. Strings are drawn in fillColors[colorIndex], and sprites get one pixel of space
	 * on each side. valueSprite goes before the tokens when side is below 1 and after them when
	 * side is above 0, so side 0 puts it before only. strokeColors is read only when doFill is
	 * true, and then it fills each item's box behind it.
	 */
	public static void drawMediaItems(AnimatedSprite valueSprite,
			Object vector[], int fillColors[], int strokeColors[],
			int colorIndex, boolean doFill, Paint paint, int fontHeight,
			Canvas2 canvas, int x, int y, int h, int rowIndex, int frameIndex,
			int side) {
		if (vector == null) {
			return;
		}

		if (valueSprite != null && side < 1) {
			int leftPad = valueSprite.getFrameWidth() + 1;
			if (doFill) {
				canvas.setColor(strokeColors[colorIndex]);
				canvas.fillRect(x, y, leftPad, h);
			}
			// Adding rowIndex, and for tokens also the token index, to frameIndex gives each
			// sprite a different frame number.
			AnimatedSprite.draw(valueSprite, true, frameIndex + rowIndex,
					canvas, x, y + ((h - valueSprite.getFrameHeight()) >> 1),
					20);
			x = x + leftPad;
		}

		canvas.setColor(fillColors[colorIndex]);

		for (int i = 0; i < vector.length; i++) {
			Object obj = vector[i];

			if (obj instanceof String) {
				String itemName = (String) obj;
				int itemWidth = measureTextWidth(paint, itemName);
				if (doFill) {
					canvas.setColor(strokeColors[colorIndex]);
					canvas.fillRect(x, y, itemWidth, h);
					canvas.setColor(fillColors[colorIndex]);
				}
				canvas.drawText(itemName, x, ((h - fontHeight) >> 1) + y, 20);
				x += itemWidth;
			} else if (obj instanceof AnimatedSprite) {
				AnimatedSprite smiley = (AnimatedSprite) obj;
				int currentItemWidth = smiley.getFrameWidth() + 2;

				if (doFill) {
					canvas.setColor(strokeColors[colorIndex]);
					canvas.fillRect(x, y, currentItemWidth, h);
				}

				AnimatedSprite.draw(smiley, true, frameIndex + rowIndex + i,
						canvas, x + 1, y
								+ ((h - smiley.getFrameHeight()) >> 1), 20);
				x += currentItemWidth;
			}
		}

		if (valueSprite != null && side > 0) {
			int leftPad = valueSprite.getFrameWidth() + 1;
			if (doFill) {
				canvas.setColor(strokeColors[colorIndex]);
				canvas.fillRect(x, y, leftPad, h);
			}
			AnimatedSprite.draw(valueSprite, true, frameIndex + rowIndex,
					canvas, x, y + ((h - valueSprite.getFrameHeight()) >> 1),
					20);
		}
	}

	/**
	 * Draws highlightColor along the top and left edges and shadowColor along the bottom and
	 * right, each line stopping 2 pixels short of the corners. Single pixels fill the corners, and
	 * the two corners where the edges meet take the average of both colours. A negative fillColor
	 * skips the fill, which covers the box inset by one pixel.
	 */
	public static void drawBevel(Canvas2 canvas, int x, int y, int w, int h,
			int highlightColor, int shadowColor, int fillColor) {
		if (fillColor >= 0) {
			canvas.setColor(fillColor);
			canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		canvas.setColor(shadowColor);
		canvas.drawEdge(x + 2, y + h - 1, w - 5, 0);
		canvas.drawEdge(x + w - 1, y + 2, 0, h - 5);
		canvas.drawEdge(x + w - 2, y + h - 2, 0, 0);

		canvas.setColor(highlightColor);
		canvas.drawEdge(x + 2, y, w - 5, 0);
		canvas.drawEdge(x, y + 2, 0, h - 5);
		canvas.drawEdge(x + 1, y + 1, 0, 0);

		canvas.setColor(mixColors(highlightColor, shadowColor));
		canvas.drawEdge(x + 1, y + h - 2, 0, 0);
		canvas.drawEdge(x + w - 2, y + 1, 0, 0);
	}

	public static void drawTicks(Canvas2 canvas, int x, int y, int w, int h,
			int rowHeight, int count, int total, int colorTicks) {
		// The bar's top moves from 0 down to h - rowHeight as total runs from 0 to count - 1: h
		// 100, rowHeight 10, count 10 and total 9 give 90, the bottom. A count of 1 or less draws
		// nothing, which also keeps the divisor from being zero.
		if (count > 1) {
			canvas.clipRect(x, y, w, h);
			canvas.setColor(colorTicks);
			int pos = (h - rowHeight) * total / (count - 1);
			canvas.fillRect(x, y + pos, w, rowHeight);
		}
	}

	/**
	 * With innerLine, two offset edges along the bottom and right and a small mark near the
	 * bottom-right corner are drawn in innerColor, and the bevel shrinks by 2 pixels to leave them
	 * outside it. colorShadow goes to drawBevel as the top-left colour and colorLight as the
	 * bottom-right one. A negative colorRect leaves the inside unfilled.
	 */
	public static void drawRoundedFrame(Canvas2 canvas, int x, int y, int w,
			int h, int colorRect, int colorShadow, int colorLight,
			boolean innerLine, int innerColor) {
		int inset = 0;
		if (innerLine) {
			canvas.setColor(innerColor);

			canvas.drawEdge(x + 2, h + y - 2, w - 4, 0);
			canvas.drawEdge(x + w - 2, y + 2, 0, h - 4);

			canvas.drawEdge(x + 3, h + y - 1, w - 6, 0);
			canvas.drawEdge(w + x - 1, y + 3, 0, h - 6);

			canvas.drawEdge(x + w - 4, h + y - 4, 1, 1);

			inset = 2;
		}
		drawBevel(canvas, x, y, w - inset, h - inset, colorShadow, colorLight,
				colorRect);
	}

	/**
	 * Draws the same outline as drawBevel, but the sprite goes between the fill and the edges, so
	 * the edges stay on top of it; alignCode picks the sprite placement drawIcon uses.
	 */
	public static void drawFramed(Canvas2 canvas, int x, int y, int w, int h,
			int darkColor, int lightColor, boolean doFill, int fillColor,
			AnimatedSprite bgSprite, int alignCode, int frameIndex) {

		if (doFill) {
			canvas.setColor(fillColor);
			canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		drawIcon(canvas, x, y, w, h, bgSprite, alignCode, frameIndex);

		canvas.setColor(darkColor);
		canvas.drawEdge(x + w - 1, y + 2, 0, h - 5);
		canvas.drawEdge(x + 2, y + h - 1, w - 5, 0);
		canvas.drawEdge(x + w - 2, y + h - 2, 0, 0);

		canvas.setColor(lightColor);
		canvas.drawEdge(x + 2, y, w - 5, 0);
		canvas.drawEdge(x, y + 2, 0, h - 5);
		canvas.drawEdge(x + 1, y + 1, 0, 0);
		canvas.setColor(mixColors(darkColor, lightColor));
		canvas.drawEdge(x + 1, y + h - 2, 0, 0);
		canvas.drawEdge(x + w - 2, y + 1, 0, 0);
	}

	/**
	 * Unless isPlain is set, fills the box with one-pixel bands of a brightness gradient. With
	 * bIsVertical the bands are vertical and sit side by side across the width; otherwise the axes
	 * are swapped so horizontal bands stack down the height. The end bands are shortened to round
	 * the ends, and blackBorder and doFill shorten them further. shadowed runs the gradient the
	 * other way.
	 */
	public static void drawPanel(Canvas2 canvas, int x, int y, int w, int h,
			int backgroundColor, int pct, boolean blackBorder, boolean doFill,
			boolean shadowed, boolean bIsVertical, boolean isPlain) {
		if (!isPlain) {
			int across;
			if (bIsVertical) {
				across = y;
			} else {
				// swap axes so the loop always walks along w
				across = x;
				x = y;
				int tmp = w;
				w = h;
				h = tmp;
			}
			// range is pct with 4 fraction bits, and a pct of 0 or less means 50. Each band's
			// percent is pctMidpoint >> 4, starting at half the range and falling by step per
			// band. With pct -1 and 20 bands: range 800 and step 40, so the first band is 400 >> 4
			// = +25 percent and the last is (400 - 760) >> 4 = -23 percent.
			int range = (pct <= 0 ? 50 : pct) << 4;
			// More bands than range gives a step of 0 and a flat panel. A band count of 0 makes
			// this division throw ArithmeticException.
			int step = range / w;
			int pctMidpoint = range / 2;
			adjustBrightness(backgroundColor, pctMidpoint >> 4);

			int outerLength = h - 1;
			int innerLength;
			int outerStart;
			int innerStart;
			if (blackBorder) {
				innerLength = outerLength - 1;
				outerLength -= 2;
				outerStart = across + 2;
				innerStart = across + 1;
			} else {
				innerLength = outerLength;
				outerStart = across;
				innerStart = across;
			}
			if (doFill) {
				innerLength--;
				outerLength -= 2;
			}

			// The first and last bands use outerStart and outerLength, and the second and
			// second-last use innerStart and innerLength. All other bands run the full length h -
			// 1.
			for (int b = 0; b < w; b++) {
				int wPos;
				if (shadowed) {
					wPos = x + w - b - 1;
				} else {
					wPos = x + b;
				}
				canvas.setColor(adjustBrightness(backgroundColor,
						pctMidpoint >> 4));

				if (bIsVertical) {
					if (wPos != x && wPos != x + w - 1) {
						if (wPos != x + 1 && wPos != x + w - 2) {
							canvas.drawEdge(wPos, across, 0, h - 1);
						} else {
							canvas.drawEdge(wPos, innerStart, 0, innerLength);
						}
					} else {
						canvas.drawEdge(wPos, outerStart, 0, outerLength);
					}
				} else if (wPos != x && wPos != x + w - 1) {
					if (wPos != x + 1 && wPos != x + w - 2) {
						canvas.drawEdge(across, wPos, h - 1, 0);
					} else {
						canvas.drawEdge(innerStart, wPos, innerLength, 0);
					}
				} else {
					canvas.drawEdge(outerStart, wPos, outerLength, 0);
				}

				pctMidpoint -= step;
			}
			return;
		}
		// In the flat style, the fill stays inside a one-pixel border, and drawEdge then covers
		// the whole box in a colour 20 percent darker.
		canvas.setColor(backgroundColor);
		canvas.fillRect(x + 1, y + 1, w - 2, h - 2);

		canvas.setColor(adjustBrightness(backgroundColor, -20));
		canvas.drawEdge(x, y, w - 1, h - 1);
	}

	/**
	 * Clips to the box, then places the sprite by paintStyle. 0 draws nothing, 1 tiles in both
	 * directions, 2 repeats it down from the top-left and 3 repeats it rightward from there. 5 to
	 * 12 pin it top-left, top-centre, top-right, right-middle, bottom-right, bottom-centre,
	 * bottom-left and left-middle. Any other value, 4 included, centres it. A null sprite, or one
	 * whose isPlaceholder is true, draws nothing.
	 */
	private static void drawIcon(Canvas2 canvas, int x, int y, int w, int h,
			AnimatedSprite spriteToUse, int paintStyle, int frameIndex) {
		if (spriteToUse != null && !spriteToUse.isPlaceholder()) {
			int iconWidth = spriteToUse.getFrameWidth();
			int iconHeight = spriteToUse.getFrameHeight();
			canvas.clipRect(x, y, w, h);
			switch (paintStyle) {
			case 0: {
				break;
			}
			case 1: {
				// draw tiled both ways
				int right = x + w;
				int bottom = y + h;
				int xPos = x;
				// The labelled break lets an exception from one draw end both loops at once,
				// keeping the tiles drawn so far.
				tiling: while (y < bottom) {
					while (xPos < right) {
						try {
							AnimatedSprite.draw(spriteToUse, true, frameIndex,
									canvas, xPos, y, 20);
							xPos += iconWidth;
						} catch (Exception e) {
							break tiling;
						}
					}
					y += iconHeight;
					xPos = x;
				}
				break;
			}
			case 2: {
				// draw tiled vertically
				int bottom = h + y;
				for (; y < bottom; y += iconHeight) {
					AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
							x, y, 20);
				}
				break;
			}
			case 3: {
				// draw tiled horizontally
				int right = w + x;
				for (; x < right; x += iconWidth) {
					AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
							x, y, 20);
				}
				break;
			}
			case 5: {
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas, x, y,
						20);
				break;
			}
			case 6: {
				int xPos = x + ((w - iconWidth) >> 1);
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, y, 20);
				break;
			}
			case 7: {
				int xPos = x + w - iconWidth;
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, y, 20);
				break;
			}
			case 8: {
				int xPos = x + w - iconWidth;
				int yPos = y + ((h - iconHeight) >> 1);
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, yPos, 20);
				break;
			}
			case 9: {
				int xPos = x + w - iconWidth;
				int yPos = y + h - iconHeight;
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, yPos, 20);
				break;
			}
			case 10: {
				int xPos = x + ((w - iconWidth) >> 1);
				int yPos = y + h - iconHeight;
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, yPos, 20);
				break;
			}
			case 11: {
				int yPos = y + h - iconHeight;
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						x, yPos, 20);
				break;
			}
			case 12: {
				int yPos = y + ((h - iconHeight) >> 1);
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						x, yPos, 20);
				break;
			}
			default: {
				int xPos = x + ((w - iconWidth) >> 1);
				int yPos = y + ((h - iconHeight) >> 1);
				AnimatedSprite.draw(spriteToUse, true, frameIndex, canvas,
						xPos, yPos, 20);
				break;
			}
			}
		}
	}

	/**
	 * Adds value only when it is non-null and non-empty, and returns whether it did; this keeps
	 * adjacent separators in tokenizeText from producing empty tokens.
	 */
	private static boolean addNonEmpty(Vector vector, String value) {
		boolean isAdded = false;
		if (value != null && value.length() > 0) {
			vector.addElement(value);
			isAdded = true;
		}
		return isAdded;
	}

	/**
	 * Draws rows of String and AnimatedSprite items, with row heights from heightArray and content
	 * widths from widths; a negative align centres and a positive one right-aligns. Each call
	 * moves totalViewScrolled[0] a step toward the top of selectedRow, and the method returns true
	 * while it has not yet arrived.
	 */
	public static boolean layoutItems(Vector itemsVec, int widths[],
			int[] heightArray, final Paint paint, final int rowHeight,
			final Canvas2 canvas, int x, int y, final int width,
			final int height, final int colorBg, final int tickColor,
			final int frameIndex, final int selectedRow, final int rowCount,
			final int totalViewSize, int totalViewScrolled[],
			final int scrollSpeed, final int align) {

		canvas.clipRect(x, y, width, height);

		// height of all rows above the selected one
		int heightVisibleTotal = 0;
		for (int i = 0; i < selectedRow; i++) {
			heightVisibleTotal += heightArray[i];
		}

		// Find height delta needed to be scrolled
		int heightVisibleShift = totalViewScrolled[0] - heightVisibleTotal;

		// allow faster animation if outside bounds
		int marginScrollStep = scrollSpeed * 3;
		if (heightVisibleShift > rowHeight || heightVisibleShift < -rowHeight) {
			marginScrollStep = rowHeight * scrollSpeed;
		}
		boolean bGoingToMoveScroll = false;
		// The scroll moves by marginScrollStep and snaps once less than one step remains. With
		// rowHeight 20 and scrollSpeed 2, a distance of 50 takes a 40-pixel step. The remaining 10
		// is within a row, so the step becomes 6, leaving 4, which snaps.
		if (heightVisibleShift != 0) {
			if (heightVisibleShift > marginScrollStep - 1
					|| heightVisibleShift < -marginScrollStep + 1) {

				if (heightVisibleShift > 0) {
					totalViewScrolled[0] -= marginScrollStep;
				} else {
					totalViewScrolled[0] = marginScrollStep
							+ totalViewScrolled[0];
				}
				bGoingToMoveScroll = true;
			} else {
				// Snap to destination
				totalViewScrolled[0] = heightVisibleTotal;
				bGoingToMoveScroll = false;
			}
		} else {
			bGoingToMoveScroll = false;
		}

		// find the first and last rows inside the viewport
		int rowsUsed = 0;
		int firstRow = 0;
		int heightBeforeVisible = 0;
		// firstRow ends as the last row starting above the scroll position. rowsUsed ends 2 past
		// the last row that still fits, so a partly visible row is drawn.
		for (int i = 0, heightAfterVisible = 0; i < heightArray.length; i++) {
			int rowHeightTmp = heightArray[i];
			heightAfterVisible += rowHeightTmp;

			if (totalViewScrolled[0] > heightAfterVisible) {
				heightBeforeVisible = heightAfterVisible - rowHeightTmp;
				firstRow = i;
			}
			if (totalViewScrolled[0] + height <= heightAfterVisible) {
				break;
			}
			rowsUsed = i + 2;
		}

		// Capping at the item count keeps the two-row overshoot from reading past the list.
		int rowsPerView = rowsUsed;
		if (rowsPerView > itemsVec.size()) {
			rowsPerView = itemsVec.size();
		}

		canvas.setColor(colorBg);

		// rowTop starts at firstRow's top in content space; subtracting the scroll gives each
		// row's y on screen.
		int rowTop = heightBeforeVisible + y;
		for (int i = firstRow; i < rowsPerView; i++) {

			int itemOffset = rowTop - totalViewScrolled[0];

			final int rowHeightTmp = heightArray[i];
			rowTop += rowHeightTmp;

			final Object obs[] = (Object[]) itemsVec.elementAt(i);

			int x2 = x + 1;

			if (align < 0) {
				// center align
				x2 += (width - widths[i]) / 2;
			} else if (align > 0) {
				// right align
				x2 += (width - widths[i]);
			}

			for (int j = 0; j < obs.length; j++) {
				final Object o = obs[j];

				if (o instanceof String) {
					final String text = (String) o;
					// Text is centred vertically by taking rowHeight as its height.
					canvas.drawText(text, x2, ((rowHeightTmp - rowHeight) >> 1) + itemOffset, 20);
					x2 = x2 + measureTextWidth(paint, text);
				} else if (o instanceof AnimatedSprite) {
					final AnimatedSprite spr = (AnimatedSprite) o;
					// Each sprite gets one pixel on each side, so x moves by its width plus 2, as
					// measureRowWidths counts it.
					int sprX = x2 + 1;
					AnimatedSprite.draw(spr, true, frameIndex + i + j, canvas, sprX,
							(itemOffset + ((rowHeightTmp - spr.getFrameHeight()) >> 1)), 20);
					x2 = sprX + (spr.getFrameWidth() + 1);
				}
			}
		}

		// The one-pixel scroll bar sits just right of the area and appears only when the content
		// is taller than the view.
		if (totalViewSize > height) {
			drawTicks(canvas, x + width, y, 1, height, rowHeight, rowCount,
					selectedRow, tickColor);
		}

		return bGoingToMoveScroll;
	}

	/**
	 * Draws the chat rows built by buildChatLines, keeps the selected message in view, and returns
	 * true while the scroll has not reached its target. totalViewScrolled[0] and
	 * targetViewScrolled[0] hold the scroll state between frames.
	 */
	public static boolean drawListRows(Canvas2 canvas, int x, int y, int w,
			int h, AnimatedSprite bgSprite, int alignCode,
			int selectedLines, int totalViewScrolled[], int smoothScroll,
			int targetViewScrolled[], Paint paint, int rowHeight, int colorIndex,
			int rowCount, int selectedIndex, int totalHeight, Vector itemsVec,
			int tickColor, int highlightColor, int frameIndex, int align) {

		// padding matches the two thirds of rowHeight that buildChatLines added to each message's
		// first row; the content of those rows is drawn below it.
		int padding = 2 * rowHeight / 3;
		canvas.clipRect(x, y, w, h);
		drawIcon(canvas, x, y, w, h, bgSprite, alignCode, frameIndex);

		int selectedTop = 0;
		// selectedTop is the selected row's y in content space, the sum of all row heights above
		// it. selectedHeight adds up to selectedLines rows from there and ignores indexes past the
		// end.
		for (int i = 0; i < selectedIndex; i++) {
			int rowSize[] = ((int[]) ((Object[]) itemsVec.elementAt(i))[3]);
			selectedTop += rowSize[1];
		}

		int selectedHeight = 0;
		for (int i = selectedIndex; i < selectedIndex + selectedLines; i++) {
			if (i < itemsVec.size()) {
				int rowSize[] = ((int[]) ((Object[]) itemsVec
						.elementAt(i))[3]);
				selectedHeight += rowSize[1];
			}
		}

		// keep the selected message inside the view
		if (selectedTop < totalViewScrolled[0]) {
			// When the message is already fully in view, neither branch runs and the target kept
			// from the previous call stays.
			targetViewScrolled[0] = selectedTop;
		} else if (selectedTop + selectedHeight > totalViewScrolled[0] + h) {
			targetViewScrolled[0] = selectedTop + selectedHeight - h;
		}

		// A message taller than the view is aligned by its top, overriding the bottom alignment
		// above. The target is then clamped to 0, and, when the content overflows the view, to
		// totalHeight - h, so no empty space shows below the last row.
		if (h <= selectedHeight) {
			targetViewScrolled[0] = selectedTop;
		}

		if (targetViewScrolled[0] < 0) {
			targetViewScrolled[0] = 0;
		}

		if (totalHeight - targetViewScrolled[0] < h && totalHeight > h) {
			targetViewScrolled[0] = totalHeight - h;
		}
		int shift = totalViewScrolled[0] - targetViewScrolled[0];
		// With smoothScroll 1 the scroll covers half the remaining distance each frame, rounded
		// up so that it reaches the target; otherwise it jumps to the target.
		if (smoothScroll == 1) {
			shift -= shift / 2;
		}
		// A shift of 7 moves 4, then 2, then 1 (7 - 3, 3 - 1, 1 - 0), so the target is reached in
		// three frames.
		totalViewScrolled[0] -= shift;

		boolean animating = (totalViewScrolled[0] != targetViewScrolled[0]);

		int firstRow = 0;
		int rowsUsed = 0;
		int heightBeforeVisible = 0;
		for (int i = 0, heightAfterVisible = 0; i < itemsVec.size(); i++) {

			int rowSize[] = ((int[]) ((Object[]) itemsVec.elementAt(i))[3]);
			heightAfterVisible += rowSize[1];

			if (totalViewScrolled[0] > heightAfterVisible) {
				heightBeforeVisible = heightAfterVisible - rowSize[1];
				firstRow = i;
			}
			if (totalViewScrolled[0] + h <= heightAfterVisible) {
				break;
			}
			rowsUsed = i + 2;
		}

		int rowsPerView = rowsUsed;
		if (rowsPerView > rowCount) {
			rowsPerView = rowCount;
		}

		// The highlight behind the selected message starts 5 pixels above the content that follows
		// the name padding and ends 9 pixels below the message's last row. Adding and subtracting
		// 0x101010 changes each channel by 0x10 for the two edge colours.
		drawBevel(canvas, x, (y + selectedTop) - totalViewScrolled[0]
				+ padding - 5, w - 2, selectedHeight - padding + 14,
				highlightColor + 0x101010, highlightColor - 0x101010,
				highlightColor);

		int rowTop = heightBeforeVisible + y;
		// Each row is drawn in its own try, so a row whose slots do not hold the expected types is
		// skipped while the rest still draw.
		for (int i = firstRow; i < rowsPerView; i++) {
			int scrolled = totalViewScrolled[0];
			try {
				int itemOffset = rowTop - scrolled;

				Object row[] = (Object[]) itemsVec.elementAt(i);
				final int rowHeight2 = ((int[]) row[3])[1];
				rowTop += rowHeight2;

				// An align of -1 or 0 lays out from the left edge, and -1 centres the row. Other
				// values lay out from the right edge, where values below -1 centre.
				if (align < 1 && align > -2) {
					int xPos2 = x + 1;

					if (align < 0) {
						// Centring counts the row's token width plus, on a first row, the name and
						// the sprite, with one pixel after each.
						int pixelWidth = ((int[]) row[3])[0];
						if (row[4] != null) {
							pixelWidth += measureTextWidth(paint,
									(String) row[4]) + 1;
							AnimatedSprite smiley = (AnimatedSprite) row[5];
							if (smiley != null) {
								pixelWidth = smiley.getFrameWidth() + 1
										+ pixelWidth;
							}
						}
						xPos2 += (w - pixelWidth) / 2;
					}

					if (row[4] != null) {
						AnimatedSprite smiley = (AnimatedSprite) row[5];
						if (smiley != null) {
							AnimatedSprite.draw(smiley, true, frameIndex + i,
									canvas, xPos2,
									((rowHeight2 - padding - smiley
											.getFrameHeight()) >> 1)
											+ itemOffset + padding, 20);
							xPos2 += smiley.getFrameWidth() + 1;
						}
						String extraText = (String) row[4];
						// The name takes the darkest shade of its colour when colorIndex is 0 and
						// the next shade otherwise.
						canvas.setColor(((int[]) row[6])[colorIndex == 0 ? 0
								: 1]);
						canvas.drawText(extraText, xPos2,
								((rowHeight2 - padding - rowHeight) >> 1)
										+ itemOffset + padding, 20);
						int itemsX = xPos2
								+ (measureTextWidth(paint, extraText) + 1);
						// On a first row the tokens start after the name and sit below the
						// padding, in a box padding pixels shorter than the row.
						drawMediaItems(null, (Object[]) row[2],
								(int[]) row[1], null, colorIndex, false,
								paint, rowHeight, canvas, itemsX, itemOffset
										+ padding, rowHeight2 - padding, i,
								frameIndex, align);
					} else {
						drawMediaItems(null, (Object[]) row[2],
								(int[]) row[1], null, colorIndex, false,
								paint, rowHeight, canvas, xPos2, itemOffset,
								rowHeight2, i, frameIndex, align);
					}
				} else {
					// Right-to-left: xPos2 starts at the right edge, the sprite and the name are
					// placed leftward from it, and the tokens end one pixel left of the name.
					int xPos2 = (x + w) - 1;

					if (align < 0) {
						int pixelWidth = ((int[]) row[3])[0];
						if (row[4] != null) {
							pixelWidth += measureTextWidth(paint,
									(String) row[4]) + 1;
							AnimatedSprite smiley = (AnimatedSprite) row[5];
							if (smiley != null) {
								pixelWidth = smiley.getFrameWidth() + 1
										+ pixelWidth;
							}
						}
						xPos2 -= (w - pixelWidth) / 2;
					}

					if (row[4] != null) {
						AnimatedSprite smiley = (AnimatedSprite) row[5];
						if (smiley != null) {
							int smileyX = xPos2 - smiley.getFrameWidth();
							AnimatedSprite.draw(smiley, true, frameIndex + i,
									canvas, smileyX,
									((rowHeight2 - padding - smiley
											.getFrameHeight()) >> 1)
											+ itemOffset + padding, 20);
							xPos2 = smileyX - 1;
						}
						String extraText = (String) row[4];
						int textX = xPos2 - measureTextWidth(paint, extraText);
						canvas.setColor(((int[]) row[6])[colorIndex == 0 ? 0
								: 1]);
						canvas.drawText(extraText, textX,
								((rowHeight2 - padding - rowHeight) >> 1)
										+ itemOffset + padding, 20);
						// itemsX is the tokens' left end, found by subtracting their measured
						// width from one pixel left of the name.
						int itemsX = textX - 1 - ((int[]) row[3])[0];
						drawMediaItems(null, (Object[]) row[2],
								(int[]) row[1], null, colorIndex, false,
								paint, rowHeight, canvas, itemsX, itemOffset
										+ padding, rowHeight2 - padding, i,
								frameIndex, align);
					} else {
						int itemsX = xPos2 - ((int[]) row[3])[0];
						drawMediaItems(null, (Object[]) row[2],
								(int[]) row[1], null, colorIndex, false,
								paint, rowHeight, canvas, itemsX, itemOffset,
								rowHeight2, i, frameIndex, align);
					}
				}
			} catch (Exception ignored) {
			}
		}

		// The scroll bar shows the selected row index out of rowCount.
		if (totalHeight > h) {
			drawTicks(canvas, x + w, y, 1, h, rowHeight, rowCount,
					selectedIndex, tickColor);
		}
		return animating;
	}

	/**
	 * Draws options with up to three text columns, an icon each and an optional separator line,
	 * returning false at once when totalOptions is below 1. Each call moves heightVisible[0] a
	 * step so the selected option comes into view, and it returns true while the scroll moves.
	 * optionNamesArray[j][1] to [3] hold the column texts; [0] is not read. An orientation of -1
	 * or 0 lays the columns out from the left; other values mirror them from the right. A negative
	 * orientation centres column one's text.
	 */
	public static boolean drawMenuRows(String optionNamesArray[][],
			AnimatedSprite icons[], boolean isUnderlined[],
			int totalOptions, int selectedOption, int optionHeightArray[],
			Paint paint, int rowHeight, Canvas2 canvas, int startX, int startY,
			int totalWidth, int height, int column1TextWidth,
			int column1Width, int column2Width, int column3Width,
			int column1TextColor, int overallBg, int selectedTextColor,
			int selectedPanelColor, int column2TextColor, int column2Bg,
			int selected2TextColor, int selected2PanelColor,
			int column3TextColor, int column3Bg, int selected3TextColor,
			int selected3PanelColor, int underlinedColor, int frameIndex,
			int startFrame, int heightVisible[], int scrollSpeed,
			int orientation, AnimatedSprite defaultIcon, int iconAlign,
			boolean doGlow) {
		if (totalOptions >= 1) {
			int scrollLimit = heightVisible[0];
			int selectedTop = 0;
			int i;
			for (i = 0; i < selectedOption; i++) {
				selectedTop += optionHeightArray[i];
			}
			int totalHeight = selectedTop;
			for (; i < optionHeightArray.length; i++) {
				totalHeight += optionHeightArray[i];
			}
			// Keeps the scroll from going past the end of the list, with a 2-pixel border, and
			// from going above its top.
			if (scrollLimit > 0 && totalHeight < height + scrollLimit - 2) {
				scrollLimit = totalHeight - height + 2;
				if (scrollLimit < 0) {
					scrollLimit = 0;
				}
			}
			// The target is the current scroll while the option is fully visible, the option's top
			// when it lies above the view, and the scroll that puts its bottom 2 pixels above the
			// view's bottom when it lies below. For example, take ten 20-pixel options, height
			// 100, scroll 150 and option 9 selected. The limit becomes 102 and the top of 180
			// clamps to it. The bottom of 200 then fits, so the target is 102.
			int selectedBottom = optionHeightArray[selectedOption] + selectedTop;
			if (selectedTop >= scrollLimit) {
				selectedTop = scrollLimit;
			}
			int target;
			if (selectedBottom > height + selectedTop - 2) {
				target = selectedBottom - height + 2;
			} else {
				target = 0;
			}
			if (heightVisible[0] >= target) {
				target = selectedTop;
			}
			int scrollShift = heightVisible[0] - target;
			// Within scrollSpeed * 5 of the target the scroll snaps; farther away it moves by that
			// step.
			int marginScrollStep = scrollSpeed * 5;
			boolean bGoingToMoveScroll;
			if (scrollShift != 0) {
				if (scrollShift <= marginScrollStep - 1
						&& scrollShift >= -marginScrollStep + 1) {
					heightVisible[0] = target;
					bGoingToMoveScroll = false;
				} else {
					if (scrollShift > 0) {
						heightVisible[0] -= marginScrollStep;
					} else {
						heightVisible[0] += marginScrollStep;
					}
					bGoingToMoveScroll = true;
				}
			} else {
				bGoingToMoveScroll = false;
			}

			int column3X = startX + column1Width + column2Width;
			int innerX = startX + 1;
			int innerWidth = totalWidth - 1;
			int column1Inner = column1Width - 2;
			int column2Inner = column2Width - 2;
			int column2X = innerX + column1Width;
			int column3Inner = column3Width - 2;
			int lastVisibleOption = 0;
			int firstTop = 0;
			int firstVisibleOption = 0;
			int rowBottom = 0;
			// Finds the options that overlap the view, as drawListRows does but with one pixel
			// less height, and lowers totalOptions so the drawing loop stops two past the last
			// fully fitting one.
			for (int j = 0; j < totalOptions; j++) {
				rowBottom += optionHeightArray[j];
				if (heightVisible[0] > rowBottom) {
					firstTop = rowBottom - optionHeightArray[j];
					firstVisibleOption = j;
				}
				if (height - 1 + heightVisible[0] <= rowBottom) {
					break;
				}
				lastVisibleOption = j + 2;
			}
			if (lastVisibleOption <= totalOptions) {
				totalOptions = lastVisibleOption;
			}

			canvas.setColor(overallBg);
			canvas.fillRect(startX, startY, totalWidth, height);

			// Column backgrounds are drawn only for positive colours, and column three's only when
			// column two's is drawn too. In the mirrored layout, column two sits left of column
			// one and column three sits at the left edge.
			if (column2Bg > 0) {
				canvas.clipRect(startX, startY, totalWidth, height);
				canvas.setColor(column2Bg);

				if (orientation < 1 && orientation > -2) {
					canvas.fillRect(startX + column1Width, startY,
							column2Width, height);
				} else {
					canvas.fillRect(startX + totalWidth + 1 - column1Width
							- column2Width, startY, column2Width, height);
				}
				if (column3Bg > 0) {
					canvas.setColor(column3Bg);
					if (orientation < 1 && orientation > -2) {
						canvas.fillRect(column3X, startY, column3Width, height);
					} else {
						canvas.fillRect(startX, startY, column3Width, height);
					}
				}
			}

			drawIcon(canvas, startX, startY, totalWidth, height, defaultIcon,
					iconAlign, frameIndex);

			// clipY and innerX keep the list's one-pixel border out of each row's clip.
			int clipY = startY + 1;
			int rowY = firstTop + clipY;
			for (int j = firstVisibleOption; j < totalOptions; j++) {
				int itemOffset = rowY - heightVisible[0];
				int curHeight = optionHeightArray[j];
				rowY += curHeight;
				// textY centres a text height of rowHeight plus 2 within the option.
				int textY = itemOffset + (curHeight - rowHeight - 2 >> 1);
				canvas.clipRect(innerX, clipY, innerWidth, height - 2);

				if (orientation < 1 && orientation > -2) {
					// The selected option is drawn as panelled cells through drawTextCell, so its
					// text can scroll; other options draw their icon and text directly.
					if (selectedOption == j) {
						drawTextCell(icons[j], optionNamesArray[j][1],
								paint, rowHeight, canvas, innerX, itemOffset,
								column1Width - 1, curHeight, selectedTextColor,
								selectedPanelColor, frameIndex, startFrame,
								orientation, orientation, true,
								column2Width <= 0, false, doGlow);
						if (column2Width > 0) {
							canvas.clipRect(innerX, clipY, innerWidth,
									height - 2);
							drawTextCell(null, optionNamesArray[j][2], paint,
									rowHeight, canvas, startX + column1Width,
									itemOffset, column2Width, curHeight,
									selected2TextColor, selected2PanelColor,
									frameIndex, startFrame, -1, orientation,
									false, column3Width <= 0, false, doGlow);
							if (column3Width > 0) {
								canvas.clipRect(innerX, clipY, innerWidth,
										height - 2);
								drawTextCell(null, optionNamesArray[j][3],
										paint, rowHeight, canvas, column3X,
										itemOffset, column3Width, curHeight,
										selected3TextColor,
										selected3PanelColor, frameIndex,
										startFrame, -1, orientation, false,
										true, false, doGlow);
							}
						}
					} else {
						int labelOffset;
						if (icons[j] != null) {
							AnimatedSprite.draw(icons[j], false,
									frameIndex + j, canvas, innerX,
									itemOffset + ((curHeight - icons[j]
											.getFrameHeight()) >> 1), 20);
							labelOffset = icons[j].getFrameWidth();
						} else {
							labelOffset = 0;
						}
						if (orientation < 0) {
							int column1StringWidth = measureTextWidth(paint,
									optionNamesArray[j][1]);
							// Centring in column one leaves room for the icon. With column width
							// 100, a 16-pixel icon and 40-pixel text, the inner width is 98 and
							// the offset is 16 + (97 - 40 - 16) / 2 = 36.
							if (column1StringWidth < column1Inner - labelOffset) {
								labelOffset += (column1Inner - 1
										- column1StringWidth - labelOffset) / 2;
							}
						}

						canvas.setColor(column1TextColor);
						canvas.drawEdge(innerX, textY, column1Width - 2,
								curHeight + 2);
						canvas.drawText(optionNamesArray[j][1], labelOffset
								+ innerX + 1, textY, 20);

						if (column2Width > 0) {
							int labelStringPx = measureTextWidth(paint,
									optionNamesArray[j][2]);
							// Columns two and three centre text that fits and start text that does
							// not at the column's left.
							int margin2 = labelStringPx < column2Inner ? (column2Inner - labelStringPx) / 2
									: 0;
							canvas.setColor(column2TextColor);
							canvas.clipRect(innerX, clipY, innerWidth
									- column3Width - 1, height);
							canvas.drawText(optionNamesArray[j][2],
									margin2 + column2X, textY, 20);

							if (column3Width > 0) {
								int label3Px = measureTextWidth(paint,
										optionNamesArray[j][3]);
								int margin3 = label3Px < column3Inner ? (column3Inner - label3Px) / 2
										: 0;
								canvas.setColor(column3TextColor);
								canvas.clipRect(innerX, clipY, innerWidth - 1,
										height);
								canvas.drawText(optionNamesArray[j][3],
										margin3 + (column2X + column2Width),
										textY, 20);
							}
						}
					}
				} else if (selectedOption == j) {
					// Mirrored: column one sits at the right end, column two to its left, and
					// column three at the left edge.
					final int cellX = startX + totalWidth + 1 - column1Width;
					drawTextCell(icons[j], optionNamesArray[j][1], paint,
							rowHeight, canvas, cellX, itemOffset,
							column1Width - 1, curHeight, selectedTextColor,
							selectedPanelColor, frameIndex, startFrame,
							orientation, orientation, column2Width <= 0, true,
							false, doGlow);
					if (column2Width > 0) {
						canvas.clipRect(innerX, clipY, innerWidth, height);
						drawTextCell(null, optionNamesArray[j][2], paint,
								rowHeight, canvas, cellX - column2Width,
								itemOffset, column2Width, curHeight,
								selected2TextColor, selected2PanelColor,
								frameIndex, startFrame, -1, orientation,
								column3Width <= 0, false, false, doGlow);
						if (column3Width > 0) {
							canvas.clipRect(innerX, clipY, innerWidth, height);
							drawTextCell(null, optionNamesArray[j][3], paint,
									rowHeight, canvas, startX + 1, itemOffset,
									column3Width, curHeight,
									selected3TextColor, selected3PanelColor,
									frameIndex, startFrame, -1, orientation,
									true, false, false, doGlow);
						}
					}
				} else {
					int iconWidth;
					if (icons[j] != null) {
						iconWidth = icons[j].getFrameWidth();
						AnimatedSprite.draw(icons[j], false, frameIndex + j,
								canvas, startX + totalWidth - iconWidth - 1,
								itemOffset + ((curHeight - icons[j]
										.getFrameHeight()) >> 1), 20);
					} else {
						iconWidth = 0;
					}
					int stringPixels = measureTextWidth(paint,
							optionNamesArray[j][1]);
					// stringPixels ends as the distance from the icon's left edge back to the
					// text's start, and centring adds half the free space to it.
					if (orientation < 0 && stringPixels < column1Inner - iconWidth) {
						stringPixels += (column1Inner - iconWidth - 1 - stringPixels) / 2;
					}
					final int column1Left = startX + totalWidth - column1Width;
					canvas.setColor(column1TextColor);
					canvas.drawEdge(column1Left + 2 - iconWidth, textY, column1Width,
							curHeight);
					canvas.drawText(optionNamesArray[j][1], startX
							+ totalWidth - iconWidth - stringPixels - 1, textY, 20);

					if (column2Width > 0) {
						int labelPx = measureTextWidth(paint,
								optionNamesArray[j][2]);
						// labelPx ends as the text's start, measured leftward from column one's
						// left edge: column2Inner 60 and text 20 give 40, so the text runs from 40
						// to 20 pixels left of that edge.
						if (labelPx < column2Inner) {
							labelPx += (column2Inner - labelPx) / 2;
						}
						final int column2Left = column1Left - column2Width;
						canvas.setColor(column2TextColor);
						canvas.clipRect(column2Left + 2, clipY, column2Width, height);
						canvas.drawText(optionNamesArray[j][2], column1Left - labelPx,
								textY, 20);
						if (column3Width > 0) {
							int label3Px = measureTextWidth(paint,
									optionNamesArray[j][3]);
							if (label3Px < column3Inner) {
								label3Px += (column3Inner - label3Px) / 2;
							}
							final int column3Left = startX + 2;
							canvas.setColor(column3TextColor);
							canvas.clipRect(column3Left, clipY, column3Width, height);
							canvas.drawText(optionNamesArray[j][3], column2Left
									- label3Px, textY, 20);
						}
					}
				}
				// The line is drawn one pixel above the option's top, across the full width.
				if (isUnderlined[j]) {
					canvas.setColor(underlinedColor);
					canvas.clipRect(innerX, clipY, innerWidth, height);
					canvas.drawEdge(innerX, itemOffset - 1, totalWidth - 1, 0);
				}
			}
			return bGoingToMoveScroll;
		}
		return false;
	}

	/**
	 * Returns {total width, height} for a row of tokens. Strings add their width, and sprites add
	 * their frame width plus 2 and raise the height to the tallest sprite, starting from
	 * rowHeight. A null row gives {0, rowHeight}, and other token types add nothing.
	 */
	public static int[] measureRowWidths(Object row, Paint paint,
			int rowHeight) {
		final int items[] = new int[2];
		items[1] = rowHeight;

		if (row == null) {
			return items;
		}

		Object rows[] = (Object[]) row;
		for (int i = 0; i < rows.length; i++) {
			final Object o = rows[i];
			if (o instanceof String) {
				final String item = (String) o;
				items[0] += measureTextWidth(paint, item);
				if (items[1] < rowHeight) {
					items[1] = rowHeight;
				}
			} else if (o instanceof AnimatedSprite) {
				final AnimatedSprite spr = (AnimatedSprite) o;
				if (spr != null) {
					items[0] += spr.getFrameWidth() + 2;
					if (items[1] < spr.getFrameHeight()) {
						items[1] = spr.getFrameHeight();
					}
				}
			}
		}
		return items;
	}

	/**
	 * Returns four shades, darkest first: [3] is the parsed value and each lower index is the one
	 * above it at 88 percent. "FF8040" gives 0xFF8040, 0xE07038, 0xC56231 and 0xAD562B.
	 * Integer.parseInt with radix 16 throws NumberFormatException on non-hex text and on values
	 * above 0x7FFFFFFF, and the three derived shades lose any alpha byte.
	 */
	public static int[] parseArgbComponents(String hex) {
		int[] shades = new int[4];
		shades[3] = Integer.parseInt(hex, 16);
		shades[2] = adjustBrightness(shades[3], -12);
		shades[1] = adjustBrightness(shades[2], -12);
		shades[0] = adjustBrightness(shades[1], -12);
		return shades;
	}

	/**
	 * Draws text centred in a bordered, filled cell, passing isButton to drawPanel as shadowed and
	 * doShine as isPlain, and returns the cell as {x, y, w, h}.
	 */
	public static int[] drawCaptionCell(Canvas2 canvas, int x, int y, int w,
			int h, int panelColor, int textColor, String text, Paint paint,
			int rowHeight, int colorMargin, int colorRegular, int frameIndex,
			int startFrame, int direction, boolean isButton, boolean doShine) {
		drawTextCell(null, text, paint, rowHeight, canvas, x, y, w, h,
				textColor, panelColor, frameIndex, startFrame, -1, direction,
				true, true, isButton, doShine);

		int bounds[] = {x, y, w, h};
		return bounds;
	}

	/**
	 * Draws a bordered panel with the title's x at the box's horizontal middle, using anchor 17
	 * where most calls here use 20, and returns {x, y, w, h}. doFill reaches drawPanel as
	 * shadowed, which reverses the gradient.
	 */
	public static int[] drawTitledBox(Canvas2 canvas, int x, int y, int w,
			int h, int colorBackground, int colorTitle, boolean doFill,
			String title, boolean plainColor) {
		drawPanel(canvas, x, y, w, h, colorBackground, -1, true, true, doFill,
				false, plainColor);
		canvas.setColor(colorTitle);
		canvas.drawText(title, w / 2 + x, y, 17);

		int box[] = {x, y, w, h};
		return box;
	}

	/**
	 * Draws a panel with an X of two 2-pixel-wide lines inset 3 pixels from its corners, and
	 * returns {x, y, w, h}.
	 */
	public static int[] drawCloseBox(Canvas2 canvas, int x, int y, int w,
			int h, int colorShadow, int colorHighlight, boolean useGradient,
			boolean doShine) {

		drawPanel(canvas, x, y, w, h, colorShadow, -1, true, true, useGradient,
				false, doShine);
		canvas.setColor(colorHighlight);
		canvas.setStrokeWidth(2f);
		canvas.drawLine(x + 3, y + 3, x + w - 4, y + h - 4);
		canvas.drawLine(x + 3, y + h - 4, x + w - 4, y + 3);

		int bounds[] = {x, y, w, h};
		return bounds;
	}

	/**
	 * Draws one or two caption buttons along the bottom and returns {left bounds, right bounds}.
	 * The buttons share the width of the wider text plus 4, capped to the space each gets.
	 * itemKinds[selectedIndex] picks the active one when transparency is below 5: 1 for left, 2
	 * for right. The active button gets the active colours and frameIndex, so its text can scroll,
	 * while the other gets frame 0. With buttonMode 0 nothing is drawn, and both bounds are {x,
	 * bottomY, 0, 0}.
	 */
	public static int[][] layoutSlots(int buttonMode, int twoButtons,
			int selectedIndex, int itemKinds[], String textLeft,
			String textRight, Paint paint, int rowHeight, Canvas2 canvas,
			int x, int bottomY, int btnWidth, int panelColor,
			int activePanelColor, int textColor, int activeTextColor,
			int colorMargin, int colorRegular, int colorLists,
			int transparency, int frameIndex, int colorButtonFill,
			int direction, boolean highlight, boolean doGlow) {
		boolean rightShadowed = false;
		int btnW1 = measureTextWidth(paint, textLeft) + 4;
		int btnW = measureTextWidth(paint, textRight) + 4;
		if (btnW <= btnW1) {
			btnW = btnW1;
		}
		int buttonHeight = rowHeight + 3;
		int btnOrig = bottomY - buttonHeight - 2;
		int[] btnRight;
		int[] btnLeft;
		if (buttonMode != 0) {
			if (colorLists >= 0) {
				canvas.setColor(colorLists);
				canvas.fillRect(x, btnOrig - 1, btnWidth, buttonHeight + 2);
			}
			int btnOL;

			// A single button is centred, and btnRight comes back null.
			if (twoButtons == 0) {
				if (btnW > btnWidth) {
					btnW = btnWidth;
				}
				btnOL = (btnWidth - btnW) / 2 + x;
				btnRight = null;
			} else {
				// Two buttons split the width into halves, 2 pixels short, and each is centred in
				// its half. With btnWidth 100, x 0 and btnW 30, the halves are 49 wide, the left
				// button starts at 9 and the right at 60.
				int listWidth = (btnWidth - 2) / 2;
				if (btnW > listWidth) {
					btnW = listWidth;
				}
				btnOL = x + (listWidth - btnW) / 2;
				int rightX = listWidth + ((listWidth - btnW) / 2 + x + 2);
				int rightText;
				int rightPanel;
				if (itemKinds[selectedIndex] == 2 && transparency < 5) {
					if (highlight) {
						rightShadowed = true;
					}
					rightText = activeTextColor;
					rightPanel = activePanelColor;
				} else {
					rightText = textColor;
					rightPanel = panelColor;
				}
				// With startFrame 20, the active text starts to scroll only once frameIndex passes
				// 20.
				btnRight = drawCaptionCell(canvas, rightX, btnOrig, btnW,
						buttonHeight, rightPanel, rightText, textRight, paint,
						rowHeight, colorMargin, colorRegular,
						itemKinds[selectedIndex] == 2 ? frameIndex : 0, 20,
						direction, rightShadowed, doGlow);
			}

			canvas.clipRect(x, btnOrig, btnWidth, buttonHeight);
			boolean leftShadowed = false;
			// The right button has already been drawn when activeTextColor and activePanelColor
			// are overwritten below, so it sees the caller's values.
			if (itemKinds[selectedIndex] == 1 && transparency < 5) {
				if (highlight) {
					leftShadowed = true;
				}
			} else {
				activeTextColor = textColor;
				activePanelColor = panelColor;
			}
			btnLeft = drawCaptionCell(canvas, btnOL, btnOrig, btnW,
					buttonHeight, activePanelColor, activeTextColor, textLeft,
					paint, rowHeight, colorMargin, colorRegular,
					itemKinds[selectedIndex] == 1 ? frameIndex : 0, 20,
					direction, leftShadowed, doGlow);
		} else {
			btnLeft = new int[4];
			btnLeft[0] = x;
			btnLeft[1] = bottomY;
			btnRight = new int[4];
			btnRight[0] = x;
			btnRight[1] = bottomY;
		}
		return new int[][]{btnLeft, btnRight};
	}

	/**
	 * Draws a dialog frame: a title bar panel, the rounded frame, an inner line under the bar with
	 * corner marks, then up to three small boxes in the bar and the title cell in the space left.
	 * The close box goes in buttons[0], the "L" box in buttons[1] and the "R" box in buttons[2],
	 * each null when not drawn. moveLR[btnActive] picks the highlighted box: -1 for close, 10 for
	 * "L" and 11 for "R". With direction 0 the boxes sit at the right end, close box outermost;
	 * other values put them at the left with the title after them.
	 */
	public static int[][] layoutButtons(AnimatedSprite headerIcon,
			Canvas2 painter, int x, int y, int w, int h, Paint paint,
			int rowHeight, int barHeight, String title,
			int colorTitleBackground, int colorBackground, int colorHr,
			int colorRect, int colorShadow, int btnActive, int colorRegular,
			int colorActive, int colorButtonFill, int colorMargin,
			boolean doClose, int moveLR[], boolean doFill, boolean doInner,
			int colorInnerBorder, int iconIndex, int titleIconIndex,
			int direction, boolean doGlow, String leftText, String rightText) {
		int buttons[][] = new int[3][];
		int margin = doInner ? 2 : 0;
		int barHeight2 = barHeight + 1;
		drawPanel(painter, x + 1, y + 1, w - 2 - margin, barHeight2,
				colorBackground, -1, false, false, false, false, doGlow);
		drawRoundedFrame(painter, x, y, w, h, -1, colorRect, colorShadow,
				doInner, colorInnerBorder);
		painter.setColor(colorHr);
		painter.drawEdge(x + 1, y + barHeight2 + 1, w - 5, h - barHeight2 - 6);

		// corner pixels of the frame below the title bar
		painter.drawEdge(x + 2, y + barHeight2 + 2, 1, 1);
		painter.drawEdge(x + w - 6, y + barHeight2 + 2, 1, 1);
		painter.drawEdge(x + 2, y + h - rowHeight - 10, 1, 1);
		painter.drawEdge(x + w - 6, y + h - rowHeight - 10, 1, 1);

		// closeBoxSize grows with each box drawn and gives both the next box's offset and the
		// width taken from the title.
		int closeBoxSize = 0;
		if (doClose) {
			closeBoxSize = rowHeight + 1;
			buttons[0] = drawCloseBox(painter,
					direction == 0 ? x + w - rowHeight - 2 - margin : x + 1,
					y + 1, closeBoxSize, closeBoxSize,
					(moveLR[btnActive] == -1) ? colorMargin : colorButtonFill,
					(moveLR[btnActive] == -1) ? colorActive : colorRegular,
					(moveLR[btnActive] == -1) && doFill, doGlow);
		}
		if (direction == 0) {
			if (rightText != null) {
				buttons[2] = drawTitledBox(painter, x + w - rowHeight - 3
						- margin - closeBoxSize, y + 1, rowHeight + 1,
						rowHeight + 1, (moveLR[btnActive] == 11) ? colorMargin
								: colorButtonFill,
						(moveLR[btnActive] == 11) ? colorActive : colorRegular,
						(moveLR[btnActive] == 11) && doFill, "R", doGlow);
				closeBoxSize += rowHeight + 2;
			}
			if (leftText != null) {
				buttons[1] = drawTitledBox(painter, x + w - rowHeight - 3
						- margin - closeBoxSize, y + 1, rowHeight + 1,
						rowHeight + 1, (moveLR[btnActive] == 10) ? colorMargin
								: colorButtonFill,
						(moveLR[btnActive] == 10) ? colorActive : colorRegular,
						(moveLR[btnActive] == 10) && doFill, "L", doGlow);
				closeBoxSize += rowHeight + 1;
			}
		} else {
			if (leftText != null) {
				buttons[1] = drawTitledBox(painter, x + closeBoxSize + 2,
						y + 1, rowHeight + 1, rowHeight + 1,
						(moveLR[btnActive] == 10) ? colorMargin : colorButtonFill,
						(moveLR[btnActive] == 10) ? colorActive : colorRegular,
						(moveLR[btnActive] == 10) && doFill, "L", doGlow);
				closeBoxSize += rowHeight + 2;
			}
			if (rightText != null) {
				buttons[2] = drawTitledBox(painter, x + closeBoxSize + 2,
						y + 1, rowHeight + 1, rowHeight + 1,
						(moveLR[btnActive] == 11) ? colorMargin : colorButtonFill,
						(moveLR[btnActive] == 11) ? colorActive : colorRegular,
						(moveLR[btnActive] == 11) && doFill, "R", doGlow);
				closeBoxSize += rowHeight + 1;
			}
		}

		drawTextCell(headerIcon, title, paint, rowHeight, painter,
				direction == 0 ? x + 1 : x + closeBoxSize + margin, y + 1,
				w - 3 - margin - closeBoxSize, barHeight2,
				colorTitleBackground, -1, iconIndex, titleIconIndex,
				direction, direction, false, false, false, doGlow);

		// Resets the clip to the whole dialog after the title cell.
		painter.clipRect(x, y, w, h);

		return buttons;
	}

	// wraps the tokens into rows no wider than maxWidth, the first row starting at
	// firstRowStart
	public static Object[][] wrapText(Object tokens[], int firstRowStart, int maxWidth,
			Paint paint, boolean doMirror) {
		// Tokens gather in a Vector per row, which becomes an array when the next row begins;
		// doMirror reverses the order within every row. An Integer token ends the row, a String or
		// sprite that would pass maxWidth starts a new one, and an empty token array yields no
		// rows.
		Vector rows = new Vector(8, 4);
		boolean beginNewRow = true;
		Vector row = null;
		int width = firstRowStart;
		for (int i = 0; i < tokens.length;) {
			if (beginNewRow) {
				// row is null only on the first pass. Every later row starts at width 0, so
				// firstRowStart counts for the first row alone. A flushed row can be empty when
				// the first token does not fit after firstRowStart.
				if (row != null) {
					int xmax = row.size();
					final Object arr2[] = new Object[xmax];
					if (doMirror) {
						for (int p = 1; p <= xmax; p++) {
							arr2[xmax - p] = row.elementAt(p - 1);
						}
					} else {
						row.copyInto(arr2);
					}
					rows.addElement(arr2);
					width = 0;
				}
				row = new Vector(6, 7);
				beginNewRow = false;

			} else {
				Object obj = tokens[i];

				if (obj instanceof String) {
					int xmax = measureTextWidth(paint, (String) obj);
					if (width + xmax > maxWidth) {
						// A string wider than two thirds of maxWidth is split: the characters that
						// fit join this row, and the rest replaces tokens[i] in the caller's array
						// and goes to the next row. A shorter string moves whole to the next row.
						if (xmax > ((maxWidth * 2) / 3)) {
							// split a long string at the first character that no longer fits
							int room = maxWidth - width;
							final String string = (String) obj;
							String subStr = "";
							for (int n = 0; n < string.length(); n++) {
								subStr = subStr + string.charAt(n);
								if (measureTextWidth(paint, subStr) > room) {
									row.addElement(subStr.substring(0, subStr.length() - 1));
									tokens[i] = string.substring(subStr.length() - 1);
									break;
								}
							}
						}
						beginNewRow = true;
						continue;
					}
					row.addElement(obj);
					width += xmax;
				} else if (obj instanceof AnimatedSprite) {
					int icW = ((AnimatedSprite) obj).getFrameWidth();
					// A sprite needs one spare pixel to fit but takes two, one on each side,
					// matching measureRowWidths.
					if ((width + icW + 1) > maxWidth) {
						beginNewRow = true;
						continue;
					}
					row.addElement(obj);
					icW += 2;
					width += icW;
				} else if (obj instanceof Integer) {
					// Integer tokens are the line breaks from tokenizeText and are consumed here.
					// A break at the very end leaves no empty row, since the final row is flushed
					// only once, below.
					beginNewRow = true;
					i++;
					continue;
				}
				i++;
			}

		}

		// Flushes the last row, which the loop never closes.
		if (row != null) {
			int xmax = row.size();
			final Object arr2[] = new Object[xmax];
			if (doMirror) {
				for (int p = 1; p <= xmax; p++) {
					arr2[xmax - p] = row.elementAt(p - 1);
				}
			} else {
				row.copyInto(arr2);
			}
			rows.addElement(arr2);

		}

		Object arr2[][] = new Object[rows.size()][];
		rows.copyInto(arr2);
		return arr2;
	}

	/**
	 * Averages each channel, rounding down and dropping alpha: 0xFFFFFF and 0x000000 give
	 * 0x7F7F7F.
	 */
	public static int mixColors(int color1, int color2) {
		return (((((color1 & 0xFF0000) + (color2 & 0xFF0000)) >> 1) & 0xFF0000)
				| ((((color1 & 0x00FF00) + (color2 & 0x00FF00)) >> 1) & 0x00FF00) | (((color1 & 0xFF) + (color2 & 0xFF)) >> 1));
	}

	/**
	 * Cuts message text into tokens for wrapText. Words become Strings, each separator becomes its
	 * own one-character String, and ',' '.' ';' stay on the end of the word before them. Each '\r'
	 * becomes Integer(1), and each $name$ reference becomes an AnimatedSprite. pos marks where the
	 * pending word began.
	 */
	public static Object[] tokenizeText(String text) {
		Vector v = new Vector(8, 15);
		int length = text.length();
		char ch;
		int pos = 0;
		char state = 0;
		for (int i = 0; i < length; i++) {
			ch = text.charAt(i);
			// state 1: inside a "$name$" sprite reference
			if (state == 1) {
				boolean bAllowed = ((ch >= '0' && ch <= '9')
						|| (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
						|| ch == '.' || ch == '/' || ch == '\\' || ch == '_');
				if (bAllowed) {
					continue;
				} else if (ch == '$' && i - pos > 3) {
					v.addElement(AnimatedSprite.load(text.substring(pos, i + 1)));
					pos = i + 1;
					state = 0;
					continue;
				} else {
					// Any other character ends the reference attempt, and the text since the '$'
					// stays pending as an ordinary word. The character then goes through the
					// switch below, so a second '$' starts a new attempt.
					state = 0;
				}
			}

			switch (ch) {
			case '\r': {
				addNonEmpty(v, text.substring(pos, i));
				pos = i + 1;
				v.addElement(new Integer(1));
				state = 0;
				break;
			}
			case ' ':
			case '"':
			case '\'':
			case '(':
			case ')':
			case '+':
			case '-':
			case '/':
			case ':':
			case '=':
			case '[':
			case '\\':
			case ']':
			// The separators also include a set of Unicode space and format characters.
			case 0x2000:
			case 0x2001:
			case 0x2002:
			case 0x2003:
			case 0x2004:
			case 0x2005:
			case 0x2006:
			case 0x2008:
			case 0x2009:
			case 0x200a:
			case 0x200b:
			case 0x202d:
			case 0x3000: {
				addNonEmpty(v, text.substring(pos, i));
				addNonEmpty(v, text.substring(i, i + 1));
				pos = i + 1;
				state = 0;
				break;
			}
			case '$': {
				// Pending text before the dollar sign is emitted, and the reference starts at the
				// '$' itself.
				if (pos < i) {
					addNonEmpty(v, text.substring(pos, i));
				}
				pos = i;
				state = 1;
				break;
			}
			case ',':
			case '.':
			case ';': {
				// The punctuation mark stays on its word, so the two wrap as one token.
				addNonEmpty(v, text.substring(pos, i + 1));
				pos = i + 1;
				state = 0;
				break;
			}
			default: {
				break;
			}
			}
		}
		// Text after the last separator becomes the final token.
		if (pos < length) {
			addNonEmpty(v, text.substring(pos));
		}

		Object arr[] = new Object[v.size()];
		v.copyInto(arr);
		return arr;
	}
}
