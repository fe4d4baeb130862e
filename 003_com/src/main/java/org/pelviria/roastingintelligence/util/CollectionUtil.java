/*
 * Static helpers that build insertion-ordered maps from key/value arrays or from identifiable
 * items, and look up keys in sorted long-keyed maps, either the nearest within a deviation,
 * delegated to Collect.proximate, or the first key at or after a given one.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.util.Collect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Identifiable;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static Map<String, String> toMap(String[][] keyValuePairs) {
        final Map<String, String> map = new LinkedHashMap<>();
        // Each inner array needs at least two elements and extra elements are ignored; a repeated
        // key overwrites the value but keeps its first position.
        for (final String[] array : keyValuePairs) {
            map.put(array[0], array[1]);
        }
        return map;
    }

    public static <T extends Identifiable> Map<Long, T> toMap(Collection<T> collection) {
        final Map<Long, T> map = new LinkedHashMap<>();

        // Elements sharing an id collapse to the last one.
        for (final T element : collection) {
            map.put(element.getId(), element);
        }

        return map;
    }

    public static Long getProximateKey(SortedMap<Long, ?> map, Long key, long maxDeviation) {
        return Collect.proximate(map, key, maxDeviation);
    }

    public static <T> T getProximateValue(SortedMap<Long, T> map, Long key, long maxDeviation) {
        final Long proximateKey = getProximateKey(map, key, maxDeviation);

        if (proximateKey != null) {
            return map.get(proximateKey);
        }

        return null;
    }

    public static Long nextKey(SortedMap<Long,?> map, Long key) {
        // tailMap includes the key itself: with keys {10, 20}, key 15 and key 20 both give 20, and
        // key 25 gives null.
        final SortedMap<Long,?> sub = map.tailMap(key);
        return sub.isEmpty() ? null : sub.firstKey();
    }
    
    public static <T> T nextValue(SortedMap<Long,T> map, Long key) {
        final Long nextKey = nextKey(map, key);
        return nextKey == null ? null : map.get(nextKey);
    }
}
