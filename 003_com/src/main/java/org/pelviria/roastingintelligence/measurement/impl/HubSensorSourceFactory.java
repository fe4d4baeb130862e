package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Base of the factories for analog Phidget sensors, which hang either on a VINT hub port or on an
 * interface kit channel, chosen with the "phidgetHub" parameter.
 */
public abstract class HubSensorSourceFactory extends AbstractPhidgetNetworkingSourceFactory {

    private static final String PARAM_PHIDGET_HUB = "phidgetHub";

    private static final String[] HUB_OPTIONS = { "VINT Hub", "Interface Kit" };

    protected String _phidgetHub = HUB_OPTIONS[0];

    /** A VINT hub has 6 ports, an interface kit 8 analog inputs. */
    @Override
    public int getChannelCount() {
        // Only the exact VINT option gives 6; any other value gives 8.
        return HUB_OPTIONS[0].equals(_phidgetHub) ? 6 : 8;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();
        SourceParameter hub = new SourceParameter(PARAM_PHIDGET_HUB, String.class, _phidgetHub);
        hub.setOptions(HUB_OPTIONS);
        parameters.add(hub);
        // The hub choice is added first, so it is listed before the inherited parameters.
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // A blank value keeps the current hub choice.
            if (PARAM_PHIDGET_HUB.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
                _phidgetHub = parameter.getValue();
            }
        }
    }

    /**
     * Reads the two named parameters as {min, max}; both are required and min must be below max.
     */
    protected Double[] checkMinMaxValues(Set<SourceParameter> parameters, String minName, String maxName) {
        Double[] values = new Double[2];
        for (SourceParameter parameter : parameters) {
            // Index 0 is the min, 1 the max, and -1 any other parameter; a repeated name
            // overwrites the earlier value.
            int index = minName.equals(parameter.getName()) ? 0 : maxName.equals(parameter.getName()) ? 1 : -1;
            if (index >= 0 && StringUtils.isNotBlank(parameter.getValue())) {
                // Non-numeric text throws NumberFormatException.
                values[index] = Double.valueOf(parameter.getValue().trim());
            }
        }
        if (values[0] == null || values[1] == null) {
            throw new IllegalArgumentException(String.format("%s and %s required", minName, maxName));
        }
        // Equal values are rejected too, e.g. min 4 and max 4.
        if (values[0] >= values[1]) {
            throw new IllegalArgumentException(String.format("%s must be smaller than %s", minName, maxName));
        }
        return values;
    }
}
