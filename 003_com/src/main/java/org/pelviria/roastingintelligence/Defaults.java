package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.impl.*;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Application wide defaults and constants.
 */
public final class Defaults {

    /** Encoding of every file the program reads and writes. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static final Locale LOCALE_ARABIC = new Locale("ar");

    /** Default colours of the channels, in channel order. */
    public static final Color[] COLORS = {
            new Color(0xd62728), new Color(0x1f77b4), new Color(0x2ca02c), new Color(0xff7f0e),
            new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x17becf),
            new Color(0xbcbd22), new Color(0x7f7f7f) };

    public static final Color COLOR_COMMENTS = new Color(0x3c3c3c);
    public static final Color COLOR_DRYING = new Color(0xc8e6c9);
    public static final Color COLOR_MAILLARD = new Color(0xffe0b2);
    public static final Color COLOR_DEVELOPMENT = new Color(0xd7ccc8);

    /** Events and phases known to the program, sorted for binary search. */
    public static final String[] EVENTS = { "colorChange", "end", "firstCrack", "secondCrack", "turningPoint" };

    /** Events that may be marked automatically from the reference, sorted for binary search. */
    public static final String[] EVENTS_AUTO_MARK = { "colorChange", "firstCrack", "secondCrack" };

    /** Comment types that can be switched on and off; TEXT_COMMENT stands for comments without event. */
    public static final String[] ENABLED_EVENTS = { "TEXT_COMMENT", "airflow", "colorChange", "firstCrack", "gas", "secondCrack" };

    /** Links menu entries, relative to the web service URL; LINK_LABELS runs in step. */
    public static final String[] LINK_URLS = { "/r/dashboard", "/r/roast", "/r/lot", "/r/profile" };
    /**
     * Runs in step with LINK_URLS: entry i labels LINK_URLS[i], so both arrays need the same
     * length and order.
     */
    public static final String[] LINK_LABELS = { "Dashboard", "Roasts", "Green coffee", "Profiles" };

    /** Temperature change (Celsius) within 30 s that marks the start, i.e. the charge drop. */
    public static final BigDecimal TEMPERATURE_DROP_START = new BigDecimal("-5");
    /** Temperature change (Celsius) within 5 s that marks the end, i.e. the discharge drop. */
    public static final BigDecimal TEMPERATURE_DROP_END = new BigDecimal("-5");
    /** Temperature rise (Celsius) within 30 s after the start that marks the turning point. */
    public static final BigDecimal TEMPERATURE_RISE_TURNINGPOINT = new BigDecimal("1");
    /** Noise (Celsius) tolerated while searching a trend. */
    public static final BigDecimal LOCAL_EXTREMUM_THRESHOLD = new BigDecimal("0.5");

    public static final double MAX_RISE_RATE = 25d;
    public static final Integer[] RISE_RATES = { 30, 60 };
    public static final Smoothing ROR_SMOOTHING = Smoothing.STANDARD;
    public static final AppModel.TimerType TIMER_TYPE = AppModel.TimerType.DEVELOPMENT;
    public static final Unit ROAST_VALUE_UNIT = Unit.AGTRON_COMMERCIAL;

    /**
     * Offered in ascending order.
     */
    public static final Integer[] PRINT_FONT_SIZES = { 8, 9, 10, 11, 12, 14, 16 };

    /** Label section to roast field. */
    public static final Map<String, String> PRINT_LABEL_MAPPING = Map.of(
            "A", "lotName", "B.1", "lotIdTag", "B.2", "endDate", "B.3", "endWeight",
            "C", "profile", "D.1", "machine", "D.2", "worker", "D.3", "roastValue");

    /**
     * All measurement source factories. They are grouped (demo, sensors, generic devices,
     * machines) and SOURCE_FACTORY_GROUPS holds the index after the last factory of each group.
     */
    public static final Class<?>[] SOURCE_FACTORIES = {
            // demo
            DemoSourceFactory.class,
            DeviceSimulatorSourceFactory.class,
            // sensors
            TemperaturePhidgetSourceFactory.class,
            PhidgetTmp1101SourceFactory.class,
            PhidgetTmp1100SourceFactory.class,
            BridgePhidgetSourceFactory.class,
            PhidgetTmp1200SourceFactory.class,
            PressureSensorSourceFactory.class,
            PressureSensorPercentSourceFactory.class,
            Phidget1132SourceFactory.class,
            VoltageRatioSourceFactory.class,
            YoctopuceSourceFactory.class,
            // generic devices
            GenericModbusTcpSourceFactory.class,
            GenericModbusUdpSourceFactory.class,
            GenericModbusRtuSourceFactory.class,
            GenericSiemensS7SourceFactory.class,
            // machines
            ArcRoasterSourceFactory.class,
            AtillaSourceFactory.class,
            BellaTWSourceFactory.class,
            BertoSourceFactory.class,
            BescaAutoSourceFactory.class,
            BescaManualSourceFactory.class,
            BuhlerPlcSourceFactory.class,
            CaparaoSourceFactory.class,
            CarmomaqNetworkSourceFactory.class,
            CoffedNetworkSourceFactory.class,
            CoffedSerialSourceFactory.class,
            CoffeeTechNetworkSourceFactory.class,
            CoffeeTechSourceFactory.class,
            CoffeetoolPlcSourceFactory.class,
            CogenPlcSourceFactory.class,
            CogenPlcV2SourceFactory.class,
            ColorTrackLaserSourceFactory.class,
            DiedrichAutoSourceFactory.class,
            DiedrichGasAirflowSourceFactory.class,
            DongyiSourceFactory.class,
            DutchMasterSourceFactory.class,
            FabricaRoastersSourceFactory.class,
            GarantiSourceFactory.class,
            GiesenPlcSourceFactory.class,
            HBRoasterSourceFactory.class,
            ImfPlcSourceFactory.class,
            ImfPlcV2SourceFactory.class,
            IpXenakisPlcSourceFactory.class,
            JoperNetworkSourceFactory.class,
            KapokSourceFactory.class,
            KirschUndMausserPlcSourceFactory.class,
            KraffePlcSourceFactory.class,
            LillaPlcSourceFactory.class,
            LoringPlcSourceFactory.class,
            MillCitySourceFactory.class,
            NordicCoffeeSourceFactory.class,
            PetronciniSourceFactory.class,
            PrimoSourceFactory.class,
            AutonicsTk4sSourceFactory.class,
            ProbatPlcSourceFactory.class,
            ProbatSampleRoasterSourceFactory.class,
            RceSourceFactory.class,
            WatlowEzZoneSourceFactory.class,
            SantokerNetworkSourceFactory.class,
            SantokerSourceFactory.class,
            SchuilenburgPlcSourceFactory.class,
            SivetzPlcSourceFactory.class,
            ToperSourceFactory.class,
            TyphoonSourceFactory.class,
            VortecsProSourceFactory.class,
            YangChiaSourceFactory.class };

    /**
     * Each entry is the index after the last factory of a group. That gives demo 0–1, sensors
     * 2–11, generic devices 12–15, and machines from 16 to the end. Adding or removing a factory
     * in the first three groups means shifting the later numbers. This line must stay below
     * SOURCE_FACTORIES, as it reads its length.
     */
    public static final Integer[] SOURCE_FACTORY_GROUPS = { 2, 12, 16, SOURCE_FACTORIES.length };

    private Defaults() {
    }
}
