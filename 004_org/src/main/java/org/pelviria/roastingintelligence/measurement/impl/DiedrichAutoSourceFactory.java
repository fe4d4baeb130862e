/*
 * Builds network measurement sources for one of three controller versions. It also reports units
 * for known measure names and can add a duplicate-removing filter to bean temperature curves.
 * getParameters exposes the version choice, then the parent's parameters, then a hidden filter
 * flag. setup reads those values back after the parent has applied its own. getMeasurementSources
 * and getFilterCurveModel both branch on the version that setup stored, so setup must run before
 * either of them.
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
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;

public class DiedrichAutoSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_VERSION = "version";

    public enum DiedrichPLCVersion {
        VERSION1, VERSION2, VERSION3
    }

    /**
     * Stays VERSION1 until setup assigns a value; setup never writes null, so the invalid-version
     * branch is reached only if another path clears it.
     */
    private DiedrichPLCVersion _diedrichVersion = DiedrichPLCVersion.VERSION1;
    /**
     * Off until setup sees a "filter" parameter whose value parses as true.
     */
    private boolean _filtered = false;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.251.202";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName) ||
                "inletTemperature".equals(measureName)) {
            return Unit.FAHRENHEIT;
        } else if ("gas".equals(measureName) ||
                "airflow".equals(measureName) ||
                "gasControl".equals(measureName) ||
                "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        } else return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Insertion order is kept, so the version parameter comes first, then the parent's
        // parameters, then the hidden filter flag.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class,
                _diedrichVersion != null ? _diedrichVersion.name() : null);
        version.setOptions(new String[]{DiedrichPLCVersion.VERSION1.name(), DiedrichPLCVersion.VERSION2.name(), DiedrichPLCVersion.VERSION3.name()});
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION1.name(), "IR series - ZII/Z2.5");
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION2.name(), "CR series - ZII/Z2.5");
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION3.name(), "DR/CR series - Semi-Auto/ZIII");
        parameters.add(version);
        parameters.addAll(super.getParameters());
        SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
        // Hidden from display but still returned, so the filter state survives a
        // getParameters/setup round trip.
        filtered.setHidden(true);
        parameters.add(filtered);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The parent's setup runs first, so inherited settings are applied even if the version
        // check below throws.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A blank or missing value is rejected; a value that names none of the three
                // constants makes valueOf throw IllegalArgumentException.
                if (value == null || value.trim().length() == 0)
                    throw new IllegalArgumentException("Version of Diedrich machine required!");
                _diedrichVersion = DiedrichPLCVersion.valueOf(value);
            } else if ("filter".equals(parameter.getName())) {
                // Boolean.valueOf gives true only for "true" in any letter case; null or any other
                // text turns filtering off.
                _filtered = Boolean.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // VERSION2 returns two sources, and only the first of them is given the address. VERSION3
        // uses its own source class.
        if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoSource(this, _inetAddress)};
        } else if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoSource(this, _inetAddress), new DiedrichProtosXSource(this)};
        } else if (DiedrichPLCVersion.VERSION3.equals(_diedrichVersion)) {
            return new MeasurementSource[]{new DiedrichAutoZ3Source(this, _inetAddress)};
        } else throw new IOException("Invalid Diedrich version");
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // With a literal pattern, matches is a whole-string comparison, so only "beanTemperature"
        // is filtered. The threshold is 0.8 for VERSION1 and 1.4 for VERSION2, and VERSION3 gets
        // no filter.
        if (_filtered && measureName.matches("beanTemperature")) {
            if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion))
                return new RemoveDuplicatesCurveModel(source, 0.8);
            if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion))
                return new RemoveDuplicatesCurveModel(source, 1.4);
            else return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        // The filter option is offered for every parameter set.
        return true;
    }
}
