/*
 * Keeps a set as a HashMap from each element to the time in milliseconds after which it expires,
 * with INFINITE for elements that never expire. The add methods write these times. The query
 * methods and remove, removeAll and retainAll first call clearExpired, which sweeps at most once
 * per timeDiscretisation: it copies the map, drops entries whose time has passed and swaps the
 * copy in. The adders and the sweep share lastCheckTime and hasExpirableKeys, so a sweep is
 * skipped when no element can expire.
 */
package net.obdemex.sg;

import android.os.Debug;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.obdemex.sg.log.SGLog;

/**
 * A Set whose elements may carry an expiry time. Expired elements are dropped lazily by the read
 * and remove operations, at most once per timeDiscretisation milliseconds. Changes hold the set's
 * lock, as the sweep does, so none is made to a map that the sweep is about to replace.
 */
public class ExpirableSet<E> implements Set<E> {

    private static final String TAG = ExpirableSet.class.getName();
    /**
     * Read once, when the class loads, so debug logging follows whether a debugger was attached at
     * that moment.
     */
    private static final boolean debug = Debug.isDebuggerConnected();
    /**
     * Stored values are absolute clock times, so -1 cannot match a real expiry. Passing -1 as a
     * lifetime means "never expire".
     */
    public static final Long INFINITE = -1L;
    private HashMap<E, Long> innerMap = new HashMap<E, Long>();
    /**
     * An expired element can stay visible for up to this many milliseconds after its time, until
     * the next sweep.
     */
    private long timeDiscretisation = 15000;
    /**
     * Starting at 0 makes the first query sweep at once.
     */
    private long lastCheckTime = 0;
    /**
     * Set by timed adds. A sweep clears it when no timed entry survives, so later sweeps skip the
     * copy.
     */
    private boolean hasExpirableKeys = false;

    public long getTimeDiscretisation() {
        return timeDiscretisation;
    }

    public void setTimeDiscretisation(long timeDiscretisation) {
        this.timeDiscretisation = timeDiscretisation;
    }

    @Override
    public synchronized boolean add(E object) {
        // Values are never null, so a null previous value means the element is new. Re-adding a
        // timed element here overwrites its time with INFINITE and makes it permanent.
        return innerMap.put(object, INFINITE) == null;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> collection) {
        boolean result = false;
        for (E e : collection) {
            // The result is true if any element was new. A value repeated within the collection
            // counts as new only once.
            result |= (innerMap.put(e, INFINITE) == null);
        }
        return result;
    }

    public synchronized boolean add(E object, long lifetime) {
        // The lifetime is relative: at a clock of 1000 ms with lifetime 5000, the stored expiry is
        // 6000.
        boolean added = innerMap.put(object,
                INFINITE.equals(lifetime) ? INFINITE : System.currentTimeMillis() + lifetime) == null;
        if (!INFINITE.equals(lifetime)) {
            hasExpirableKeys = true;
        }
        return added;
    }

    public synchronized boolean addAll(Collection<? extends E> collection, long lifetime) {
        boolean result = false;
        // One expiry is computed for the whole batch, so all of its elements expire together.
        Long till = INFINITE.equals(lifetime) ? INFINITE : System.currentTimeMillis() + lifetime;
        for (E e : collection) {
            result |= (innerMap.put(e, till) == null);
        }
        if (!INFINITE.equals(lifetime)) {
            hasExpirableKeys = true;
        }
        return result;
    }

    private void clearExpired() {
        // A first check without the lock. With 15000 ms between sweeps, a last sweep at 100000 and
        // a clock of 110000, the difference is 10000 and nothing happens.
        if ((System.currentTimeMillis() - lastCheckTime) >= timeDiscretisation) {
            if (debug) SGLog.d(TAG, "Clearing");
            if (!hasExpirableKeys) {
                if (debug) SGLog.d(TAG, "No expirable keys");
                // With no timed entries the clock is just moved on, so the next attempt waits
                // another full interval.
                lastCheckTime = System.currentTimeMillis();
                return;
            }

            synchronized (this) {
                // Checked again under the lock, because another thread may have swept since the
                // first check.
                if ((System.currentTimeMillis() - lastCheckTime) >= timeDiscretisation) {
                    lastCheckTime = System.currentTimeMillis();
                    hasExpirableKeys = false;

                    // Expired entries are removed from a copy and the reference is then swapped,
                    // so the map that earlier readers got is not changed underneath them.
                    HashMap<E, Long> nextMap = (HashMap<E, Long>) innerMap.clone();
                    boolean nextHasExpirableKeys = false;
                    for (Iterator<Map.Entry<E, Long>> it = nextMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<E, Long> entry = it.next();
                        if (!INFINITE.equals(entry.getValue())) {
                            // The comparison is strict: an entry expiring at 6000 is still kept at
                            // 6000 and removed at 6001.
                            if (System.currentTimeMillis() > entry.getValue()) {
                                it.remove();
                                if (debug)
                                    SGLog.d(TAG, "Removing expired entry: " + entry.getKey());
                            } else {
                                nextHasExpirableKeys |= true;
                            }
                        }
                    }

                    innerMap = nextMap;

                    // After the reset above, the flag ends true only if a timed entry survived.
                    hasExpirableKeys |= nextHasExpirableKeys;
                    if (debug) SGLog.d(TAG, "Has expirable keys = " + hasExpirableKeys);
                }
            }
        }
    }

    @Override
    public synchronized void clear() {
        // hasExpirableKeys is left as it is; the next sweep finds no timed entries and resets it.
        innerMap.clear();
    }

    @Override
    public boolean contains(Object object) {
        clearExpired();
        return innerMap.containsKey(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        clearExpired();
        // An empty collection gives true.
        return innerMap.keySet().containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        clearExpired();
        return innerMap.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        clearExpired();
        // Walks the key view of the current map. A later sweep swaps in a new map, and this
        // iterator keeps walking the old one.
        return innerMap.keySet().iterator();
    }

    @Override
    public synchronized boolean remove(Object object) {
        // clearExpired takes this same monitor again, which Java monitors allow for the thread
        // that already holds it.
        clearExpired();
        return innerMap.remove(object) != null;
    }

    @Override
    public synchronized boolean removeAll(Collection<?> collection) {
        clearExpired();
        return innerMap.keySet().removeAll(collection);
    }

    @Override
    public synchronized boolean retainAll(Collection<?> collection) {
        clearExpired();
        return innerMap.keySet().retainAll(collection);
    }

    @Override
    public int size() {
        clearExpired();
        // May still count elements that have expired since the last sweep.
        return innerMap.size();
    }

    @Override
    public Object[] toArray() {
        clearExpired();
        return innerMap.keySet().toArray();
    }

    @SuppressWarnings("hiding")
    @Override
    public <T> T[] toArray(T[] array) {
        clearExpired();
        return innerMap.keySet().toArray(array);
    }
}
