package net.selnedor.avacs.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

/**
 * Draws for the panels on an Android Canvas with the panel's Paint. Colours are 0xRRGGBB and drawn
 * opaque. Anchors combine 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top and 32
 * bottom (20 top-left, 17 top-centre, 3 centre, 36 bottom-left); text is placed by its top.
 */
public class Canvas2 {
	private final Canvas canvas;
	private Paint paint;

	public Canvas2(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Limits the drawing to the panel's box.
	 */
	public void setBounds(int x, int y, int w, int h) {
		clipRect(x, y, w, h);
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setColor(int rgb) {
		// Alpha is forced to 0xFF, since a bare 0xRRGGBB has alpha 0 and would draw nothing.
		paint.setColor(0xFF000000 | rgb);
	}

	public void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public void fillRect(int x, int y, int w, int h) {
		// Zero or negative sizes draw nothing.
		if (w > 0 && h > 0) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + w, y + h, paint);
		}
	}

	/**
	 * The outline of the w + 1 by h + 1 box: (x, y, w, 0) is a line, (x, y, 0, 0) a pixel.
	 */
	public void drawEdge(int x, int y, int w, int h) {
		// Four 1-pixel strips, so (0, 0, 2, 1) covers x 0 to 2 and y 0 to 1.
		if (w >= 0 && h >= 0) {
			fillRect(x, y, w + 1, 1);
			fillRect(x, y + h, w + 1, 1);
			fillRect(x, y, 1, h + 1);
			fillRect(x + w, y, 1, h + 1);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
		// Leaves the paint in FILL, the style fillRect and drawText draw with.
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Replaces the clip with the rectangle, so callers also use it to reset the clip.
	 */
	public void clipRect(int x, int y, int w, int h) {
		canvas.clipRect(x, y, x + w, y + h, Region.Op.REPLACE);
	}

	public void drawText(String text, int x, int y, int anchor) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// ascent is negative. Subtracting it moves the baseline down so y is the top: with ascent
		// -15 and descent 4 the height is 19, and anchor 3 at y 100 puts the top at 91 and the
		// baseline at 106.
		int height = (int) (metrics.descent - metrics.ascent);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, anchorX(x, (int) paint.measureText(text), anchor),
				anchorY(y, height, anchor) - metrics.ascent, paint);
	}

	public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
		canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), paint);
	}

	private static int anchorX(int x, int width, int anchor) {
		// The centre bit wins over right. Left, or neither bit, keeps x.
		return (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
	}

	private static int anchorY(int y, int height, int anchor) {
		return (anchor & 2) != 0 ? y - height / 2 : (anchor & 32) != 0 ? y - height : y;
	}
}
