/*
 * Loads images as animated sprites, whose frames are rows of one bitmap, and keeps them in a
 * static table keyed by string. loadScaled picks a source by the key's first character:
 * object-cache entries, inline encoded bytes, URLs downloaded on a background thread, or app
 * assets. While data is missing it hands back a shared placeholder animation. updateFromBytes and
 * run later re-initialise such placeholders in place, so holders of the sprite see the new image.
 * drawFrame steps through the row list on a caller-supplied counter, and each non-empty load first
 * drops sprites untouched for ten minutes.
 */
package net.selnedor.avacs.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Region;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import net.selnedor.avacs.LiveChat;
import net.selnedor.avacs.screen.Canvas2;
import net.selnedor.avacs.screen.ChatView;

/**
 * An animated sprite whose frames are stacked vertically in one bitmap,
 * together with a static cache of loaded sprites.
 */
public class AnimatedSprite implements Runnable {
	/**
	 * Target frame height in pixels. While it stays 0, scaleBitmap leaves bitmaps at their
	 * original size, because the fit factor falls below 0.4 and is reset to 1.
	 */
	private static int scaleBase = 0;
	private static Hashtable cache;
	private static long nextEvictionTime = 0;

	static Bitmap placeholderBitmap = null;

	String key = null;
	Bitmap bitmap;

	/**
	 * -1 until the first draw; drawFrame only reads it after moving it to a valid index.
	 */
	int frameIndex = -1;

	/**
	 * One more than the highest row named in frameRows, so the bitmap height divides into this
	 * many frames.
	 */
	int rowCount = 1;
	int frameWidth;
	int frameHeight;

	float scale = 1;

	int completedLoops;

	/**
	 * Bitmap row to show for each animation step, e.g. "1,2,0" shows rows 1, 2, then 0.
	 */
	int[] frameRows = new int[1];

	/**
	 * 0 loops forever; a positive value stops on step 0 once that many full passes are done.
	 */
	int repeatCount;

	/**
	 * Set by init and each draw; evictStale removes cached sprites whose time is over ten minutes
	 * old.
	 */
	long lastAccessTime;

	// == Construction

	public AnimatedSprite(Bitmap bm, String rows, String repetitions, float s) {
		init(bm, rows, repetitions, s);
	}

	// == Static methods for getting sprites.

