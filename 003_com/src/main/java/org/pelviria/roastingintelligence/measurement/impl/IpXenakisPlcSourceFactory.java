/*
 * Adds a "version" choice between two PLC types to the network parameters, stores the choice in
 * setup, and later creates the source for the matching PLC on the configured address. Both PLC
 * types share one list of ten measures, with temperatures in Celsius and everything else in
 * percent. XENAKIS is used unless setup has read another version before getMeasurementSources is
 * called.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * IP-CC roasters with PC controlled burner, drum and airflow (Modbus TCP). The "version" parameter
 * picks the PLC: the IP Xenakis PLC or the Mitsubishi PLC of later machines.
 */
public class IpXenakisPlcSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_VERSION = "version";

    /**
     * The constant names double as parameter values. setup maps them back with valueOf, so the
     * value must match exactly, such as "MITSUBISHI"; any other string throws
     * IllegalArgumentException.
     */
    public enum IpccPlc { XENAKIS, MITSUBISHI }

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "burnerTemperature",
            "otherTemperature", "gas", "gasControl", "airflow", "airflowControl", "drumSpeed", "drumSpeedControl");

    private IpccPlc _plc = IpccPlc.XENAKIS;

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // No measure here is in pascal, so airflowControl or drumSpeed gives PERCENT.
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // The LinkedHashSet keeps the base parameters first and the version last.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _plc.name());
        // The options hold enum names, and each name is given a readable display name.
        version.setOptions(new String[] { IpccPlc.XENAKIS.name(), IpccPlc.MITSUBISHI.name() });
        version.setOptionDisplayName(IpccPlc.XENAKIS.name(), "IP Xenakis PLC");
        version.setOptionDisplayName(IpccPlc.MITSUBISHI.name(), "Mitsubishi PLC");
        parameters.add(version);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // A null value keeps the current choice.
            if (PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null) {
                _plc = IpccPlc.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Any choice other than MITSUBISHI creates the Xenakis source.
        if (IpccPlc.MITSUBISHI.equals(_plc)) {
            return new MeasurementSource[] { new IpccMitsubishiPlcSource(this, _inetAddress) };
        }
        return new MeasurementSource[] { new IpXenakisPlcSource(this, _inetAddress) };
    }
}
