package com.pelviria.roastingintelligence.task.control;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one control value (gas, airflow, set temperature...) to a writable source.
 */
public class WriteCommand extends Command<Double> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WriteCommand.class);

    public WriteCommand(MeasurementReaderWriter source, String field, Double value) {
        super(source, field, value);
    }

    @Override
    public void run() {
        // Logged before writing, so the attempt shows in the log even when setValue fails.
        LOGGER.info("Writing {} = {} to {}", field, value, source.getClass().getSimpleName());
        // Only RuntimeException is caught here; an Error still propagates to the executor.
        try {
            source.setValue(field, value);
        } catch (RuntimeException ex) {
            // Runs on executors that would swallow the exception silently.
            LOGGER.error("Error writing {} = {}", field, value, ex);
        }
    }
}
