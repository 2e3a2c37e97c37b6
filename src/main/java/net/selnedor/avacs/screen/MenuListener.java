package net.selnedor.avacs.screen;

/**
 * Receives what the panels report: actions, commands, redraw requests and their collapse.
 */
public interface MenuListener {
	/**
	 * ChatView implements this and sends the first three as A lines.
	 */
	void onTextAction(int type, String text, int itemId, int action, String extra, Object data, MenuPanel panel);

	void onAction(int type, int itemId, int action, String extra, Object data, MenuPanel panel);

	void onCommand(int itemId, int command, String text, Object data, MenuPanel panel);

	void onSelect(MenuPanel panel, int step, boolean moving);

	void onCollapsing(MenuPanel panel);

	void onOutsideTouch(int x, int y);
}
