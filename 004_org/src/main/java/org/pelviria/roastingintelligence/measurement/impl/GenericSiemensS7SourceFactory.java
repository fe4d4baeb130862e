/*
 * Turns user-editable settings into one Siemens S7 measurement source. getParameters publishes the
 * current slot, data block, storage format, registers and a hidden filter flag. setup parses those
 * same parameters back into fields and rejects incomplete setups. getMeasurementSources then maps
 * channel names to registers and passes them to a GenericSiemensS7Source with the address, slot,
 * block and storage format. setup is expected to run before getMeasurementSources, because until
 * then the database and bean register fields are null.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericSiemensS7SourceFactory extends NetworkSourceFactory {

    /**
     * Choices for the storage format parameter. setup turns the selected text back into a constant
     * with Storage.valueOf, so each entry must be a constant name.
     */
    public static final String[] STORAGE_OPTIONS;

    static {
        STORAGE_OPTIONS = new String[] {
            Storage.FLOAT.name(),
            Storage.INTEGER.name(),
            Storage.INTEGER_16.name(),
            Storage.DECIMAL1.name(),
            Storage.DECIMAL1_16.name()
        };
    }

    /**
     * The leading null lets the user choose no custom temperature. Every other entry ends in
     * "Temperature", so getUnit reports Celsius for it and getFilterCurveModel may filter it.
     */
    private static final String[] TEMP_CUSTOM_OPTIONS = {

        null,
        "exhaustTemperature",
        "environmentalTemperature",
        "burnerTemperature",
        "drumTemperature",
        "inletTemperature",
        "stackTemperature",
        "returnTemperature",
        "afterburnerTemperature",
        "otherTemperature"

    };

    private static final String PARAM_SLOT = "slot";
    private static final String PARAM_DB = "database";
    private static final String PARAM_STORAGE_FORMAT = "storageFormat";
    private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
    private static final String PARAM_TEMP_CUSTOM = "customTemperatureName";
    private static final String PARAM_REGISTER_CUSTOM = "customTemperatureRegister";
    private static final String PARAM_REGISTER_GAS = "gasRegister";

    // Default configuration
    protected Integer _slot = 0;

    /**
     * Stays null until setup finds a non-blank value. A null bean register or database makes setup
     * throw.
     */
    protected Integer _database;
    private Storage _storage = Storage.FLOAT;

    protected Integer _beanTemperatureRegister;

    protected String _customTemperatureName;
    protected Integer _customTemperatureRegister;
    protected Integer _gasRegister;

    /**
     * Only set through the hidden "filter" parameter. It takes effect in getFilterCurveModel.
     */
    private boolean _filtered = false;

    public GenericSiemensS7SourceFactory() {
    }

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Copies the parent's parameters into an insertion-ordered set, so the inherited ones come
        // first and the S7 ones follow in the order added below.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

        SourceParameter slotParam = new SourceParameter(PARAM_SLOT, String.class, _slot.toString());
        // The slot can only be picked from 0, 1 or 2. setup still accepts any integer text.
        slotParam.setOptions(new String[] { "0", "1", "2" });
        parameters.add(slotParam);

        // Unset optional values are published as null rather than as text, so the parameter shows
        // empty.
        parameters.add(new SourceParameter(PARAM_DB, String.class,
                _database != null ? _database.toString() : null));

        SourceParameter storage = new SourceParameter(
                PARAM_STORAGE_FORMAT, String.class, _storage.name());
        storage.setOptions(STORAGE_OPTIONS);
        parameters.add(storage);

        parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, String.class,
                _beanTemperatureRegister != null ? _beanTemperatureRegister.toString() : null));

        SourceParameter customTemperature = new SourceParameter(PARAM_TEMP_CUSTOM, String.class,
                _customTemperatureName != null ? _customTemperatureName.toString() : null);
        customTemperature.setOptions(TEMP_CUSTOM_OPTIONS);
        parameters.add(customTemperature);

        parameters.add(new SourceParameter(PARAM_REGISTER_CUSTOM, Integer.class,
                _customTemperatureRegister != null ? _customTemperatureRegister.toString() : null));

        parameters.add(new SourceParameter(PARAM_REGISTER_GAS, Integer.class,
                _gasRegister != null ? _gasRegister.toString() : null));

        SourceParameter filtered = new SourceParameter("filter",
                Boolean.class, String.valueOf(_filtered));
        // The filter flag is kept out of view but still round-trips through setup.
        filtered.setHidden(true);
        parameters.add(filtered);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Clears the values that may be absent, so a parameter removed or blanked since the last
        // setup cannot leave a stale register. _slot, _storage and _filtered are not reset and
        // keep their previous values.
        super.setup(parameters);
        _database = null;
        _beanTemperatureRegister = null;
        _customTemperatureName = null;
        _customTemperatureRegister = null;
        _gasRegister = null;

        for (SourceParameter parameter : parameters) {

            // Blank values are skipped, so the matching field stays null and the required checks
            // below catch it.
            if (parameter.getValue() == null
                    || StringUtils.isBlank(parameter.getValue())) {
                continue;
            }

            if (PARAM_SLOT.equals(parameter.getName())) {
                // Non-numeric slot or database text makes Integer.valueOf throw
                // NumberFormatException. An unknown storage name makes Storage.valueOf throw
                // IllegalArgumentException. Both propagate out of setup.
                _slot = Integer.valueOf(parameter.getValue());
            } else if (PARAM_DB.equals(parameter.getName())) {
                _database = Integer.valueOf(parameter.getValue());
            } else if (PARAM_STORAGE_FORMAT.equals(parameter.getName())) {
                _storage = Storage.valueOf(parameter.getValue());
            } else if (parameter.getName().endsWith(PARAM_REGISTER_BEAN)
                    && parameter.getValue().matches("\\d+")) {
                // Register names are matched by suffix. The bean and gas registers must be all
                // digits, otherwise they are silently ignored, while the custom register below
                // goes straight to parseInt.
                _beanTemperatureRegister = Integer.parseInt(parameter.getValue());
            } else if (parameter.getName().endsWith(PARAM_TEMP_CUSTOM)) {
                if (StringUtils.isNotBlank(parameter.getValue())) {
                    _customTemperatureName = parameter.getValue();
                }
            } else if (parameter.getName().endsWith(PARAM_REGISTER_CUSTOM)) {
                String registerString = parameter.getValue();
                if (StringUtils.isNotBlank(registerString)) {
                    _customTemperatureRegister = Integer.parseInt(registerString);
                }
            } else if (parameter.getName().endsWith(PARAM_REGISTER_GAS)
                    && parameter.getValue().matches("\\d+")) {
                _gasRegister = Integer.parseInt(parameter.getValue());
            } else if ("filter".equals(parameter.getName())) {
                _filtered = Boolean.valueOf(parameter.getValue());
            }

        }

        // Checks run in order (slot, then database, then bean register), and only the first
        // missing one is reported.
        if (_slot == null) {
            throw new IllegalArgumentException("Slot required!");
        } else if (_database == null) {
            throw new IllegalArgumentException("Database required!");
        } else if (_beanTemperatureRegister == null) {
            throw new IllegalArgumentException("Register (Bean Temp.) required!");
        }

        // A custom name and a custom register must be given together. For example, register 12
        // with no name throws, and so does a name with no register.
        if (StringUtils.isBlank(_customTemperatureName)) {
            if (_customTemperatureRegister != null) {
                throw new IllegalArgumentException("Custom temperature name required");
            }
        } else {
            if (_customTemperatureRegister == null) {
                throw new IllegalArgumentException("Register (Custom Temp.) required");
            }

        }

    }

    @Override
    public Unit getUnit(String measureName) {
        // ".+" needs at least one character before the suffix: "beanTemperature" gives Celsius,
        // but "Temperature" alone falls through to null.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)) {
            return Unit.PERCENT;
        } else {
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Insertion order keeps the bean temperature first, then the optional custom temperature,
        // then gas.
        Map<String, Integer> configs = new LinkedHashMap<String, Integer>();

        configs.put("beanTemperature", _beanTemperatureRegister);
        if (StringUtils.isNotBlank(_customTemperatureName)
                && _customTemperatureRegister != null) {
            configs.put(_customTemperatureName, _customTemperatureRegister);
        }
        if (_gasRegister != null) {
            configs.put("gas", _gasRegister);
        }

        return new MeasurementSource[] {
                new GenericSiemensS7Source(this, _inetAddress, _slot, _database,
                        _storage, configs)
        };
    }

    @Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
        // Only temperature measures are wrapped, and only when the hidden filter flag is on. Every
        // other case returns null, meaning no filter curve.
        if (_filtered && measureName.matches(".+Temperature")) {
            return new RemoveDuplicatesCurveModel(source, 0.1);
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsFilterOption(Set<SourceParameter> parameters) {
        // The filter option is offered only when the storage format parameter is INTEGER or
        // INTEGER_16. Any other format, or no storage parameter at all, gives false.
        for (SourceParameter parameter : parameters) {
            if (PARAM_STORAGE_FORMAT.equals(parameter.getName())) {
                if (Storage.INTEGER.name().equals(parameter.getValue())
                        || Storage.INTEGER_16.name().equals(parameter.getValue())) {

                    return true;
                }
            }
        }

        return false;
    }


}
