/*
 * Checks a cache that holds two entries, evicts the least recently used one when full, and drops
 * entries whose lifetime in seconds has passed.
 */
package com.dralavel.kittycache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class KittyCacheTest {

	@Test
	public void keepsTheMostRecentlyUsedUpToItsSizeAndDropsExpiredEntries() throws Exception {
		final KittyCache<Integer, String> cache = new KittyCache<Integer, String>(2);
		cache.put(1, "one", 60);
		cache.put(2, "two", 60);
		cache.get(1);
		cache.put(3, "three", 60);
		assertNull("least recently used goes first", cache.get(2));
		// getAll leaves out keys that are not found, so only 1 and 3 count and the map has size
		// two.
		assertEquals(2, cache.getAll(Arrays.asList(1, 2, 3)).size());

		// Adding 4 evicts 1, which has been unused since 3 was put, so 3 is still there for the
		// last check.
		cache.put(4, "four", 1);
		Thread.sleep(1100);
		assertNull("expired", cache.get(4));
		assertEquals("three", cache.get(3));
	}
}
