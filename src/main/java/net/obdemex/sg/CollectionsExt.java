package net.obdemex.sg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionsExt {

    /**
     * Keeps the source's iteration order; returns an empty list when nothing matches.
     */
    public static <T> List<T> findAll(Collection<T> source, Predicate<T> criteria) {
        List<T> result = new ArrayList<T>();
        for(T item : source) {
            if(criteria.matches(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns null when nothing matches, which cannot be told apart from a matching null element.
     */
    public static <T> T findFirst(Collection<T> source, Predicate<T> criteria) {
        T result = null;
        for(T item : source) {
            if(criteria.matches(item)) {
                result = item;
                break;
            }
        }
        return result;
    }

    public static <T> boolean removeAll(Collection<T> source, Predicate<T> criteria) {
        // Matches are collected first so the source is not modified while it is being iterated.
        List<T> toBeRemoved = findAll(source, criteria);
        source.removeAll(toBeRemoved);
        return toBeRemoved.size() > 0;
    }

    public static <T> List<T> findAndRemoveAll(Collection<T> source, Predicate<T> criteria) {
        List<T> toBeRemoved = findAll(source, criteria);
        source.removeAll(toBeRemoved);
        return toBeRemoved;
    }

    /**
     * Splits {@code input} into {@code size}-sized collections. The last collection may be smaller.
     * @param input  collection to be split into parts
     * @param size   maximum size of the part. Input collections of size less or equal will be returned as a single part.
     * @return collections of the same size
     */
    public static <E> List<Collection<E>> split(Collection<E> input, int size) {
        List<Collection<E>> master = new ArrayList<Collection<E>>();
        // A null input or a size of zero or less yields an empty list. Five items with size 2 give
        // parts of 2, 2 and 1.
        if (input != null && size > 0) {
            int index = 0;
            List<E> part = null;
            for (E item : input) {
                if (part == null) {
                    part = new ArrayList<E>(size);
                }
                part.add(item);
                // Closes the part once it holds size items; the next item starts a new part.
                if(++index >= size){
                    master.add(part);
                    index = 0;
                    part = null;
                }
            }
            // The remainder, smaller than size, becomes the last part.
            if (part != null) {
                master.add(part);
            }
        }
        return master;
    }

    /**
     * Removes duplicate elements without changing order of elements.
     * @param input list containing duplicate elements
     */
    public static <E> void deduplicate(List<E> input) {
        // LinkedHashSet keeps the first occurrence of each element in order, judged by equals and
        // hashCode. For example, [a, b, a, c] becomes [a, b, c].
        Set<E> deduplicator = new LinkedHashSet<E>(input);
        input.clear();
        input.addAll(deduplicator);
    }

    public interface Predicate<T> {
        /**
         * Checks if {@code obj} satisfies a defined condition
         *
         * @param obj object to be checked
         * @return {@code true} if {@code obj} satisfies a condition
         */
        boolean matches(T obj);

    }
}
