/*
 * Adds a temperature-unit choice to the network parameters and hands the address and that unit to
 * a single ImfPlcV2Source. setup must run before getMeasurementSources, because it fills both the
 * inherited address and _temperatureUnit. getUnit reports the chosen unit for every temperature
 * channel and PERCENT for the rest. customControl and setTemperatureControl form one manual/auto
 * pair. Any configured control channel raises a single warning about sliders.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Produces IMF PLC measurement source based on a MODBUS TCP/IP connection to the PLC.
 */
public class ImfPlcV2SourceFactory extends NetworkSourceFactory {

    /**
     * These names are the only choices the temperature parameter offers, and setup recognises only
     * FAHRENHEIT among them.
     */
    private static final String[] TEMP_OPTIONS = {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    /**
     * Stays CELSIUS until setup sees the parameter. It is passed into each created source, which
     * converts its readings into this unit.
     */
    private Unit _temperatureUnit = Unit.CELSIUS;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.2.32";
    }

    @Override
    public Unit getUnit(String measureName) {
        // The setpoint is listed with the readings because the source converts it into the same
        // configured unit.
        if ("beanTemperature".equals(measureName) || "inletTemperature".equals(measureName)
                || "burnerTemperature".equals(measureName) || "setTemperatureControl".equals(measureName)) {
            return _temperatureUnit;
        } else if ("custom".equals(measureName) || "customControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        } else {
            return null;
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // The default is the current unit, so a second call shows the value chosen in the last
        // setup.
        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // Any value that is not "FAHRENHEIT" in any letter case falls back to CELSIUS,
                // including null, since equalsIgnoreCase(null) is false.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The channels argument is ignored, and one source serves every measurement.
        return new MeasurementSource[]{new ImfPlcV2Source(this, _inetAddress, _temperatureUnit)};
    }

    @Override
    public boolean supportsAutoMode(String measureName) {
        return "customControl".equals(measureName) || "setTemperatureControl".equals(measureName);
    }

    @Override
    public String getAutoModeMeasurement(String measureName) {
        // Both names of the pair map to the same answer; for example, "customControl" gives
        // "setTemperatureControl".
        return "customControl".equals(measureName) || "setTemperatureControl".equals(measureName) ? "setTemperatureControl" : null;
    }

    @Override
    public String getManualModeMeasurement(String measureName) {
        // Mirrors the auto mapping; for example, "setTemperatureControl" gives "customControl".
        return "customControl".equals(measureName) || "setTemperatureControl".equals(measureName) ? "customControl" : null;
    }

    @Override
    public List<MeasurementSourceFactory.ConfigurationWarning> getConfigurationWarnings(Set<Channel> channels) {
        // matches() must cover the whole name, so "airflowControl" counts but a bare "control"
        // does not.
        if (channels.stream().noneMatch(channel -> channel.getName().matches(".+[cC]ontrol"))) {
            return Collections.emptyList();
        } else {
            List<MeasurementSourceFactory.ConfigurationWarning> warnings = new ArrayList<>();
            warnings.add(new MeasurementSourceFactory.ConfigurationWarning(
                    Messages.m_("Slider control values may be out of sync with the machine"),
                    Messages.m_("Displayed values may not reflect the machine's actual state. "
                            + "Slider control values only take effect if the setting \"Pelviria - Enable Roasting\" "
                            + "is enabled in the IMF machine's control panel and the machine is in roasting phase.")
            ));
            return warnings;
        }
    }
}
