/*
 * Loads the application's message bundle once, during class initialisation, and answers every text
 * lookup through static methods. The static block picks a locale, loads the "Messages" bundle (or
 * an empty one when none is found), wraps it in an AliasResourceBundle and registers texts for
 * string keys, enum constant names, source factory class names and factory-specific variants. The
 * m_ overloads read that wrapped bundle and fall back to the key itself when nothing matches. p_
 * and c_ go to the raw bundle through gettext for plural and context lookups. Because every m_
 * overload reads a static field assigned near the end of that block, the derived
 * AUTHORIZATION_FAILED_MESSAGE can only be built after it.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import com.phidget22.RTDWireSetup;

import gnu.gettext.GettextResource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AtillaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AutonicsTk4sSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BellaTWSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BertoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BescaManualSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BridgePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.BuhlerPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CaparaoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CarmomaqNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffedSerialSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeeTechSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CoffeetoolPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CogenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.CogenPlcV2SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ColorTrackLaserSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichAutoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DiedrichGasAirflowSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DongyiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DutchMasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.FabricaRoastersSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GarantiSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusUdpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcV2SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.IpXenakisPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.JoperNetworkSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KirschUndMausserPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KraffePlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LillaPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MillCitySourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.NordicCoffeeSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PetronciniSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.Phidget1132SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1100SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1101SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1200SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorPercentSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PressureSensorSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PrimoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ProbatSampleRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.RceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SantokerSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SchuilenburgPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.SivetzPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.ToperSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TyphoonSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.VortecsProSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.WatlowEzZoneSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YangChiaSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.YoctopuceSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for getting any message from the message ResourceBundles.
 */
public final class Messages {

	/**
	 * Shared by the static block and the lookup methods; missing keys are logged only at trace
	 * level, so untranslated keys stay silent in normal logging.
	 */
	private static final Logger	LOGGER										= LoggerFactory
																					.getLogger(Messages.class);

	/**
	 * The value equals the constant's name, so it serves directly as a lookup key; the static
	 * block registers the label for text comments under it.
	 */
	public static final String	TEXT_COMMENT								= "TEXT_COMMENT";

	/**
	 * Plain suffix text, not a key: nothing here looks it up in a bundle, so it stays the same in
	 * every locale.
	 */
	public static final String	DOTS										= " ...";

	/**
	 * Also plain text rather than a key, used unchanged in every locale.
	 */
	public static final String	DOT											= ".";

	/**
	 * Blank final assigned at the very end of the static block, after the alias bundle exists,
	 * because it is built from three m_ lookups; its text is therefore fixed in the locale chosen
	 * at class load and does not follow later locale changes.
	 */
	public static final String	AUTHORIZATION_FAILED_MESSAGE;

	/**
	 * Keys shared by the generic auto-start texts and the factory-specific variants in the static
	 * block; m_(key, factoryClass) appends a factory's simple class name to one of these to find
	 * an override, so changing a value here affects both the general and the specific lookups.
	 */
	public static final String	AUTO_START_DESCRIPTION						= "AutoStartDescription";

	public static final String	AUTO_START_CAPTION							= "AutoStartCaption";

	public static final String	AUTO_START_READY_MESSAGE					= "AutoStartReadyMessage";

	public static final String	AUTO_START_NOT_READY_MESSAGE				= "AutoStartNotReadyMessage";

	/**
	 * Keys registered with their texts in the static block; holding them as constants lets callers
	 * and the registration spell the key the same way.
	 */
	public static final String	MACHINE_NOT_CONNECTED						= "MachineNotConnected";

	public static final String	NO_MACHINE_ACCESS							= "NoMachineAccess";

	/**
	 * Raw bundle as loaded from the "Messages" resources, or an EmptyResourceBundle when loading
	 * failed; p_ and c_ use it directly, so their texts do not pass through the aliases registered
	 * below.
	 */
	private static ResourceBundle _bundle;

