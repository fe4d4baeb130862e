/*
 * Yields 2*max offsets alternating minus then plus with growing distance; a max of zero or less
 * yields none.
 */
package com.pelviria.roastingintelligence.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the offsets -1, 1, -2, 2, ... -max, max, i.e. outwards from zero, nearest first.
 */
public class MinusPlusIterator implements Iterator<Integer> {

    private final int max;
    private int index;

    public MinusPlusIterator(int max) {
        this.max = max;
    }

    @Override
    public boolean hasNext() {
        return index < 2 * max;
    }

    @Override
    public Integer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Indices 0 and 1 share distance 1 and 2 and 3 share distance 2; even ones are negative,
        // so index 3 gives +2.
        int distance = index / 2 + 1;
        int sign = index % 2 == 0 ? -1 : 1;
        index++;
        return sign * distance;
    }
}
