package com.pelviria.roastingintelligence.ui.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.Predicate;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableStringValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Is <code>true</code> when the number typed into a text is invalid: the text is no number in the
 * current locale, or the number fails the given invalid test. A blank text is not invalid.
 */
public class NumberInputValidBinding extends BooleanBinding {

    private final ObservableStringValue text;

    private final Predicate<Number> invalidTest;

    public NumberInputValidBinding(ObservableStringValue text, Predicate<Number> invalidTest) {
        this.text = text;
        this.invalidTest = invalidTest;
        // Binding to the text recomputes the value on every edit. dispose() removes this
        // dependency.
        bind(text);
    }

    @Override
    protected boolean computeValue() {
        String input = StringUtils.trim(text.get());
        if (StringUtils.isEmpty(input)) {
            return false;
        }
        // This cast assumes the default locale's NumberFormat is a DecimalFormat.
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // a typed hyphen is accepted where the locale uses the Unicode minus sign
        symbols.setMinusSign('-');
        format.setDecimalFormatSymbols(symbols);
        ParsePosition position = new ParsePosition(0);
        // A typed or pasted Unicode minus is turned into the hyphen, which is now the format's
        // minus sign. The swap is one character for one, so the input length stays comparable.
        Number value = format.parse(input.replace('\u2212', '-'), position);
        // Text left unparsed makes the input invalid. In an English locale, "12abc" parses as 12
        // but stops at index 2 of 5.
        return value == null || position.getIndex() != input.length() || invalidTest.test(value);
    }

    @Override
    public void dispose() {
        unbind(text);
    }
}
