/*
 * Builds the serial measurement source for a manual roaster controller whose protocol depends on a
 * chosen version. getParameters offers the version choice together with the serial base class's
 * parameters. setup stores the selection, and getMeasurementSources then fixes the Modbus RTU line
 * settings and picks the source class from the stored version. setup must run before
 * getMeasurementSources for a user's choice to take effect; until then the version stays
 * MANUAL_V2.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class BescaManualSourceFactory extends SerialSourceFactory {

    /**
     * Name that links the version parameter offered in getParameters to the one read back in
     * setup.
     */
    private static final String PARAM_VERSION = "version";

    public static enum BescaManualVersion {
        MANUAL_V1,
        MANUAL_V2,
        BEE,
    }

    /**
     * Starts at MANUAL_V2, so getParameters has a default to show and getMeasurementSources builds
     * the V2 source when setup never receives a version parameter.
     */
    private BescaManualVersion _bescaManualVersion = BescaManualVersion.MANUAL_V2;

    @Override
    public Unit getUnit(String measureName) {
        // Both temperature channels are reported in Celsius; any other name yields null.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Insertion order is kept, so the version parameter is listed before those inherited from
        // the serial base class; the returned set is read-only.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
        SourceParameter version =
            new SourceParameter(PARAM_VERSION, String.class, _bescaManualVersion != null ? _bescaManualVersion.name()
                    : null);
        version.setOptions(new String[] {
            BescaManualVersion.MANUAL_V1.name(),
            BescaManualVersion.MANUAL_V2.name(),
            BescaManualVersion.BEE.name() });
        version.setOptionDisplayName(BescaManualVersion.MANUAL_V1.name(), "V1");
        version.setOptionDisplayName(BescaManualVersion.MANUAL_V2.name(), "V2");
        version.setOptionDisplayName(BescaManualVersion.BEE.name(), "Bee");
        parameters.add(version);
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The base class handles its parameters first, so they are already applied even if the
        // version below is then rejected.
        super.setup(parameters);
        // A set without a version entry leaves the current version unchanged; a blank value is
        // rejected, and a name not in the enum makes valueOf throw IllegalArgumentException.
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Besca Manual machine required!");
                }
                _bescaManualVersion = BescaManualVersion.valueOf(value);
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            // Line settings are fixed at 9600 baud, 8 data bits, parity code 0, one stop bit, RTU
            // framing and no echo; only the port name comes from configuration, and the channels
            // argument is not used.
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);

            // MANUAL_V2 gets its own source class, while MANUAL_V1 and BEE both go to the general
            // source, which is given the version.
            if (BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion)) {
                return new MeasurementSource[] {
                    new BescaManualV2Source(this, parameters),
                };

            }

            return new MeasurementSource[] {
                new BescaManualSource(this, parameters, _bescaManualVersion),
            };

        } catch (Exception ex) {
            // Any failure while building is wrapped in an IOException whose message names the
            // class being built, chosen by the same version test.
            throw new IOException("Error initializing "
                    + (BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion) ? BescaManualV2Source.class
                            : BescaManualSource.class).getSimpleName(), ex);
        }
    }
}
