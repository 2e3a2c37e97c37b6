/*
 * LiveChat passes parsed "P" and "C" lines to showPanel and collapsePanel on the main thread.
 * Panels sit in a Vector used as a stack: it is drawn first to last and its last element takes
 * every key and touch. MenuListener callbacks become "A" lines through chat.send. Each draw also
 * sends the keys the cache missed as one "K" line, then schedules the next frame 100 ms later
 * while any panel is shown. The static current and dirty are shared by all callers of
 * requestRedraw and markDirty.
 */
package net.selnedor.avacs.screen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import net.selnedor.avacs.LiveChat;
import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.ObjectCache;
import net.selnedor.avacs.cache.TextUtil;

/**
 * The view that shows the server's panels, bottom to top, feeds the top one keys and touches, and
 * sends what the panels report to the server.
 */
public class ChatView extends View implements MenuListener {
	/**
	 * The most recently constructed view; requestRedraw reaches it through postInvalidate, which
	 * may be called off the main thread.
	 */
	private static ChatView current;
	/**
	 * Starts true, so the first frame is drawn as dirty; onDraw reads it and clears it once per
	 * frame.
	 */
	private static boolean dirty = true;

	private final LiveChat chat;
	private final Vector panels = new Vector();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pressed;
	/**
	 * A single Runnable, so removeCallbacks in onDraw can cancel the frame that is already
	 * scheduled.
	 */
	private final Runnable nextFrame = this::invalidate;

	public ChatView(LiveChat chat) {
		super(chat);
		this.chat = chat;
		current = this;
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
		setFocusableInTouchMode(true);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		AnimatedSprite.setScaleBase(ChatLayout.getFontHeight(paint));
	}

	public static void markDirty() {
		dirty = true;
	}

	public static void requestRedraw() {
		if (current != null) {
			current.postInvalidate();
		}
	}

