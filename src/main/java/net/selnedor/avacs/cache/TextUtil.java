package net.selnedor.avacs.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Vector;

/**
 * Splitting and decoding of the server's text fields, and loading of bundled pictures.
 */
public class TextUtil {

	/**
	 * The parts between separators, empty ones kept: "a^^b" gives 3 parts, "" one empty part.
	 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Each separator closes a part and the rest is always added, so n separators give n + 1
		// parts: "a^^b^" gives a, "", b, "".
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * The escape character followed by two hex digits stands for that character, so "~41" gives
	 * "A"; everything else is kept as it is.
	 */
	public static String unescape(String text, char escape) {
		StringBuffer result = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Needs both digits inside the text, so a trailing "~4" is kept as it is, and so is
			// "~zz".
			if (ch == escape && i + 2 < text.length()
					&& Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
				// Two hex digits give 0 to 255, so only characters up to U+00FF can be written
				// this way.
				ch = (char) Integer.parseInt(text.substring(i + 1, i + 3), 16);
				i += 2;
			}
			result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Each byte as a decimal number after the separator, "~137~80~78~71"; empty parts are skipped.
	 */
	public static byte[] decodeBytes(String text, char separator) {
		String[] parts = split(text, separator);
		// Sized for every part, then trimmed to the non-empty ones: "~137~~80" has 4 parts and
		// gives 2 bytes.
		byte[] bytes = new byte[parts.length];
		int count = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				// The cast keeps the low 8 bits: "137" is stored as -119 and reads back as 137
				// with & 0xFF. A part that is not a number throws NumberFormatException.
				bytes[count++] = (byte) Integer.parseInt(parts[i]);
			}
		}
		byte[] result = new byte[count];
		System.arraycopy(bytes, 0, result, 0, count);
		return result;
	}

	/**
	 * The bitmap of the asset of exactly that name, or null when there is none.
	 */
	public static Bitmap loadBitmap(Context context, String name) {
		// The stream is always closed. A missing asset or any other failure gives null.
		try (InputStream stream = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * {offset, length} of the picture or URL inside a panel's tag: from the first PNG, JPEG or GIF
	 * signature, or "ht", to the end; the whole tag when none is found.
	 */
	public static int[] locateImage(byte[] data) {
		// Stays 0 when nothing matches, so the whole tag is returned. The earliest position where
		// any signature matches wins.
		int offset = 0;
		for (int i = 0; i < data.length; i++) {
			if (startsWith(data, i, PNG) || startsWith(data, i, JPEG) || startsWith(data, i, GIF)
					|| startsWith(data, i, URL)) {
				offset = i;
				break;
			}
		}
		return new int[] {offset, data.length - offset};
	}

	private static final int[] PNG = {0x89, 'P', 'N', 'G'};
	private static final int[] JPEG = {0xFF, 0xD8, 0xFF};
	private static final int[] GIF = {'G', 'I', 'F', '8'};
	/**
	 * Any 'h' followed by 't' matches: {1, 2, 'h', 't', 't'} gives {2, 3}.
	 */
	private static final int[] URL = {'h', 't'};

	private static boolean startsWith(byte[] data, int offset, int[] signature) {
		// A signature that would run past the end is no match.
		if (offset + signature.length > data.length) {
			return false;
		}
		for (int i = 0; i < signature.length; i++) {
			// Java bytes are signed; & 0xFF lets 0x89 and 0xFF compare as unsigned values.
			if ((data[offset + i] & 0xFF) != signature[i]) {
				return false;
			}
		}
		return true;
	}
}
