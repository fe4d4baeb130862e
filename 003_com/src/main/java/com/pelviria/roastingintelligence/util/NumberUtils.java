package com.pelviria.roastingintelligence.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;

/**
 * Number helpers that respect the decimal symbols of a locale.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * True if the whole text is a number written with the given symbols, e.g. "1,5" for German.
     */
    public static boolean isParsable(String text, DecimalFormatSymbols symbols) {
        if (text == null || text.isBlank()) {
            return false;
        }
        // Grouping separators of the locale are accepted as well, e.g. "1.000,5" for German.
        DecimalFormat format = new DecimalFormat("#,##0.###", symbols);
        ParsePosition position = new ParsePosition(0);
        String trimmed = text.trim();
        // parse stops at the first character that is not part of a number, so requiring the end
        // index rejects trailing text like "1,5x".
        return format.parse(trimmed, position) != null && position.getIndex() == trimmed.length();
    }
}
