package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

/**
 * A parameter whose options are looked up again on request (e.g. the serial ports present now).
 */
public abstract class RefreshableSourceParameter extends SourceParameter {

    /**
     * Options start unset; refresh supplies the current ones on request.
     */
    public RefreshableSourceParameter(String name, Class<?> type, String value) {
        super(name, type, value);
    }

    /** The current options, given the current values of all parameters of the factory. */
    public abstract String[] refresh(Collection<SourceParameter> currentParameters);
}
