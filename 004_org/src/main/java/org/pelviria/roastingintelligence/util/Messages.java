/*
 * Builds, once when the class loads, the text lookup used across the application. A resource
 * bundle is chosen for the default locale and passed to an alias bundle, which is then given an
 * English text for many keys: model keys, enum constant names, measurement source factory class
 * names, keyboard shortcuts and machine-specific messages. The m_ overloads read from that alias
 * bundle and fall back to the key itself, or to the enum's toString, when no entry exists. p_ and
 * c_ run gettext plural and context lookups against the base bundle only. All state is static and
 * set in the static initializer, which must publish _aliasBundle before composing
 * PASSWORD_FORGOTTEN_MESSAGE, because that composition already calls m_.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import com.phidget22.RTDWireSetup;

import gnu.gettext.GettextResource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ArcRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AtillaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AutonicsTk4sSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BellaTWSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaManualSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BuhlerPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CarmomaqNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeetoolPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackLaserSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichGasAirflowSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.FabricaRoastersSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GarantiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.HBRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KirschUndMausserPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LillaPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NordicCoffeeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.Phidget1132SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1100SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1101SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1200SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorPercentSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatSampleRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ToperSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TyphoonSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VoltageRatioSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VortecsProSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.WatlowEzZoneSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YangChiaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Provides the translated application messages. If no bundle can be found for the default locale, the default bundle is loaded. If the
 * resource bundle is not found at all, an empty bundle will be loaded. It may happen that parts of the application text will be in English if
 * the resource bundle is missing or incomplete.
 */
public final class Messages {

    /**
     * Static fields initialize in textual order, so this logger exists before the static block
     * below uses it to report the locale and a missing bundle.
     */
    private static final Log _log = LogFactory.getLog(Messages.class);

    /**
     * The value equals the constant's name, so callers can pass it to m_ as a key; the static
     * block gives it the English text "Text comments".
     */
    public static final String TEXT_COMMENT = "TEXT_COMMENT";
    /**
     * DOTS and DOT are literal suffixes, not message keys, so they are never translated by this
     * class.
     */
    public static final String DOTS = " ...";
    public static final String DOT = ".";

    /**
     * A blank final that is assigned only at the end of the static block, after _aliasBundle is
     * set, because its value is built from translated texts.
     */
    public static final String PASSWORD_FORGOTTEN_MESSAGE;

    /**
     * These auto-start keys each get a general text in the static block and may also get a text
     * for one source factory, which m_(String, Class) finds through a compound key.
     */
    public static final String AUTO_START_DESCRIPTION = "AutoStartDescription";
    public static final String AUTO_START_CAPTION = "AutoStartCaption";
    public static final String AUTO_START_READY_MESSAGE = "AutoStartReadyMessage";
    public static final String AUTO_START_NOT_READY_MESSAGE = "AutoStartNotReadyMessage";
    public static final String MACHINE_NOT_CONNECTED = "MachineNotConnected";

    /**
     * The base bundle, either the locale bundle or an empty one. p_ and c_ read it directly, so
     * texts registered on the alias layer never reach plural or context lookups.
     */
    private static ResourceBundle _bundle;
    /**
     * The alias layer read by every m_ overload and by getBundle. It stays null until the static
     * block assigns it, so any lookup made before then would fail.
     */
    private static ResourceBundle _aliasBundle;

