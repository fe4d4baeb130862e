package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * Moves a control slider with the values of its control measurement and passes the value on.
 * The slider's source must be set before.
 */
public abstract class AbstractControlHandler implements MeasurementHandler {

    protected final ControlSlider controlSlider;
    protected final MeasurementReaderWriter measurementReaderWriter;
    protected final String controlMeasurement;
    /** The unit the source writes and reads */
    protected final Unit sourceUnit;
    /** The unit the slider shows */
    protected final Unit unit;

    /**
     * Source, measurement and units are read once, so the slider must be fully set up first; later
     * changes to it are not seen.
     */
    protected AbstractControlHandler(ControlSlider controlSlider) {
        this.controlSlider = controlSlider;
        this.measurementReaderWriter = controlSlider.getSource();
        this.controlMeasurement = controlSlider.getMeasurement();
        this.sourceUnit = controlSlider.getSourceUnit();
        this.unit = controlSlider.getUnit();
    }

    public ControlSlider getControlSlider() {
        return controlSlider;
    }

    @Override
    public boolean isResponsible(String channelName) {
        // controlMeasurement must not be null, or this throws.
        return controlMeasurement.equals(channelName);
    }

    public abstract void process(Channel channel, CombinedMeasure combinedMeasure);

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
        // The slider is updated before the value goes on down the chain.
        process(channel, combinedMeasure);
        chain.proceed(channel, combinedMeasure);
    }

    /**
     * While a slider write is pending, a device value only ends the wait when it matches the
     * written value in the source unit; other values are ignored so the slider does not jump back.
     *
     * @return whether a write is (still) pending
     */
    protected boolean checkPendingWrite(Measure measure) {
        if (!controlSlider.getWriteToDeviceIsPending().get()) {
            return false;
        }
        // BigDecimal.equals also compares scale (1.0 differs from 1.00), so the converted value is
        // rounded before the comparison.
        BigDecimal receivedValue = ControlSlider.round(sourceUnit.from(BigDecimal.valueOf(measure.getAmount()), unit));
        if (receivedValue.equals(controlSlider.getPendingValueToWrite())) {
            controlSlider.getWriteToDeviceIsPending().set(false);
        }
        // True even when this value ended the wait, so that value is not applied to the slider
        // either.
        return true;
    }
}
