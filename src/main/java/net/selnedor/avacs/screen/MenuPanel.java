/*
 * A pop-up panel that reports a user's choices through a MenuListener. It has a draggable title
 * strip, a list of selectable items built by init, and an open/close frame animation. init fills
 * the fields, builds the item list from the action and flag arguments, derives colour shade sets,
 * loads sprites and then calls relayout. It must run before draw or any input handling, because it
 * sets the listener and paint those paths use. draw is called once per frame and steps frameIndex
 * toward frameCount or zero. onPress, onDrag and onDragEnd turn touches into panel moves,
 * scrolling and the same key codes that onKey handles. relayout, onDraw, onScroll and
 * onStateChanged are empty here and are called at fixed points, so a subclass can override them.
 */
package net.selnedor.avacs.screen;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import net.selnedor.avacs.cache.AnimatedSprite;
import net.selnedor.avacs.cache.TextUtil;

public class MenuPanel
{
    public String title;
    /**
     * Text sent with key 116 and item type 10; init sets it to null unless flag bit 0x1 is set, so
     * a value given through setLeftText before init is lost in that case.
     */
    String leftText;
    /**
     * Text sent with key 117 and item type 11; init sets it to null unless flag bit 0x2 is set.
     */
    String rightText;
    String helpText;
    MenuPanel parent;
    public int type;
    public int flags;
    boolean dirty;
    /**
     * Up to three rectangles as {x, y, width, height}: slot 0 is the delete key, slot 1 the
     * left-text key and slot 2 the right-text key. A null slot is skipped by onPress.
     */
    int[][] softKeyBounds;
    /**
     * Two rectangles in the same {x, y, width, height} form; slot 0 fires the first action (key
     * 110) and slot 1 the second (key 111).
     */
    int[][] navBounds;
    public int screenWidth;
    public int screenHeight;
    public int panelWidth;
    public int panelHeight;
    public int panelX;
    public int panelY;
    /**
     * Copies of panelY and panelHeight as given to init; drags and updateBounds change the
     * originals, not these.
     */
    public int panelYCopy;
    public int panelHeightCopy;
    /**
     * One four-shade set per colorTable row, filled by updateColors; init can then replace single
     * rows from colorSpec.
     */
    int[][] colorSets;
    /**
     * Upper bound of frameIndex; init briefly uses it as the palette column read from colorSpec,
     * then sets it to 3.
     */
    public int frameCount;
    public boolean animating;
    boolean expanded;
    int columnCount;
    /**
     * Wraps over columnCount with keys 103 and 104; type 30 panels may be given 200 by init.
     */
    int selectedCol;
    long lastTouchTime;
    public boolean hasDelete;
    public Object tag;
    int textHeight;
    int textWidth;
    public boolean autoExpand;
    int selectedItem;
    /**
     * Number of valid entries in itemTypes; init appends items only while this is 0.
     */
    int itemCount;
    public int itemId;
    boolean visible;
    public boolean closing;
    MenuListener listener;
    public int offsetX;
    public int offsetY;
    AnimatedSprite titleBlock;
    String label;
    int defaultAction;
    int firstAction;
    int secondAction;
    String hint;
    String caption;
    String status;
    /**
     * Animation frame that draw keeps within 0..frameCount, rising while expanded and falling
     * while collapsed.
     */
    int frameIndex;
    /**
     * Height of the drag strip at the top of the panel, set by setTitle.
     */
    int titleHeight;
    int[] scrollOffset;
    boolean pressed;
    Paint paint;
    boolean dragging;
    /**
     * Last touch point of an active drag; 0 in either coordinate means no touch, so onDrag and
     * onDragEnd then leave the panel where it is.
     */
    int touchX;
    int touchY;
    boolean scrolling;
    boolean scrollable;
    /**
     * Item kinds in selection order: 1 first action, 2 second action, 10 left text, 11 right text,
     * -1 delete. init fills at most five of the eight slots.
     */
    int[] itemTypes;
    /**
     * Counters advanced while expanded, by 1 per frame in draw or by a step in addTicks; key
     * handlers reset idleTicks, moveTicks and pressTicks.
     */
    int ticks;
    int idleTicks;
    int moveTicks;
    int pressTicks;
    int dragTicks;
    /**
     * draw sets currentStep to fastStep (3) while pressed and to 1 otherwise; addTicks sets it to
     * its argument.
     */
    int currentStep;
    int fastStep;
    AnimatedSprite icon;
    int iconAnchor;
    Context context;
    private static int[][] colorTable;
    static char pairSeparator;
    static char itemSeparator;
    static char escapeChar;
    static char markerChar;
    
