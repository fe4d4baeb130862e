/*
 * Configures and builds the PLC measurement source for a roaster, choosing the source by machine
 * version. getParameters reports the current version, host override and a hidden filter flag;
 * setup parses them back and resolves the PLC address. getMeasurementSources then builds one
 * source from that address, so setup has to run first or the source gets a null address. getUnit
 * and getFilterCurveModel answer per measure name for the curves those sources feed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PetronciniSourceFactory implements MeasurementSourceFactory {

    private final Logger logger = LoggerFactory.getLogger(PetronciniSourceFactory.class);
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_HOST_OVERRIDE = "hostOverride";

    /**
     * getMeasurementSources maps VERSION1 to PetronciniS7MkSource and VERSION4 to
     * PetronciniS7DbSource.
     */
    public enum PetronciniVersion {
        VERSION1,//TT 5/10, TT 15/20 w/ MAESTRO i05 or lower
        VERSION4//TT 5/10, TT 15/20, TTG 60 w/ MAESTRO i06 or higher
    }

    /**
     * Stays at VERSION1 until setup reads a version parameter, and that is what getParameters
     * reports before setup.
     */
    private PetronciniVersion _petronciniVersion= PetronciniVersion.VERSION1;

    private String _hostOverride;

    /**
     * Resolved in setup from a non-blank override, otherwise from getDefaultIpAddress; null until
     * setup runs.
     */
    private InetAddress _inetAddress;

    /**
     * Hidden option, true by default; while true, every measure ending in Temperature gets a
     * duplicate-removing curve filter.
     */
    private boolean _filtered = true;

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class,
                _petronciniVersion != null ? _petronciniVersion.name() : null);
        // The options are the enum names, so setup's valueOf can parse whichever one is picked;
        // the display names are only labels.
        version.setOptions(new String[]{PetronciniVersion.VERSION1.name(), PetronciniVersion.VERSION4.name()});
        version.setOptionDisplayName(PetronciniVersion.VERSION1.name(), "TT 5/10, TT 15/20 w/ MAESTRO i05 or lower");
        version.setOptionDisplayName(PetronciniVersion.VERSION4.name(), "TT 5/10, TT 15/20, TTG 60 w/ MAESTRO i06 or higher");
        parameters.add(version);
        parameters.add(new SourceParameter(PARAM_HOST_OVERRIDE, String.class, _hostOverride));
        // Sent as a string; setup turns it back with Boolean.valueOf, so anything but "true" in
        // any case becomes false.
        SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        filtered.setHidden(true);
        parameters.add(filtered);
        // Insertion order is kept: version, host override, filter.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        logger.info("Parameters: {}", StringUtils.strip(parameters.toString(), "{}"));
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A blank version is rejected here, and an unknown non-blank name makes valueOf
                // throw IllegalArgumentException as well.
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Petroncini machine required!");
                }
                _petronciniVersion = PetronciniVersion.valueOf(value);
            } else if (PARAM_HOST_OVERRIDE.equals(parameter.getName())) {
                _hostOverride = parameter.getValue();
                // A blank override leaves _inetAddress unchanged; a host that can't be resolved
                // makes getByName throw, which ends setup.
                if (StringUtils.isNotBlank(_hostOverride)) {
                    _inetAddress = InetAddress.getByName(_hostOverride);
                }
            } else if ("filter".equals(parameter.getName())) {
                _filtered = Boolean.valueOf(parameter.getValue());
            }
        }
        // Still null only when no non-blank override was resolved in this or an earlier setup
        // call; once set, the address carries over to later calls.
        if (_inetAddress == null) {
            _inetAddress = InetAddress.getByName(getDefaultIpAddress());
        }
        logger.info("Using Hostname/IP address: {}", _inetAddress.getHostAddress());
    }

    /**
     * @return default IP address for the PLC
     */
    protected String getDefaultIpAddress() {
        return "192.168.100.1";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Temperatures are Celsius and gas, airflow and drumSpeed are percent; any other name,
        // null included, gives null.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)||
                "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if (("gas".equals(measureName) || "airflow".equals(measureName)) || "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Every failure is wrapped in IOException, including the IllegalStateException thrown for
        // a null version.
        try {
            if (PetronciniVersion.VERSION1.equals(_petronciniVersion)) {
                // VERSION1 reads the MK area from byte 32, with bean, exhaust and burner words at
                // buffer positions 0, 2 and 4.
                return new MeasurementSource[]{new PetronciniS7MkSource(this, _inetAddress,32,0,2,4)};
            } else if (PetronciniVersion.VERSION4.equals(_petronciniVersion)) {
                return new MeasurementSource[]{new PetronciniS7DbSource(this, _inetAddress)};
            } else {
                throw new IllegalStateException("Invalid version: " + _petronciniVersion);
            }
        } catch (Exception e) {
            throw new IOException("Error initializing Petroncini measurement source", e);
        }
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[]{"Default"};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // The regex needs at least one character before Temperature, so beanTemperature matches
        // but a bare Temperature does not; otherwise null is returned.
        if (_filtered && measureName.matches(".+Temperature")) {
            return new RemoveDuplicatesCurveModel(source);
        }
        return null;
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters){
        return true;
    }



}
