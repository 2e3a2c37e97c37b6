/*
 * Checks ObjectCache on the Robolectric database. Entries stored from "^"-separated
 * key=type=lifetime=p1=p2=body text must read back, also after a reopen. Short-lived and expired
 * entries must not be kept, and missed keys must be queued once and handed out in groups.
 */
package net.selnedor.avacs.cache;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectCacheTest {
	@Before
	public void open() {
		// The cache's maps are static, so each test starts with none of the keys of earlier tests.
		ObjectCache.keyToId.clear();
		ObjectCache.pendingKeys.clear();
		ObjectCache.open(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		ObjectCache.close();
		// the cache's state is static: later tests start with nothing asked for yet
		ObjectCache.pendingKeys.clear();
		ObjectCache.lastFlushTime = 0;
	}

	@Test
	public void storedEntriesAreReadBackAlsoAfterAReopen() {
		// The body "~1~2~255" decodes to the bytes 1, 2 and (byte) 255, which is -1.
		ObjectCache.storeEntries("x$kept$=3=3600=p1=p2=~1~2~255^$brief$=3=10=a=b=~7");
		for (int round = 0; round < 2; round++) {
			CacheEntry entry = ObjectCache.getEntry("$kept$");
			assertEquals(3, entry.getType());
			assertEquals("p1", entry.getParameter1());
			assertEquals("p2", entry.getParameter2());
			assertArrayEquals(new byte[] {1, 2, (byte) 255}, entry.getBody());
			// lifetimes of 10 seconds or less are not kept
			assertNull(ObjectCache.getEntry("$brief$"));
			// The second round reads from the reopened database after keyToId is emptied, so the
			// rows alone must hold the entry.
			close();
			ObjectCache.keyToId.clear();
			ObjectCache.open(RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void aKeyStoredAgainKeepsItsOwnRow() {
		ObjectCache.storeEntries("$a$=3=3600=0=0=~1^$b$=3=3600=0=0=~2");
		// Storing $b$ twice more leaves $a$'s body alone and gives $b$ the newest body, 4.
		ObjectCache.storeEntries("$b$=3=3600=0=0=~3");
		ObjectCache.storeEntries("$b$=3=3600=0=0=~4");
		assertArrayEquals(new byte[] {1}, ObjectCache.getEntry("$a$").getBody());
		assertArrayEquals(new byte[] {4}, ObjectCache.getEntry("$b$").getBody());
	}

	@Test
	public void openDropsExpiredRows() {
		ObjectCache.storeEntries("$fresh$=3=3600=0=0=~1");
		ContentValues old = new ContentValues();
		old.put("md5", "$stale$");
		old.put("cacheTime", System.currentTimeMillis() - 1000);
		old.put("type", 3);
		// A raw row whose cacheTime lies a second in the past, written without storeEntries.
		ObjectCache.database.insert("md5objects", null, old);
		close();
		ObjectCache.keyToId.clear();
		ObjectCache.open(RuntimeEnvironment.getApplication());
		// Reopening deleted the stale row, so only $fresh$ remains.
		assertEquals(1, DatabaseUtils.queryNumEntries(ObjectCache.database, "md5objects"));
		assertNull(ObjectCache.getEntry("$stale$"));
		assertNotNull(ObjectCache.getEntry("$fresh$"));
	}

	@Test
	public void missesAreQueuedOnceAndDrainedTwelveAtATime() {
		for (int i = 0; i < 15; i++) {
			assertNull(ObjectCache.getEntry("$miss" + i + "$"));
		}
		// A second miss of $miss0$ does not queue it again; the first drain holds 12 distinct keys
		// in the order of their first miss.
		ObjectCache.getEntry("$miss0$");
		String first = ObjectCache.drainPendingKeys();
		assertEquals(12, first.split(",").length);
		assertTrue(first.startsWith("$miss0$,$miss1$,"));
		assertNull("not again within 20 seconds", ObjectCache.drainPendingKeys());
		// storing entries drops their keys and lets the rest go out at once
		ObjectCache.storeEntries("$miss0$=3=3600=0=0=~1");
		// 15 misses less the stored $miss0$ leave 14 pending; the drain sends the first 12 of
		// them, starting at $miss1$, even though they went out before.
		String second = ObjectCache.drainPendingKeys();
		assertTrue(second.startsWith("$miss1$,"));
		assertEquals(12, second.split(",").length);
	}
}
