/*
 * Runs LiveChat under Robolectric against the ChatHarness server and checks whole exchanges: P
 * lines show and reinitialise panels, keys come back as A lines, missed sprites as K lines, O
 * lines fill the cache and C lines remove panels.
 */
package net.selnedor.avacs;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.selnedor.avacs.cache.ObjectCache;
import net.selnedor.avacs.screen.MenuPanel;

/**
 * LiveChat joined to a chat server: here a ServerSocket of the test's on server_port.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	static Object[] menu(String title, String titleSprite) {
		// The 21 fields of a P line for a type-1 panel with itemId 1, action 10 and the choices a
		// and b.
		return new Object[] {"P", 1, 1, 0, title, titleSprite, "OK", 10, "", 0, "a=Apple=^b=Banana=", "1", "", 0, 0, 0, 0, 0, "", "", ""};
	}

	@Test
	public void panelLinesShowAndReinitAndKeysAnswer() throws Exception {
		try (ChatHarness h = new ChatHarness()) {
			MenuPanel panel = h.show(menu("Rooms", ""));
			assertEquals("Rooms", panel.title);
			// A second P line with the same itemId reinitialises the shown panel instead of adding
			// a new one.
			h.serve(ChatHarness.line(menu("Halls", "")), () -> "Halls".equals(panel.title));
			assertSame(panel, h.view.findPanel(1));
			h.key(KeyEvent.KEYCODE_DPAD_DOWN);
			h.key(KeyEvent.KEYCODE_ENTER);
			// DOWN moves to the second choice, so ENTER reports its key b as the extra of action
			// 10.
			assertEquals("A\t1\t10\t\tb", h.receive());
		}
	}

	@Test
	public void missingSpriteIsAskedForAndReplacedByTheAnswer() throws Exception {
		try (ChatHarness h = new ChatHarness()) {
			h.show(menu("Rooms", "$conn_title$"));
			// The title sprite is not in the cache, so the first frames ask for it.
			assertEquals("K\t$conn_title$", h.receive());
			// the loading placeholder (asset "time") is drawn until the answer comes
			Bitmap frame = h.frame();
			assertTrue(ChatHarness.hasColor(frame, 0xA0A0A0) || ChatHarness.hasColor(frame, 0xF0C828)
					|| ChatHarness.hasColor(frame, 0xF0781E));
			assertFalse(ChatHarness.hasColor(frame, 0xC03090));
			String body = ChatHarness.encode(ChatHarness.png(Color.rgb(0xC0, 0x30, 0x90)));
			// The body is the PNG in "~" decimal form, and the wait lasts until a frame shows its
			// colour.
			h.serve("O\t$conn_title$=1=3600=0=0=" + body, () -> ChatHarness.hasColor(h.frame(), 0xC03090));
			// Storing the entry drops its key from the queue, so no second K line follows.
			assertNull("nothing more is asked for", h.receive(300));
		}
	}

	@Test
	public void animatedSpriteIsDrawnFromItsFirstDraw() throws Exception {
		try (ChatHarness h = new ChatHarness()) {
			String body = ChatHarness.encode(ChatHarness.png(Color.rgb(0x30, 0xC0, 0x90)));
			// The entry is cached before the panel appears, so its sprite needs no K line.
			h.serve("O\t$conn_anim$=1=3600=0=2=" + body, () -> ObjectCache.getEntry("$conn_anim$") != null);
			// on the second row of the list the first draw comes on a tick that is not a multiple of three
			h.serve(ChatHarness.line("P", 3, 5, 0, "Talk", "", "OK", 30, "", 0, "Talk|c1^000000^^ann^Hi|c2^000000^$conn_anim$^bob^Hello",
					"5", "", 0, 0, 0, 0, 0, "", "", ""), () -> h.view.findPanel(3) != null);
			assertTrue(ChatHarness.hasColor(h.frame(), 0x30C090));
		}
	}

	@Test
	public void collapsedPanelIsTakenAway() throws Exception {
		try (ChatHarness h = new ChatHarness()) {
			MenuPanel panel = h.show(menu("Rooms", ""));
			// The C line only clears expanded; the panel leaves the view during the frames that
			// follow.
			h.serve("C\t1", () -> !panel.isExpanded());
			h.frames(4);
			assertNull(h.view.findPanel(1));
		}
	}
}