    static {

        // The locale is read once, at class initialization. Changing the default locale later does
        // not reload any texts.
        Locale locale = Locale.getDefault();
        // Hong Kong Chinese is looked up as Locale.TRADITIONAL_CHINESE, which is zh_TW. The bundle
        // search then tries zh_TW and zh instead of zh_HK.
        if ("zh".equals(locale.getLanguage()) && "HK".equals(locale.getCountry())) {
            locale = Locale.TRADITIONAL_CHINESE;
        }
        _log.info("Loading resource bundle for " + locale);

        try {
            // getBundle walks the candidate locales, then the default locale, then the base
            // "Messages" bundle. It throws MissingResourceException only when none of these
            // exists.
            _bundle = ResourceBundle.getBundle("Messages", locale);
        }
        catch (MissingResourceException ex) {
            _log.warn("Resource bundle not found", ex);
            // With an empty base, lookups still have a non-null bundle to read. m_ then returns
            // keys or their registered English texts, so the interface shows English.
            _bundle = new EmptyResourceBundle();
        }

        // Each alias call below names a key, and m_ on the returned object supplies its English
        // text. The alias bundle is built on top of the base bundle loaded above.
        AliasResourceBundle aliasBundle = new AliasResourceBundle(_bundle);
        aliasBundle.alias("firstCrack").m_("First crack");
        aliasBundle.alias("secondCrack").m_("Second crack");
        aliasBundle.alias("turningPoint").m_("Turning point");
        aliasBundle.alias("colorChange").m_("Color change");
        aliasBundle.alias("end").m_("End");
        // Lookups are case sensitive, so "GAS" here and "gas" further down are two separate keys
        // that both read "Gas".
        aliasBundle.alias("GAS").m_("Gas");
        aliasBundle.alias("AIRFLOW").m_("Airflow");
        aliasBundle.alias("endTemperature").m_("End temperature");
        aliasBundle.alias("roastValue").m_("Roast value");
        aliasBundle.alias("roastValue2").m_("Roast value 2");
        aliasBundle.alias("duration").m_("Duration");
        aliasBundle.alias("developmentTime").m_("Development time");
        aliasBundle.alias("developmentTimeRatio").m_("Dev. time ratio");
        aliasBundle.alias("startWeight").m_("Start weight");
        aliasBundle.alias("endWeight").m_("End weight");
        aliasBundle.alias("weightLoss").m_("Weight loss");
        // The key comes from the public constant, so callers using Messages.TEXT_COMMENT always
        // match this entry.
        aliasBundle.alias(Messages.TEXT_COMMENT).m_("Text comments");
        aliasBundle.alias("ambientTemperature").m_("Ambient temp.");
        aliasBundle.alias("beanTemperature").m_("Bean temp.");
        aliasBundle.alias("environmentalTemperature").m_("Env. temp.");
        aliasBundle.alias("afterburnerTemperature").m_("Afterburner");
        aliasBundle.alias("exhaustTemperature").m_("Exhaust");
        aliasBundle.alias("otherTemperature").m_("Other temp.");
        aliasBundle.alias("burnerTemperature").m_("Burner temp.");
        aliasBundle.alias("afterburnerTemperature2").m_("Afterburner 2");
        aliasBundle.alias("stackTemperature").m_("Stack temp.");
        aliasBundle.alias("inletTemperature").m_("Inlet temp.");
        aliasBundle.alias("returnTemperature").m_("Return temp.");
        aliasBundle.alias("drumTemperature").m_("Drum temp.");
        aliasBundle.alias("drumPressure").m_("Drum pressure");
        aliasBundle.alias("drumPressureControl").m_("Drum pressure control");
        aliasBundle.alias("drumSpeed").m_("Drum speed");
        aliasBundle.alias("drumSpeedControl").m_("Drum speed control");
        aliasBundle.alias("fanSpeed").m_("Fan speed");
        aliasBundle.alias("fanSpeedControl").m_("Fan speed control");
        // These keys are enum constant names taken from name(). Renaming a constant changes its
        // key, and m_ then returns the raw name, for example "VERSION2A", instead of this text.
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION1.name()).m_("Phidgets only");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2A.name()).m_("Phidgets/Shihlin controls (USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2B.name()).m_("Phidgets/Delta controls (USB port on the back)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION3.name()).m_("Phidget/Delta controls (data port on control panel and Phidget)");
        aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION4.name()).m_("MCR Series (data port on control panel)");
        aliasBundle.alias("gas").m_("Gas");
        aliasBundle.alias("gasControl").m_("Gas control");
        aliasBundle.alias("gasPressure").m_("Gas pressure");
        aliasBundle.alias("airflow").m_("Airflow");
        aliasBundle.alias("airflowControl").m_("Airflow control");
        aliasBundle.alias("roastColor").m_("Roast color");
        // Unit constants are also keyed by name(), so m_(Unit.CELSIUS.name()) yields "Celsius".
        aliasBundle.alias(Unit.CELSIUS.name()).m_("Celsius");
        aliasBundle.alias(Unit.FAHRENHEIT.name()).m_("Fahrenheit");
        // The task status constants are passed to alias directly, not through name() as the
        // frequency constants further down are.
        aliasBundle.alias(WorkerTask.TaskStatus.TO_DO).m_("To do");
        aliasBundle.alias(WorkerTask.TaskStatus.IN_PROGRESS).m_("In progress");
        aliasBundle.alias(WorkerTask.TaskStatus.DONE).m_("Done");
        aliasBundle.alias(WorkerTask.TaskStatus.NOT_DONE).m_("Won't do");
        // Storage is referenced without an import, so it resolves from this package. Its constant
        // names key the register storage format texts.
        aliasBundle.alias(Storage.FLOAT.name()).m_("Floating-point (32-bit)");
        aliasBundle.alias(Storage.INTEGER.name()).m_("Integer (32-bit)");
        aliasBundle.alias(Storage.INTEGER_16.name()).m_("Integer (16-bit)");
        aliasBundle.alias(Storage.DECIMAL1.name()).m_("Decimal with 1 digit (32-bit)");
        aliasBundle.alias(Storage.DECIMAL1_16.name()).m_("Decimal with 1 digit (16-bit)");
        aliasBundle.alias(Storage.DECIMAL2.name()).m_("Decimal with 2 digits (32-bit)");
        aliasBundle.alias(Storage.DECIMAL2_16.name()).m_("Decimal with 2 digits (16-bit)");
        aliasBundle.alias(Storage.DECIMAL3.name()).m_("Decimal with 3 digits (32-bit)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.VOLTAGE_DIVIDER.name()).m_("Voltage divider (All models since 2018)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC6.name()).m_("Transducer 6 wc (IR-12 with natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC7.name()).m_("Transducer 7 wc (IR series on natural gas)");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC11.name()).m_("Transducer 11 wc (IR series on LP gas)");
        // The wiring-mode keys are the constant names of the Phidget22 RTDWireSetup enum.
        aliasBundle.alias(RTDWireSetup.WIRES_2.name()).m_("Two-wire mode");
        aliasBundle.alias(RTDWireSetup.WIRES_3.name()).m_("Three-wire mode");
        aliasBundle.alias(RTDWireSetup.WIRES_4.name()).m_("Four-wire mode");
        aliasBundle.alias(WorkerTask.TaskFrequency.DAILY.name()).m_("Daily");
        aliasBundle.alias(WorkerTask.TaskFrequency.WEEKLY.name()).m_("Weekly");
        aliasBundle.alias(WorkerTask.TaskFrequency.WORKING_DAYS.name()).m_("Working days");
        aliasBundle.alias(WorkerTask.TaskFrequency.MONTHLY.name()).m_("Monthly");
        aliasBundle.alias(WorkerTask.TaskFrequency.HALF_YEARLY.name()).m_("Half-yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.YEARLY.name()).m_("Yearly");
        aliasBundle.alias(WorkerTask.TaskFrequency.ONE_TIME.name()).m_("One-off task");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_VOLUME.name()).m_("Roast volume");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_NUMBER.name()).m_("Number of roasts");
        aliasBundle.alias(WorkerTask.TaskFrequency.ROAST_DURATION.name()).m_("Roasting time");
        // Alarm phase constants are passed directly, in the same way as the task status constants
        // above.
        aliasBundle.alias(AlarmTriggeringPhase.BETWEEN_BATCHES).m_("Pre-roasting");
        aliasBundle.alias(AlarmTriggeringPhase.ROASTING).m_("Roasting");
        aliasBundle.alias(AlarmTriggeringPhase.ALWAYS).m_("Always");
        // Source factories are keyed by getSimpleName(), for example "DemoSourceFactory". Renaming
        // a factory class changes its key, and it also changes the suffix of any machine-specific
        // compound key for that factory.
        aliasBundle.alias(DemoSourceFactory.class.getSimpleName()).m_("Demo sensor (replaying a curve from a file)");
        aliasBundle.alias(DeviceSimulatorSourceFactory.class.getSimpleName()).m_("Demo control (fake control doing nothing)");
        aliasBundle.alias(TemperaturePhidgetSourceFactory.class.getSimpleName()).m_("Phidgets Thermocouple Sensor (1048)");
        aliasBundle.alias(PhidgetTmp1101SourceFactory.class.getSimpleName()).m_("Phidgets Thermocouple Sensor (TMP1101)");
        aliasBundle.alias(PhidgetTmp1100SourceFactory.class.getSimpleName()).m_("Phidgets Isolated Thermocouple Sensor (TMP1100)");
        aliasBundle.alias(BridgePhidgetSourceFactory.class.getSimpleName()).m_("Phidgets RTD Sensor (1046)");
        aliasBundle.alias(PhidgetTmp1200SourceFactory.class.getSimpleName()).m_("Phidgets RTD Sensor (TMP1200)");
        aliasBundle.alias(VoltageRatioSourceFactory.class.getSimpleName()).m_("Voltage Ratio Sensor (Phidget 1126, ...)");
        aliasBundle.alias(PressureSensorSourceFactory.class.getSimpleName()).m_("Phidgets Differential Air Pressure Sensor");
        aliasBundle.alias(PressureSensorPercentSourceFactory.class.getSimpleName()).m_("Phidgets Differential Air Pressure Sensor");
        aliasBundle.alias(Phidget1132SourceFactory.class.getSimpleName()).m_("Phidgets 4-20 mA Adapter");
        aliasBundle.alias(GenericModbusTcpSourceFactory.class.getSimpleName()).m_("Generic Modbus over Network (TCP)");
        aliasBundle.alias(GenericModbusUdpSourceFactory.class.getSimpleName()).m_("Generic Modbus over Network (UDP)");
        aliasBundle.alias(GenericModbusRtuSourceFactory.class.getSimpleName()).m_("Generic Modbus over serial port");
        aliasBundle.alias(GenericSiemensS7SourceFactory.class.getSimpleName()).m_("Generic Siemens S7 over Network");
        aliasBundle.alias(AtillaSourceFactory.class.getSimpleName()).m_("Atilla Gold Plus PLC");
        aliasBundle.alias(ArcRoasterSourceFactory.class.getSimpleName()).m_("Arc Roaster");
        aliasBundle.alias(BellaTWSourceFactory.class.getSimpleName()).m_("BellaTW PIDs");
        aliasBundle.alias(BescaAutoSourceFactory.class.getSimpleName()).m_("Besca Auto PLC");
        aliasBundle.alias(BescaManualSourceFactory.class.getSimpleName()).m_("Besca Manual PIDs");
        aliasBundle.alias(BuhlerPlcSourceFactory.class.getSimpleName()).m_("Bühler PLC");
        aliasBundle.alias(CarmomaqNetworkSourceFactory.class.getSimpleName()).m_("Carmomaq PLC (over Network)");
        aliasBundle.alias(CoffedNetworkSourceFactory.class.getSimpleName()).m_("Coffed Auto PLC");
        aliasBundle.alias(CoffeeTechNetworkSourceFactory.class.getSimpleName()).m_("Coffee-Tech PLC");
        aliasBundle.alias(CoffeetoolPlcSourceFactory.class.getSimpleName()).m_("Coffeetool PLC");
        aliasBundle.alias(ColorTrackLaserSourceFactory.class.getSimpleName()).m_("Colortrack Real-time Laser");
        aliasBundle.alias(DiedrichAutoSourceFactory.class.getSimpleName()).m_("Diedrich PLC");
        aliasBundle.alias(DiedrichGasAirflowSourceFactory.class.getSimpleName()).m_("Diedrich Gas and Airflow (Phidgets)");
        aliasBundle.alias(FabricaRoastersSourceFactory.class.getSimpleName()).m_("Fabrica Roasters PIDs");
        aliasBundle.alias(GarantiSourceFactory.class.getSimpleName()).m_("Garanti PIDs");
        aliasBundle.alias(GiesenPlcSourceFactory.class.getSimpleName()).m_("Giesen PLC");
        aliasBundle.alias(HBRoasterSourceFactory.class.getSimpleName()).m_("HB Roaster");
        aliasBundle.alias(ImfPlcSourceFactory.class.getSimpleName()).m_("IMF PLC");
        aliasBundle.alias(IpXenakisPlcSourceFactory.class.getSimpleName()).m_("IP-CC PLC");
        aliasBundle.alias(KapokSourceFactory.class.getSimpleName()).m_("Kapok PIDs");
        aliasBundle.alias(KirschUndMausserPlcSourceFactory.class.getSimpleName()).m_("Kirsch+Mausser UG22 PLC");
        aliasBundle.alias(LillaPlcSourceFactory.class.getSimpleName()).m_("Lilla PLC");
        aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName()).m_("Loring PLC");
        aliasBundle.alias(MillCitySourceFactory.class.getSimpleName()).m_("Mill City (all versions - Phidgets and PIDs/PLC)");
        aliasBundle.alias(NordicCoffeeSourceFactory.class.getSimpleName()).m_("Nordic Coffee PIDs/PLC");
        aliasBundle.alias(AutonicsTk4sSourceFactory.class.getSimpleName()).m_("Proaster PIDs (Autonics TK4S)");
        aliasBundle.alias(ProbatPlcSourceFactory.class.getSimpleName()).m_("Probat PLC");
        aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName()).m_("Probat WebSocket (P III Series)");
        aliasBundle.alias(WatlowEzZoneSourceFactory.class.getSimpleName()).m_("San Franciscan PID");
        aliasBundle.alias(SantokerSourceFactory.class.getSimpleName()).m_("Santoker (over Bluetooth)");
        aliasBundle.alias(SantokerNetworkSourceFactory.class.getSimpleName()).m_("Santoker (over Network)");
        aliasBundle.alias(ToperSourceFactory.class.getSimpleName()).m_("Toper PLC");
        aliasBundle.alias(TyphoonSourceFactory.class.getSimpleName()).m_("Typhoon PLC");
        aliasBundle.alias(VortecsProSourceFactory.class.getSimpleName()).m_("Vortecs Pro PIDs");
        aliasBundle.alias(YangChiaSourceFactory.class.getSimpleName()).m_("Yang-Chia PIDs");
        // These are plain string keys for settings labels. A lookup must use exactly the same
        // spelling and case, or m_ returns the key itself.
        aliasBundle.alias("roaster").m_("Machine");
        aliasBundle.alias("webservice").m_("Web service URL");
        aliasBundle.alias("host").m_("Hostname/IP address");
        aliasBundle.alias("port").m_("Port");
        aliasBundle.alias("slot").m_("Slot");
        aliasBundle.alias("bigEndian").m_("Big-Endian word order (32-bit)");
        aliasBundle.alias("serialPort").m_("Serial port");
        aliasBundle.alias("millCityVersion").m_("Version");
        aliasBundle.alias("encoding").m_("Encoding");
        aliasBundle.alias("baudRate").m_("Baud rate");
        aliasBundle.alias("dataBits").m_("Data bits");
        aliasBundle.alias("parity").m_("Parity");
        aliasBundle.alias("stopBits").m_("Stop bits");
        aliasBundle.alias("modbusFunction").m_("Modbus function");
        aliasBundle.alias("retries").m_("Retries");
        aliasBundle.alias("timeout").m_("Timeout");
        aliasBundle.alias("temperatureUnit").m_("Temperature unit");
        aliasBundle.alias("database").m_("Database");
        aliasBundle.alias("legacyPlc").m_("PLC with legacy software version (no floating point support)");
        aliasBundle.alias("storageFormat").m_("Storage format");
        aliasBundle.alias("storageFormatTemperature").m_("Storage format temperatures");
        aliasBundle.alias("storageFormatPercentage").m_("Storage format percentages");
        aliasBundle.alias("beanTemperatureRegister").m_("Register bean temp.");
        aliasBundle.alias("beanTemperatureSlave").m_("Slave Id bean temp.");
        aliasBundle.alias("exhaustTemperatureRegister").m_("Register exhaust temp.");
        aliasBundle.alias("exhaustTemperatureSlave").m_("Slave Id exhaust temp.");
        aliasBundle.alias("burnerTemperatureRegister").m_("Register burner temp.");
        aliasBundle.alias("customTemperatureName").m_("Custom temp.");
        aliasBundle.alias("customTemperatureRegister").m_("Register custom temp.");
        aliasBundle.alias("customTemperatureSlave").m_("Slave Id custom temp.");
        aliasBundle.alias("custom2TemperatureName").m_("2nd custom temp.");
        aliasBundle.alias("custom2TemperatureRegister").m_("Register 2nd custom temp.");
        aliasBundle.alias("gasSlave").m_("Slave Id gas");
        aliasBundle.alias("gasRegister").m_("Register gas 0-100% (16-bit)");
        aliasBundle.alias("airflowSlave").m_("Slave Id airflow");
        aliasBundle.alias("airflowRegister").m_("Register airflow 0-100% (16-bit)");
        aliasBundle.alias("diedrichGasPressure").m_("Gas pressure");
        aliasBundle.alias("lowerGasLimit").m_("Lower gas limit");
        aliasBundle.alias("upperGasLimit").m_("Upper gas limit");
        aliasBundle.alias("lowerFanSpeedLimit").m_("Lower fan speed limit");
        aliasBundle.alias("upperFanSpeedLimit").m_("Upper fan speed limit");
        aliasBundle.alias("lowerDrumSpeedLimit").m_("Lower drum speed limit");
        aliasBundle.alias("upperDrumSpeedLimit").m_("Upper drum speed limit");
        aliasBundle.alias("drumSpeedUnit").m_("Drum speed unit");
        aliasBundle.alias("version").m_("Version");
        aliasBundle.alias("minGas").m_("Minimum gas");
        aliasBundle.alias("maxGas").m_("Maximum gas");
        aliasBundle.alias("minAirflow").m_("Minimum airflow");
        aliasBundle.alias("maxAirflow").m_("Maximum airflow");
        aliasBundle.alias("minDrumSpeed").m_("Minimum drum speed");
        aliasBundle.alias("maxDrumSpeed").m_("Maximum drum speed");
        aliasBundle.alias("inletTemperatureSlave").m_("Slave Id inlet temp.");
        aliasBundle.alias("phidgetHub").m_("Phidget hub");
        aliasBundle.alias("minVoltageRatio").m_("Voltage ratio at 0%");
        aliasBundle.alias("maxVoltageRatio").m_("Voltage ratio at 100%");
        aliasBundle.alias("minCurrent").m_("Current at 0% [mA]");
        aliasBundle.alias("maxCurrent").m_("Current at 100% [mA]");
        aliasBundle.alias("minPressure").m_("Pressure at 0% [Pa]");
        aliasBundle.alias("maxPressure").m_("Pressure at 100% [Pa]");
        aliasBundle.alias("rtdWireSetup").m_("Wiring mode");
        aliasBundle.alias("hubPort").m_("Hub port");
        aliasBundle.alias("time").m_("Time");

        // Shortcut constants key their descriptions. Several shortcuts share one text, such as ADD
        // and ARROW_UP, or F11 and CTRL_F11.
        aliasBundle.alias(KeyboardShortcut.ADD).m_("Increase gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ARROW_DOWN).m_("Decrease gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ARROW_UP).m_("Increase gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.ESC).m_("Dismiss alerts and close dialogs and popup windows");
        aliasBundle.alias(KeyboardShortcut.F1).m_("Open the Pelviria Helpdesk in the browser");
        aliasBundle.alias(KeyboardShortcut.F11).m_("Toggle full-screen mode");
        aliasBundle.alias(KeyboardShortcut.SUBTRACT).m_("Decrease gas control by 1%");
        aliasBundle.alias(KeyboardShortcut.SHIFT_ENTER).m_("Stop roasting (twice with stop confirmation enabled)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ARROW_LEFT).m_("Toggle slider controls (left)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ARROW_RIGHT).m_("Toggle slider controls (right)");
        aliasBundle.alias(KeyboardShortcut.CTRL_COMMA).m_("Open the application preferences");
        aliasBundle.alias(KeyboardShortcut.CTRL_E).m_("Export the log files to share with the Pelviria support team");
        aliasBundle.alias(KeyboardShortcut.CTRL_ENTER).m_("Start roasting (twice to force start)");
        aliasBundle.alias(KeyboardShortcut.CTRL_ESC).m_("Abort roasting and discard the current roast");
        aliasBundle.alias(KeyboardShortcut.CTRL_F11).m_("Toggle full-screen mode");
        aliasBundle.alias(KeyboardShortcut.CTRL_P).m_("Print selected roast label");
        aliasBundle.alias(KeyboardShortcut.CTRL_R).m_("Reset chart axes to the preferences defaults");
        aliasBundle.alias(KeyboardShortcut.CTRL_S).m_("Synchronize local data with the Pelviria web platform");
        aliasBundle.alias(KeyboardShortcut.CTRL_WHEEL_CHART).m_("Zoom in/out roast chart");
        aliasBundle.alias(KeyboardShortcut.CTRL_WHEEL_SLIDER).m_("Increase/decrease slider values");
        aliasBundle.alias(KeyboardShortcut.CTRL_1).m_("Add first crack comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_2).m_("Add second crack comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_3).m_("Add color change comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_4).m_("Add gas comment");
        aliasBundle.alias(KeyboardShortcut.CTRL_5).m_("Add airflow comment");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_A).m_("Toggle assistant");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_ENTER).m_("Finalize and upload the current roast");
        aliasBundle.alias(KeyboardShortcut.SHIFT_CTRL_COMMA).m_("Open keyboard shortcuts");

        // Machine-specific translations
        // General
        aliasBundle.alias(Messages.MACHINE_NOT_CONNECTED).m_("The machine is not connected!");
        // This is the general auto-start description. It is returned for every factory that has no
        // entry of its own.
        aliasBundle.alias(Messages.AUTO_START_DESCRIPTION)
                   .m_("Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?");
        aliasBundle.alias(Messages.AUTO_START_CAPTION).m_("Machine event-based auto-start and end of roast");
        aliasBundle.alias(Messages.AUTO_START_READY_MESSAGE).m_("Auto-start ready");
        aliasBundle.alias(Messages.AUTO_START_NOT_READY_MESSAGE).m_("Auto-start not ready");

        // Loring
        aliasBundle.alias(Messages.AUTO_START_DESCRIPTION, LoringPlcSourceFactory.class)
                   .m_("The roast will start automatically when the hopper is opened and end "
                              + "automatically when the emission door is opened and the beans are released.");
        // For Loring, m_(AUTO_START_CAPTION, LoringPlcSourceFactory.class) first looks for
        // "AutoStartCaptionLoringPlcSourceFactory" and uses the general caption only when that key
        // is absent.
        aliasBundle.alias(Messages.AUTO_START_CAPTION, LoringPlcSourceFactory.class)
                   .m_("Auto-start roast when hopper is opened and stop when emission door is opened.");
        // No Loring entry is given for AUTO_START_NOT_READY_MESSAGE or MACHINE_NOT_CONNECTED.
        // Lookups of those keys with the Loring class therefore return the general texts.
        aliasBundle.alias(Messages.AUTO_START_READY_MESSAGE, LoringPlcSourceFactory.class)
                   .m_("Waiting for the hopper to be opened!");

        // Publishing the alias layer only after all registrations keeps m_ from seeing a partly
        // filled bundle. It must come before the next statement, whose m_ calls read _aliasBundle.
        _aliasBundle = aliasBundle;

        // Three translated texts are joined with a space and a blank line. If none of the keys has
        // an entry, the English keys themselves form the message.
        PASSWORD_FORGOTTEN_MESSAGE = m_("Error syncing data!") + " " + m_("Wrong username and/or password!") + "\n\n"
                + m_("Hint: Credentials are the same as for the Pelviria web platform.");
    }

    /**
     * Returns the alias layer rather than the base bundle, so callers also see the English texts
     * registered in the static block.
     */
    public static ResourceBundle getBundle() {
        return _aliasBundle;
    }

    /**
     * Loads a separate bundle named after the enum's fully qualified class name. getBundle throws
     * MissingResourceException when no such bundle exists, and this method does not catch it.
     */
    public static ResourceBundle forEnum(Class<? extends Enum<?>> enumClass) {
        return ResourceBundle.getBundle(enumClass.getName());
    }

    /**
     * Translates the specified message key to the display language.
     * 
     * @param key a valid message key.
     * @return The corresponding message.
     */
    public static String m_(String key) {
        // containsKey is checked first so that getString is called only for present keys and never
        // throws MissingResourceException here.
        if (_aliasBundle.containsKey(key)) {
            return _aliasBundle.getString(key);
        }
        // The level check avoids building the log string on every miss when tracing is off.
        if (_log.isTraceEnabled()) {
            _log.trace("Missing key: " + key);
        }
        // Returning the key lets English keys double as their own fallback text, so m_("Error
        // syncing data!") without an entry returns "Error syncing data!".
        return key;
    }

    public static String m_(Enum<?> e) {
        // The enum is looked up in a bundle named after its class's full name, not in
        // _aliasBundle, and its constant name is the key. A missing bundle makes getBundle throw,
        // while a missing key falls through to toString.
        ResourceBundle enumBundle = ResourceBundle.getBundle(e.getClass().getName());
        if (enumBundle.containsKey(e.name())) {
            return enumBundle.getString(e.name());
        }
        if (_log.isTraceEnabled()) {
            _log.trace(String.format("Missing key for enum: %s.%s", e.getClass().getSimpleName(), e.name()));
        }
        // toString equals name() unless the enum overrides it, so the fallback may differ from the
        // key that was looked up.
        return e.toString();
    }

    /**
     * Translates the specified message key to the display language.
     * 
     * @param key a valid message key.
     * @param sourceFactoryClass the source factory class
     * @return The corresponding message.
     */
    public static String m_(String key, Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
        // The compound key is the plain key followed by the factory's simple class name, with no
        // separator. For example, "AutoStartReadyMessage" with LoringPlcSourceFactory gives
        // "AutoStartReadyMessageLoringPlcSourceFactory".
        String compoundKey = key + sourceFactoryClass.getSimpleName();
        // When the compound key is absent, the general m_ lookup applies, and that lookup in turn
        // falls back to the key itself.
        return _aliasBundle.containsKey(compoundKey)
                                                    ? _aliasBundle.getString(compoundKey)
                                                    : m_(key);
    }

    /**
     * Java picks non-varargs overloads first, so m_("k") and m_("k", SomeFactory.class) never
     * reach this method. The text is a MessageFormat pattern, where {0} takes the first parameter
     * and a single apostrophe starts quoted text. For example, "Roast {0} of {1}" with 2 and 5
     * gives "Roast 2 of 5".
     */
    public static String m_(String key, Object... parameters) {
        return MessageFormat.format(m_(key), parameters);
    }

    public static String p_(String singularKey, String pluralKey, int num) {
        // ngettext chooses the singular or plural entry for num from the base bundle. Without an
        // entry, gettext uses singularKey for 1 and pluralKey otherwise.
        String message = GettextResource.ngettext(_bundle, singularKey, pluralKey, num);
        // num is the only format argument, so the chosen text refers to it as {0). For example,
        // "{0} roasts" with 3 gives "3 roasts".
        return MessageFormat.format(message, num);
    }

    public static String c_(String context, String key) {
        // This is a context-qualified lookup against the base bundle. The result is returned
        // without MessageFormat, so any braces in the text stay as they are.
        return GettextResource.pgettext(_bundle, context, key);
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private Messages() {}
}
