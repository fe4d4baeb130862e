package com.pelviria.roastingintelligence.ui.util;

import java.util.function.DoubleUnaryOperator;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.value.ObservableNumberValue;

/**
 * Binding to a function of a number, e.g. the rounded-down value of a height.
 */
public class DoubleFunctionBinding extends DoubleBinding {

    private final ObservableNumberValue source;

    private final DoubleUnaryOperator function;

    public DoubleFunctionBinding(ObservableNumberValue source, DoubleUnaryOperator function) {
        this.source = source;
        this.function = function;
        bind(source);
    }

    @Override
    protected double computeValue() {
        return function.applyAsDouble(source.doubleValue());
    }
}
