/*
 * Keeps a persistent SQLite cache of keyed objects, with an in-memory index from key to row id and
 * a queue of keys that still need fetching. open must run first: it builds the helper and
 * connection, deletes expired rows and fills keyToId. getEntry reads a row through that index and
 * queues the key on a miss. drainPendingKeys hands the queued keys out as a comma list, and
 * storeEntries parses the reply, saves long-lived entries, dequeues their keys and passes type 1
 * and type 2 entries on to the sprite code. All of this state is static and shared.
 */
package net.selnedor.avacs.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.selnedor.avacs.LiveChat;

public class ObjectCache {
	
	/**
	 * Maps a key to its integer _id in md5objects; it holds only rows still unexpired at open and
	 * rows written by storeEntries.
	 */
	static Hashtable keyToId = new Hashtable(100);
	/**
	 * Extracted keys waiting for a reply; a key leaves only when storeEntries receives it, so
	 * drainPendingKeys can return the same key again.
	 */
	static Vector pendingKeys = new Vector();
	static SQLiteDatabase database;
	static DatabaseHelper dbHelper;
	static String databaseName = "CachedObjects";
	/**
	 * Together with dirty, this gates drainPendingKeys: after a storeEntries call the next drain
	 * goes out at once, and otherwise 20 seconds must pass.
	 */
	static long lastFlushTime;
	static boolean dirty = false;
	
	/**
	 * Separators of the reply format read by storeEntries: '^' between entries, '=' between the
	 * six fields of an entry and '~' inside the encoded body.
	 */
	static char fieldSeparator = '^';
	static char keyValueSeparator = '=';
	static char dataSeparator = '~';
	static ObjectCache instance = null;

	/**
	 * Returns null on a miss or a failed read, and in both cases queues the key so a later drain
	 * requests it. The lookup uses the argument as given, while the queue holds the extracted
	 * form.
	 */
	public static CacheEntry getEntry(String md5) {
		CacheEntry result = null;
		Cursor cursor = null;
		Integer keyId = (Integer)keyToId.get(md5);
		if (keyId == null) {
			addPendingKey(md5);
		} else {
			try {
				String[] columns = new String [] {"_id", "md5", "cacheTime", "type", "parameter1", "parameter2", "dataSize", "body"};
				// _id is the row key, so at most one row is expected; if several came back, the
				// last one would win.
				cursor = database.query("md5objects", columns, "_id = " + keyId.intValue(), null, null, null, null);
				long _id;
				String _md5;
				long cacheTime;
				int type;
				String parameter1;
				String parameter2;
				int dataSize;
				byte[] body;
				while (cursor.moveToNext()) {
					_id = cursor.getInt(cursor.getColumnIndex("_id"));
					_md5 = cursor.getString(cursor.getColumnIndex("md5"));
					cacheTime = cursor.getLong(cursor.getColumnIndex("cacheTime"));
					type = cursor.getInt(cursor.getColumnIndex("type"));
					parameter1 = cursor.getString(cursor.getColumnIndex("parameter1"));
					parameter2 = cursor.getString(cursor.getColumnIndex("parameter2"));
					dataSize = cursor.getInt(cursor.getColumnIndex("dataSize"));
					body = cursor.getBlob(cursor.getColumnIndex("body"));
					result = new CacheEntry();
					result.setType(type);
					result.setParameter1(parameter1);
					result.setParameter2(parameter2);
					result.setBody(body);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				// A failed read is handled like a miss.
				addPendingKey(md5);
			}
		}
		return result;
	}
	
	/**
	 * Any failure on close is ignored, including a database that was never opened.
	 */
	public static void close() {
		try {
			database.close();
		} catch (Exception e) {
		}
	}

	public static void open(Context context) {
		dbHelper = new DatabaseHelper(context);
		reopenDatabase();
		if (database != null && database.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = database.query("md5objects", new String [] {"_id", "md5", "cacheTime"}, null, null, null, null, null);
				long _id;
				String _md5;
				long cacheTime;
				while (cursor.moveToNext()) {
					_id = cursor.getInt(cursor.getColumnIndex("_id"));
					_md5 = cursor.getString(cursor.getColumnIndex("md5"));
					cacheTime = cursor.getLong(cursor.getColumnIndex("cacheTime"));
					// cacheTime holds the absolute expiry in milliseconds set by storeEntries, so
					// a row stored at time T with a 60-second lifetime is deleted here once
					// T+60000 has passed.
					if (cacheTime < System.currentTimeMillis()) {
						database.delete("md5objects", "_id = " + _id, null);
					} else {
						keyToId.put(_md5, new Integer((int)_id));
					}
				}
				cursor.close();
			} catch (Exception e) { 
				// A failed scan leaves keyToId partly filled; the cursor is closed and the
				// connection reset.
				if (cursor != null) {
					cursor.close();
				}
				reopenDatabase();
			} catch (Error de) {
				if (cursor != null) {
					cursor.close();
				}
				reopenDatabase();
			}
		}
	}

