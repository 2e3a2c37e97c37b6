/*
 * Tests each panel kind that ChatView builds from a "P" server line. A fresh ChatHarness serves
 * the line, draws frames, feeds key and touch events, and reads back the tab-separated "A" reply,
 * whose fields here are item id, action number, an extra field and the selected key or text.
 * Several tests serve the same item id a second time. They check that the panel updates in place
 * rather than growing, for example its row count, scroll position, column count or colour
 * channels.
 */
package net.selnedor.avacs.screen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.selnedor.avacs.ChatHarness;

/**
 * Each panel kind, shown by ChatView from a server line, drawn, and fed keys and touches: what it
 * reports goes to the server as an "A" line.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
	/**
	 * Each test gets its own harness from start, and stop closes it, so no panel or reply carries
	 * over between tests.
	 */
	ChatHarness h;

	@Before
	public void start() throws Exception {
		h = new ChatHarness();
	}

	@After
	public void stop() throws Exception {
		h.close();
	}

	/**
	 * The parameter order differs from the line's field order: label goes after the second action
	 * and hint, and every trailing number is zero.
	 */
	MenuPanel show(int itemId, int type, String title, String label, String caption, int first, String hint, int second,
			String colors) {
		return h.show("P", itemId, type, 0, title, "", caption, first, hint, second, label, colors, "", 0, 0, 0, 0, 0, "", "", "");
	}

	/**
	 * Touches the centre of an {x, y, width, height} box; for {10, 20, 40, 30} that is (30, 35).
	 */
	static void touch(ChatHarness h, int[] bounds) {
		h.touch(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
	}

	/** The first touch on a row only selects it; a second one acts on it. */
	void actsOnSecondTouch(int x, int y, String action) throws Exception {
		h.touch(x, y);
		// The bounded receive returns null, which shows the first touch sent no reply.
		assertNull(h.receive(300));
		h.touch(x, y);
		assertEquals(action, h.receive());
	}

	@Test
	public void selectionMenuSendsTheSelectedRow() throws Exception {
		// Rows are split by "^" and fields by "=", so the row keys are a, b and c, and caption
		// "OK" carries action 10.
		MenuPanel menu = show(1, 1, "Menu", "a=Apple=^b=Banana=^c=_Cherry=", "OK", 10, "Back", 11, "1");
		assertTrue(menu instanceof SelectionMenu);
		assertTrue(ChatHarness.hasColor(h.frame(), menu.colorSets[18][3]));
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// DOWN moves from row a to row b, so CENTER sends item 1, action 10, an empty field and
		// key b.
		assertEquals("A\t1\t10\t\tb", h.receive());
		// a touch on another row selects it; a second touch on it acts
		SelectionMenu selection = (SelectionMenu) menu;
		// Aims at the middle of the third row, five pixels below the title plus the first two row
		// heights; with a 20-pixel title and 30-pixel rows that is panelY + 20 + 5 + 60 + 15.
		int y = menu.panelY + menu.titleHeight + 5 + selection.rowHeights[0] + selection.rowHeights[1] + selection.rowHeights[2] / 2;
		actsOnSecondTouch(menu.panelX + menu.panelWidth / 2, y, "A\t1\t10\t\tc");
	}

	@Test
	public void selectionMenuShownAgainWithFewerRowsOrFields() throws Exception {
		// Builds 30 rows, r0 to r29, enough that the menu scrolls away from its top.
		StringBuilder rows = new StringBuilder("r0=Row 0=");
		for (int i = 1; i < 30; i++) {
			rows.append("^r").append(i).append("=Row ").append(i).append('=');
		}
		SelectionMenu menu = (SelectionMenu) h.show("P", 12, 1, 0, "Menu", "", "OK", 10, "", 0, rows, "1", "", 0, 0, 0, 29, 0, "", "", "");
		h.frames(10);
		assertTrue(menu.scrollOffset[0] > 0);
		// the rows that are left all fit: the menu scrolls back to its top
		h.serve(ChatHarness.line("P", 12, 1, 0, "Menu", "", "OK", 10, "", 0, "a=Apple=^b=Banana=^c=Cherry=", "1", "", 0, 0, 0, 1, 0, "", "", ""),
				() -> menu.columnCount == 3);
		// Extra frames give the menu time to move back to offset zero.
		h.frames(30);
		assertEquals(0, menu.scrollOffset[0]);
		// rows of five fields, then of three: the two extra columns go with them
		h.serve(ChatHarness.line("P", 12, 1, 0, "Menu", "", "OK", 10, "", 0, "a=Apple=x=y=^b=Banana=x=y=", "1", "", 0, 0, 0, 0, 0, "", "", ""),
				() -> menu.columnCount == 2);
		h.serve(ChatHarness.line("P", 12, 1, 0, "Menu", "", "OK", 10, "", 0, "a=Apple=", "1", "", 0, 0, 0, 0, 0, "", "", ""),
				() -> menu.columnCount == 1);
		// With single-field rows, the third column's width falls to zero along with the column
		// count.
		assertEquals(0, menu.column3Width);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("A\t12\t10\t\ta", h.receive());
	}

	@Test
	public void menuWithoutActionsTakesSelectAfterLeft() throws Exception {
		// The menu has no caption and no action, so after LEFT, CENTER still answers, with action
		// 0.
		show(11, 1, "Menu", "a=Apple=", "", 0, "", 0, "1");
		h.key(KeyEvent.KEYCODE_DPAD_LEFT);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("A\t11\t0\t\ta", h.receive());
	}

	@Test
	public void helpTextSendsItsExtraText() throws Exception {
		// The text after "^" is the extra text sent back, "help" here.
		MenuPanel help = show(2, 2, "Help", "Pick a room with the arrow keys and press OK to join it.^help", "OK", 20, "", 0, "3");
		assertTrue(help instanceof ContentView);
		assertTrue(ChatHarness.hasColor(h.frame(), help.colorSets[9][3]));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("A\t2\t20\t\thelp", h.receive());
		// shown again, it holds its text once
		int rows = ((ContentView) help).items.size();
		h.serve(ChatHarness.line("P", 2, 2, 0, "Help", "", "OK", 20, "", 0, "Pick a room with the arrow keys and press OK to join it.^again", "3",
				"", 0, 0, 0, 0, 0, "", "", ""), () -> "again".equals(help.getExtraText()));
		// Serving the same item again replaces its rows instead of appending a second copy.
		assertEquals(rows, ((ContentView) help).items.size());
	}

	@Test
	public void commentsSendTheirTitle() throws Exception {
		// The part before the first "|" is the title; each later "|" entry is one comment, which
		// gives two columns.
		MenuPanel comments = show(3, 5, "Comments", "Talk|c1^0000ff^^ann^Hello all|c2^aa0000^^bob^Hi ann", "Reply", 30, "", 0, "5");
		assertEquals(2, comments.columnCount);
		assertEquals(0, comments.selectedCol);
		assertTrue(ChatHarness.hasColor(h.frame(), comments.colorSets[9][3]));
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, comments.selectedCol);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// CENTER on a comment sends the title "Talk", not the comment's text.
		assertEquals("A\t3\t30\t\tTalk", h.receive());
	}

	static String talk(int count) {
		StringBuilder talk = new StringBuilder("Talk");
		for (int i = 0; i < count; i++) {
			talk.append("|c").append(i).append("^0000ff^^ann^Line ").append(i);
		}
		return talk.toString();
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void commentsKeepTheirRowsOnAResizeAndScrollToTheSelection() throws Exception {
		ContentView comments = (ContentView) show(13, 5, "Comments", talk(14), "Reply", 30, "", 0, "5");
		int total = comments.totalHeight;
		// Shrinking the view by 10 pixels forces a new layout of the same rows.
		h.view.layout(0, 0, h.view.getWidth(), h.view.getHeight() - 10);
		h.frames(10);
		// the same rows are laid out again, neither repeated nor squashed
		assertEquals(14, comments.items.size());
		assertEquals(total, comments.totalHeight);
		// on a smaller screen the list scrolls, to the very row selected
		h.view.layout(0, 0, h.view.getWidth(), h.view.getHeight() - 300);
		for (int i = 0; i < 14; i++) {
			h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		h.frames(20);
		assertTrue(comments.scrollOffset[0] > 0);
		// An offset equal to the range means the list scrolled all the way down to the last row
		// selected.
		assertEquals(comments.scrollOffset[0], comments.scrollRange[0]);
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void commentsThatFitStayUnscrolledAfterAResize() throws Exception {
		// scrollable: the rows are built anew and the last comment is selected
		ContentView comments = (ContentView) h.show("P", 14, 5, 0, "Comments", "", "Reply", 30, "", 0, talk(14), "5", "", 0, 0, 1, 0, 0, "", "",
				"");
		h.view.layout(0, 0, h.view.getWidth(), h.view.getHeight() - 10);
		h.frames(10);
		// All rows fit in the list height, so there is nothing to scroll.
		assertTrue(comments.totalHeight <= comments.listHeight);
		assertEquals(0, comments.scrollRange[0]);
	}

	@Test
	public void colourSliderSendsTheChangedColour() throws Exception {
		ContentView slider = (ContentView) show(4, 6, "Colour", "3366ca^pen", "Set", 40, "", 0, "2");
		// shown again twice, it keeps its one set of three channels
		for (int colour = 0x3366cb; colour <= 0x3366cc; colour++) {
			// The lambda can only capture an effectively final variable, and the loop variable
			// changes, so it gets a copy.
			int expected = colour;
			h.serve(ChatHarness.line("P", 4, 6, 0, "Colour", "", "Set", 40, "", 0, Integer.toHexString(colour) + "^pen", "2", "", 0, 0, 0, 0, 0,
					"", "", ""), () -> slider.hexColor[3] == expected);
		}
		assertTrue(ChatHarness.hasColor(h.frame(), 0x3366cc));
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		// The two keys raised the first channel by 8, from 0x33 to 0x3b, and left the others
		// unchanged.
		assertTrue(ChatHarness.hasColor(h.frame(), 0x3b66cc));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The reply is the new colour as six lowercase hex digits, followed by the label's "^pen"
		// suffix.
		assertEquals("A\t4\t40\t\t3b66cc^pen", h.receive());
	}

	@Test
	public void tableActsOnASecondTouchOfARow() throws Exception {
		// Rows are split by "|" and fields by "^"; the third row's key is "room".
		ContentView table = (ContentView) show(5, 11, "Profile", "nick^Nick^ann|col^*Colour^ff8800|room^Room^Lobby", "Edit", 50, "", 0, "4");
		// a colour row shows the colour's second shade
		assertTrue(ChatHarness.hasColor(h.frame(), ChatLayout.parseArgbComponents("ff8800")[1]));
		// Middle of the third row: a three-pixel offset under the title, two row heights, then
		// half a row.
		int y = table.panelY + table.titleHeight + 3 + table.rowHeight * 2 + table.rowHeight / 2;
		actsOnSecondTouch(table.panelX + table.panelWidth / 2, y, "A\t5\t50\t\troom");
	}

	@Test
	public void imageContainerShowsItsPictureAndSendsItsLabel() throws Exception {
		// the picture starts after some bytes that are not one
		String tag = "~1~2~3" + ChatHarness.encode(ChatHarness.png(Color.rgb(0x20, 0xA0, 0x50)));
		h.show("P", 6, 15, 0, "Photo", "", "Save", 60, "", 0, "photo1", "1", "", 0, 0, 0, 0, 0, "", "", tag);
		assertTrue(ChatHarness.hasColor(h.frame(), 0x20A050));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("A\t6\t60\t\tphoto1", h.receive());
	}

	@Test
	public void imageContainerLoadsThePictureOfAUrl() throws Exception {
		// Port 0 lets the system choose a free port on loopback; the backlog of 0 takes the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] picture = ChatHarness.png(Color.rgb(0x90, 0x40, 0xE0));
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		try {
			// The URL uses the port the server actually bound.
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/p.png";
			h.show("P", 10, 15, 0, "Photo", "", "Save", 60, "", 0, "photo2", "1", "", 0, 0, 0, 0, 0, "", "",
					ChatHarness.encode(url.getBytes("UTF-8")));
			// The picture arrives over HTTP, so the test waits for its colour instead of checking
			// a single frame.
			h.until(() -> ChatHarness.hasColor(h.frame(), 0x9040E0));
		} finally {
			// The server is stopped in finally so it ends even when the wait fails.
			server.stop(0);
		}
	}

	@Test
	public void imageContainerReportsATagWithoutPicture() throws Exception {
		h.show("P", 7, 15, 0, "Photo", "", "Save", 60, "", 0, "photo1", "1", "", 0, 0, 0, 0, 0, "", "", "~1~2~3");
		// A tag holding no picture gives action -115 with both trailing fields empty.
		assertEquals("A\t7\t-115\t\t", h.receive());
	}

	@Test
	public void feedbackSplashSendsItsActionAfterTheAnimation() throws Exception {
		show(25, 25, "Thanks", "splash.png^102040^thanks.png^204080^Thank you^ffffff^for chatting^ffff00", "OK", 250, "", 0, "1");
		assertTrue(ChatHarness.hasColor(h.frame(), 0x102040));
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// CENTER during the animation sends nothing yet.
		assertNull(h.receive(300));
		ChatHarness.sleep(3000);
		// After the pause, the second background colour of the label, 204080, is on screen.
		assertTrue(ChatHarness.hasColor(h.frames(2), 0x204080));
		h.frames(30);
		assertEquals("A\t25\t250\t\t", h.receive());
		h.frames(3);
		// The extra frames must not send the action a second time.
		assertNull("reported once", h.receive(300));
	}

	@Test
	public void tickerScrollsItsTextIn() {
		MenuPanel ticker = show(23, 23, "News", "Welcome to the chat=ffffff=000080", "", 0, "", 0, "1");
		assertTrue(ticker instanceof MessagePanel);
		// After ten frames the ticker's background colour from the label, 000080, has been drawn.
		assertTrue(ChatHarness.hasColor(h.frames(10), 0x000080));
	}

	@Test
	public void progressBarFills() {
		MenuPanel progress = show(24, 24, "Connecting", "3000", "", 0, "", 0, "1");
		Bitmap frame = h.frames(3);
		assertTrue(ChatHarness.hasColor(frame, progress.colorSets[10][3]));
		assertTrue(ChatHarness.hasColor(frame, progress.colorSets[9][3]));
	}

	@Test
	public void chatListSendsTheSelectedMessage() throws Exception {
		// Each "^" after the title "Lobby" is one message, and its first "=" field, 1 or 2, is its
		// id.
		MenuPanel list = show(30, 30, "Lobby", "Lobby^1=000000==ann=Hello=ff0000=0^2=000000==bob=Hi there", "Open", 300, "Leave", 301, "3");
		assertTrue(ChatHarness.hasColor(h.frame(), list.colorSets[32][3]));
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// The first RIGHT reports id 2, so the selection starts on the last message.
		assertEquals("A\t30\t-20\t2\t", h.receive());
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("A\t30\t-20\t1\t", h.receive());
		h.key(KeyEvent.KEYCODE_DPAD_LEFT);
		// LEFT sends the second action, 301, with the selected id in the last field.
		assertEquals("A\t30\t301\t\t1", h.receive());
		// shown again as a cleared, empty list
		h.serve(ChatHarness.line("P", 30, 30, 0, "Lobby", "", "Open", 300, "Leave", 301, "Lobby", "3", "", 0, 0, 1, 0, 0, "", "", ""),
				() -> list.columnCount == 0);
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// With the list cleared, RIGHT still answers -20, but with no id.
		assertEquals("A\t30\t-20\t\t", h.receive());
	}

	@Test
	public void iconBarsSendTheChosenIcon() throws Exception {
		MenuPanel bar = show(31, 31, "Tools", "home=Home=^chat=Chat=^exit=Exit=", "", 0, "", 0, "1");
		assertTrue(ChatHarness.hasColor(h.frame(), bar.colorSets[0][3]));
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// RIGHT sends -200 and moves the selection to the second icon, which CENTER then sends.
		assertEquals("A\t31\t-200\t\t", h.receive());
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("A\t31\t0\t\tchat", h.receive());
		// the vertical bar on the right: a touch on the third icon selects it, a second one acts
		MessagePanel side = (MessagePanel) show(35, 35, "Tools", "home=Home=^chat=Chat=^exit=Exit=", "", 0, "", 0, "1");
		int cell = side.cellSize + side.cellGap;
		int x = side.panelWidth - side.cellSize / 2;
		// The icons are centred vertically over a span of three cells minus one gap; with cellSize
		// 40, gap 8 and panelHeight 400 that gives a top of 132 and y = 132 + 96 + 20 = 248.
		int y = (side.panelHeight - (3 * cell - side.cellGap)) / 2 + 2 * cell + side.cellSize / 2;
		h.touch(x, y);
		// Unlike a table row, the first touch on an icon already sends a reply, -200.
		assertEquals("A\t35\t-200\t\t", h.receive());
		h.touch(x, y);
		assertEquals("A\t35\t0\t\texit", h.receive());
	}

	@Test
	public void statusLabelsAreDrawn() {
		MenuPanel status = show(32, 32, "Status", "ann^Lobby", "", 0, "", 0, "1");
		Bitmap frame = h.frame();
		assertTrue(ChatHarness.hasColor(frame, status.colorSets[33][3]));
		assertTrue(ChatHarness.hasColor(frame, status.colorSets[34][3]));
	}

	@Test
	public void panelFrameSoftKeysAndNavSlots() throws Exception {
		MenuPanel menu = h.show("P", 8, 1, 3, "Rooms", "", "Join", 10, "Back", 11, "a=Apple=^b=Banana=", "1", "", 0, 0, 0, 0, 1,
				"help", "info", "");
		touch(h, menu.softKeyBounds[1]);
		// The second soft key sends -60 with "help", the first of the two texts in the line, plus
		// the selected row "a".
		assertEquals("A\t8\t-60\thelp\ta", h.receive());
		touch(h, menu.softKeyBounds[2]);
		assertEquals("A\t8\t-70\tinfo\ta", h.receive());
		touch(h, menu.softKeyBounds[0]);
		assertEquals("A\t8\t0\t\ta", h.receive());
		h.frame();
		// The second nav slot sends the second action, 11; the first sends 10.
		touch(h, menu.navBounds[1]);
		assertEquals("A\t8\t11\t\ta", h.receive());
		touch(h, menu.navBounds[0]);
		assertEquals("A\t8\t10\t\ta", h.receive());
	}

	@Test
	public void deleteBackAndCollapse() throws Exception {
		MenuPanel menu = show(9, 1, "Menu", "a=Apple=", "OK", 10, "", 0, "1");
		// DEL is ignored on this menu, which has no delete.
		h.key(KeyEvent.KEYCODE_DEL);
		assertNull("no delete without hasDelete", h.receive(300));
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals("A\t9\t-1\t\ta", h.receive());
		// A "C" line for item 9 collapses the panel.
		h.serve("C\t9", () -> !menu.isExpanded());
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull("a collapsed panel takes no keys", h.receive(300));
		h.frame();
		// Right after collapsing, the panel can still be found; after three more frames it is
		// gone.
		assertSame(menu, h.view.findPanel(9));
		h.frames(3);
		assertNull(h.view.findPanel(9));
	}
}
