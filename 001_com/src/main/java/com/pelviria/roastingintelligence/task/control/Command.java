/*
 * Abstract runnable task holding a measurement reader-writer, a field name and a typed value,
 * fixed at construction, for a subclass's run().
 */
package com.pelviria.roastingintelligence.task.control;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

public abstract class Command<T> implements Runnable {

    final MeasurementReaderWriter source;

    final String field;

    final T value;

    public Command(MeasurementReaderWriter source, String field, T value) {
        this.source = source;
        this.field = field;
        this.value = value;
    }

}
