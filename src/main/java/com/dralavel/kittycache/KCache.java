package com.dralavel.kittycache;

import java.util.Collection;
import java.util.Map;

public interface KCache<K,V> {
    /**
     * Stores one object under key with the given expiry, in the same units as putAll.
     */
    void put(K key, V object, int expiry);

    /**
     * Puts all objects with given expiry.
     *
     * @param objects map of key,object to put to store objects
     * @param expiry  time in seconds objects are to expire
     */
    void putAll(Map<K, V> objects, int expiry);

    V get(K key);

    /**
     * Gets all objects associated with keys given.
     *
     * @param keys collection of keys
     * @return map of key,object pairs
     */
    Map<K, V> getAll(Collection<K> keys);

    /**
     * Returns whether anything was removed for key.
     */
    boolean remove(K key);

    /**
     *
     * Gets object for a key and then removes it from the store
     *
     * This can only be done safely if:
     *  1. get and remove are atomic
     *  2. only one consumer
     *
     * @param key key of the object to get and remove
     * @return deleted object
     */
    V removeAndGet(K key);

    /**
     * Number of stored entries.
     */
    int size();

    void clear();
}
