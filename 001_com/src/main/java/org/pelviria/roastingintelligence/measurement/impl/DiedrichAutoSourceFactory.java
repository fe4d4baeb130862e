/*
 * Configures Diedrich PLC sources with a machine version parameter on top of the inherited network
 * parameters, and picks which sources to create from that version. setup() must run before
 * getMeasurementSources(), since it stores both the version and whatever the parent setup handles.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class DiedrichAutoSourceFactory extends NetworkSourceFactory {

    public static enum DiedrichPLCVersion {
        VERSION1,
        VERSION2
    }

    private static final String PARAM_VERSION = "version";

    private DiedrichPLCVersion _diedrichVersion = DiedrichPLCVersion.VERSION1;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.251.202";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Temperatures are reported in Fahrenheit, and gas and airflow readings and controls in
        // percent; other names yield null.
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)
                || "inletTemperature".equals(measureName)) {
            return Unit.FAHRENHEIT;
        } else if ("gas".equals(measureName)
                || "airflow".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        // The default shown is the current version, which stays VERSION1 until setup changes it.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class,
                _diedrichVersion != null ? _diedrichVersion.name() : null);

        version.setOptions(new String[]{
                DiedrichPLCVersion.VERSION1.name(),
                DiedrichPLCVersion.VERSION2.name(),
        });

        version.setOptionDisplayName(DiedrichPLCVersion.VERSION1.name(), "ZII/2.5 - IR series");
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION2.name(), "ZII/2.5 - CR series");
        parameters.add(version);
        // Version is added first, and the LinkedHashSet keeps it ahead of the parent's parameters.
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Parent setup runs first, so its failures surface before the version is checked.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A blank version fails fast. A missing version parameter keeps the previous
                // version, and an unknown name makes valueOf throw IllegalArgumentException.
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of Diedrich machine required!");
                }
                _diedrichVersion = DiedrichPLCVersion.valueOf(value);
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The IR series needs only the auto source at the configured address.
        if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoSource(this, _inetAddress)};
        } else if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion)) {
            // The CR series gets a second DiedrichProtosXSource next to the auto source.
            return new MeasurementSource[]{
                    new DiedrichAutoSource(this, _inetAddress),
                    new DiedrichProtosXSource(this)
            };
        }
        throw new IOException("Invalid Diedrich version");
    }
}
