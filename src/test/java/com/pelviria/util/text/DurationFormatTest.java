/*
 * Checks that a duration format writes milliseconds as padded minutes and seconds, parses them
 * back and refuses negatives when built with false.
 */
package com.pelviria.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class DurationFormatTest {

    @Test
    void formatsAndParsesMinutesAndSeconds() throws ParseException {
        DurationFormat format = DurationFormat.getDurationInstance(true);
        // 725999 ms is 12 min 5.999 s, so seconds are cut off, not rounded.
        assertEquals("12:05", format.format(725999L));
        assertEquals("-00:30", format.format(-30000.0));
        assertEquals(-30000L, format.parseObject("-0:30"));
    }

    @Test
    void rejectsNegativeInputWhenNotAllowed() {
        assertThrows(ParseException.class, () -> DurationFormat.getDurationInstance(false).parseObject("-0:30"));
    }
}
