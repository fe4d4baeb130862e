package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;

/**
 * Creates one DiedrichGasAirflowPhidget22Source for the gas and airflow of Diedrich roasters read
 * with Phidgets. The "diedrichGasPressure" parameter tells how gas is wired: a voltage divider on
 * the gas valve (percent) or a pressure transducer of 6, 7 or 11 inches water column full scale
 * (pressure).
 */
public class DiedrichGasAirflowSourceFactory extends Phidget22SourceFactory {

    private static final String PARAM_GAS_PRESSURE = "diedrichGasPressure";

    /** Pascal per inch of water column. */
    private static final double PASCAL_PER_INCH_WC = 249.0889;

    /** Gas wiring; the converters take the sensor value 0..1000. */
    public enum DiedrichGas {
        VOLTAGE_DIVIDER(0), WC6(6), WC7(7), WC11(11);

        private final int _fullScaleInchesWc;

        DiedrichGas(int fullScaleInchesWc) {
            _fullScaleInchesWc = fullScaleInchesWc;
        }

        SensorValueConverter getConverter() {
            // A full scale of zero marks the voltage divider.
            if (_fullScaleInchesWc == 0) {
                // 0..1000 maps to 0..100 percent, e.g. 500 → 50.
                return value -> value / 10d;
            }
            // This scales to the transducer's full scale in pascal, e.g. WC7 at 500: 0.5 × 7 ×
            // 249.0889 ≈ 871.8 Pa.
            return value -> value / 1000d * _fullScaleInchesWc * PASCAL_PER_INCH_WC;
        }
    }

    private DiedrichGas _gas = DiedrichGas.VOLTAGE_DIVIDER;

    /** The inputs are wired at fixed channels, so there are none to assign. */
    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[] { "Default" };
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("gas".equals(measureName)) {
            // The unit has to match the converter chosen in getMeasurementSources(): percent only
            // for the voltage divider.
            return DiedrichGas.VOLTAGE_DIVIDER.equals(_gas) ? Unit.PERCENT : Unit.PASCAL;
        }
        return "airflow".equals(measureName) ? Unit.PERCENT : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        SourceParameter gas = new SourceParameter(PARAM_GAS_PRESSURE, String.class, _gas.name());
        // The options are the enum names, so any of them passes valueOf() in setup().
        gas.setOptions(Stream.of(DiedrichGas.values()).map(DiedrichGas::name).toArray(String[]::new));
        parameters.add(gas);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_GAS_PRESSURE.equals(parameter.getName()) && parameter.getValue() != null) {
                // A null value keeps the current wiring; a name outside the enum makes valueOf()
                // throw IllegalArgumentException.
                _gas = DiedrichGas.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The converter is fixed when the source is created; a later setup() change needs new
        // sources.
        return new MeasurementSource[] { new DiedrichGasAirflowPhidget22Source(this, _gas.getConverter()) };
    }
}
