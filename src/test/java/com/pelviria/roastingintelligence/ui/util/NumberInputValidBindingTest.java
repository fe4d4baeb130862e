/*
 * Checks that NumberInputValidBinding is true, meaning invalid, for text that is not a whole
 * number or whose value passes the given rejection test, and false for blank text.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.Test;

class NumberInputValidBindingTest {

    @Test
    void rejectsTextsThatAreNoNumberOrFailTheTest() {
        SimpleStringProperty text = new SimpleStringProperty("");
        // The lambda returns true for values outside 0 to 100, and those are the values that make
        // the binding report invalid.
        NumberInputValidBinding invalid = new NumberInputValidBinding(text, v -> v.doubleValue() < 0 || v.doubleValue() > 100);
        assertFalse(invalid.get(), "blank input is not invalid");
        text.set("50");
        assertFalse(invalid.get());
        text.set("abc");
        assertTrue(invalid.get());
        // "50kg" starts with a number, but the whole text must parse, so the trailing letters make
        // it invalid.
        text.set("50kg");
        assertTrue(invalid.get(), "trailing garbage");
        text.set("-1");
        assertTrue(invalid.get());
        // Both -1 and 101 parse as numbers but fall outside the range, so the lambda marks them
        // invalid.
        text.set("101");
        assertTrue(invalid.get());
    }
}
