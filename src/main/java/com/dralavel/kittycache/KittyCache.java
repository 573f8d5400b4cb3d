/*
 * Pairs each value with an absolute expiry time in an access-ordered LinkedHashMap. The size bound
 * is enforced on insertion, but expiry is checked only when get reads a key, so size still counts
 * stale entries until then. All public methods lock the cache, and the bulk methods reuse put and
 * get under that reentrant lock.
 */
package com.dralavel.kittycache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded, thread-safe in-memory cache. Each entry expires the given number of seconds after it
 * was put; past maxSize entries the least recently used one is dropped.
 */
public class KittyCache<K, V> implements KCache<K, V> {

	private static final class Entry<V> {
		final V value;
		final long expiresAt;

		Entry(V value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<K, Entry<V>> entries;

	public KittyCache(final int maxSize) {
		// Access order (true) makes the eldest entry the least recently used one: with maxSize 2,
		// the calls put a, put b, get a, put c drop b.
		entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > maxSize;
			}
		};
	}

	@Override
	public synchronized void put(K key, V object, int expiry) {
		// Widening to long before multiplying avoids int overflow; an expiry of 0 or below is
		// already stale at the next get.
		entries.put(key, new Entry<V>(object, System.currentTimeMillis() + expiry * 1000L));
	}

	@Override
	public synchronized void putAll(Map<K, V> objects, int expiry) {
		for (Map.Entry<K, V> entry : objects.entrySet()) {
			put(entry.getKey(), entry.getValue(), expiry);
		}
	}

	@Override
	public synchronized V get(K key) {
		final Entry<V> entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expiresAt <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	public synchronized Map<K, V> getAll(Collection<K> keys) {
		final Map<K, V> result = new HashMap<K, V>();
		for (K key : keys) {
			final V value = get(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}

	@Override
	public synchronized boolean remove(K key) {
		return entries.remove(key) != null;
	}

	@Override
	public synchronized V removeAndGet(K key) {
		// Goes through get, so an expired entry returns null but is still removed.
		final V value = get(key);
		entries.remove(key);
		return value;
	}

	@Override
	public synchronized int size() {
		return entries.size();
	}

	@Override
	public synchronized void clear() {
		entries.clear();
	}
}