	public static Bitmap scaleBitmap(Bitmap bitmap, int rows, float s) {
		float scale = 1;
		int targetHeight = scaleBase;

		int frameHeight = bitmap.getHeight() / rows;
		int width = bitmap.getWidth();
		// Example with scaleBase 33, a 40x120 bitmap and three rows: frameHeight 40, fitScale
		// 0.825. Width 40 is not over 120 and 40 is under 50, so scale stays 0.825, giving 33 wide
		// and 33*3 = 99 high.
		float fitScale = (float) targetHeight / frameHeight * s;

		if (fitScale < 0.4) {
			fitScale = 1;
		}

		if (fitScale < 1 && width > frameHeight * 3) {
			// Wide sprites are never scaled down; they keep their original size.
		} else {
			if (frameHeight >= width / 4 + width) {
				// Tall bitmaps get a little extra enlargement.
				scale = fitScale * 1.2f;
			} else {
				scale = fitScale;
			}
		}
		// Height is computed per frame and truncated before multiplying by rows, so every frame
		// stays the same whole number of pixels.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (width * scale), 
				(int)(scale * frameHeight) * rows, true);
		return scaled;
	}

	private static Bitmap decodeScaled(byte[] body, int offset, int length, int rows, float scale) {
		Bitmap bitmap1 = BitmapFactory.decodeByteArray(body, offset, length);
		Bitmap scaled = scaleBitmap(bitmap1, rows, scale);
		return scaled;
	}

	public static AnimatedSprite load(String key) {
		return loadScaled(key, 1);
	}

	/**
	 * Load a sprite.
	 */
	public static AnimatedSprite loadScaled(String key, float scale) {
		AnimatedSprite sprite = null;
		// An empty key yields null without touching the cache.
		if (key.length() > 0) {
			if (placeholderBitmap == null) {
				placeholderBitmap = TextUtil.loadBitmap(LiveChat.getAppContext(), "time");
				// Scaled once, so every placeholder sprite shares this bitmap. It is treated as
				// three rows, matching the "1,2,0" frame list used with it.
				placeholderBitmap = scaleBitmap(placeholderBitmap, 3, 1);
			}

			evictStale();

			switch (key.charAt(0)) {
			case '$':
				String cacheKey = ObjectCache.extractKey(key);
				sprite = getCached(cacheKey);
				if (sprite == null) {
					CacheEntry entry = ObjectCache.getEntry(cacheKey);
					if (entry == null) {
						// Give back a loading animation so the user knows
						// what's going on.
						sprite = new AnimatedSprite(placeholderBitmap, "1,2,0", "0", scale);
					} else {
						// Type 1 holds image bytes, with the frame list in parameter 1 and the
						// repeat count in parameter 2. Type 2 is logged and shown with the
						// "$sound$" sprite instead.
						if (entry.getType() == 1) {
							int rowCount = countFrames(entry.getParameter1());
							Bitmap bitmap = decodeScaled(entry.getBody(), 0, entry.getBody().length, rowCount, scale);

							sprite = new AnimatedSprite(bitmap, entry
									.getParameter1(), entry.getParameter2(), scale);
							sprite.setBitmap(bitmap);
						} else if (entry.getType() == 2) {
							LiveChat.logEvent(cacheKey, "", 1, null);
							return load("$sound$");
						}
					}
					// The placeholder is cached under the key too, so a later updateFromBytes for
					// that key finds it and swaps its bitmap in place.
					putInCache(cacheKey, sprite);
				}
				break;
			case '~':
				sprite = null;
				try {
					// Inline images are decoded on each call and never cached; a decode failure
					// leaves sprite null.
					byte[] bytes = TextUtil.decodeBytes(key, '~');
					Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
					sprite = new AnimatedSprite(bm, "0", "0", scale);
					return sprite;
				} catch (Exception e) {
				}
				break;
			case 'h':
				if (key.charAt(1) == 't') {
					sprite = getCached(key);
					if (sprite == null) {
						try {
							// The sprite keeps the placeholder until its own run method finishes
							// downloading key.
							sprite = new AnimatedSprite(placeholderBitmap, "1,2,0",
									"0", scale);
							sprite.key = key;
							new Thread(sprite).start();
						} catch (Exception e) {
						}
					}
					break;
				}
				// Other keys starting with 'h' are loaded as assets.
			default:
				sprite = getCached(key);
				if (sprite == null) {
					try {
						Bitmap bm = TextUtil.loadBitmap(LiveChat.getAppContext(), 
								key + ".png");
						sprite = new AnimatedSprite(bm, "0", "0", scale);
						putInCache(key, sprite);
					} catch (Exception e) {
					}
				}
				break;
			}
		}

		return sprite;
	}

	public static void setScaleBase(int scaleBase_) {
		// Adds 3 to the given height, e.g. 30 becomes 33.
		scaleBase = scaleBase_ + 3;
	}

	private void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private synchronized void init(Bitmap bm, String rows, String repetitions, float s) {
		rowCount = 1;

		// A scale of 0 or less keeps the current scale, which updateFromBytes and run rely on.
		if (s > 0) {
			this.scale = s;
		}

		frameRows = new int[1];
		frameRows[0] = 0;

		if (bm != null) {
			bitmap = bm;
		}

		lastAccessTime = System.currentTimeMillis();

		try {
			// An unparseable count leaves the previous value in place.
			repeatCount = Integer.parseInt(repetitions);
		} catch (Exception e) {
		}

		if (rows.length() > 0) {
			String[] rowStrings = TextUtil.split(rows, ',');
			frameRows = new int[rowStrings.length];

			for (int i = 0; i < rowStrings.length; i++) {
				try {
					frameRows[i] = Integer.parseInt(rowStrings[i]);
				} catch (Exception e) {
					// Unparseable entries show row 0.
					frameRows[i] = 0;
				}
				if (rowCount <= frameRows[i]) {
					rowCount = frameRows[i] + 1;
				}
			}
		}

		frameWidth = bitmap.getWidth();
		// Integer division by the row count, e.g. a 99-pixel bitmap with three rows gives 33.
		frameHeight = bitmap.getHeight() / rowCount;
	}

	/**
	 * Update a sprite from a body of bytes.
	 */
	public static void updateFromBytes(String key, String rows, String p,
			byte[] bytes, long permanent) {
		AnimatedSprite spr = getCached(key);

		try {
			if (spr != null) {
				int rowCount = countFrames(rows);

				// Decodes at the sprite's existing scale and re-inits the same object, so callers
				// already holding it see the new image.
				Bitmap bitmap = decodeScaled(bytes, 0, bytes.length, rowCount, spr.getScale());
				spr.init(bitmap, rows, p, 0);
				spr.setBitmap(bitmap);
				// With permanent 0 the updated sprite leaves the table, so the next load for this
				// key goes back to its source.
				if (permanent == 0) {
					cache.remove(key);
				}
			} else if (permanent == 1) {
				// Only permanent data creates a new sprite when none was cached, and it is decoded
				// at scale 1.
				int rowCount = countFrames(rows);

				Bitmap bitmap = decodeScaled(bytes, 0, bytes.length, rowCount, 1);
				spr = new AnimatedSprite(bitmap, rows, p, 0);
				spr.setBitmap(bitmap);
				putInCache(key, spr);
			}
		} catch (Exception e) {
		}
	}

	private static void putInCache(String key, AnimatedSprite sprite) {
		try {
			sprite.key = key;
			cache.put(key, sprite);
		} catch (Exception e1) {
		}
	}

	public static void draw(AnimatedSprite anim, boolean enabled, int ctr,
			Canvas2 g, int x, int y, int anchor) {
		if (anim != null) {
			anim.drawFrame(enabled, ctr, g, x, y, anchor);
		}
	}

	private synchronized void drawFrame(boolean enabled, int ctr, Canvas2 g, int x, int y,
			int anchor) {
		if (enabled) {
			if (repeatCount == 0) {
				// Each step lasts three counter ticks, e.g. ctr 7 with three steps gives 7/3 = 2,
				// so step 2.
				frameIndex = (ctr / 3) % frameRows.length;
			} else {
				// The first draw always advances, from -1 to frame 0.
				if (ctr % 3 == 0 || frameIndex < 0) {
					// Otherwise the step advances on every third tick and wraps, counting a loop
					// on each wrap.
					frameIndex++;
					if (frameIndex >= frameRows.length) {
						frameIndex = 0;
						completedLoops++;
					}
					if (repeatCount > 0 && completedLoops >= repeatCount) {
						frameIndex = 0;
					}
				}
			}
		} else {
			// Drawing while disabled shows the first step and restarts the loop count.
			frameIndex = 0;
			completedLoops = 0;
		}

		lastAccessTime = System.currentTimeMillis();

		// The canvas clip is saved so the frame clip can be undone afterwards.
		Rect previous = g.getCanvas().getClipBounds();

		int frame = frameRows[frameIndex];

		g.clipRect(x, y, frameWidth, frameHeight);
		// Shifting the bitmap up by frame rows places the chosen row inside the clip box.
		g.drawImage(bitmap, x, y - frame * frameHeight, anchor);

		g.getCanvas().clipRect(previous, Region.Op.REPLACE);
	}

	public static void reset(String key) {
		AnimatedSprite sprite = getCached(key);
		if (sprite != null) {
			cache.remove(key);
			// The cached sprite's fields are overwritten with those of the "$sound$" sprite, so
			// anyone still holding the object now draws that image.
			AnimatedSprite soundSprite = load("$sound$");
			sprite.bitmap = soundSprite.bitmap;
			sprite.rowCount = soundSprite.rowCount;
			sprite.frameRows = soundSprite.frameRows;
			sprite.frameIndex = soundSprite.frameIndex;
			sprite.frameHeight = soundSprite.frameHeight;
			sprite.frameWidth = soundSprite.frameWidth;
			sprite.completedLoops = soundSprite.completedLoops;
			sprite.repeatCount = soundSprite.repeatCount;
			sprite.lastAccessTime = System.currentTimeMillis();
		}
	}

	private static int countFrames(String rows) {
		if (rows.length() > 0) {
			String[] rowStrings = TextUtil.split(rows, ',');
			int rowCount = 1;
			int frame = 0;
			for (int i = 0; i < rowStrings.length; i++) {
				try {
					// A value that fails to parse reuses the previous one; "1,2,0" gives 3.
					frame = Integer.parseInt(rowStrings[i]);
				} catch (Exception e) {
				}
				if (rowCount <= frame) {
					rowCount = frame + 1;
				}
			}
			return rowCount;
		}
		return 1;
	}

	private static AnimatedSprite getCached(String key) {
		AnimatedSprite sprite = null;
		try {
			sprite = (AnimatedSprite) cache.get(key);
		} catch (Exception e1) {
		}
		return sprite;
	}

	public static void clearCache() {
		try {
			cache.clear();
			System.gc();
		} catch (Exception e) {
		}
	}

	private static void evictStale() {
		long now = System.currentTimeMillis();

		if (now > nextEvictionTime) {
			// Run at most every three minutes and drop sprites unused for ten.
			nextEvictionTime = now + 3 * 60 * 1000;
			try {
				long evictionLimit = now - 10 * 60 * 1000;
				// Removals go by each sprite's own key, set by putInCache.
				Enumeration e = cache.elements();
				while (e.hasMoreElements()) {
					AnimatedSprite sprite = (AnimatedSprite) e.nextElement();
					if (sprite.lastAccessTime < evictionLimit) {
						cache.remove(sprite.key);
					}
				}
			} catch (Exception ex) {
			}
			System.gc();
		}
	}

	static {
		cache = new Hashtable(300);
	}

	public float getScale() {
		return scale;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public boolean isPlaceholder() {
		// Compares references against the shared placeholder bitmap, so it stays true until init
		// replaces the bitmap.
		return bitmap == placeholderBitmap;
	}

	@Override
	public void run() {

	    /* Download the image at the key URL and replace the placeholder with it. */

	    InputStream stream = null;
	    BufferedInputStream bufferedStream = null;
	    try {
			URL url = new URL(key);
			URLConnection connection = url.openConnection();
			connection.connect();
			stream = connection.getInputStream();
			bufferedStream = new BufferedInputStream(stream);
		    Bitmap bitmap = BitmapFactory.decodeStream(bufferedStream);

		    // A scale of 0 keeps the current scale. The new bitmap replaces the placeholder, and
		    // markDirty asks the view to redraw. init and drawFrame are synchronized, so a frame is
		    // never drawn from half-replaced fields.
		    init(bitmap, "0", "0", 0);
		    ChatView.markDirty();
	    } catch (Exception e1) {
	    } finally {
			try {
				// Either stream may still be null if the connection failed; the catches absorb
				// that.
				stream.close();
			} catch (Exception e2) {
			}
			try {
				bufferedStream.close();
			} catch (Exception e3) {
			}
		}
	}
}
