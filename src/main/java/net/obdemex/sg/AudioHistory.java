package net.obdemex.sg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 *
 * This class represents a list of excursia containers IDs which were recently offered to user as excursia audios.
 *
 */
public class AudioHistory {

    /**
     * Value of expiration time which indicates that an element is not expired.
     */
    public static final long UNEXPIREABLE = -1L;

    /**
     * Insertion-ordered items; duplicate ids are allowed. Each item carries its own start time and
     * lifetime in milliseconds, matching System.currentTimeMillis.
     */
    private final ArrayList<Item> history = new ArrayList<Item>();

    /**
     * Removes all expired items.
     *
     * @return {@code true} if any item was removed
     */
    public boolean removeExpired() {
        int len = history.size();
        boolean result = false;
        long currentTime = System.currentTimeMillis();

        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (int i = len - 1; i >= 0; i--) {
            Item item = history.get(i);
            // A negative lifetime, such as UNEXPIREABLE, never expires.
            if (item.lifetime >= 0L) {
                // An item expires only once strictly more than lifetime ms have passed. For time
                // 1000 and lifetime 500 it survives at 1500 and is removed at 1501, matching the
                // <= test in contains.
                if (currentTime - item.time > item.lifetime) {
                    history.remove(i);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Gets last element in a list ignoring expiration. Returns null if the list is empty.
     *
     * @return container ID or null
     */
    public Integer getLast() {
        return history.isEmpty() ? null : history.get(history.size() - 1).id;
    }

    /**
     * Inserts the specified element with given lifetime at the specified location in this {@link AudioHistory}.
     *
     * @param location The index at which to insert.
     * @param object   The object to add.
     * @throws IndexOutOfBoundsException when {@code location < 0 || location > size}
     */
    public void add(int location, Integer object, long lifetime) {
        // The item's clock starts now, at insertion.
        history.add(location, new Item(object, lifetime));
    }

    /**
     * Add a new element with given lifetime to the end of the {@link AudioHistory}.
     *
     * @param object the element to add
     * @return true
     */
    public boolean add(Integer object, long lifetime) {
        return history.add(new Item(object, lifetime));
    }

    /**
     * If element already contains in a list, the element is renewed with updated lifetime and time.
     * Otherwise the new element is added to the end of the list.
     *
     */
    public boolean renewOrAdd(Integer object, long lifetime) {
        // Only the first occurrence is renewed, and it keeps its position. Later duplicates are
        // untouched.
        int index = indexOf(object);
        boolean result;
        if (index >= 0) {
            // Restarting time together with lifetime gives the item a full new lifetime from now.
            history.get(index).time = System.currentTimeMillis();
            history.get(index).lifetime = lifetime;
            result = true;
        } else {
            result = history.add(new Item(object, lifetime));
        }

        return result;
    }

    /**
     * Removes the first occurrence of the element if it is present,
     * then adds it with given lifetime to the end of the list.
     *
     */
    public boolean removeAndAdd(Integer object, long lifetime) {
        // Integer resolves to remove(Object), not remove(int), so this removes by value rather
        // than by index. The item then moves to the end with a fresh clock.
        remove(object);
        return add(object, lifetime);
    }

    /**
     * Adds the objects in the specified collection to this {@link AudioHistory}
     * with given lifetime, starting at the specified location.
     * The objects are added in the same order as they appear in the
     * collection.
     *
     * @param location   Index at which to insert.
     * @param collection The collection of objects to be inserted.
     * @param lifetime
     * @return {@code true} if this {@link AudioHistory}
     * is modified, {@code false} otherwise
     * @throws IndexOutOfBoundsException when {@code location < 0 || location > size}
     */
    public boolean addAll(int location, Collection<? extends Integer> collection, long lifetime) {
        // Reports a change for any non-empty collection. Insertion itself only fails by throwing.
        boolean result = !collection.isEmpty();
        for (Integer obj : collection) {
            history.add(location, new Item(obj, lifetime));
            // Advancing the index keeps collection order. Inserting [a, b] at 2 puts a at 2 and b
            // at 3.
            location++;
        }
        return result;
    }

    /**
     * Adds the objects in the specified collection to the beginning of this
     * {@link AudioHistory}. The objects are added in the order in which they are
     * returned from the collection's iterator.
     *
     * @param collection the collection of objects.
     * @param lifetime   lifetime of the added elements
     * @return {@code true} if this {@link AudioHistory}
     * is modified, {@code false} otherwise
     */
    public boolean addAll(Collection<? extends Integer> collection, long lifetime) {
        // Inserts at the front, so the new items come before all older ones.
        return addAll(0, collection, lifetime);
    }

    /**
     * Removes all elements from this {@link AudioHistory}, leaving it
     * empty.
     *
     * @see #isEmpty
     * @see #size
     */
    public void clear() {
        history.clear();
    }

    /**
     * Returns true if this list contains the specified object and object is not expired.
     *
     * @param object the object to search for.
     * @return {@code true} if object is found and is not expired, {@code false} otherwise.
     */
    public boolean contains(Object object) {
        boolean result = false;
        for (Item item : history) {
            // Same expiry rule as removeExpired. The clock is read anew for every item checked.
            if (item.id.equals(object)
                    && (item.lifetime < 0L || (System.currentTimeMillis() - item.time) <= item.lifetime)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true if this list contains all the elements of the
     * specified collection.
     *
     * @param collection the collection to search for elements
     * @return {@code true} if all elements from the collection are found
     * in this list and are not expired, {@code false} otherwise.
     */
    public boolean containsAll(Collection<?> collection) {
        // An empty collection yields true.
        boolean result = true;
        for (Object obj : collection) {
            if (!contains(obj)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the element at the specified location in this {@link AudioHistory}.
     * Expiration parameters of element are ignored.
     *
     * @param index the index of the element to return.
     * @return the element at the specified location.
     * @throws IndexOutOfBoundsException when {@code location < 0 || location >= size}
     */
    public Integer get(int index) {
        return history.get(index).id;
    }

    /**
     * Searches this list for the specified object and returns the index of the
     * first occurrence. Expiration parameters of element are ignored.
     *
     * @param object the object to search for.
     * @return the index of the first occurrence of the object or -1 if the object was not
     * found.
     */
    public int indexOf(Object object) {
        int result = -1;
        int len = history.size();
        for (int i = 0; i < len; i++) {
            if (history.get(i).id.equals(object)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Returns whether this {@link AudioHistory} is empty.
     *
     * @return {@code true} if this {@link AudioHistory} has no elements,
     * {@code false} otherwise.
     * @see #size
     */
    public boolean isEmpty() {
        return history.isEmpty();
    }

    /**
     * Returns an iterator on the elements of this {@link AudioHistory}. The elements
     * are iterated over in the same order as they occur in the {@link AudioHistory}.
     *
     * @return an iterator on the elements of this {@link AudioHistory}.
     */
    public Iterator<Integer> iterator() {
        // Iterates a fresh copy of the ids, expired ones included. Changes made through the
        // iterator do not reach this history.
        return toList().iterator();
    }

    /**
     * Searches this list backwards for the specified object and returns the index of
     * the first occurrence. Expiration parameters of element are ignored.
     *
     * @param object the object to search for
     * @return the index of the last occurrence of the object, or -1 if the object was not
     * found
     */
    public int lastIndexOf(Object object) {
        int result = -1;
        int len = history.size();
        // Scans from the end, so the first hit is the last occurrence.
        for (int i = len - 1; i >= 0; i--) {
            if (history.get(i).id.equals(object)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Returns a {@link ListIterator} on the elements of this {@link AudioHistory}. The
     * elements are iterated over in the same order as they occur in the
     * {@link AudioHistory}. Expiration parameters of elements are ignored.
     *
     * @return a ListIterator on the elements of this {@link AudioHistory}
     * @see ListIterator
     */
    public ListIterator<Integer> listIterator() {
        return toList().listIterator();
    }

    /**
     * Returns a {@link ListIterator} on the elements of this {@link AudioHistory}. The
     * elements are iterated over in the same order as they occur in the
     * {@link AudioHistory}, starting at the specified position in this {@link AudioHistory}.
     * The specified index indicates the first element that would be returned by
     * an initial call to next. An initial call to previous in turn would
     * return the element at the specified index {@code - 1}.
     *
     * @param location the index at which to start the iteration.
     * @return a ListIterator on the elements of this {@link AudioHistory}
     * @throws IndexOutOfBoundsException when {@code location < 0 || location > size()}
     */
    public ListIterator<Integer> listIterator(int location) {
        return toList().listIterator(location);
    }

    /**
     * Removes the object at the specified location from this list.
     * Expiration parameters of element are ignored.
     *
     * @param location the index of the object to remove
     * @return the removed object
     * @throws IndexOutOfBoundsException when {@code location < 0 || location >= size()}
     */
    public Integer remove(int location) {
        return history.remove(location).id;
    }

    /**
     * Removes the first occurrence of the specified object from this list.
     * Expiration parameters of element are ignored.
     *
     * @param object to remove
     * @return {@code true} if this list is modified, {@code false} otherwise
     */
    public boolean remove(Object object) {
        boolean result;
        int index = indexOf(object);
        if (index >= 0) {
            // index is a primitive int, so this calls remove(int) rather than recursing into
            // remove(Object).
            remove(index);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Removes the objects in this list that are also contained in the specified
     * collection.
     * Expiration parameters of element are ignored.
     *
     * @param collection the objects to remove
     * @return {@code true} if this list is modified, {@code false} otherwise
     */
    public boolean removeAll(Collection<?> collection) {
        int len = history.size();
        boolean result = false;

        // Backwards for the same index-shift reason as removeExpired. Every matching occurrence is
        // removed, not just the first.
        for (int i = len - 1; i >= 0; i--) {
            if (collection.contains(history.get(i).id)) {
                history.remove(i);
                result = true;
            }
        }
        return result;
    }

    /**
     * Retains the objects in this list that are also contained in the specified
     * collection.
     * Expiration parameters of element are ignored.
     *
     * @param collection the objects to retain
     * @return {@code true} if this list is modified, {@code false} otherwise
     */
    public boolean retainAll(Collection<?> collection) {
        int len = history.size();
        boolean result = false;

        for (int i = len - 1; i >= 0; i--) {
            if (!collection.contains(history.get(i).id)) {
                history.remove(i);
                result = true;
            }
        }
        return result;
    }

    /**
     * Replaces the element at the specified location in this {@link AudioHistory} with
     * the specified element with given lifetime.
     * Expiration parameters of element are ignored if element is not updated.
     *
     * @param index  the index at which to put the specified object.
     * @param object the object to add.
     * @param lifetime
     * @return the previous element at the index.
     */
    public Integer set(int index, Integer object, long lifetime) {
        // The replacement is a new Item, so its clock restarts even if the id is unchanged.
        return history.set(index, new Item(object, lifetime)).id;
    }

    /**
     * Returns the number of elements in this {@link AudioHistory}.
     *
     * @return the number of elements in this {@link AudioHistory}.
     */
    public int size() {
        return history.size();
    }

    private List<Integer> toList() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (Item item : history) {
            result.add(item.id);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(123).append('{');
        long currTime = System.currentTimeMillis();
        for (Item item : history) {
            // Prints now minus (start + lifetime). With start 1000, lifetime 500 and now 1200 this
            // gives -300, meaning 300 ms are left; positive values are ms past expiry.
            result.append(item.id).append(':').append(currTime - (item.time + item.lifetime)).append(',');
        }
        if (result.length() > 1) {
            // Drops the trailing comma after the last item.
            result.setLength(result.length()-1);
        }
        result.append('}');
        return result.toString();
    }

    /**
     * Fields are mutable so renewOrAdd can refresh an entry in place.
     */
    private final class Item {
        Integer id;
        long time;
        long lifetime;
        public Item(Integer id, long lifetime) {
            this.id = id;
            this.time = System.currentTimeMillis();
            this.lifetime = lifetime;
        }
    }
}