	/**
	 * Wrapper around _bundle holding the registered aliases; every m_ overload and getBundle read
	 * it. It stays null until the static block assigns it near its end.
	 */
	private static ResourceBundle _aliasBundle;

	static {
		// The default locale is read once here; changing it later does not reload the main bundle,
		// though forEnum and m_(Enum) pass no locale and so use whatever the default is at the
		// time they are called.
		Locale locale = Locale.getDefault();

		// Hong Kong Chinese is mapped to Locale.TRADITIONAL_CHINESE, which is zh_TW, so getBundle
		// searches for the zh_TW bundle instead of a zh_HK one; every other locale, including
		// plain zh, passes through unchanged.
		if ("zh".equals(locale.getLanguage()) && "HK".equals(locale.getCountry())) {
			locale = Locale.TRADITIONAL_CHINESE;
		}

		// Logs the locale after the Hong Kong mapping, which is the one actually handed to
		// getBundle.
		LOGGER.info("Loading resource bundle for {}", locale);
		
		try {
			// ResourceBundle.getBundle walks its usual candidate chain, from the chosen locale
			// through its parents and the default locale down to the base "Messages" bundle, so it
			// throws only when no candidate at all exists.
			_bundle = ResourceBundle.getBundle("Messages", locale);
		}
		catch (MissingResourceException ex) {
			LOGGER.warn("Resource bundle not found", ex);
			// Falling back to an empty bundle keeps _bundle non-null, so the alias wrapper below
			// and the gettext calls in p_ and c_ still get a bundle object and class
			// initialisation carries on instead of failing.
			_bundle = new EmptyResourceBundle();
		}

		// All alias registrations below go into this local wrapper before it is published in
		// _aliasBundle; each chain pairs a key with the text given to the m_ called on the result
		// of alias.
		AliasResourceBundle aliasBundle = new AliasResourceBundle(_bundle);

		aliasBundle.alias("firstCrack").m_("First crack");
		aliasBundle.alias("secondCrack").m_("Second crack");
		aliasBundle.alias("turningPoint").m_("Turning point");
		aliasBundle.alias("colorChange").m_("Color change");
		aliasBundle.alias("end").m_("End");
		// Keys are case-sensitive, so the upper-case "GAS" and "AIRFLOW" here are separate entries
		// from the lower-case "gas" and "airflow" registered further down, even though their texts
		// match.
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
		// The four simple RoR keys differ only in the window length in their suffix, 10, 15, 30 or
		// 60 seconds, while "beanRoR" is a separate time-framed 30-second entry.
		aliasBundle.alias("simpleRor10").m_("Bean temp. RoR/10s");
		aliasBundle.alias("simpleRor15").m_("Bean temp. RoR/15s");
		aliasBundle.alias("simpleRor30").m_("Bean temp. RoR/30s");
		aliasBundle.alias("simpleRor60").m_("Bean temp. RoR/60s");
		aliasBundle.alias("beanRoR").m_("Bean temp. RoR/30s (time framed)");
		aliasBundle.alias("constantRoR").m_("Constant RoR");
		aliasBundle.alias("constantBeanTemp").m_("Constant bean temp.");

		// Registered through the constant, so callers that use TEXT_COMMENT and this registration
		// cannot drift apart.
		aliasBundle.alias(TEXT_COMMENT).m_("Text comments");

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
		// Keys come from name() of the version constants, which is what m_(Enum) searches in the
		// alias bundle when no enum-specific bundle holds the constant; renaming a constant
		// changes its key and its text is then no longer found.
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION1.name()).m_("Phidgets only");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2A.name()).m_(
				"Phidgets/Shihlin controls (USB port on the back)");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION2B.name()).m_(
				"Phidgets/Delta controls (USB port on the back)");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION3.name()).m_(
				"Phidget/Delta controls (data port on control panel and Phidget)");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION4.name()).m_(
				"MCR Series (data port on control panel)");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION5.name()).m_(
				"Delta controls (Standard control panel)");
		aliasBundle.alias(MillCitySourceFactory.MillCityVersion.VERSION5B.name()).m_(
				"Fotek controls (Standard control panel)");
		aliasBundle.alias("gas").m_("Gas");
		aliasBundle.alias("gasControl").m_("Gas control");
		aliasBundle.alias("gasPressure").m_("Gas pressure");
		aliasBundle.alias("airflow").m_("Airflow");
		aliasBundle.alias("airflowControl").m_("Airflow control");
		aliasBundle.alias("roastColor").m_("Roast color");
		aliasBundle.alias("setTemperatureControl").m_("Set temperature");

		aliasBundle.alias("custom").m_("Custom");
		aliasBundle.alias("customControl").m_("Custom control");

		aliasBundle.alias(Unit.CELSIUS.name()).m_("Celsius");
		aliasBundle.alias(Unit.FAHRENHEIT.name()).m_("Fahrenheit");

		aliasBundle.alias(WorkerTask.TaskStatus.TO_DO).m_("To do");
		aliasBundle.alias(WorkerTask.TaskStatus.IN_PROGRESS).m_("In progress");
		aliasBundle.alias(WorkerTask.TaskStatus.DONE).m_("Done");
		aliasBundle.alias(WorkerTask.TaskStatus.NOT_DONE).m_("Won't do");

		// Storage keys are the constant names; the texts state the register width, 16 or 32 bits,
		// and how many decimal digits each format carries.
		aliasBundle.alias(Storage.FLOAT.name()).m_("Floating-point (32-bit)");
		aliasBundle.alias(Storage.INTEGER.name()).m_("Integer (32-bit)");
		aliasBundle.alias(Storage.INTEGER_16.name()).m_("Integer (16-bit)");
		aliasBundle.alias(Storage.DECIMAL1.name()).m_("Decimal with 1 digit (32-bit)");
		aliasBundle.alias(Storage.DECIMAL1_16.name()).m_("Decimal with 1 digit (16-bit)");
		aliasBundle.alias(Storage.DECIMAL2.name()).m_("Decimal with 2 digits (32-bit)");
		aliasBundle.alias(Storage.DECIMAL2_16.name()).m_("Decimal with 2 digits (16-bit)");
		aliasBundle.alias(Storage.DECIMAL3.name()).m_("Decimal with 3 digits (32-bit)");

		aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.VOLTAGE_DIVIDER.name()).m_(
				"Voltage divider (All models since 2018)");
		aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC6.name()).m_("Transducer 6 wc (IR-12 with natural gas)");
		aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC7.name()).m_("Transducer 7 wc (IR series on natural gas)");
		aliasBundle.alias(DiedrichGasAirflowSourceFactory.DiedrichGas.WC11.name()).m_("Transducer 11 wc (IR series on LP gas)");

		// RTDWireSetup is the Phidget22 library's wiring enum, so the library's constant names
		// decide the spelling of these keys.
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

		aliasBundle.alias("chargeState").m_("Charge");
		aliasBundle.alias("dischargeState").m_("Discharge");
		aliasBundle.alias("burnerState").m_("Burner");
		aliasBundle.alias("coolerState").m_("Cooler");
		aliasBundle.alias("stirrerState").m_("Stirrer");
		aliasBundle.alias("standbyState").m_("Standby");
		aliasBundle.alias("drumState").m_("Drum");

		aliasBundle.alias(RoastingPhase.BETWEEN_BATCHES).m_("Pre-roasting");
		aliasBundle.alias(RoastingPhase.ROASTING).m_("Roasting");
		aliasBundle.alias(RoastingPhase.ALWAYS).m_("Always");

		// Source factories are keyed by their simple class name, so renaming a factory class
		// changes its key, and a lookup with the new name misses and m_ returns the name itself;
		// two factories with the same simple name in different packages would share one entry.
		aliasBundle.alias(DemoSourceFactory.class.getSimpleName()).m_(
				"Demo sensor (replaying a curve from a file)");
		aliasBundle.alias(DeviceSimulatorSourceFactory.class.getSimpleName()).m_(
				"Demo control (fake control doing nothing)");
		aliasBundle.alias(TemperaturePhidgetSourceFactory.class.getSimpleName()).m_(
				"Phidgets Thermocouple Sensor (1048)");
		aliasBundle.alias(PhidgetTmp1101SourceFactory.class.getSimpleName()).m_(
				"Phidgets Thermocouple Sensor (TMP1101)");
		aliasBundle.alias(PhidgetTmp1100SourceFactory.class.getSimpleName()).m_(
				"Phidgets Isolated Thermocouple Sensor (TMP1100)");
		aliasBundle.alias(BridgePhidgetSourceFactory.class.getSimpleName()).m_(
				"Phidgets RTD Sensor (1046)");
		aliasBundle.alias(PhidgetTmp1200SourceFactory.class.getSimpleName()).m_(
				"Phidgets RTD Sensor (TMP1200)");
		aliasBundle.alias(PressureSensorSourceFactory.class.getSimpleName()).m_(
				"Phidgets Differential Air Pressure Sensor [Pa]");
		aliasBundle.alias(PressureSensorPercentSourceFactory.class.getSimpleName()).m_(
				"Phidgets Differential Air Pressure Sensor [%]");
		aliasBundle.alias(Phidget1132SourceFactory.class.getSimpleName()).m_(
				"Phidgets 4-20 mA Adapter");
		aliasBundle.alias(YoctopuceSourceFactory.class.getSimpleName()).m_("Yocto-Thermocouple");
		aliasBundle.alias(GenericModbusTcpSourceFactory.class.getSimpleName()).m_(
				"Generic Modbus over Network (TCP)");
		aliasBundle.alias(GenericModbusUdpSourceFactory.class.getSimpleName()).m_(
				"Generic Modbus over Network (UDP)");
		aliasBundle.alias(GenericModbusRtuSourceFactory.class.getSimpleName()).m_(
				"Generic Modbus over serial port");
		aliasBundle.alias(GenericSiemensS7SourceFactory.class.getSimpleName()).m_(
				"Generic Siemens S7 over Network");
		aliasBundle.alias(AtillaSourceFactory.class.getSimpleName()).m_("Atilla Gold Plus PLC");
		aliasBundle.alias(BellaTWSourceFactory.class.getSimpleName()).m_("BellaTW PIDs");
		aliasBundle.alias(BertoSourceFactory.class.getSimpleName()).m_("Berto PIDs");
		aliasBundle.alias(BescaAutoSourceFactory.class.getSimpleName()).m_("Besca Auto PLC");
		aliasBundle.alias(BescaManualSourceFactory.class.getSimpleName()).m_("Besca Manual PIDs");
		aliasBundle.alias(BuhlerPlcSourceFactory.class.getSimpleName()).m_("Bühler PLC");
		aliasBundle.alias(CaparaoSourceFactory.class.getSimpleName()).m_("Caparaó PLC");
		aliasBundle.alias(CarmomaqNetworkSourceFactory.class.getSimpleName()).m_(
				"Carmomaq PLC (over Network)");
		aliasBundle.alias(CoffedNetworkSourceFactory.class.getSimpleName()).m_("Coffed Auto PLC");
		aliasBundle.alias(CoffedSerialSourceFactory.class.getSimpleName()).m_("Coffed Manual PIDs");
		aliasBundle.alias(CoffeeTechNetworkSourceFactory.class.getSimpleName()).m_(
				"Coffee-Tech PLC");
		aliasBundle.alias(CoffeeTechSourceFactory.class.getSimpleName()).m_("Coffee-Tech PIDs");
		aliasBundle.alias(CoffeetoolPlcSourceFactory.class.getSimpleName()).m_("Coffeetool PLC");
		aliasBundle.alias(CogenPlcSourceFactory.class.getSimpleName()).m_("Cogen PLC (V1)");
		aliasBundle.alias(CogenPlcV2SourceFactory.class.getSimpleName()).m_("Cogen PLC (V2)");
		aliasBundle.alias(ColorTrackLaserSourceFactory.class.getSimpleName()).m_(
				"Colortrack Real-time Laser");
		aliasBundle.alias(DiedrichAutoSourceFactory.class.getSimpleName()).m_("Diedrich PLC");
		aliasBundle.alias(DongyiSourceFactory.class.getSimpleName()).m_("Dongyi / Yoshan PIDs");
		aliasBundle.alias(DiedrichGasAirflowSourceFactory.class.getSimpleName()).m_(
				"Diedrich Gas and Airflow (Phidgets)");
		aliasBundle.alias(DutchMasterSourceFactory.class.getSimpleName()).m_(
				"Dutch Master Roaster PLC");
		aliasBundle.alias(FabricaRoastersSourceFactory.class.getSimpleName()).m_(
				"Fabrica Roasters PIDs");
		aliasBundle.alias(GarantiSourceFactory.class.getSimpleName()).m_("Garanti PIDs");
		aliasBundle.alias(GiesenPlcSourceFactory.class.getSimpleName()).m_("Giesen PLC");
		aliasBundle.alias(ImfPlcSourceFactory.class.getSimpleName()).m_("IMF PLC");
		aliasBundle.alias(ImfPlcV2SourceFactory.class.getSimpleName()).m_("IMF PLC (with controls)");
		aliasBundle.alias(IpXenakisPlcSourceFactory.class.getSimpleName()).m_("IP-CC PLC");
		aliasBundle.alias(JoperNetworkSourceFactory.class.getSimpleName()).m_("Joper PLC");
		aliasBundle.alias(KapokSourceFactory.class.getSimpleName()).m_("Kapok PIDs");
		aliasBundle.alias(KirschUndMausserPlcSourceFactory.class.getSimpleName()).m_(
				"Kirsch+Mausser PLC");
		aliasBundle.alias(KraffePlcSourceFactory.class.getSimpleName()).m_("Kraffe PLC");
		aliasBundle.alias(LillaPlcSourceFactory.class.getSimpleName()).m_("Lilla PLC");
		aliasBundle.alias(LoringPlcSourceFactory.class.getSimpleName()).m_("Loring PLC");
		aliasBundle.alias(MillCitySourceFactory.class.getSimpleName()).m_(
				"Mill City (all versions - Phidgets and PIDs/PLC)");
		aliasBundle.alias(NordicCoffeeSourceFactory.class.getSimpleName()).m_(
				"Nordic Coffee PIDs/PLC");
		aliasBundle.alias(PetronciniSourceFactory.class.getSimpleName()).m_("Petroncini PLC");
		aliasBundle.alias(PrimoSourceFactory.class.getSimpleName()).m_("Primo PID");
		aliasBundle.alias(AutonicsTk4sSourceFactory.class.getSimpleName()).m_(
				"Proaster PIDs (Autonics TK4S)");
		aliasBundle.alias(ProbatPlcSourceFactory.class.getSimpleName()).m_("Probat PLC");
		aliasBundle.alias(ProbatSampleRoasterSourceFactory.class.getSimpleName()).m_(
				"Probat WebSocket (P III Series)");
		aliasBundle.alias(RceSourceFactory.class.getSimpleName()).m_("RCE Automatyka PLC");
		aliasBundle.alias(WatlowEzZoneSourceFactory.class.getSimpleName()).m_(
				"San Franciscan PID");
		aliasBundle.alias(SantokerSourceFactory.class.getSimpleName()).m_(
				"Santoker (over Bluetooth)");
		aliasBundle.alias(SchuilenburgPlcSourceFactory.class.getSimpleName()).m_(
				"Schuilenburg PLC");
		aliasBundle.alias(SivetzPlcSourceFactory.class.getSimpleName()).m_("Sivetz PLC");
		aliasBundle.alias(ToperSourceFactory.class.getSimpleName()).m_("Toper PLC");
		aliasBundle.alias(TyphoonSourceFactory.class.getSimpleName()).m_("Typhoon PLC");
		aliasBundle.alias(VortecsProSourceFactory.class.getSimpleName()).m_("Vortecs Pro PIDs");
		aliasBundle.alias(YangChiaSourceFactory.class.getSimpleName()).m_("Yang-Chia PIDs");

		// Labels for connection and device settings, keyed by setting names; "millCityVersion" and
		// "version" carry the same text under different keys.
		aliasBundle.alias("roaster").m_("Machine");
		aliasBundle.alias("webservice").m_("Web service URL");
		aliasBundle.alias("host").m_("Hostname/IP address");
		aliasBundle.alias("hostOverride").m_("Hostname/IP address override");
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
		aliasBundle.alias("temperatureUnit").m_("Temperature unit");
		aliasBundle.alias("database").m_("Database");
		aliasBundle.alias("legacyPlc").m_("PLC with legacy software version (no floating point support)");
		aliasBundle.alias("storageFormat").m_("Storage format");
		aliasBundle.alias("storageFormatTemperature").m_("Storage format temperatures");
		aliasBundle.alias("storageFormatGas").m_("Storage format gas");
		aliasBundle.alias("beanTemperatureRegister").m_("Register bean temp.");	
		aliasBundle.alias("beanTemperatureSlave").m_("Slave Id bean temp.");	
		aliasBundle.alias("exhaustTemperatureRegister").m_("Register exhaust temp.");	
		aliasBundle.alias("exhaustTemperatureSlave").m_("Slave Id exhaust temp.");	
		aliasBundle.alias("burnerTemperatureRegister").m_("Register burner temp.");	
		aliasBundle.alias("gasRegister").m_("Register gas");	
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
		aliasBundle.alias("decimalCorrection").m_("Factor");
		aliasBundle.alias("phidgetHub").m_("Phidget hub");
		aliasBundle.alias("minPressure").m_("Pressure at 0% [Pa]");
		aliasBundle.alias("maxPressure").m_("Pressure at 100% [Pa]");
		aliasBundle.alias("minCurrent").m_("Current at 0% [mA]");
		aliasBundle.alias("maxCurrent").m_("Current at 100% [mA]");
		aliasBundle.alias("rtdWireSetup").m_("Wiring mode");
		aliasBundle.alias("hubPort").m_("Hub port");
		aliasBundle.alias("samplingInterval").m_("Sampling interval (seconds)");
		
		// Several shortcuts share one text: ADD and ARROW_UP both read as raising gas control by
		// 1%, SUBTRACT and ARROW_DOWN as lowering it, and F11 and CTRL_F11 both toggle full-screen
		// mode.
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
		
		aliasBundle.alias(RoastLabel.RoastLabelStyle.DEFAULT).m_("Detailed (up to 12 slots)");
		aliasBundle.alias(RoastLabel.RoastLabelStyle.CARD).m_("Card (up to 5 slots)");
		
		aliasBundle.alias(RoastLabel.QrCodePosition.TOP).m_("At the top");
		aliasBundle.alias(RoastLabel.QrCodePosition.BOTTOM).m_("At the bottom");
		aliasBundle.alias(RoastLabel.QrCodePosition.HIDDEN).m_("No QR-Code");
		
		aliasBundle.alias("time").m_("Time");
		
		aliasBundle.alias(MACHINE_NOT_CONNECTED).m_("The machine is not connected!");
		aliasBundle.alias(NO_MACHINE_ACCESS).m_("To roast, first select a machine");
		
		// Generic auto-start texts; the block below adds LoringPlcSourceFactory variants for three
		// of these keys, which m_(key, factoryClass) prefers when given that factory, while
		// AUTO_START_NOT_READY_MESSAGE has no variant and so falls back to the generic text there.
		aliasBundle.alias(AUTO_START_DESCRIPTION).m_("Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?");
		aliasBundle.alias(AUTO_START_CAPTION).m_("Machine event-based auto-start and end of roast");
		aliasBundle.alias(AUTO_START_READY_MESSAGE).m_("Auto-start ready");
		aliasBundle.alias(AUTO_START_NOT_READY_MESSAGE).m_("Auto-start not ready");
		
		//Own auto-start texts for LoringPlcSourceFactory
		aliasBundle.alias(AUTO_START_DESCRIPTION, LoringPlcSourceFactory.class).m_("The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.");
		aliasBundle.alias(AUTO_START_CAPTION, LoringPlcSourceFactory.class).m_("Auto-start roast when hopper is opened and stop when emission door is opened.");
		aliasBundle.alias(AUTO_START_READY_MESSAGE, LoringPlcSourceFactory.class).m_("Waiting for the hopper to be opened!");
		
		//Machine specific translations
		aliasBundle.alias("custom", ImfPlcV2SourceFactory.class).m_("Vortex");
		// In this block only ImfPlcV2SourceFactory gets variants of "custom" and "customControl";
		// any other factory passed to m_(key, factoryClass) receives the generic "Custom" texts
		// registered earlier.
		aliasBundle.alias("customControl", ImfPlcV2SourceFactory.class).m_("Vortex control");
		
		aliasBundle.alias(LiveGoalDisplayMode.MEET_THE_REFERENCE).m_("“Meet the reference” relative smart goal");
		aliasBundle.alias(LiveGoalDisplayMode.RANGE).m_("Absolute smart goal"); 
		aliasBundle.alias(LiveGoalDisplayMode.TARGET).m_("Reference parameter");
		
		// Check statuses display with texts that differ from their constant names, for example
		// MISSING shows as monitoring and PASSED as met.
		aliasBundle.alias(CheckResult.CheckStatus.FAILED).m_("Failed");
		aliasBundle.alias(CheckResult.CheckStatus.INVALID).m_("Unavailable");
		aliasBundle.alias(CheckResult.CheckStatus.MISSING).m_("Monitoring");
		aliasBundle.alias(CheckResult.CheckStatus.PASSED).m_("Met");
		
		// Publishing the wrapper only after every registration means m_ never sees a partly filled
		// alias bundle; an m_ call placed above this line would read a null _aliasBundle and fail
		// with a NullPointerException.
		_aliasBundle = aliasBundle;
		
		// Built last because it depends on m_; the three parts are looked up separately and joined
		// with a space and a blank line, so each sentence is translated on its own.
		AUTHORIZATION_FAILED_MESSAGE = Messages.m_("Error syncing data!") + " "
				+ Messages.m_("Authorization failed! Please try to login again.") + "\n\n"
				+ Messages.m_("Hint: Credentials are the same as for the Pelviria web platform.");
	}

	/**
	 * Returns the alias wrapper rather than the raw bundle, so callers see the registered texts as
	 * well as the loaded ones.
	 */
	public static ResourceBundle getBundle() {
		return _aliasBundle;
	}

	/**
	 * Loads the bundle named after the enum's fully qualified class name in the current default
	 * locale, not the Hong Kong-adjusted one used for the main bundle; unlike m_(Enum) it does not
	 * catch MissingResourceException, so an enum without its own bundle makes this call throw.
	 */
	public static ResourceBundle forEnum(Class<? extends Enum<?>> enumClass) {
		return ResourceBundle.getBundle(enumClass.getName());
	}

	/**
	 * Looks the key up in the alias bundle and returns the key itself when it is absent, so keys
	 * written as English sentences, like the three used for AUTHORIZATION_FAILED_MESSAGE, still
	 * read sensibly without a translation.
	 */
	public static String m_(String key) {
		if (_aliasBundle.containsKey(key)) {
			return _aliasBundle.getString(key);
		}

		// The guard skips the logging call altogether unless trace logging is enabled.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Missing key: {}", key);
		}
		
		return key;
	}

	/**
	 * Resolves an enum constant in three steps: e.name() in the enum's own bundle, then e.name()
	 * in the alias bundle, then e.toString(). Example: for MillCityVersion.VERSION2A with no enum
	 * bundle, step one throws and is caught, and step two finds the alias registered from its
	 * name().
	 */
	public static String m_(Enum<?> e) {
		// First look for an enum-specific bundle and then in general translations.
		try {
			// The bundle name comes from e.getClass(), which for a constant declared with its own
			// body is that constant's anonymous subclass rather than the enum type, so such a
			// constant searches a differently named bundle; the default locale at call time
			// applies.
			ResourceBundle enumBundle = ResourceBundle.getBundle(e.getClass().getName());
			if (enumBundle != null && enumBundle.containsKey(e.name())) {
				return enumBundle.getString(e.name());
			}
		}
		catch (MissingResourceException e1) {
			// No specific bundle for this enum class
		}

		// Reached both when the enum bundle is missing and when it exists but lacks this constant.
		if (_aliasBundle.containsKey(e.name())) {
			return _aliasBundle.getString(e.name());
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Missing key for enum: {}.{}", e.getClass().getSimpleName(), e.name());
		}
		
		// Falls back to toString(), not name(), so an enum that overrides toString shows that text
		// when no translation exists.
		return e.toString();
	}

	/**
	 * Factory-specific lookup. Example: key "custom" with ImfPlcV2SourceFactory builds
	 * "customImfPlcV2SourceFactory"; if the alias bundle contains that entry it wins, otherwise
	 * the plain "custom" lookup of m_(String) applies, including its fallback to the key.
	 */
	public static String m_(String key,
			Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		// The key and the simple class name are joined with no separator.
		String compoundKey = key + sourceFactoryClass.getSimpleName();
		if (_aliasBundle.containsKey(compoundKey)) {
			return _aliasBundle.getString(compoundKey);
		}

		return m_(key);
	}

	/**
	 * Formats the looked-up text with MessageFormat, so {0}, {1} and so on take the parameters in
	 * order and single quotes act as escapes; when the key is missing the key itself is the
	 * pattern, e.g. "Roast {0} of {1}" with 2 and 5 gives "Roast 2 of 5". A call with only a
	 * String, or a String and a factory class, picks the overloads above, since Java prefers
	 * non-varargs methods.
	 */
	public static String m_(String key, Object... parameters) {
		return MessageFormat.format(m_(key), parameters);
	}

	/**
	 * Plural lookup through gettext on the raw bundle, so aliases are not consulted: ngettext
	 * picks the singular or plural entry for num by the catalog's plural rule, then MessageFormat
	 * fills {0} with num. Example: keys "{0} roast" and "{0} roasts" with num 3 give "3 roasts"
	 * under the English rule.
	 */
	public static String p_(String singularKey, String pluralKey, int num) {
		String message = GettextResource.ngettext(_bundle, singularKey, pluralKey, num);
		// MessageFormat formats the number with the locale's number format, so large counts get
		// grouping separators, e.g. 1234 becomes "1,234" in an English locale.
		return MessageFormat.format(message, Integer.valueOf(num));
	}

	/**
	 * Context lookup: pgettext searches the raw bundle for the key under the given context, so one
	 * key can carry different translations per context; no alias and no MessageFormat step is
	 * applied.
	 */
	public static String c_(String context, String key) {
		return GettextResource.pgettext(_bundle, context, key);
	}

	private Messages() {
		// Only static.
	}

}
