package com.pelviria.util.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a duration in milliseconds (any Number) as "mm:ss", e.g. 75500 as "01:15" and, if
 * negatives are allowed, -5000 as "-00:05". Minutes do not wrap at the hour. Parses the same form
 * (also "m:ss") back to a Long of milliseconds.
 */
public class DurationFormat extends Format {

    private static final long serialVersionUID = 1L;

    /**
     * Seconds must be 00 to 59, while minutes may have any number of digits. Whitespace around the
     * value is allowed.
     */
    private static final Pattern PATTERN = Pattern.compile("\\s*(-?)(\\d+):([0-5]\\d)\\s*");

    private final boolean _negativeAllowed;

    public static DurationFormat getDurationInstance(boolean negativeAllowed) {
        return new DurationFormat(negativeAllowed);
    }

    protected DurationFormat(boolean negativeAllowed) {
        _negativeAllowed = negativeAllowed;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
        // A null value appends nothing.
        if (obj == null) {
            return sb;
        }
        // Whole seconds, cut towards zero; a negative duration shows as 0 when negatives are not allowed.
        long seconds = ((Number) obj).longValue() / 1000;
        if (seconds < 0 && !_negativeAllowed) {
            seconds = 0;
        }
        final long abs = Math.abs(seconds);
        // Minutes are not wrapped at the hour, so 3 725 000 ms (3725 s) becomes "62:05".
        return sb.append(String.format("%s%02d:%02d", seconds < 0 ? "-" : "", abs / 60, abs % 60));
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        final Matcher matcher = PATTERN.matcher(source);
        matcher.region(pos.getIndex(), source.length());
        // A minus sign makes the parse fail when negatives are not allowed.
        if (!matcher.lookingAt() || (!_negativeAllowed && !matcher.group(1).isEmpty())) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        // The end of the match lies after any trailing whitespace, so the position moves past it
        // as well.
        pos.setIndex(matcher.end());
        // For example, "01:15" gives (1 * 60 + 15) * 1000 = 75000 ms.
        final long millis = (Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3))) * 1000;
        // "-00:05" gives -5000, and "-0:00" gives 0.
        return matcher.group(1).isEmpty() ? millis : -millis;
    }
}
