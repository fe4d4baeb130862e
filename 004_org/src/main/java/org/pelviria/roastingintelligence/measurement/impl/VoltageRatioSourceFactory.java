/*
 * Configures voltage-ratio sources. It adds minimum and maximum ratio parameters in front of the
 * hub parameters and stores the pair that checkMinMaxValues returns. It creates one
 * VoltageRatioSource with that range and reports gas and airflow in percent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class VoltageRatioSourceFactory extends HubSensorSourceFactory {
    private static final String PARAM_MIN_VOLTAGE_RATIO = "minVoltageRatio";
    private static final String PARAM_MAX_VOLTAGE_RATIO = "maxVoltageRatio";
    /**
     * The defaults 0.0 and 1.0 give the full ratio range until setup replaces them.
     */
    private Double _minVoltageRatio = 0.0;
    private Double _maxVoltageRatio = 1.0;

    @Override
    public String[] getTypes() {
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(final String measureName) {
        if (measureName.equals("gas") ||
                measureName.equals("airflow")) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        // Each parameter shows its current value as its default, or null when unset.
        parameters.add(new SourceParameter(PARAM_MIN_VOLTAGE_RATIO, Double.class, _minVoltageRatio != null ? String.valueOf(_minVoltageRatio) : null));
        parameters.add(new SourceParameter(PARAM_MAX_VOLTAGE_RATIO, Double.class, _maxVoltageRatio != null ? String.valueOf(_maxVoltageRatio) : null));

        parameters.addAll(super.getParameters());

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        // Index 0 is the minimum and index 1 the maximum, read from the two named parameters.
        final Double[] minMaxValues = checkMinMaxValues(parameters, PARAM_MIN_VOLTAGE_RATIO, PARAM_MAX_VOLTAGE_RATIO);
        _minVoltageRatio = minMaxValues[0];
        _maxVoltageRatio = minMaxValues[1];
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Always uses the range constructor, whose primitive bounds are never null, so the source
        // scales to percent; the hub flag is true only when the hub name is exactly VINT Hub, and
        // the channels are not passed on.
        return new MeasurementSource[] { new VoltageRatioSource(this, _minVoltageRatio, _maxVoltageRatio, _phidgetHub.equals("VINT Hub"), _host, _port, getDeviceDetector())};
    }
}
