/*
 * Turns user-entered settings into a Modbus TCP measurement source. getParameters exposes the
 * current settings as parameters with their choices. setup parses them back into fields and
 * rebuilds the set of register configurations. getMeasurementSources then hands that set to a new
 * GenericModbusTcpSource. Measure names ending in Temperature get the temperature storage format,
 * the temperature unit and optional duplicate filtering, while gas and airflow are percentages.
 * setup must run before getMeasurementSources, since only setup fills the register set.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericModbusTcpSourceFactory extends NetworkSourceFactory {

  /**
   * Each of these non-temperature measures is exposed as a parameter named measure plus Register,
   * such as gasRegister. setup reads them back through the generic Register suffix branch.
   */
  static final String[] MEASURES = new String[] {
    "gas",
    "airflow"
  };
  
  private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
  private static final String PARAM_NAME_CUSTOM = "customTemperatureName";
  private static final String PARAM_REGISTER_CUSTOM = "customTemperatureRegister";
  private static final String PARAM_NAME_CUSTOM2 = "custom2TemperatureName";
  private static final String PARAM_REGISTER_CUSTOM2 = "custom2TemperatureRegister";
  private static final String PARAM_PORT = "port";
  private static final String PARAM_TEMP_UNIT = "temperatureUnit";
  private static final String PARAM_BIG_ENDIAN = "bigEndian";
  private static final String PARAM_STORAGE_TEMPERATURE = "storageFormatTemperature";
  private static final String PARAM_STORAGE_PERCENTAGE = "storageFormatPercentage";
  private static final String PARAM_REGISTER_SUFFIX = "Register";
  
  private static final String[] TEMP_OPTIONS = new String[] {
    Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()
  };
  
  public static final String[] STORAGE_OPTIONS = new String[] {
    Storage.FLOAT.name(), 
    Storage.INTEGER.name(), 
    Storage.INTEGER_16.name(), 
    Storage.DECIMAL1.name(),
    Storage.DECIMAL1_16.name(),
    Storage.DECIMAL2.name(),
    Storage.DECIMAL2_16.name(),
    Storage.DECIMAL3.name()
  };
  
  /**
   * Only the 16-bit formats are offered for gas and airflow, and the field default is INTEGER_16.
   */
  public static final String[] STORAGE_OPTIONS_PERCENTAGE = new String[] {
    Storage.INTEGER_16.name(),
    Storage.DECIMAL1_16.name(),
    Storage.DECIMAL2_16.name()
  };

  /**
   * The leading null lets the user pick no custom temperature. Every other choice ends in
   * Temperature, so setup gives it the temperature storage format.
   */
  private static final String[] TEMP_CUSTOM_OPTIONS = new String[] {
          null, "exhaustTemperature", "environmentalTemperature", "burnerTemperature", "drumTemperature", "inletTemperature", "stackTemperature", "returnTemperature", "afterburnerTemperature", "otherTemperature"
  };
  
  protected int _port = 502;
  /**
   * Register configurations kept in insertion order. They are rebuilt by each setup call and
   * passed to each source created afterwards.
   */
  protected final Set<GenericModbusSource.ModbusConfig> _registers = new LinkedHashSet<GenericModbusSource.ModbusConfig>();
  protected Unit _temperatureUnit = Unit.CELSIUS;
  protected boolean _bigEndian;
  protected Storage _temperatureStorage = Storage.FLOAT;
  protected Integer _beanTemperatureRegister;
  protected String _customTemperatureName;
  protected Integer _customTemperatureRegister;
  protected String _custom2TemperatureName;
  protected Integer _custom2TemperatureRegister;
  protected Storage _percentageStorage = Storage.INTEGER_16;
  
  /**
   * Turns on duplicate removal for temperature curves. It is exposed only as the hidden filter
   * parameter.
   */
  private boolean _filtered = false;
  
  @Override
  protected String getDefaultIpAddress() {
    // Returns null, so no default device address is supplied.
    return null;
  }
  
  @Override
  public Set<SourceParameter> getParameters() {
    // Starts from the superclass's network parameters and keeps insertion order for everything
    // added below.
    Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
    parameters.add(new SourceParameter(PARAM_PORT, String.class, String.valueOf(_port)));
    SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
    temperatureUnit.setOptions(TEMP_OPTIONS);
    parameters.add(temperatureUnit);
    parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, Boolean.valueOf(_bigEndian).toString()));
    SourceParameter temperatureStorageParameter = new SourceParameter(PARAM_STORAGE_TEMPERATURE, String.class, _temperatureStorage.name());
    temperatureStorageParameter.setOptions(STORAGE_OPTIONS);
    parameters.add(temperatureStorageParameter);
    // Unset registers and names are passed as null values, not as empty strings.
    parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, Integer.class, (_beanTemperatureRegister != null) ? _beanTemperatureRegister.toString() : null));
    final SourceParameter customTemperature = new SourceParameter(PARAM_NAME_CUSTOM, String.class, (_customTemperatureName != null) ? _customTemperatureName.toString() : null);
    customTemperature.setOptions(TEMP_CUSTOM_OPTIONS);
    parameters.add(customTemperature);
    parameters.add(new SourceParameter(PARAM_REGISTER_CUSTOM, Integer.class, (_customTemperatureRegister != null) ? _customTemperatureRegister.toString() : null));
    final SourceParameter custom2Temperature = new SourceParameter(PARAM_NAME_CUSTOM2, String.class, (_custom2TemperatureName != null) ? _custom2TemperatureName.toString() : null);
    custom2Temperature.setOptions(TEMP_CUSTOM_OPTIONS);
    parameters.add(custom2Temperature);
    parameters.add(new SourceParameter(PARAM_REGISTER_CUSTOM2, Integer.class, (_custom2TemperatureRegister != null) ? _custom2TemperatureRegister.toString() : null));
    SourceParameter gasStorageParameter = new SourceParameter(PARAM_STORAGE_PERCENTAGE, String.class, _percentageStorage.name());
    gasStorageParameter.setOptions(STORAGE_OPTIONS_PERCENTAGE);
    parameters.add(gasStorageParameter);
    // For gas and airflow, the register is looked up by name among the current configurations. If
    // several match, the last one iterated wins; if none matches, the value is null.
    for (String measure : MEASURES) {
      String register = null;
      for (GenericModbusSource.ModbusConfig config : _registers) {
        if (measure.equals(config.getName())) {
          register = String.valueOf(config.getRegister());
        }
      }
      parameters.add(new SourceParameter(measure + PARAM_REGISTER_SUFFIX, String.class, register));
    }
    final SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
    filtered.setHidden(true);
    parameters.add(filtered);
    // The returned set is read-only, so settings change only through setup.
    return Collections.unmodifiableSet(parameters);
  }
  
  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    super.setup(parameters);
    // Register-related fields are reset first, so a parameter missing from this call clears its
    // earlier value. Port, unit, endianness, the storage formats and the filter flag keep their
    // previous values when absent.
    _registers.clear();
    _beanTemperatureRegister = null;
    _customTemperatureName = null;
    _customTemperatureRegister = null;
    _custom2TemperatureName = null;
    _custom2TemperatureRegister = null;
    for (SourceParameter parameter : parameters) {
      if (PARAM_PORT.equals(parameter.getName())) {
        // A non-numeric port throws NumberFormatException and aborts setup with the register set
        // partly rebuilt.
        _port = Integer.valueOf(parameter.getValue()).intValue();
      }
      else if (PARAM_TEMP_UNIT.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
        _temperatureUnit = Unit.valueOf(parameter.getValue());
      }
      else if (PARAM_BIG_ENDIAN.equals(parameter.getName())) {
        _bigEndian = Boolean.valueOf(parameter.getValue());
      }
      else if (PARAM_STORAGE_TEMPERATURE.equals(parameter.getName())) {
        // Storage.valueOf throws for a name that is not a Storage constant.
        _temperatureStorage = Storage.valueOf(parameter.getValue());
      }
      else if (parameter.getName().endsWith(PARAM_REGISTER_BEAN)) {
        String registerString = parameter.getValue();
        if (StringUtils.isNotBlank(registerString)) {
          _beanTemperatureRegister = Integer.parseInt(registerString);
          // The bean register is added at once, while the custom registers are added only after
          // the name checks below.
          _registers.add(new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister));
        }
      }
      else if (parameter.getName().endsWith(PARAM_NAME_CUSTOM)) {
        if (StringUtils.isNotBlank(parameter.getValue())) {
          _customTemperatureName = parameter.getValue();
        }
      }
      else if (parameter.getName().endsWith(PARAM_REGISTER_CUSTOM)) {
        String registerString = parameter.getValue();
        if (StringUtils.isNotBlank(registerString)) {
          _customTemperatureRegister = Integer.parseInt(registerString);
        }
      }
      else if (parameter.getName().endsWith(PARAM_NAME_CUSTOM2)) {
        if (StringUtils.isNotBlank(parameter.getValue())) {
          _custom2TemperatureName = parameter.getValue();
        }
      }
      else if (parameter.getName().endsWith(PARAM_REGISTER_CUSTOM2)) {
        String registerString = parameter.getValue();
        if (StringUtils.isNotBlank(registerString)) {
          _custom2TemperatureRegister = Integer.parseInt(registerString);
        }
      }
      else if ("storageFormatGas".equals(parameter.getName()) || PARAM_STORAGE_PERCENTAGE.equals(parameter.getName())) {
        _percentageStorage = Storage.valueOf(parameter.getValue());
      }
      else if (parameter.getName().endsWith(PARAM_REGISTER_SUFFIX)) {
        // For example, gasRegister becomes measure gas. A blank value leaves that measure out of
        // the set.
        String measure = parameter.getName().replace(PARAM_REGISTER_SUFFIX, "");
        String registerString = parameter.getValue();
        if (StringUtils.isNotBlank(registerString)) {
          int register = Integer.parseInt(registerString);
          _registers.add(new GenericModbusSource.ModbusConfig(measure, register));
        }
      }
      else if ("filter".equals(parameter.getName())) {
        _filtered = Boolean.valueOf(parameter.getValue());
      }
    }
    // A custom temperature's name and register must be given together; one without the other
    // throws IllegalArgumentException. By then the fields read so far have already been updated.
    if (StringUtils.isBlank(_customTemperatureName)) {
      if (_customTemperatureRegister != null) {
        throw new IllegalArgumentException("Custom temperature name required");
      }
    }
    else {
      if (_customTemperatureRegister == null) {
        throw new IllegalArgumentException("Register (Custom temp.) required");
      }
      _registers.add(new GenericModbusSource.ModbusConfig(_customTemperatureName, _customTemperatureRegister));
    }
    if (StringUtils.isBlank(_custom2TemperatureName)) {
      if (_custom2TemperatureRegister != null) {
        throw new IllegalArgumentException("Second custom temperature name required");
      }
    }
    else {
      if (_custom2TemperatureRegister == null) {
        throw new IllegalArgumentException("Register (Second custom temp.) required");
      }
      // Two custom temperatures with the same name are rejected.
      if (StringUtils.isNotBlank(_customTemperatureName) && _customTemperatureName.equals(_custom2TemperatureName)) {
        throw new IllegalArgumentException("First and second custom temperature names may not be equal");
      }
      _registers.add(new GenericModbusSource.ModbusConfig(_custom2TemperatureName, _custom2TemperatureRegister));
    }
    // Storage is chosen by name. beanTemperature or exhaustTemperature match .+Temperature and get
    // _temperatureStorage, while gas and airflow get _percentageStorage. A custom name that does
    // not end in Temperature would also get the percentage format.
    for (GenericModbusSource.ModbusConfig config : _registers) {
      if (config.getName().matches(".+Temperature")) {
        config.setStorage(_temperatureStorage);
      }
      else {
        config.setStorage(_percentageStorage);
      }
    }
  }

  @Override
  public Unit getUnit(String measureName) {
    // The pattern needs at least one character before Temperature, so a bare Temperature returns
    // null. So does any other name that is neither gas nor airflow.
    if (measureName.matches(".+Temperature")) {
      return _temperatureUnit;
    }
    else if ("gas".equals(measureName) || "airflow".equals(measureName)) {
      return Unit.PERCENT;
    }
    else {
      return null;
    }
  }

  @Override
  public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
    // The channels are not consulted. One source is built from the factory's address, port,
    // register set and byte order.
    return new MeasurementSource[] {
      new GenericModbusTcpSource(this, _inetAddress, _port, _registers, _bigEndian)
    };
  }

  @Override
  public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
    // Only temperature measures get a filter, and only when the hidden filter flag is set. A null
    // result means no filtering, and 0.1 is passed to the duplicate-removing model.
    if (_filtered && measureName.matches(".+Temperature")) {
      return new RemoveDuplicatesCurveModel(source, 0.1);
    }
    else {
      return null;
    }
  }
  
  @Override
  public boolean supportsFilterOption(Set<SourceParameter> parameters) {
    // Filtering is offered only when the temperature storage is INTEGER or INTEGER_16. Any other
    // format, or a missing storage parameter, returns false.
    for (SourceParameter parameter : parameters) {
      if (PARAM_STORAGE_TEMPERATURE.equals(parameter.getName())) {
        if (Storage.INTEGER.name().equals(parameter.getValue()) || Storage.INTEGER_16.name().equals(parameter.getValue())) {
          return true;
        }
      }
    }
    return false;
  }
}