    /**
     * Hit test with a 5-pixel margin beyond each edge; points exactly on the margin line miss. A
     * hit also runs onPress, and true is returned even when onPress handled nothing, so this is
     * not a pure query.
     */
    public boolean contains(final int x, final int y) {
        if (x <= this.panelX - 5 || x >= this.panelX + this.panelWidth + 5 || y <= this.panelY - 5 || y >= this.panelY + this.panelHeight + 5) {
            return false;
        }
        this.onPress(x, y);
        return true;
    }
    
    public void relayout() {
    }
    
    /**
     * Key codes: 101/102 move the item selection, 103/104 move the column, 105 activates the
     * selected item, 110/111 fire the first/second action, 114 deletes, 115 sends action -1,
     * 116/117 send the left/right text and 120 sends a command. All are ignored until the panel is
     * expanded, and that includes the calls made from onPress.
     */
    public void onKey(final int key) {
        if (!this.expanded) {
            return;
        }
        switch (key) {
            case 101: {
                // Up and down wrap around the item list. For example, with 3 items, moving up from
                // 0 goes to 2. With itemCount 0 the selection stays at 0, as key 102 leaves it.
                --this.selectedItem;
                if (this.selectedItem < 0) {
                    this.selectedItem = this.itemCount > 0 ? this.itemCount - 1 : 0;
                }
                this.moveTicks = 0;
                break;
            }
            case 102: {
                ++this.selectedItem;
                if (this.selectedItem >= this.itemCount) {
                    this.selectedItem = 0;
                }
                this.moveTicks = 0;
                break;
            }
            case 103: {
                --this.selectedCol;
                if (this.selectedCol < 0) {
                    this.selectedCol = this.columnCount - 1;
                }
                this.idleTicks = 0;
                break;
            }
            case 104: {
                ++this.selectedCol;
                if (this.selectedCol >= this.columnCount) {
                    this.selectedCol = 0;
                }
                this.idleTicks = 0;
                break;
            }
            case 105: {
                this.animating = true;
                this.pressTicks = 0;
                // -60 stays the action for a left-text item, matching key 116, and a right-text
                // item uses -70 as key 117 does. Delete items (-1) fall to the default branch and
                // send defaultAction.
                int action = -60;
                String text = null;
                // When itemTypes[selectedItem] was never filled it holds 0 from the constructor,
                // so the default branch fires defaultAction.
                switch (this.itemTypes[this.selectedItem]) {
                    case 1: {
                        action = this.firstAction;
                        break;
                    }
                    case 2: {
                        action = this.secondAction;
                        break;
                    }
                    case 10: {
                        text = this.leftText;
                        break;
                    }
                    case 11: {
                        action = -70;
                        text = this.rightText;
                        break;
                    }
                    default: {
                        action = this.defaultAction;
                        break;
                    }
                }
                // text is null for every item kind except 10 and 11.
                this.listener.onTextAction(this.type, text, this.itemId, action, this.getExtraText(), null, this);
                break;
            }
            case 110: {
                this.selectedItem = 0;
                this.idleTicks = 0;
                this.listener.onAction(this.type, this.itemId, this.firstAction, this.getExtraText(), null, this);
                break;
            }
            case 114: {
                if (this.hasDelete) {
                    this.animating = true;
                    this.pressTicks = 0;
                    // If several items were -1 the loop would keep the last one; init adds at most
                    // one.
                    for (int i = 0; i < this.itemCount; ++i) {
                        if (this.itemTypes[i] == -1) {
                            this.selectedItem = i;
                        }
                    }
                    this.idleTicks = 0;
                    this.listener.onAction(this.type, this.itemId, this.defaultAction, this.getExtraText(), null, this);
                }
                break;
            }
            case 115: {
                this.listener.onAction(this.type, this.itemId, -1, this.getExtraText(), null, this);
                break;
            }
            case 116: {
                if (this.leftText != null) {
                    this.listener.onTextAction(this.type, this.leftText, this.itemId, -60, this.getExtraText(), null, this);
                }
                break;
            }
            case 120: {
                // Unlike the other keys this passes no panel type and sends an empty text.
                this.listener.onCommand(this.itemId, -65, "", null, this);
                break;
            }
            case 117: {
                if (this.rightText != null) {
                    this.listener.onTextAction(this.type, this.rightText, this.itemId, -70, this.getExtraText(), null, this);
                }
                break;
            }
            case 111: {
                // After init, a nonzero secondAction implies a nonzero firstAction, because init
                // promotes a lone second action to first, so the second action's item sits at
                // index 1.
                if (this.secondAction != 0) {
                    this.selectedItem = 1;
                    this.idleTicks = 0;
                    this.listener.onAction(this.type, this.itemId, this.secondAction, this.getExtraText(), null, this);
                }
                break;
            }
            default:
        }
    }
    
