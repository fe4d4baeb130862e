/*
 * Builds the Modbus measurement sources for a Nordic Coffee roaster from a small set of
 * parameters: the PLC version and inclusive 0–100 min/max limits for gas, airflow and drum speed.
 * setup parses and checks those parameters into instance fields, and getParameters,
 * getConfigurationWarnings and getMeasurementSources all read them, so setup must run first for
 * non-default values to take effect. getMeasurementSources describes each reading as a
 * ModbusTarget (register, unit id, storage) and each writable setpoint as a ModbusControlTarget
 * carrying its limits. It then hands both maps to the source class chosen by version. On VERSION1
 * the control targets are also polled as readings; on VERSION2 they are only passed as controls.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static java.lang.String.format;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.IdentityValueConverter;
import org.pelviria.roastingintelligence.util.Storage;
import org.pelviria.roastingintelligence.util.ValueConverter;

/**
 * MeasurementFactory for the NORDIC COFFEE.
 */
public class NordicCoffeeSourceFactory extends NetworkSourceFactory {

    /**
     * Parameter name whose value must be a NordicVersion constant name; setup resolves it with
     * NordicVersion.valueOf.
     */
    private static final String PARAM_VERSION = "version";

    /**
     * TCP port passed to whichever source class getMeasurementSources builds, for both versions.
     */
    private static final int NORDIC_MODBUS_PORT = 8888;
    private static final String PARAM_MIN_GAS = "minGas";
    private static final String PARAM_MAX_GAS = "maxGas";
    private static final String PARAM_MIN_AIRFLOW = "minAirflow";
    private static final String PARAM_MAX_AIRFLOW = "maxAirflow";
    private static final String PARAM_MIN_DRUM_SPEED = "minDrumSpeed";
    private static final String PARAM_MAX_DRUM_SPEED = "maxDrumSpeed";
    /**
     * Inclusive bounds for every min/max parameter and the default limits of each control;
     * validateParameter accepts 0 and 100 themselves.
     */
    private static final int LOW_LIMIT = 0;
    private static final int HIGH_LIMIT = 100;
    /**
     * Register shared by all three temperature targets; they are told apart only by their unit ids
     * below.
     */
    private static final int TEMPERATURE_REGISTER = 0x4700;

    private static final int BEAN_TEMPERATURE_UNIT_ID = 5;
    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 6;
    private static final int BURNER_TEMPERATURE_UNIT_ID = 7;
    /**
     * Gas, airflow and drum speed, both readings and controls, all use this one unit id.
     */
    private static final int DRUM_GAS_AIRFLOW_UNIT_ID = 4;

    private static final int AIRFLOW_REGISTER = 0x1205;
    private static final int AIRFLOW_CONTROL_REGISTER = 0x1228;

    private static final int DRUM_SPEED_REGISTER = 0x1200;
    private static final int DRUM_SPEED_CONTROL_REGISTER = 0x1226;

    private static final int GAS_REGISTER = 0x1233;
    private static final int GAS_CONTROL_REGISTER = 0x122b;

    /**
     * Chooses both the source class and whether control registers are polled; the display names
     * offered to the user come from getParameters.
     */
    public enum NordicVersion {
        VERSION1, // Delta PLC
        VERSION2, // Microchip
    }

    /**
     * Settings that setup fills in and the other methods read; until setup runs they keep these
     * defaults (VERSION1, 0–100 for each pair).
     */
    private NordicVersion _version = NordicVersion.VERSION1;
    private int _minGas = LOW_LIMIT;
    private int _maxGas = HIGH_LIMIT;
    private int _minAirflow = LOW_LIMIT;
    private int _maxAirflow = HIGH_LIMIT;
    private int _minDrumSpeed = LOW_LIMIT;
    private int _maxDrumSpeed = HIGH_LIMIT;


    @Override
    protected String getDefaultIpAddress() {
        return "192.168.97.7";
    }