	/**
	 * Shows the panel of a "P" line, or runs init again on the shown panel with that itemId.
	 */
	public void showPanel(String[] f) {
		int itemId = Integer.parseInt(f[1]);
		int type = Integer.parseInt(f[2]);
		// A panel found by itemId is reused whatever the new type, so its class stays the one
		// chosen first. A new panel goes on top of the stack.
		MenuPanel panel = findPanel(itemId);
		if (panel == null) {
			panel = isOneOf(type, 2, 5, 6, 11, 15, 25) ? new ContentView()
					: isOneOf(type, 23, 24, 30, 31, 32, 34, 35) ? new MessagePanel() : new SelectionMenu();
			panels.addElement(panel);
		}
		int index = panels.indexOf(panel);
		// The panel just below in the stack is its parent; the bottom panel has none.
		MenuPanel parent = index > 0 ? (MenuPanel) panels.elementAt(index - 1) : null;
		int width = getWidth();
		int height = getHeight();
		// Before the first layout the view is 0 by 0, so the display size is used instead.
		if (width == 0 || height == 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		panel.setLeftText(none(f[18]));
		panel.setRightText(none(f[19]));
		// The line needs at least 21 fields, f[0] to f[20]. An empty f[20] gives null; otherwise
		// "~137~80" gives the two bytes 137 and 80. In ConnectionTest's menu f[7] is 10, and it
		// comes back as the action of the A line.
		panel.init(getContext(), this, itemId, f[4], type, Integer.parseInt(f[3]), f[5], f[6], Integer.parseInt(f[7]),
				f[8], Integer.parseInt(f[9]), f[10], f[11], f[12], Integer.parseInt(f[13]), Integer.parseInt(f[14]),
				"1".equals(f[15]), width, height, width, height, 0, 0, paint, true, Integer.parseInt(f[16]),
				f[20].length() > 0 ? TextUtil.decodeBytes(f[20], '~') : null, parent, "1".equals(f[17]));
		panel.setExpanded(true);
		invalidate();
	}

	public void collapsePanel(int itemId) {
		MenuPanel panel = findPanel(itemId);
		if (panel != null) {
			panel.setExpanded(false);
		}
	}

	public MenuPanel findPanel(int itemId) {
		for (int i = 0; i < panels.size(); i++) {
			if (((MenuPanel) panels.elementAt(i)).itemId == itemId) {
				return (MenuPanel) panels.elementAt(i);
			}
		}
		return null;
	}

	private MenuPanel top() {
		return panels.isEmpty() ? null : (MenuPanel) panels.lastElement();
	}

	private static boolean isOneOf(int value, int... values) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	private static String none(String field) {
		return field.length() > 0 ? field : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Canvas2 g = new Canvas2(canvas, paint);
		// Read and cleared before drawing, so a markDirty made while the panels draw holds for the
		// next frame.
		boolean wasDirty = dirty;
		dirty = false;
		// A copy is walked, so the vector may change while the panels draw.
		for (Object panel : panels.toArray()) {
			((MenuPanel) panel).draw(g, pressed, wasDirty);
		}
		String keys = ObjectCache.drainPendingKeys();
		if (keys != null) {
			// The missed keys go out after the frame, for example "K\t$conn_title$" in
			// ConnectionTest.
			chat.send("K\t" + keys);
		}
		if (!panels.isEmpty()) {
			// Keeps exactly one frame pending, every 100 ms, whatever else called invalidate; with
			// no panels the loop stops until an event redraws.
			removeCallbacks(nextFrame);
			postDelayed(nextFrame, 100);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		for (int i = 0; i < panels.size(); i++) {
			MenuPanel panel = (MenuPanel) panels.elementAt(i);
			// Each panel takes the new size and recomputes its state with updateState(true).
			panel.screenWidth = w;
			panel.screenHeight = h;
			panel.updateState(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MenuPanel panel = top();
		if (panel == null) {
			return super.onTouchEvent(event);
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			panel.onPress(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			panel.onDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			panel.onDragEnd(x, y);
			break;
		}
		// Every event redraws, even an action that is ignored; returning true keeps the rest of
		// the gesture coming to this view.
		invalidate();
		return true;
	}

	private static int panelKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT: return 101;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 102;
		case KeyEvent.KEYCODE_DPAD_UP: return 103;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 104;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return 105;
		case KeyEvent.KEYCODE_SOFT_LEFT: return 110;
		case KeyEvent.KEYCODE_SOFT_RIGHT: return 111;
		case KeyEvent.KEYCODE_DEL: return 114;
		case KeyEvent.KEYCODE_BACK: return 115;
		case KeyEvent.KEYCODE_BUTTON_L1: return 116;
		case KeyEvent.KEYCODE_BUTTON_R1: return 117;
		case KeyEvent.KEYCODE_MENU: return 120;
		default: return 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = panelKey(keyCode);
		// Unmapped keys, and every key while no panel is shown, go to the default handling.
		if (key == 0 || top() == null) {
			return super.onKeyDown(keyCode, event);
		}
		pressed = true;
		top().onKey(key);
		invalidate();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key release clears pressed, even one that onKeyDown passed on.
		pressed = false;
		return super.onKeyUp(keyCode, event);
	}

	private void sendAction(int itemId, int action, String text, String extra) {
		// A null text or extra becomes an empty field, so the line always has five fields:
		// DPAD_DOWN then ENTER on the test menu gives "A\t1\t10\t\tb".
		chat.send("A\t" + itemId + "\t" + action + "\t" + (text == null ? "" : text) + "\t" + (extra == null ? "" : extra));
	}

	@Override
	public void onTextAction(int type, String text, int itemId, int action, String extra, Object data, MenuPanel panel) {
		sendAction(itemId, action, text, extra);
	}

	@Override
	public void onAction(int type, int itemId, int action, String extra, Object data, MenuPanel panel) {
		sendAction(itemId, action, null, extra);
	}

	@Override
	public void onCommand(int itemId, int command, String text, Object data, MenuPanel panel) {
		sendAction(itemId, command, text, null);
	}

	@Override
	public void onSelect(MenuPanel panel, int step, boolean moving) {
		invalidate();
	}

	@Override
	public void onCollapsing(MenuPanel panel) {
		// The panel leaves the stack only when its frameIndex is 0; until then it stays and is
		// still drawn.
		if (panel.frameIndex == 0) {
			panels.removeElement(panel);
		}
	}

	@Override
	public void onOutsideTouch(int x, int y) {
		for (int i = panels.size() - 2; i >= 0; i--) {
			if (((MenuPanel) panels.elementAt(i)).contains(x, y)) {
				break;
			}
		}
	}
}