    /**
     * Sets listener, paint and colour sets, so it must come before draw or input. A colorSpec
     * whose first '^'-separated part is not an integer, or a non-integer row index or anchor,
     * makes Integer.parseInt throw NumberFormatException out of init.
     */
    public void init(final Context context, final MenuListener listener, final int itemId, final String title, final int type, final int flags, final String titleSprite, final String caption, final int firstAction, final String hint, final int secondAction, final String label, final String colorSpec, final String iconSpec, final int offsetX, final int offsetY, final boolean scrollable, final int screenWidth, final int screenHeight, final int panelWidth, final int panelHeight, final int panelX, final int panelY, final Paint paint, final boolean visible, final int selectedCol, final Object tag, final MenuPanel parent, final boolean hasDelete) {
        this.parent = parent;
        this.context = context;
        this.listener = listener;
        this.visible = visible;
        this.itemId = itemId;
        this.title = TextUtil.unescape(title, MenuPanel.escapeChar);
        this.type = type;
        this.flags = flags;
        this.caption = TextUtil.unescape(caption, MenuPanel.escapeChar);
        this.firstAction = firstAction;
        this.hint = TextUtil.unescape(hint, MenuPanel.escapeChar);
        this.secondAction = secondAction;
        this.label = label;
        this.paint = paint;
        this.hasDelete = hasDelete;
        this.tag = tag;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.panelHeightCopy = panelHeight;
        this.panelX = panelX;
        this.panelY = panelY;
        this.panelYCopy = panelY;
        // The item list is built only on the first init, while itemCount is 0; re-running init
        // keeps the old list. Example: firstAction 0, secondAction 7, flags 3 and hasDelete true
        // promote 7 to the first action and move hint into caption. That yields itemTypes {1, 10,
        // 11, -1} with itemCount 4.
        if (this.itemCount == 0) {
            if (firstAction == 0 && secondAction != 0) {
                this.firstAction = this.secondAction;
                this.secondAction = 0;
                this.caption = this.hint;
                this.hint = "";
            }
            if (this.firstAction != 0) {
                this.itemTypes[this.itemCount++] = 1;
            }
            if (this.secondAction != 0) {
                this.itemTypes[this.itemCount++] = 2;
            }
            if ((flags & 0x1) == 0x1) {
                this.itemTypes[this.itemCount++] = 10;
            }
            else {
                this.leftText = null;
            }
            if ((flags & 0x2) == 0x2) {
                this.itemTypes[this.itemCount++] = 11;
            }
            else {
                this.rightText = null;
            }
            if (hasDelete) {
                this.itemTypes[this.itemCount++] = -1;
            }
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scrollable = scrollable;
        final Rect rect = new Rect();
        paint.getTextBounds(title, 0, title.length(), rect);
        // textHeight must be set before setTitle, which derives titleHeight from it.
        this.textHeight = ChatLayout.getFontHeight(paint);
        this.textWidth = ChatLayout.measureTextWidth(paint, title);
        this.setTitle(titleSprite);
        // For type 30 the column becomes 200 only if more than two seconds have passed since
        // lastTouchTime; otherwise the previous selectedCol is kept and the argument is ignored.
        // Other types take the argument as is.
        if (type != 30) {
            this.selectedCol = selectedCol;
        }
        else if (System.currentTimeMillis() - this.lastTouchTime > 2000L) {
            this.selectedCol = 200;
        }
        // colorSpec is '^'-separated: the first part is a palette column plus one, and the rest
        // are 'row=colour' overrides. Example: '5^2=xxx' builds every shade set from column 4,
        // then replaces colorSets[2] with the parsed 'xxx'. Parts that split into fewer than two
        // pieces are skipped.
        final String[] parts = TextUtil.split(colorSpec, MenuPanel.itemSeparator);
        this.frameCount = Integer.parseInt(parts[0]);
        this.updateColors(this.frameCount - 1);
        if (parts.length > 1) {
            for (int i = 1; i < parts.length; ++i) {
                final String[] pair = TextUtil.split(parts[i], MenuPanel.pairSeparator);
                if (pair.length >= 2) {
                    this.colorSets[Integer.parseInt(pair[0])] = ChatLayout.parseArgbComponents(pair[1]);
                }
            }
        }
        // Whatever colorSpec held, the animation range after init is frames 0 to 3.
        this.frameCount = 3;
        // iconSpec is 'sprite^anchor=...', and only the first '='-piece of the second part is
        // read. With a sprite but no anchor part, iconAnchor keeps its current value, which is 4
        // on a fresh panel.
        if (iconSpec.length() > 0) {
            final String[] iconParts = TextUtil.split(iconSpec, MenuPanel.itemSeparator);
            this.icon = AnimatedSprite.load(iconParts[0]);
            if (iconParts.length > 1) {
                final String[] anchorParts = TextUtil.split(iconParts[1], MenuPanel.pairSeparator);
                if (anchorParts.length > 0) {
                    this.iconAnchor = Integer.parseInt(anchorParts[0]);
                }
            }
        }
        else {
            this.icon = null;
            this.iconAnchor = 4;
        }
        // relayout runs last so an override sees every field set above.
        this.relayout();
    }
    
    public void setLeftText(final String leftText) {
        this.leftText = leftText;
    }
    
    public void onDraw(final Canvas2 canvas) {
    }
    
    /**
     * Per-frame step: stores the press state, positions the canvas, advances the open/close
     * animation, then calls onDraw and advances counters. Example with frameCount 3, collapsed and
     * not pressed: frameIndex 3 goes to 2, 1, 0 over three frames, calling onCollapsing each time.
     * The next frame clamps -1 back to 0 without a call. Any exception is caught and dropped, so a
     * failure in onDraw skips that frame's counter updates.
     */
    public void draw(final Canvas2 canvas, final boolean pressed, final boolean dirty) {
        try {
            this.pressed = pressed;
            if (dirty) {
                this.dirty = true;
            }
            canvas.setBounds(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            canvas.setPaint(this.paint);
            if (!this.expanded) {
                if (pressed) {
                    this.frameIndex = 0;
                }
                else {
                    --this.frameIndex;
                }
            }
            else if (pressed) {
                // A press snaps straight to the end frame in either state, and a press while
                // collapsed never calls onCollapsing.
                this.frameIndex = this.frameCount;
            }
            else {
                ++this.frameIndex;
            }
            if (this.frameIndex > this.frameCount) {
                this.frameIndex = this.frameCount;
            }
            else if (this.frameIndex < 0) {
                this.frameIndex = 0;
            }
            else if (!this.expanded && !pressed) {
                this.listener.onCollapsing(this);
            }
            if (pressed) {
                this.currentStep = this.fastStep;
            }
            else {
                this.currentStep = 1;
            }
            this.onDraw(canvas);
            // autoExpand takes effect after onDraw, so a collapsed autoExpand panel still draws
            // its first frame as collapsed.
            if (this.autoExpand) {
                this.expanded = true;
            }
            if (this.expanded) {
                ++this.ticks;
                ++this.idleTicks;
                ++this.moveTicks;
                ++this.pressTicks;
                ++this.dragTicks;
                // animating, set by activation keys and soft-key taps, clears on the sixth
                // expanded frame after pressTicks was reset.
                if (this.pressTicks > 5) {
                    this.animating = false;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    protected void onStateChanged(final boolean full) {
    }
    
    /**
     * Checks regions in order: the title strip, which starts a drag but keeps looking, then soft
     * keys, nav slots and finally the area outside the panel. The first button hit selects the
     * matching item, replays its key code through onKey and returns true. A touch inside the panel
     * that hits no button returns false even if it started a drag. Touches forwarded by contains
     * never reach the outside branch, since contains already rejected them.
     */
    public boolean onPress(final int touchX, final int touchY) {
        boolean handled = false;
        // The drag handle is the titleHeight strip at the top, widened by 2 pixels on each side.
        if (touchY > this.panelY - 2 && touchY < this.panelY + this.titleHeight + 2 && touchX > this.panelX - 2 && touchX < this.panelX + this.panelWidth + 2) {
            this.dragging = true;
            this.touchX = touchX;
            this.touchY = touchY;
        }
        if (this.softKeyBounds != null) {
            if (this.softKeyBounds[0] != null && touchX > this.softKeyBounds[0][0] - 1 && touchX < this.softKeyBounds[0][0] + this.softKeyBounds[0][2] + 1 && touchY > this.softKeyBounds[0][1] - 2 && touchY < this.softKeyBounds[0][1] + this.softKeyBounds[0][3] + 2) {
                for (int i = 0; i < this.itemCount; ++i) {
                    if (this.itemTypes[i] == -1) {
                        this.selectedItem = i;
                    }
                }
                // onKey does nothing while collapsed, but the selection here, and animating for
                // slots 1 and 2, are still updated.
                this.onKey(114);
                return true;
            }
            if (this.softKeyBounds[1] != null && touchX > this.softKeyBounds[1][0] - 1 && touchX < this.softKeyBounds[1][0] + this.softKeyBounds[1][2] + 1 && touchY > this.softKeyBounds[1][1] - 2 && touchY < this.softKeyBounds[1][1] + this.softKeyBounds[1][3] + 2) {
                this.animating = true;
                this.pressTicks = 0;
                for (int j = 0; j < this.itemCount; ++j) {
                    if (this.itemTypes[j] == 10) {
                        this.selectedItem = j;
                    }
                }
                this.onKey(116);
                return true;
            }
            if (this.softKeyBounds[2] != null && touchX > this.softKeyBounds[2][0] - 1 && touchX < this.softKeyBounds[2][0] + this.softKeyBounds[2][2] + 1 && touchY > this.softKeyBounds[2][1] - 2 && touchY < this.softKeyBounds[2][1] + this.softKeyBounds[2][3] + 2) {
                this.animating = true;
                this.pressTicks = 0;
                for (int k = 0; k < this.itemCount; ++k) {
                    if (this.itemTypes[k] == 11) {
                        this.selectedItem = k;
                    }
                }
                this.onKey(117);
                return true;
            }
        }
        if (this.navBounds != null) {
            final int[] leftSlot = this.navBounds[0];
            if (leftSlot != null && touchX > leftSlot[0] - 2 && touchX < leftSlot[0] + leftSlot[2] + 2 && touchY > leftSlot[1] - 2 && touchY < leftSlot[1] + leftSlot[3] + 2) {
                this.selectedItem = 0;
                this.onKey(110);
                return true;
            }
            final int[] rightSlot = this.navBounds[1];
            if (rightSlot != null && touchX > rightSlot[0] - 2 && touchX < rightSlot[0] + rightSlot[2] + 2 && touchY > rightSlot[1] - 2 && touchY < rightSlot[1] + rightSlot[3] + 2) {
                this.selectedItem = 1;
                this.onKey(111);
                return true;
            }
        }
        if (touchX < this.panelX - 5 || touchX > this.panelX + this.panelWidth + 5 || touchY < this.panelY - 5 || touchY > this.panelY + this.panelHeight + 5) {
            handled = true;
            this.listener.onOutsideTouch(touchX, touchY);
        }
        return handled;
    }
    
    // Four shades of the palette entry, darkest first; out-of-range indices use entry 0.
    public int[] buildShades(final int index, final int[] palette) {
        final int[] shades = new int[4];
        // colorTable rows differ in length, so a column valid for long rows gives a base of 0 on
        // shorter ones; for example index 4 on a three-entry row yields 0 instead of throwing.
        shades[3] = ((index < 0 || index >= palette.length) ? 0 : palette[index]);
        shades[2] = ChatLayout.adjustBrightness(shades[3], -12);
        shades[1] = ChatLayout.adjustBrightness(shades[2], -12);
        shades[0] = ChatLayout.adjustBrightness(shades[1], -12);
        return shades;
    }
    
    public String getExtraText() {
        return "";
    }
    
    public void onScroll(final int offset) {
    }
    
    /**
     * Applies the movement since the last onDrag, then clears all touch state. Because 0 marks no
     * touch, a drag anchored at x 0 or y 0 is not moved.
     */
    public void onDragEnd(final int x, final int y) {
        if (this.dragging && this.touchX != 0 && this.touchY != 0) {
            final int dx = x - this.touchX;
            final int dy = y - this.touchY;
            this.panelX += dx;
            this.panelY += dy;
            if (dx != 0 || dy != 0) {
                this.dirty = true;
            }
        }
        this.touchX = 0;
        this.touchY = 0;
        this.dragging = false;
        this.scrolling = false;
    }
    
    public void setRightText(final String rightText) {
        this.rightText = rightText;
    }
    
    public void updateState(final boolean full) {
        this.onStateChanged(full);
    }
    
    /**
     * Advances the counters by currentStep instead of 1; unlike draw it leaves dragTicks and
     * animating untouched.
     */
    public void addTicks(final int currentStep) {
        if (this.autoExpand) {
            this.expanded = true;
        }
        if (this.expanded) {
            this.currentStep = currentStep;
            this.ticks += currentStep;
            this.idleTicks += currentStep;
            this.moveTicks += currentStep;
            this.pressTicks += currentStep;
        }
    }
    
    /**
     * The anchor moves to the new point only when it changed, so each delta is measured from the
     * last distinct point. Example: anchor (100, 50) and a drag to (110, 45) move a dragging panel
     * by (10, -5).
     */
    public void onDrag(final int x, final int y) {
        if (this.touchX != 0 && this.touchY != 0) {
            final int dx = x - this.touchX;
            final int dy = y - this.touchY;
            if (this.dragging) {
                this.panelX += dx;
                this.panelY += dy;
            }
            if (this.scrolling) {
                // Type 7 adds dy to the scroll offset and reports it through onScroll; other types
                // subtract dy and report nothing, so the two scroll in opposite directions.
                if (this.type == 7) {
                    this.scrollOffset[0] += dy;
                    this.onScroll(this.scrollOffset[0]);
                }
                else {
                    this.scrollOffset[0] -= dy;
                }
                this.dirty = true;
            }
            if (dx != 0 || dy != 0) {
                this.touchX = x;
                this.touchY = y;
                if (this.dragging) {
                    // Only panel moves request a redraw; scrolling only marks the panel dirty.
                    ChatView.requestRedraw();
                }
                this.dirty = true;
            }
        }
    }
    
    public void setHelpText(final String helpText) {
        this.helpText = helpText;
    }
    
    /**
     * Collapsing clears the touch anchor, so a drag in progress stops moving the panel.
     */
    public void setExpanded(final boolean expanded) {
        if (!(this.expanded = expanded)) {
            this.touchX = 0;
            this.touchY = 0;
            this.dragTicks = 0;
        }
    }
    
    public boolean isExpanded() {
        return this.expanded;
    }
    
    public synchronized int getFlags() {
        return this.flags;
    }
    
    /**
     * colorSets was allocated with one row per colorTable row, so indices line up; index selects
     * the same column in every row.
     */
    public void updateColors(final int index) {
        for (int i = 0; i < MenuPanel.colorTable.length; ++i) {
            this.colorSets[i] = this.buildShades(index, MenuPanel.colorTable[i]);
        }
    }
    
    /**
     * titleHeight is the larger of textHeight + 1 and the sprite's frame height, and stays
     * textHeight + 1 if load returns null. Example: textHeight 14 with a 20-pixel frame gives 20.
     */
    public void setTitle(final String spriteName) {
        this.titleBlock = AnimatedSprite.load(spriteName);
        this.titleHeight = this.textHeight + 1;
        if (this.titleBlock != null && this.titleHeight <= this.titleBlock.getFrameHeight()) {
            this.titleHeight = this.titleBlock.getFrameHeight();
        }
    }
    
    public synchronized MenuPanel getParent() {
        return this.parent;
    }
    
    /**
     * Keeps the panel when it fits with 4 pixels to spare on both axes, unless force is set;
     * otherwise it becomes 80% of the screen, centred. Example: a 480x800 screen gives a 384x640
     * panel at (48, 80). Only size is tested, so a panel dragged off-screen keeps its position.
     */
    public boolean updateBounds(final boolean force) {
        boolean resized;
        if (this.screenWidth - 4 >= this.panelWidth && this.screenHeight - 4 >= this.panelHeight && !force) {
            resized = false;
        }
        else {
            this.panelWidth = this.screenWidth * 4 / 5;
            this.panelHeight = this.screenHeight * 4 / 5;
            this.panelX = (this.screenWidth - this.screenWidth * 4 / 5) / 2;
            this.panelY = (this.screenHeight - this.screenHeight * 4 / 5) / 2;
            resized = true;
        }
        return resized;
    }
    
    public String getHelpText() {
        return this.helpText;
    }
    
    /**
     * itemTypes has room for eight entries. colorSets reads colorTable.length, which the static
     * block fills when the class is initialised, before any constructor runs.
     */
    public MenuPanel() {
        this.visible = true;
        this.scrollOffset = new int[1];
        this.titleBlock = null;
        this.titleHeight = 0;
        this.animating = false;
        this.expanded = false;
        this.autoExpand = false;
        this.closing = false;
        this.status = "";
        this.defaultAction = 0;
        this.paint = null;
        this.itemCount = 0;
        this.selectedItem = 0;
        this.columnCount = 0;
        this.selectedCol = 0;
        this.lastTouchTime = 0L;
        this.itemTypes = new int[8];
        this.leftText = null;
        this.rightText = null;
        this.helpText = null;
        this.softKeyBounds = null;
        this.navBounds = null;
        this.dirty = true;
        this.parent = null;
        this.dragging = false;
        this.scrolling = false;
        this.icon = null;
        this.iconAnchor = 4;
        this.colorSets = new int[MenuPanel.colorTable.length][4];
        this.ticks = 0;
        this.idleTicks = 0;
        this.moveTicks = 0;
        this.pressTicks = 0;
        this.dragTicks = 0;
        this.currentStep = 1;
        this.fastStep = 3;
    }
    
    static {
        // Each row here becomes one entry of colorSets, so adding a row adds a shade set; rows
        // differ in length.
        MenuPanel.colorTable = new int[][] { { 13684944, 12047601, 16499544, 15066596, 9539986, 11369781, 4276545, 14877446, 15633786, 10223698, 16740863, 16765186, 16742672, 16363114, 4882944, 35377, 1486, 25498, 7837943, 7471247, 10320090 }, new int[1], { 16777215, 16777215, 16777215, 16777214, 13421773, 12951657, 9474192, 16159378, 16370634, 13631594, 16759039, 16777077, 13523456, 16762760, 6529544, 568906, 6448895, 37335, 9942521, 10621123, 12032241 }, { 10526880, 10526880, 10526880, 8223612, 2105377, 4864545, 5592405, 7344145, 12330247, 7012409, 7016538, 9143296, 7681280, 14773510, 3229960, 22817, 2192, 17516, 2167692, 4982108, 4068236 }, { 0, 0, 0, 0, 1, 16777214, 15790320, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 16777214, 16777215, 16777215, 16777214, 16777215, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 11579647, 9474303, 13864715, 15066596, 7171437, 7490052, 1315860, 14942223, 15618869, 8388678, 15073776, 15514880, 8993280, 16488515, 3429127, 550185, 1697, 22414, 7772663, 6226039, 9000428 }, { 16777215, 16777215, 16777215, 1, 16777215, 16777214, 16777215, 16777214, 16777214, 16777214, 1, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 0, 0, 0, 0, 1, 16777214, 16777215, 16777214, 1, 16777214, 1, 1, 1, 1, 1, 1, 16777214, 1, 1, 16777214, 1 }, { 14737632, 14677247, 16766339, 16777215, 11250346, 10515514, 3158064, 16401488, 15569276, 14559372, 16749311, 15918953, 16742672, 16361828, 8102474, 4893299, 5724625, 565501, 10927615, 10308782, 11899647 }, { 8421631, 4752895, 4752895, 13224393, 7697782, 8082447, 4210752, 16060956, 16206667, 6488121, 16738807, 15055872, 7286272, 15561739, 2705672, 20769, 1434, 16741, 2839754, 4785496, 7428794 }, { 16777215, 16777215, 16777215, 1, 16777214, 16777214, 16777215, 16777214, 1, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 1, 1, 1, 1, 1, 16777215, 15790320, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 16777214, 16777215, 16777215, 16777214, 16777215, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 12632256, 10666722, 15977539, 13948115, 9474193, 9267749, 5592406, 13765889, 15427685, 11862123, 16734719, 15716624, 12866304, 16295516, 5278224, 32049, 3488492, 30394, 6590455, 8329113, 10519002 }, { 10526880, 7312311, 13872427, 11053223, 5329489, 6373380, 3487029, 11208714, 14044208, 7143477, 14943920, 13675036, 9978880, 16289071, 3301632, 1087050, 1053816, 17775, 2771962, 4983392, 7685580 }, { 12632256, 10666722, 15977539, 13948115, 9474193, 9267749, 5592406, 13765889, 15427685, 11862123, 16734719, 15716624, 12866304, 16295516, 6523408, 32049, 3488511, 30394, 6590455, 8329113, 10519002 }, { 0, 0, 0, 1, 0, 16777214, 16777215, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 14737632, 14677247, 16048783, 16777215, 11250346, 10515514, 2105376, 16401488, 15569276, 14559372, 16749311, 15918953, 16742672, 16361828, 8102474, 4893299, 5724625, 565501, 10927615, 10308782, 11899647 }, { 16777215, 16777215, 16777215, 1, 16777214, 16777214, 16777215, 16777214, 1, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 8421631, 6316287, 6316287, 13224392, 7697780, 7689515, 4210752, 14357020, 16206667, 6488121, 15623664, 15055872, 7286272, 15561739, 2705672, 20769, 1434, 16741, 2839754, 4785496, 7424443 }, { 0, 0, 0, 1, 0, 16777214, 16777215, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 16777184, 46542, 16092962, 15066596, 13158600, 13280094, 5592405, 16413819, 16566461, 16732589, 16753407, 16773310, 16752984, 16498052, 11393882, 6544276, 8422128, 5160191, 13687801, 13002715, 13219839 }, { 16777215, 16777215, 16777215, 1, 16777214, 16777214, 16777215, 16777214, 0, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 11579647, 5263535, 11409133, 12171704, 10197916, 11435562, 7895160, 15284806, 16289422, 10813539, 15766256, 15786020, 11749632, 16289071, 5931528, 561721, 3036, 28073, 7772663, 7932054, 10646256 }, { 0, 0, 0, 1, 0, 16777214, 16777215, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 14737632, 14677247, 16048783, 16777215, 11250346, 10515514, 2105376, 16401488, 15569276, 14559372, 15766256, 15918953, 16742672, 16361828, 8102474, 4893299, 5724625, 565501, 10927615, 10308782, 11899647 }, { 16777215, 16777215, 16777215, 1, 16777214, 16777214, 16777215, 16777214, 0, 16777214, 1, 1, 16777214, 1, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214, 16777214 }, { 8421631, 6316287, 6316287, 13224392, 7697780, 7689515, 4210752, 14357020, 16206667, 6488121, 15623664, 15055872, 7286272, 15561739, 2705672, 20769, 1434, 16741, 2839754, 4785496, 7424443 }, { 9655296, 9655296, 9655296, 5592405, 1052688, 2105376, 12632256, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 }, { 0, 29352, 0, 1, 0, 16777214, 16777215, 16777214, 1, 16777214, 1, 1, 16777214, 1, 1, 1, 16777214, 1, 1, 16777214, 1 }, { 9494255, 9494255, 15717763 }, { 16777215, 12773631, 12773631 }, { 3520764, 2536938, 2536938 }, { 15686316, 16756912, 16756912 }, { 0 }, { 0 } };
        // Separators used to split colorSpec and iconSpec. The escape character is passed to
        // TextUtil.unescape for the titles.
        MenuPanel.pairSeparator = '=';
        MenuPanel.itemSeparator = '^';
        MenuPanel.escapeChar = '~';
        MenuPanel.markerChar = '|';
    }
}
