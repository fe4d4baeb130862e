/*
 * Configures a generic Modbus source on a serial port. The parameters cover the serial link
 * settings, the Modbus function code, retries, timeout, temperature unit, byte order and
 * temperature storage format. They also hold slave/register pairs for a mandatory bean
 * temperature, one optional custom-named temperature, and optional gas and airflow readings. setup
 * parses and validates these into fields. getMeasurementSources turns the fields into j2mod
 * SerialParameters plus an ordered set of ModbusConfig targets for a single
 * GenericModbusRtuSource. The filter option applies only to temperature measures, and it is
 * offered only when temperatures use an integer storage format.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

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

public class GenericModbusRtuSourceFactory extends SerialSourceFactory {

	private static final String PARAM_ENCODING = "encoding";
	private static final String PARAM_BAUD_RATE = "baudRate";
	private static final String PARAM_DATA_BITS = "dataBits";
	private static final String PARAM_PARITY = "parity";
	private static final String PARAM_STOP_BITS = "stopBits";
	private static final String PARAM_MODBUS_FUNCTION = "modbusFunction";
	private static final String PARAM_RETRIES = "retries";
	private static final String PARAM_TIMEOUT = "timeout";
	private static final String PARAM_TEMP_UNIT = "temperatureUnit";
	private static final String PARAM_BIG_ENDIAN = "bigEndian";
	private static final String PARAM_STORAGE_FORMAT = "storageFormatTemperature";
	
	private static final String PARAM_SLAVE_BEAN = "beanTemperatureSlave";
	private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
	
	private static final String PARAM_TEMP_CUSTOM = "customTemperatureName";
	private static final String PARAM_SLAVE_CUSTOM = "customTemperatureSlave";
	private static final String PARAM_REGISTER_CUSTOM = "customTemperatureRegister";
	
	private static final String PARAM_SLAVE_GAS = "gasSlave";
	private static final String PARAM_REGISTER_GAS = "gasRegister";
	
	private static final String PARAM_SLAVE_AIRFLOW = "airflowSlave";
	private static final String PARAM_REGISTER_AIRFLOW = "airflowRegister";
	
	/**
	 * The first entry is the default encoding.
	 */
	private static final String[] ENCODINGS = { "rtu", "ascii" };
	private static final String[] BAUD_RATES = { "2400", "3600", "4800", "7200", "9600", "19200", "38400", "57600", "115200" };
	private static final String[] DATA_BITS = { "8", "7" };
	/**
	 * The index of the chosen name, not the name itself, is stored in _parity and passed to
	 * SerialParameters.setParity. The order of this array therefore fixes the integer code that is
	 * sent.
	 */
	private static final String[] PARITIES = { "None", "Odd", "Even" };
	private static final String[] STOP_BITS = { "1", "2" };
	/**
	 * Function 3 reads holding registers and function 4 reads input registers, as the Modbus
	 * standard defines them; the chosen code is applied to every target.
	 */
	private static final String[] MODBUS_FUNCTIONS = { "3", "4" };
	private static final String[] TEMP_OPTIONS = { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };
	
	/**
	 * Both bounds are inclusive and are checked at the end of setup; for example 300 passes, while
	 * 50 or 1500 fails.
	 */
	private static final int TIMEOUT_MIN = 100;
	private static final int TIMEOUT_MAX = 1000;
	
	/**
	 * The leading null lets the user choose no custom temperature. Every other name ends in
	 * "Temperature", so getUnit and the filter treat it as a temperature.
	 */
	private static final String[] TEMP_CUSTOM_OPTIONS = {
		null, "exhaustTemperature", "environmentalTemperature", "burnerTemperature", "drumTemperature",
		"inletTemperature", "stackTemperature", "returnTemperature", "afterburnerTemperature", "otherTemperature"
	};
	
	private String _encoding = ENCODINGS[0];
	private int _baudRate = 9600;
	private int _dataBits = 8;
	/**
	 * An index into PARITIES; 0 selects the first entry.
	 */
	private int _parity = 0;
	private String _stopBits = STOP_BITS[0];
	private int _modbusFunction = 3;
	private int _retries = 0;
	private int _timeout = 300;
	private boolean _bigEndian;
	
	private Unit _temperatureUnit = Unit.CELSIUS;
	/**
	 * Used only for temperature targets; gas and airflow always use 16-bit integer storage.
	 */
	private Storage _temperatureStorage = Storage.FLOAT;
	
	/**
	 * Defaults to 1 only for the parameter list shown before any setup; setup clears it and then
	 * requires a value.
	 */
	private Integer _beanTemperatureSlave = 1;
	private Integer _beanTemperatureRegister;
	
	private String _customTemperatureName;
	private Integer _customTemperatureSlave;
	private Integer _customTemperatureRegister;
	
	private Integer _gasSlave;
	private Integer _gasRegister;
	
	private Integer _airflowSlave;
	private Integer _airflowRegister;
	
	private boolean _filtered = false;
	
	/**
	 * Accepts 1 through 247 inclusive; for example 0 or 248 throws.
	 */
	private void checkSlaveId(int slaveId) {
		if(slaveId < 1 || slaveId > 247) {
			throw new IllegalArgumentException("Modbus Slave Id must be between 1 and 247!");
		}
	}
	
	@Override
	public Set<SourceParameter> getParameters() 
	{	
		// Starts from the serial parent's parameters, then adds this factory's parameters in a
		// fixed display order.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
		
		SourceParameter encoding = new SourceParameter(PARAM_ENCODING, String.class, String.valueOf(_encoding));
		encoding.setOptions(ENCODINGS);
		parameters.add(encoding);
		
		SourceParameter baudRate = new SourceParameter(PARAM_BAUD_RATE, String.class, String.valueOf(_baudRate));
		baudRate.setOptions(BAUD_RATES);
		parameters.add(baudRate);
		
		SourceParameter dataBits = new SourceParameter(PARAM_DATA_BITS, String.class, String.valueOf(_dataBits));
		dataBits.setOptions(DATA_BITS);
		parameters.add(dataBits);
		
		// _parity is only ever set from a valid index in setup, so this lookup stays within the
		// array.
		SourceParameter parity = new SourceParameter(PARAM_PARITY, String.class, PARITIES[_parity]);
		parity.setOptions(PARITIES);
		parameters.add(parity);
		
		SourceParameter stopBits = new SourceParameter(PARAM_STOP_BITS, String.class, _stopBits);
		stopBits.setOptions(STOP_BITS);
		parameters.add(stopBits);
		
		SourceParameter modbusFunction = new SourceParameter(PARAM_MODBUS_FUNCTION, String.class, String.valueOf(_modbusFunction));
		modbusFunction.setOptions(MODBUS_FUNCTIONS);
		parameters.add(modbusFunction);
		
		// Retries and timeout are free-text fields with no option list; the timeout range is
		// enforced only in setup.
		parameters.add(new SourceParameter(PARAM_RETRIES, String.class, Integer.valueOf(_retries).toString()));
		parameters.add(new SourceParameter(PARAM_TIMEOUT, String.class, Integer.valueOf(_timeout).toString()));
		
		SourceParameter temperatureUnit = new SourceParameter(
				PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		parameters.add(temperatureUnit);
		
		parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, Boolean.valueOf(_bigEndian).toString()));
		
		SourceParameter storage = new SourceParameter(PARAM_STORAGE_FORMAT, String.class, _temperatureStorage.name());
		// Shares the storage choices defined by the TCP factory so both transports offer the same
		// formats.
		storage.setOptions(GenericModbusTcpSourceFactory.STORAGE_OPTIONS);
		parameters.add(storage);
		
		// Unset slave and register fields are offered as null values, not as zero.
		parameters.add(new SourceParameter(PARAM_SLAVE_BEAN, Integer.class, 
				_beanTemperatureSlave != null ? _beanTemperatureSlave.toString() : null));
		parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, Integer.class, 
				_beanTemperatureRegister != null ? _beanTemperatureRegister.toString() : null)); 
		
		SourceParameter customTemperature = new SourceParameter(PARAM_TEMP_CUSTOM, String.class, 
				_customTemperatureName != null ? _customTemperatureName.toString() : null);
		customTemperature.setOptions(TEMP_CUSTOM_OPTIONS);
		parameters.add(customTemperature);
		
		parameters.add(new SourceParameter(PARAM_SLAVE_CUSTOM, Integer.class, 
				_customTemperatureSlave != null ? _customTemperatureSlave.toString() : null));
		parameters.add(new SourceParameter(PARAM_REGISTER_CUSTOM, Integer.class, 
				_customTemperatureRegister != null ? _customTemperatureRegister.toString() : null));
		
		parameters.add(new SourceParameter(PARAM_SLAVE_GAS, Integer.class, 
				_gasSlave != null ? _gasSlave.toString() : null));
		parameters.add(new SourceParameter(PARAM_REGISTER_GAS, Integer.class, 
				_gasRegister != null ? _gasRegister.toString() : null));
		
		parameters.add(new SourceParameter(PARAM_SLAVE_AIRFLOW, Integer.class, 
				_airflowSlave != null ? _airflowSlave.toString() : null));
		parameters.add(new SourceParameter(PARAM_REGISTER_AIRFLOW, Integer.class, 
				_airflowRegister != null ? _airflowRegister.toString() : null));
		
		// The hidden filter flag lets the filter state survive a round trip through setup.
		SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		filtered.setHidden(true);
		parameters.add(filtered);
		
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception 
	{
		super.setup(parameters);
		
		// The channel addresses are cleared first, so values from an earlier setup call never
		// survive a parameter set that omits them. The link settings below are not cleared, so
		// they keep earlier values when absent or blank.
		_beanTemperatureRegister = null;
		_beanTemperatureSlave = null;
		_customTemperatureName = null;
		_customTemperatureSlave = null;
		_customTemperatureRegister = null;
		_gasSlave = null;
		_gasRegister = null;
		_airflowSlave = null;
		_airflowRegister = null;
		
		for (SourceParameter parameter : parameters) 
		{
			// For encoding, baud rate, data bits, stop bits and temperature unit, a blank value is
			// skipped and the previous setting is kept.
			if(PARAM_ENCODING.equals(parameter.getName()) 
					&& StringUtils.isNotBlank(parameter.getValue())) {
				_encoding = parameter.getValue();
			}
			else if(PARAM_BAUD_RATE.equals(parameter.getName())
					&& StringUtils.isNotBlank(parameter.getValue())) {
				_baudRate = Integer.valueOf(parameter.getValue());
			}
			else if(PARAM_DATA_BITS.equals(parameter.getName())
					&& StringUtils.isNotBlank(parameter.getValue())) {
				_dataBits = Integer.valueOf(parameter.getValue());
			} 
			else if(PARAM_PARITY.equals(parameter.getName())) {
				// The match is exact and case-sensitive; a value that matches no entry leaves
				// _parity unchanged.
				for(int i = 0; i < PARITIES.length; i++) {
					if(PARITIES[i].equals(parameter.getValue())) {
						_parity = i;
						break;
					}
				}
			}
			else if(PARAM_STOP_BITS.equals(parameter.getName())
					&& StringUtils.isNotBlank(parameter.getValue())) {
				_stopBits = parameter.getValue();
			}
			else if(PARAM_MODBUS_FUNCTION.equals(parameter.getName())) {
				// Function, retries and timeout are parsed without a blank check, so a missing or
				// non-numeric value throws NumberFormatException out of setup.
				_modbusFunction = Integer.valueOf(parameter.getValue());
			}
			else if(PARAM_RETRIES.equals(parameter.getName())) {
				_retries = Integer.valueOf(parameter.getValue());
			}
			else if(PARAM_TIMEOUT.equals(parameter.getName())) {
				_timeout = Integer.valueOf(parameter.getValue());
			}
			else if(PARAM_TEMP_UNIT.equals(parameter.getName()) 
					&& StringUtils.isNotBlank(parameter.getValue())) {
				_temperatureUnit = Unit.valueOf(parameter.getValue());
			}
			else if(PARAM_BIG_ENDIAN.equals(parameter.getName())) {
				_bigEndian = Boolean.valueOf(parameter.getValue());
			}
			else if(PARAM_STORAGE_FORMAT.equals(parameter.getName())) {
				// Storage.valueOf throws for a null value or a name that is not a constant.
				_temperatureStorage = Storage.valueOf(parameter.getValue());
			}
			else if(parameter.getName().endsWith(PARAM_SLAVE_BEAN)) {
				String slaveString = parameter.getValue();
				if(StringUtils.isNotBlank(slaveString)) {
					// The range check runs before the field is assigned, so an invalid id leaves
					// the field null; non-numeric text throws NumberFormatException.
					checkSlaveId(Integer.parseInt(slaveString));
					_beanTemperatureSlave = Integer.parseInt(slaveString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_REGISTER_BEAN)) {
				String registerString = parameter.getValue();
				if(StringUtils.isNotBlank(registerString)) {
					_beanTemperatureRegister = Integer.parseInt(registerString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_TEMP_CUSTOM)) {
				if(StringUtils.isNotBlank(parameter.getValue())) {
					_customTemperatureName = parameter.getValue();
				}
			}
			else if(parameter.getName().endsWith(PARAM_SLAVE_CUSTOM)) {
				String slaveString = parameter.getValue();
				if(StringUtils.isNotBlank(slaveString)) {
					checkSlaveId(Integer.parseInt(slaveString));
					_customTemperatureSlave = Integer.parseInt(slaveString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_REGISTER_CUSTOM)) {
				String registerString = parameter.getValue();
				if(StringUtils.isNotBlank(registerString)) {
					_customTemperatureRegister = Integer.parseInt(registerString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_SLAVE_GAS)) {
				String slaveString = parameter.getValue();
				if(StringUtils.isNotBlank(slaveString)) {
					checkSlaveId(Integer.parseInt(slaveString));
					_gasSlave = Integer.parseInt(slaveString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_REGISTER_GAS)) {
				String registerString = parameter.getValue();
				if(StringUtils.isNotBlank(registerString)) {
					_gasRegister = Integer.parseInt(registerString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_SLAVE_AIRFLOW)) {
				String slaveString = parameter.getValue();
				if(StringUtils.isNotBlank(slaveString)) {
					checkSlaveId(Integer.parseInt(slaveString));
					_airflowSlave = Integer.parseInt(slaveString);
				}
			}
			else if(parameter.getName().endsWith(PARAM_REGISTER_AIRFLOW)) {
				String registerString = parameter.getValue();
				if(StringUtils.isNotBlank(registerString)) {
					_airflowRegister = Integer.parseInt(registerString);
				}
			}
			else if("filter".equals(parameter.getName()))
            {
                _filtered = Boolean.valueOf(parameter.getValue());
            }
		}
		
		// The bean temperature is the one mandatory channel: both its slave and its register must
		// be present.
		if(_beanTemperatureSlave == null) {
			throw new IllegalArgumentException("Slave ID (Bean Temp.) required!");
		}
		if(_beanTemperatureRegister == null) {
			throw new IllegalArgumentException("Register (Bean Temp.) required!");
		}
		
		// With no custom name, neither a slave nor a register may be given. With a name, both are
		// required; for example "drumTemperature" with slave 2 and no register throws.
		if(StringUtils.isBlank(_customTemperatureName)) {
			if(_customTemperatureRegister != null || _customTemperatureSlave != null) {
				throw new IllegalArgumentException("Custom temperature name required");
			}
		}
		else {
			if(_customTemperatureSlave == null) {
				throw new IllegalArgumentException("Slave ID (Custom Temp.) required");
			}
			if(_customTemperatureRegister == null) {
				throw new IllegalArgumentException("Register (Custom Temp.) required");
			}
		}
		
		// Gas is optional but only as a complete pair; if only one half is given, both halves are
		// dropped without an error.
		if(_gasSlave == null || _gasRegister == null) {
			_gasSlave = null;
			_gasRegister = null;
		}
		
		if(_airflowSlave == null || _airflowRegister == null) {
			_airflowSlave = null;
			_airflowRegister = null;
		}
		
		// The timeout is checked last, so every field above has already been updated by the time
		// this check throws.
		if(_timeout < TIMEOUT_MIN || _timeout > TIMEOUT_MAX) {
			throw new IllegalArgumentException(String.format("Timeout must be between %d and %d", TIMEOUT_MIN, TIMEOUT_MAX));
		}
	}

	@Override
	public Unit getUnit(String measureName) 
	{
		// The pattern needs at least one character before "Temperature", so the bean temperature
		// and every custom option match, while the bare word "Temperature" does not.
		if(measureName.matches(".+Temperature")) {
			return _temperatureUnit;
		}
		else if("gas".equals(measureName) || "airflow".equals(measureName)) {
			return Unit.PERCENT;
		}
		else return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException
	{
		try
		{
			SerialParameters parameters = new SerialParameters();
			// The port name comes from the inherited serial factory state; the other link settings
			// come from the fields set in setup.
			parameters.setPortName(_serialPort);
			parameters.setEncoding(_encoding);
			parameters.setBaudRate(_baudRate);
			parameters.setDatabits(_dataBits);
			parameters.setParity(_parity);
			parameters.setStopbits(_stopBits);
			// Echo handling is switched off for the connection.
			parameters.setEcho(false);
			
			// Insertion order is kept, so targets are listed as bean, custom, gas, then airflow.
			Collection<GenericModbusSource.ModbusConfig> targets = new LinkedHashSet<>();
			
			// The bean target always exists, because setup refuses to finish without its slave and
			// register.
			GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister);
			
			modbusConfig.setUnitId(_beanTemperatureSlave);
			modbusConfig.setFunction(_modbusFunction);
			// Temperature targets use the configured storage format, while gas and airflow below
			// are fixed to 16-bit integers.
			modbusConfig.setStorage(_temperatureStorage);
			targets.add(modbusConfig);
			
			// When a custom name is set, setup already requires both its slave and its register,
			// so this check only excludes the no-custom case.
			if(_customTemperatureName != null && _customTemperatureSlave != null && _customTemperatureRegister != null)
			{
				modbusConfig = new GenericModbusSource.ModbusConfig(_customTemperatureName, _customTemperatureRegister);
				
				modbusConfig.setUnitId(_customTemperatureSlave);
				modbusConfig.setFunction(_modbusFunction);
				modbusConfig.setStorage(_temperatureStorage);
				targets.add(modbusConfig);
			}
			
			if(_gasSlave != null && _gasRegister != null)
			{
				modbusConfig = new GenericModbusSource.ModbusConfig("gas", _gasRegister);
				
				modbusConfig.setUnitId(_gasSlave);
				modbusConfig.setFunction(_modbusFunction);
				modbusConfig.setStorage(Storage.INTEGER_16);
				targets.add(modbusConfig);
			}
			
			if(_airflowSlave != null && _airflowRegister != null)
			{
				modbusConfig = new GenericModbusSource.ModbusConfig("airflow", _airflowRegister);
				
				modbusConfig.setUnitId(_airflowSlave);
				modbusConfig.setFunction(_modbusFunction);
				modbusConfig.setStorage(Storage.INTEGER_16);
				targets.add(modbusConfig);
			}
			
			// Retries and timeout are copied onto the source, which applies them when it creates
			// transactions and opens the port.
			GenericModbusRtuSource source = new GenericModbusRtuSource(this, parameters, targets, _bigEndian);
			source.setRetries(_retries);
			source.setTimeout(_timeout);
			
			return new MeasurementSource[] {source};
		}
		catch(Exception ex)
		{
			// Any failure while building the parameters or the source is rethrown wrapped in an
			// IOException.
			throw new IOException(ex);
		}
	}
	
	@Override
    public CurveModel getFilterCurveModel(String measureName, CurveModel source)
    {
        // When filtering is on, every measure matching ".+Temperature" gets the same 0.1
        // threshold; gas and airflow are never filtered.
        if(_filtered && measureName.matches(".+Temperature")) {
            return new RemoveDuplicatesCurveModel(source, 0.1);
        }
        else return null;
    }

	@Override
	public boolean supportsFilterOption(Set<SourceParameter> parameters) {
	    // The filter is offered only when the storage parameter is INTEGER or INTEGER_16. A float
	    // format, or a set with no storage parameter, returns false.
	    for(SourceParameter parameter : parameters) {
	        if(PARAM_STORAGE_FORMAT.equals(parameter.getName()) &&
	                (Storage.INTEGER.name().equals(parameter.getValue()) || Storage.INTEGER_16.name().equals(parameter.getValue()))) {
	            return true;
	        }
	    }
		
		return false;
	}

}
