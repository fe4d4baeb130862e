package com.pelviria.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * Small helpers on collections.
 */
public final class Collect {

    private Collect() {
    }

    /**
     * @return the first element in iteration order, or null for a null or empty collection
     */
    public static <T> T first(Collection<T> collection) {
        if (collection == null) {
            return null;
        }
        final Iterator<T> iterator = collection.iterator();
        // Only the first element is taken, so this is just as cheap for large collections.
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * @return the key nearest to the given key that lies at most maxDeviation away (the lower one
     *         on a tie), or null if there is none
     */
    public static Long proximate(SortedMap<Long, ?> map, Long key, long maxDeviation) {
        if (map == null || key == null || map.isEmpty()) {
            return null;
        }
        // headMap(key + 1) holds the keys up to and including key, and tailMap(key + 1) the keys
        // above it.
        final SortedMap<Long, ?> head = map.headMap(key + 1);
        final SortedMap<Long, ?> tail = map.tailMap(key + 1);
        final Long lower = head.isEmpty() ? null : head.lastKey();
        final Long upper = tail.isEmpty() ? null : tail.firstKey();
        Long nearest = lower;
        // The upper key wins only if it is strictly nearer, so a tie keeps the lower one. With
        // keys 10 and 20 and key 15, the result is 10.
        if (upper != null && (lower == null || upper - key < key - lower)) {
            nearest = upper;
        }
        // A negative maxDeviation always gives null.
        return nearest != null && Math.abs(nearest - key) <= maxDeviation ? nearest : null;
    }
}
