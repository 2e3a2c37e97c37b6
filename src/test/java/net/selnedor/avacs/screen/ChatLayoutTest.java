/*
 * Checks the static helpers of ChatLayout, the shades of MenuPanel and the field parsing of
 * TextUtil, measuring text with a default Paint under Robolectric.
 */
package net.selnedor.avacs.screen;

import static org.junit.Assert.*;

import android.graphics.Paint;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.selnedor.avacs.cache.TextUtil;

/**
 * The rules the panels rest on: chat lines, wrapping, tokens, shades and the server's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLayoutTest {
	/**
	 * A default Paint, so the widths below are measured with it and no exact pixel counts are
	 * assumed.
	 */
	final Paint paint = new Paint();

	@Test
	public void buildChatLinesSkipsRepeatsAndBadLinesAndKeepsTheNewest50() {
		Vector lines = new Vector();
		String[] raw = {"title", "a^ff0000^^ann^hello", "b^ff0000^^ann^hello", "c^zz^^bob^bad colour", "d^00ff00^^bob",
				"e^00ff00^^bob^hi"};
		// Of the five rows after the title, b repeats a's colour, name and text, c has a colour
		// that is not hex and d lacks its text, so only a and e stay.
		assertEquals(1, ChatLayout.buildChatLines(raw, lines, 0, 1000, '^', '~', paint, 20, true));
		assertEquals(2, lines.size());
		assertEquals("ann", ((Object[]) lines.elementAt(0))[4]);
		assertEquals("bob", ((Object[]) lines.elementAt(1))[4]);
		String[] more = new String[56];
		more[0] = "title";
		for (int i = 1; i < more.length; i++) {
			more[i] = "m" + i + "^0000ff^^cy^line " + i;
		}
		// 57 rows: the 7 oldest go and the selection moves back with its row
		assertEquals(3, ChatLayout.buildChatLines(more, lines, 10, 1000, '^', '~', paint, 20, false));
		assertEquals(50, lines.size());
		// The 2 old rows plus 55 new make 57; dropping 7 takes ann, bob and m1 to m5, so m6 comes
		// first.
		assertEquals("m6", ((Object[]) lines.elementAt(0))[0]);
		// a line of six columns carries its own name shades
		ChatLayout.buildChatLines(new String[] {"title", "f^00ff00^^cy^six^ff0000"}, lines, 0, 1000, '^', '~', paint, 20, true);
		// With the last argument true the 50 rows are replaced rather than added to, so one row
		// remains.
		assertEquals(1, lines.size());
		assertArrayEquals(ChatLayout.parseArgbComponents("ff0000"), (int[]) ((Object[]) lines.elementAt(0))[6]);
	}

	@Test
	public void tokenizeTextSplitsAtSeparatorsAndKeepsPunctuation() {
		Object[] tokens = ChatLayout.tokenizeText("Hi, ann:go\rok.");
		// The comma stays on its word, the space and colon are tokens of their own, and \r becomes
		// the number 1.
		assertArrayEquals(new Object[] {"Hi,", " ", "ann", ":", "go", 1, "ok."}, tokens);
	}

	@Test
	public void wrapTextBreaksRowsSplitsLongWordsAndMirrors() {
		// \r starts a new row; with the last argument true the tokens of a row come in reverse
		// order.
		Object[][] rows = ChatLayout.wrapText(ChatLayout.tokenizeText("one two\rthree"), 0, 1000, paint, false);
		assertArrayEquals(new Object[][] {{"one", " ", "two"}, {"three"}}, rows);
		assertArrayEquals(new Object[] {"two", " ", "one"}, ChatLayout.wrapText(ChatLayout.tokenizeText("one two"), 0, 1000, paint, true)[0]);
		// One pixel wider than abcde, so abcdeabcde must be cut into its two halves.
		int width = ChatLayout.measureTextWidth(paint, "abcde") + 1;
		rows = ChatLayout.wrapText(new Object[] {"abcdeabcde"}, 0, width, paint, false);
		assertArrayEquals(new Object[][] {{"abcde"}, {"abcde"}}, rows);
		for (Object[] row : ChatLayout.wrapText(ChatLayout.tokenizeText("aa bb cc dd ee ff"), 0, width, paint, false)) {
			int rowWidth = 0;
			for (Object token : row) {
				rowWidth += ChatLayout.measureTextWidth(paint, (String) token);
			}
			assertTrue(rowWidth <= width);
		}
	}

	@Test
	public void shadesDarkenByTwelvePercentAndClamp() {
		// Each shade is 88% of the one after it, starting from FF: 255 gives 224 (E0), then 197
		// (C5), then 173 (AD), darkest first.
		assertArrayEquals(new int[] {0xAD0000, 0xC50000, 0xE00000, 0xFF0000}, ChatLayout.parseArgbComponents("ff0000"));
		// Channels are clamped: 0x80 raised by 100 stops at 0xFF, and lowered by 100 stops at 0.
		assertEquals(0xFFFFFF, ChatLayout.adjustBrightness(0x808080, 100));
		assertEquals(0, ChatLayout.adjustBrightness(0x808080, -100));
		// Channels are averaged and rounded down: (0xFF + 0) / 2 gives 0x7F for red and for blue.
		assertEquals(0x7F007F, ChatLayout.mixColors(0xFF0000, 0x0000FF));
		assertArrayEquals(new int[4], new MenuPanel().buildShades(5, new int[] {0xFFFFFF}));
	}

	@Test
	public void serverFieldsSplitUnescapeAndDecode() {
		assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.split("a^^b^", '^'));
		assertArrayEquals(new String[] {""}, TextUtil.split("", '^'));
		// ~41 is decoded; ~zz has no hex digits and the final ~4 lacks a second digit, so both
		// stay as they are.
		assertEquals("A~zz~4", TextUtil.unescape("~41~zz~4", '~'));
		// The empty part between ~~ is skipped, so two bytes come out, not three.
		assertArrayEquals(new byte[] {(byte) 137, 80}, TextUtil.decodeBytes("~137~~80", '~'));
		// "ht" first appears at offset 2, so the result is offset 2 and the remaining 3 bytes.
		assertArrayEquals(new int[] {2, 3}, TextUtil.locateImage(new byte[] {1, 2, 'h', 't', 't'}));
	}
}