	public static String drainPendingKeys() {
		String cachedKeys = null;
		// Nothing is returned when the queue is empty, or when no reply has been stored since the
		// last drain and fewer than 20 seconds have passed.
		if (pendingKeys.size() > 0 && (dirty || System.currentTimeMillis() - lastFlushTime > 20000)) {
			StringBuffer keyBuffer = new StringBuffer();
			Enumeration enumeration = pendingKeys.elements();
			int size = 0;
			while (enumeration.hasMoreElements()) {
				// Each key gets a leading comma, so keys a and b build ",a,b" and the first comma
				// is removed below to give "a,b". The keys stay in pendingKeys.
				keyBuffer.append("," + (String)enumeration.nextElement());
				size++;
				if (size > 11) {   // at most 12 keys per request
					break;
				}
			}
			keyBuffer.deleteCharAt(0);
			cachedKeys = keyBuffer.toString();
			lastFlushTime = System.currentTimeMillis();
			dirty = false;
		}
		return cachedKeys;
	}

	public static void storeEntries(String entries) {
		ContentValues values;
		// Each field must split into at least six parts: key, type, lifetime in seconds,
		// parameter1, parameter2 and body. A shorter field, or a type or lifetime that is not a
		// number, throws out of this method, so later entries are not processed and dirty stays
		// unset.
		String [] fields = TextUtil.split(entries, fieldSeparator);
		for (int x=0; x<fields.length; x++) {
			String [] keyvalue = TextUtil.split(fields[x], keyValueSeparator);
			String md5 = extractKey(keyvalue[0]);
			pendingKeys.removeElement(md5);
			int type = Integer.parseInt(keyvalue[1]);
			long cacheTime = Long.parseLong(keyvalue[2]);
			byte[] body = TextUtil.decodeBytes(keyvalue[5], dataSeparator);
			
			if (cacheTime > 10) {    // entries cached for 10 seconds or less are not persisted
				// set cache time from seconds to ms
				cacheTime *= 1000;
				try {
					values = new ContentValues();
					values.put("md5", md5);
					values.put("cacheTime", System.currentTimeMillis() + cacheTime);
					values.put("type", type);
					values.put("parameter1", keyvalue[3]);
					values.put("parameter2", keyvalue[4]);
					values.put("dataSize", body.length);
					values.put("body", body);
					long id = 0;
					Integer keyId = (Integer)keyToId.get(md5);
					try {
						if (keyId != null) {
							// update returns the number of rows it changed; if none matched, id
							// stays 0 and the index is left unchanged.
							id = database.update("md5objects", values, "_id = " + keyId, null) > 0 ? keyId.intValue() : 0;
						} else {
							id = database.insert("md5objects", null, values);
						}
					} catch (Exception e) {
						// retry once with a freshly opened database, the same way
						reopenDatabase();
						try {
							id = keyId == null ? database.insert("md5objects", null, values)
									: database.update("md5objects", values, "_id = ?", new String[] {keyId.toString()}) > 0 ? keyId.intValue() : 0;
						} catch (Exception e1) {
						}
					}
					// insert returns -1 on failure, so only a real row id enters the index.
					if (id > 0) {
						keyToId.put(md5, new Integer((int)id));
					}
				} catch (Exception e) { 
					// A failure while building or saving the row also skips the sprite handling
					// below for this entry.
					continue;
				}
			}

			// This runs for short-lived entries too. updateFromBytes takes whether the sprite is kept:
			// a lifetime of 0 gives 0 and drops it, a positive one gives 1 and keeps or makes it.
			switch (type) {
				case 2:
					LiveChat.logEvent(md5, "", 1, null);
					AnimatedSprite.reset(md5);
					break;
				case 1:
					AnimatedSprite.updateFromBytes(md5, keyvalue[3], keyvalue[4], body, Math.min(cacheTime, 1));
					break;
				default:
			}
		}
		// Flags the new data so the next drainPendingKeys call sends at once.
		dirty = true;
	}
	
	/**
	 * Returns the first span delimited by '$', including both '$' characters: "ab$xyz$cd" gives
	 * "$xyz$". Without a matching pair, substring either throws or gets an empty range, and the
	 * result is "".
	 */
	public static String extractKey(String md5) {
		String key = "";
		try {
			int start = md5.indexOf('$');
			key = md5.substring(start, md5.indexOf('$', start + 1) + 1);
		} catch (Exception e) {
		}
		return key;
	}

	/**
	 * Needs dbHelper, so open must have run first; if getWritableDatabase fails, database still
	 * refers to the connection that was just closed.
	 */
	private static void reopenDatabase() {
		if (database != null) {
			try {
				database.close();
			} catch (Exception e) {
			}
		}
		try {
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues the extracted key rather than the argument and skips a key that is already queued, so
	 * repeated misses on one key queue it only once.
	 */
	private static void addPendingKey(String md5) {
		String key = extractKey(md5);
		for (int x=0; x<pendingKeys.size(); x++) {
			if (key.compareTo((String)pendingKeys.elementAt(x)) == 0) {
				return;
			}
		}
		pendingKeys.addElement(key);
	}
}