    /**
     * Maps a measure name to its unit: the three temperatures to Celsius and the six gas, airflow
     * and drum-speed names (readings and controls) to percent.
     */
    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName) || "burnerTemperature".equals(measureName)){

            return Unit.CELSIUS;
        }
        else if ("gas".equals(measureName) || "gasControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                 || "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)){
            return Unit.PERCENT;
        }
        // Any other name, including null, has no unit here.
        return null;
    }

    /**
     * Parses a parameter as an integer within the inclusive range [min, max] and returns it, or
     * throws IllegalArgumentException with the localized parameter name.
     */
    public Integer validateParameter(SourceParameter parameter, int min, int max) {
        Integer parameterValue = null;
        // A null, empty or whitespace-only value counts as missing.
        if (StringUtils.isBlank(parameter.getValue())) {
            throw new IllegalArgumentException(format("%s required", m_(parameter.getName())));
        }
        // Non-numeric text such as "abc" makes Integer.valueOf throw NumberFormatException rather
        // than the messages below.
        parameterValue = Integer.valueOf(parameter.getValue());
        // With min 0 and max 100, the value "0" passes and "-1" fails here, while "101" fails the
        // next check.
        if (parameterValue < min) {
            throw new IllegalArgumentException(format("%s must be greater than %d", m_(parameter.getName()), min));
        }
        if (parameterValue > max) {
            throw new IllegalArgumentException(format("%s must be smaller than %d", m_(parameter.getName()), max));
        }
        return parameterValue;
    }

    /**
     * Returns the editable parameters, filled with the current field values, in display order:
     * version first, then the inherited network parameters, then the six limits.
     */
    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>();

        // A null version is shown as an empty value rather than throwing.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, (_version != null) ? _version.name() : null);
        version.setOptions(new String[]{NordicVersion.VERSION1.name(), NordicVersion.VERSION2.name()});
        version.setOptionDisplayName(NordicVersion.VERSION1.name(), "Delta PLC");
        version.setOptionDisplayName(NordicVersion.VERSION2.name(), "Microchip PLC");
        parameters.add(version);
        // Inherited parameters come after the version, and the LinkedHashSet keeps that insertion
        // order.
        parameters.addAll(super.getParameters());

        SourceParameter minGasParameter = new SourceParameter(PARAM_MIN_GAS, String.class, String.valueOf(_minGas));
        parameters.add(minGasParameter);

        SourceParameter maxGasParameter = new SourceParameter(PARAM_MAX_GAS, String.class, String.valueOf(_maxGas));
        parameters.add(maxGasParameter);

        SourceParameter minAirflowParameter = new SourceParameter(PARAM_MIN_AIRFLOW, String.class, String.valueOf(_minAirflow));
        parameters.add(minAirflowParameter);

        SourceParameter maxAirflowParameter = new SourceParameter(PARAM_MAX_AIRFLOW, String.class, String.valueOf(_maxAirflow));
        parameters.add(maxAirflowParameter);

        SourceParameter minDrumSpeedParameter = new SourceParameter(PARAM_MIN_DRUM_SPEED, String.class, String.valueOf(_minDrumSpeed));
        parameters.add(minDrumSpeedParameter);

        SourceParameter maxDrumSpeedParameter = new SourceParameter(PARAM_MAX_DRUM_SPEED, String.class, String.valueOf(_maxDrumSpeed));
        parameters.add(maxDrumSpeedParameter);

        // Callers get a read-only view and must go through setup to change anything.
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * Applies a parameter set; each limit pair is parsed into locals and copied to the fields only
     * once its own min < max check passes.
     */
    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The inherited network setup runs first, so its failures abort before any Nordic setting
        // is touched.
        super.setup(parameters);
        // Parameters missing from the set keep the current field values, so a partial set only
        // changes what it names.
        Integer minGas = _minGas;
        Integer maxGas = _maxGas;
        Integer minAirflow = _minAirflow;
        Integer maxAirflow = _maxAirflow;
        Integer minDrumSpeed = _minDrumSpeed;
        Integer maxDrumSpeed = _maxDrumSpeed;

        // Version is written to the field at once; if a later check throws, the new version stays
        // in place.
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Nordic Coffee machine required!");
                }
                // valueOf is case sensitive and throws IllegalArgumentException for any name other
                // than VERSION1 or VERSION2.
                _version = NordicVersion.valueOf(value);
            }
            else if (PARAM_MIN_GAS.equals(parameter.getName())) {
                minGas = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }
            else if (PARAM_MAX_GAS.equals(parameter.getName())) {
                maxGas = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }
            else if (PARAM_MIN_AIRFLOW.equals(parameter.getName())) {
                minAirflow = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }
            else if (PARAM_MAX_AIRFLOW.equals(parameter.getName())) {
                maxAirflow = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }
            else if (PARAM_MIN_DRUM_SPEED.equals(parameter.getName())) {
                minDrumSpeed = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }
            else if (PARAM_MAX_DRUM_SPEED.equals(parameter.getName())) {
                maxDrumSpeed = validateParameter(parameter, LOW_LIMIT, HIGH_LIMIT);
            }

        }
        // Equal limits are rejected: minGas 30 with maxGas 30 throws because 30 >= 30.
        if (minGas >= maxGas) {
            throw new IllegalArgumentException(format("%s must be smaller than %s", m_(PARAM_MIN_GAS), m_(PARAM_MAX_GAS)));
        }
        // The gas pair is committed before the airflow pair is checked, so an airflow error still
        // leaves the new gas limits in place.
        _minGas = minGas;
        _maxGas = maxGas;

        if (minAirflow >= maxAirflow) {
            throw new IllegalArgumentException(format("%s must be smaller than %s", m_(PARAM_MIN_AIRFLOW), m_(PARAM_MAX_AIRFLOW)));
        }
        _minAirflow = minAirflow;
        _maxAirflow = maxAirflow;

        if (minDrumSpeed >= maxDrumSpeed) {
            throw new IllegalArgumentException(format("%s must be smaller than %s", m_(PARAM_MIN_DRUM_SPEED), m_(PARAM_MAX_DRUM_SPEED)));
        }
        _minDrumSpeed = minDrumSpeed;
        _maxDrumSpeed = maxDrumSpeed;

    }

    /**
     * Warns only when the machine is VERSION2 and at least one selected channel is a control
     * channel; otherwise the list is empty.
     */
    @Override
    public List<ConfigurationWarning> getConfigurationWarnings(Set<Channel> channels) {
        if (!NordicVersion.VERSION2.equals(_version)) {
            return Collections.emptyList();
        }
        // check for control channels
        if (channels.stream().noneMatch(channel -> channel.getName().matches(".+[cC]ontrol"))) {
            // The regex must match the whole name and needs at least one character before
            // "control" or "Control", so "gasControl" counts but a bare "control" does not.
            return Collections.emptyList();
        }

        List<ConfigurationWarning> warnings = new ArrayList<>();
        warnings.add(new ConfigurationWarning(
                m_("Slider control values may be out of sync with the machine"),
                m_("Displayed values may not reflect the machine's actual state. Enter a value in RI to trigger a change. Always verify readings after adjusting control values or reconnecting the machine.")
        ));
        return warnings;
    }

    /**
     * Creates a single source, wiring the current version and limits into fresh target maps on
     * every call.
     */
    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {

        // Linked maps keep targets in the order they are declared below, which is the order the
        // source receives them.
        Map<String, ModbusTarget> targets = new LinkedHashMap<>();
        Map<String, ModbusControlTarget> controls = new LinkedHashMap<>();

        // The three temperatures use DECIMAL1_16 storage, while gas, airflow and drum speed below
        // use INTEGER_16.
        ModbusTarget beanTempConfig = new ModbusTarget("beanTemperature", TEMPERATURE_REGISTER);
        beanTempConfig.setUnitId(BEAN_TEMPERATURE_UNIT_ID);
        beanTempConfig.setStorage(Storage.DECIMAL1_16);
        targets.put(beanTempConfig.getName(), beanTempConfig);

        ModbusTarget exhaustTempConfig = new ModbusTarget("exhaustTemperature", TEMPERATURE_REGISTER);
        exhaustTempConfig.setUnitId(EXHAUST_TEMPERATURE_UNIT_ID);
        exhaustTempConfig.setStorage(Storage.DECIMAL1_16);
        targets.put(exhaustTempConfig.getName(), exhaustTempConfig);

        ModbusTarget burnerTempConfig = new ModbusTarget("burnerTemperature", TEMPERATURE_REGISTER);
        burnerTempConfig.setUnitId(BURNER_TEMPERATURE_UNIT_ID);
        burnerTempConfig.setStorage(Storage.DECIMAL1_16);
        targets.put(burnerTempConfig.getName(), burnerTempConfig);

        ModbusTarget airflowConfig = new ModbusTarget("airflow", AIRFLOW_REGISTER);
        airflowConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        airflowConfig.setStorage(Storage.INTEGER_16);
        targets.put(airflowConfig.getName(), airflowConfig);

        // Each control carries the limits set up by setup, so a later setup call only reaches
        // sources built afterwards.
        ModbusControlTarget airflowControlConfig = new ModbusControlTarget("airflowControl", AIRFLOW_CONTROL_REGISTER);
        airflowControlConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        airflowControlConfig.setStorage(Storage.INTEGER_16);
        airflowControlConfig.setMin(_minAirflow);
        airflowControlConfig.setMax(_maxAirflow);
        // On VERSION1 the setpoint register is also read back as a measurement; on VERSION2 it is
        // left out of the polled targets.
        if (NordicVersion.VERSION1.equals(_version)) {
            targets.put(airflowControlConfig.getName(), airflowControlConfig);
        }
        // Every control goes into the controls map whatever the version, so the source always
        // knows its register and unit id for writing.
        controls.put(airflowControlConfig.getName(), airflowControlConfig);

        ModbusTarget gasConfig = new ModbusTarget("gas", GAS_REGISTER);
        gasConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        gasConfig.setStorage(Storage.INTEGER_16);
        targets.put(gasConfig.getName(), gasConfig);

        ModbusControlTarget gasControlConfig = new ModbusControlTarget("gasControl", GAS_CONTROL_REGISTER);
        gasControlConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        gasControlConfig.setStorage(Storage.INTEGER_16);
        gasControlConfig.setMin(_minGas);
        gasControlConfig.setMax(_maxGas);
        if (NordicVersion.VERSION1.equals(_version)) {
            targets.put(gasControlConfig.getName(), gasControlConfig);
        }
        controls.put(gasControlConfig.getName(), gasControlConfig);

        ModbusTarget drumSpeedConfig = new ModbusTarget("drumSpeed", DRUM_SPEED_REGISTER);
        drumSpeedConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        drumSpeedConfig.setStorage(Storage.INTEGER_16);
        targets.put(drumSpeedConfig.getName(), drumSpeedConfig);

        ModbusControlTarget drumSpeedControlConfig = new ModbusControlTarget("drumSpeedControl", DRUM_SPEED_CONTROL_REGISTER);
        drumSpeedControlConfig.setUnitId(DRUM_GAS_AIRFLOW_UNIT_ID);
        drumSpeedControlConfig.setStorage(Storage.INTEGER_16);
        drumSpeedControlConfig.setMin(_minDrumSpeed);
        drumSpeedControlConfig.setMax(_maxDrumSpeed);
        if (NordicVersion.VERSION1.equals(_version)) {
            targets.put(drumSpeedControlConfig.getName(), drumSpeedControlConfig);
        }
        controls.put(drumSpeedControlConfig.getName(), drumSpeedControlConfig);

        // Chooses the source class by version; a null version reaches the else branch.
        try {
            MeasurementSource source;
            if (NordicVersion.VERSION1.equals(_version)) {
                source = new NordicCoffeeSource(this, _inetAddress, NORDIC_MODBUS_PORT, targets, controls);
            } else if (NordicVersion.VERSION2.equals(_version)) {
                source = new NordicCoffeeV2Source(this, _inetAddress, NORDIC_MODBUS_PORT, targets, controls);
            } else {
                throw new IllegalArgumentException("Invalid Nordic Coffee version");
            }
            return new MeasurementSource[]{
                    source
            };
        } catch (Exception ex) {
            // Any failure, including the unknown-version case above, reaches the caller as an
            // IOException with this fixed message.
            throw new IOException("Error initializing measurement source " + NordicCoffeeSource.class.getSimpleName());
        }
    }

    /**
     * Describes one readable register: how to read it, how to convert the raw value, and under
     * what key the result goes into a value map.
     */
    public static class ModbusTarget extends GenericModbusSource.ModbusConfig {

        /**
         * The default converter is an IdentityValueConverter; putValue runs every raw reading
         * through it.
         */
        private ValueConverter _converter = new IdentityValueConverter();
        /**
         * By default the converted reading is stored under this target's own name; setPutFunction
         * can route it to other keys or several entries instead.
         */
        private BiConsumer<Map<String, Double>, Double> _putFunction = (values, value) -> values.put(getName(), value);

        public ModbusTarget(String name, int register) {
            super(name, register);
        }

        public void setPutFunction(BiConsumer<Map<String, Double>, Double> putFunction) {
            this._putFunction = putFunction;
        }

        public ValueConverter getConverter() {
            return _converter;
        }

        public void setConverter(ValueConverter converter) {
            _converter = converter;
        }

        /**
         * Reads this target's register in one transaction and decodes it to a double; the register
         * count comes from the storage type.
         */
        public Double getValue(ModbusTransaction transaction) throws ModbusException {
            ModbusRequest request;
            // function code 4: read input registers
            if (getFunction() == 4) {
                // Function code 4 reads input registers; any other function code reads holding
                // registers with a read-multiple request.
                request = new ReadInputRegistersRequest(getRegister(), getStorage().getRegisterCount());
            } else {
                request = new ReadMultipleRegistersRequest(getRegister(), getStorage().getRegisterCount());
            }
            // The unit id selects which device answers on the shared connection, which is how the
            // three temperature targets share one register.
            request.setUnitID(getUnitId());
            transaction.setRequest(request);
            transaction.execute();
            Double value;
            // The response cast must follow the same branch as the request, or it fails with a
            // ClassCastException.
            if (getFunction() == 4) {
                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                value = getDoubleValue(response, this);
            } else {
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                value = getDoubleValue(response, this);
            }
            return value;
        }

        /**
         * Full read path for polling: read the register, convert it, then let the put function
         * store it in the caller's map.
         */
        public void putValue(Map<String, Double> values, ModbusTransaction transaction) throws ModbusException {
            Double value = getValue(transaction);
            // The converter runs on every reading, not only percentage channels.
            value = _converter.convertValueToPercent(value);
            _putFunction.accept(values, value);
        }

        /**
         * Copies the raw register words into an int array so the storage type can combine them and
         * decode the result.
         */
        private double getDoubleValue(InputRegister[] registers, NordicCoffeeSourceFactory.ModbusTarget target) {
            int[] registerValues = new int[registers.length];
            for (int i = 0; i < registerValues.length; i++) {
                registerValues[i] = registers[i].getValue();
            }
            // extract joins the words into one integer, and decode turns it into the final number
            // for this storage type.
            int value = target.getStorage().extract(registerValues, false);
            return target.getStorage().decode(value);
        }

        private double getDoubleValue(ReadInputRegistersResponse response, NordicCoffeeSourceFactory.ModbusTarget target) {
            return getDoubleValue(response.getRegisters(), target);
        }

        private double getDoubleValue(ReadMultipleRegistersResponse response, NordicCoffeeSourceFactory.ModbusTarget target) {
            return getDoubleValue(response.getRegisters(), target);
        }
    }

    /**
     * Adds the inclusive limits a setpoint may take, which the factory copies from its min/max
     * parameters.
     */
    public static class ModbusControlTarget extends ModbusTarget {
        /**
         * Defaults to the full 0–100 range when the factory never sets limits.
         */
        private int _min = LOW_LIMIT;
        private int _max = HIGH_LIMIT;

        public ModbusControlTarget(String name, int register) {
            super(name, register);
        }

        public int getMin() {
            return _min;
        }

        public void setMin(int min) {
            _min = min;
        }

        public int getMax() {
            return _max;
        }

        public void setMax(int max) {
            _max = max;
        }
    }
}
