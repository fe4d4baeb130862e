/*
 * Holds every user setting as a plain field with a default, and Jackson reads and writes it
 * through the getters and setters. A few getters derive values instead of storing them: getUnit
 * and getPreferredUnit pick the weight unit or the first compatible preferred unit, and
 * getMaxRoastingTime scales the chart time to milliseconds. These derived getters carry
 * @JsonIgnore so they are never written. Source configurations are written by the nested
 * SourceConfigurationSerializer and read by SourceParameterDeserializer under the JSON name
 * "sources". merge puts stored source values onto a factory's parameters, and applyChannelChecks
 * detaches channels and drops states whose factory is not in Defaults.SOURCE_FACTORIES.
 */
package com.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Smoothing;
import org.pelviria.roastingintelligence.util.json.SourceParameterDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's preferences. The machine part (selected machine, source configurations, channels
 * and control states) is stored in machine.json, everything else in preferences.json; the
 * filter "preferences" selects the part when writing.
 */
@JsonFilter("preferences")
public class Preferences {

    /**
     * Only applyChannelChecks logs, with one warning for each channel it detaches.
     */
    private static final Logger logger = LoggerFactory.getLogger(Preferences.class);

    private Long selectedMachineId;
    private Locale locale;

    // units
    private List<Unit> preferredUnits = new ArrayList<>(List.of(Unit.CELSIUS, Unit.PASCAL));
    /**
     * getUnit checks this before the preferred units, so any unit compatible with it is shown in
     * this unit and not in a preferred one.
     */
    private Unit weightUnit = Unit.KG;
    private Unit roastValueUnit = Defaults.ROAST_VALUE_UNIT;
    /**
     * Starts at the same default as roastValueUnit but is set on its own.
     */
    private Unit roastValue2Unit = Defaults.ROAST_VALUE_UNIT;

    // chart
    private double minTemp = 45d;
    /**
     * Together with minTemp's default of 45, this gives the chart a default temperature range of
     * 45 to 275.
     */
    private double maxTemp = 275d;
    private double minRiseRate = 0d;
    private double maxRiseRate = Defaults.MAX_RISE_RATE;
    /**
     * Seconds: the default 1020 gives a 17-minute axis, and through getMaxRoastingTime it becomes
     * 1,020,000 ms.
     */
    private long time = 1020L;
    private Smoothing rorSmoothing = Defaults.ROR_SMOOTHING;
    /**
     * The default of 60 seconds gives the rise per minute.
     */
    private int ror = 60;
    private boolean referenceCommentHistoryHidden = true;
    private int gasCurveAsCommentsThreshold = -1;
    private boolean commentingByTemp = true;
    private boolean eventAutoMarking;
    /**
     * Each of the three event arrays gets its own clone, so changing one in place changes neither
     * the others nor Defaults.ENABLED_EVENTS.
     */
    private String[] enabledEventsPopup = Defaults.ENABLED_EVENTS.clone();
    private String[] enabledEventsSidebar = Defaults.ENABLED_EVENTS.clone();
    private String[] enabledEventsChart = Defaults.ENABLED_EVENTS.clone();
    /**
     * An insertion-ordered set, so an event added twice keeps one entry; empty means no comment
     * type is pre-filled.
     */
    private Set<String> preFills = new LinkedHashSet<>();

    // interface
    private AppModel.TimerType timerType = Defaults.TIMER_TYPE;
    private boolean stopRoastingConfirmationEnabled = true;
    private boolean sliderControlButtonsOnTop;
    private boolean condensedChannelStatus;
    private boolean automaticallyReplaceLotEnabled;
    private boolean betweenBatchProtocolEnabled = true;
    private int maxRoastCount = 20;
    /**
     * Has no default and stays null until set, so readers of getChannelOrder must treat null as no
     * user order.
     */
    private String[] channelOrder;

    // smart features and alarms
    private boolean curvePredictionEnabled = true;
    /**
     * Starts at 0, which per its getter means no prediction requests until the server sets an
     * interval.
     */
    private int curvePredictionRequestInterval;
    private boolean firstCrackPredictionEnabled = true;
    private boolean flickPredictionEnabled = true;
    private boolean smartGoalsAndReferencesEnabled = true;
    private boolean hideLiveGoalCurrentValueEnabled;
    private boolean hideGoalStatisticsEnabled;
    private boolean soundAlarmOnEventsEnabled;
    private int alarmsSoundRepetitions = 1;
    private double alarmsSoundVolume = 0.7d;
    private boolean alarmsToastNotificationEnabled = true;
    private boolean replayEnabled = true;
    private int resetGasThreshold = -1;
    private boolean autoDetectionEnabled = true;
    private boolean autoStartEnabled;
    /**
     * Both thresholds are read from Defaults once, at construction, and converted to double; later
     * changes to these fields leave Defaults untouched.
     */
    private double startThreshold = Defaults.TEMPERATURE_DROP_START.doubleValue();
    private double endThreshold = Defaults.TEMPERATURE_DROP_END.doubleValue();
    private boolean timeLapseEnabled;

    // printing
    private Integer printFontSize = 10;
    private RoastLabel.QrCodePosition printQrCodePosition = RoastLabel.QrCodePosition.BOTTOM;
    private String printLabelStyle = "DEFAULT";
    private boolean printTitleVisible = true;
    private String printDateFormatter;
    /**
     * Copied from Defaults.PRINT_LABEL_MAPPING so that editing the user's mapping leaves the
     * shared default intact; the setter copies for the same reason.
     */
    private Map<String, String> printLabelMapping = new LinkedHashMap<>(Defaults.PRINT_LABEL_MAPPING);

    // machine
    private Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
    /**
     * The setters replace both lists with copies, and applyChannelChecks changes them in place, so
     * they must stay mutable.
     */
    private List<Channel> channels = new ArrayList<>();
    private List<ControlStateConfiguration> states = new ArrayList<>();

    public Long getSelectedMachineId() {
        return selectedMachineId;
    }

    public void setSelectedMachineId(Long selectedMachineId) {
        this.selectedMachineId = selectedMachineId;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    // units

    /** The preferred unit of each kind that has a choice (temperature and pressure). */
    public List<Unit> getPreferredUnits() {
        // Returns the live list, so a caller's changes alter these preferences; setPreferredUnit
        // relies on the list being mutable.
        return preferredUnits;
    }

    public void setPreferredUnits(List<Unit> preferredUnits) {
        // Copied into an ArrayList because setPreferredUnit later removes and adds entries, which
        // an immutable list such as one from List.of would reject.
        this.preferredUnits = new ArrayList<>(preferredUnits);
    }

    /**
     * @return the preferred unit of the same kind as the given unit, or the unit itself if there
     *         is no preference for its kind
     */
    public Unit getPreferredUnit(Unit unit) {
        // Takes the first compatible unit in list order; a null unit matches nothing, so null is
        // returned. With the defaults [CELSIUS, PASCAL], a unit compatible with CELSIUS returns
        // CELSIUS, and a unit compatible with neither comes back unchanged.
        return preferredUnits.stream().filter(u -> unit != null && u.isCompatible(unit)).findFirst().orElse(unit);
    }

    /** Replaces the preferred unit of the given unit's kind. */
    public void setPreferredUnit(Unit unit) {
        // Removing every compatible entry first leaves at most one unit of this kind; the new unit
        // is appended at the end, so the list order can change.
        preferredUnits.removeIf(u -> u.isCompatible(unit));
        preferredUnits.add(unit);
    }

    /**
     * @return the unit in which values of the given unit are shown: the weight unit for weights,
     *         else the preferred unit of its kind
     */
    public Unit getUnit(Unit unit) {
        // A null unit or a null weightUnit skips the weight check, and getPreferredUnit then
        // decides, returning null for a null unit.
        if (unit != null && weightUnit != null && weightUnit.isCompatible(unit)) {
            return weightUnit;
        }
        return getPreferredUnit(unit);
    }

    @JsonIgnore
    public Unit getTemperatureUnit() {
        // Derived from preferredUnits, so @JsonIgnore keeps it from being written as a separate
        // property; the same holds for getPressureUnit.
        return getPreferredUnit(Unit.CELSIUS);
    }

    @JsonIgnore
    public Unit getPressureUnit() {
        return getPreferredUnit(Unit.PASCAL);
    }

    public Unit getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(Unit weightUnit) {
        this.weightUnit = weightUnit;
    }

    public Unit getRoastValueUnit() {
        return roastValueUnit;
    }

    public void setRoastValueUnit(Unit roastValueUnit) {
        this.roastValueUnit = roastValueUnit;
    }

    public Unit getRoastValue2Unit() {
        return roastValue2Unit;
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        this.roastValue2Unit = roastValue2Unit;
    }

    // chart

    public double getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(double minTemp) {
        this.minTemp = minTemp;
    }

    public double getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(double maxTemp) {
        this.maxTemp = maxTemp;
    }

    public double getMinRiseRate() {
        return minRiseRate;
    }

    public void setMinRiseRate(double minRiseRate) {
        this.minRiseRate = minRiseRate;
    }

    public double getMaxRiseRate() {
        return maxRiseRate;
    }

    public void setMaxRiseRate(double maxRiseRate) {
        this.maxRiseRate = maxRiseRate;
    }

    /** The length of the chart's time axis in seconds. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The set roasting time in milliseconds: the length of the chart's time axis. */
    @JsonIgnore
    public int getMaxRoastingTime() {
        // Widens to long before multiplying, then narrows to int: the default 1020 s gives
        // 1,020,000 ms.
        return (int) (time * 1000L);
    }

    public Smoothing getRorSmoothing() {
        return rorSmoothing;
    }

    public void setRorSmoothing(Smoothing rorSmoothing) {
        this.rorSmoothing = rorSmoothing;
    }

    /** The rate of rise interval in seconds (e.g. degrees per 60 s). */
    public int getRor() {
        return ror;
    }

    public void setRor(int ror) {
        this.ror = ror;
    }

    public boolean isReferenceCommentHistoryHidden() {
        return referenceCommentHistoryHidden;
    }

    public void setReferenceCommentHistoryHidden(boolean referenceCommentHistoryHidden) {
        this.referenceCommentHistoryHidden = referenceCommentHistoryHidden;
    }

    public int getGasCurveAsCommentsThreshold() {
        return gasCurveAsCommentsThreshold;
    }

    public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
        this.gasCurveAsCommentsThreshold = gasCurveAsCommentsThreshold;
    }

    public boolean isCommentingByTemp() {
        return commentingByTemp;
    }

    public void setCommentingByTemp(boolean commentingByTemp) {
        this.commentingByTemp = commentingByTemp;
    }

    public boolean isEventAutoMarking() {
        return eventAutoMarking;
    }

    public void setEventAutoMarking(boolean eventAutoMarking) {
        this.eventAutoMarking = eventAutoMarking;
    }

    public String[] getEnabledEventsPopup() {
        return enabledEventsPopup;
    }

    public void setEnabledEventsPopup(String[] enabledEventsPopup) {
        this.enabledEventsPopup = enabledEventsPopup;
    }

    public String[] getEnabledEventsSidebar() {
        return enabledEventsSidebar;
    }

    public void setEnabledEventsSidebar(String[] enabledEventsSidebar) {
        this.enabledEventsSidebar = enabledEventsSidebar;
    }

    public String[] getEnabledEventsChart() {
        return enabledEventsChart;
    }

    public void setEnabledEventsChart(String[] enabledEventsChart) {
        this.enabledEventsChart = enabledEventsChart;
    }

    /** The comment types ("gas", "airflow") whose last value is pre-filled in the comment popup. */
    public Set<String> getPreFills() {
        return preFills;
    }

    public void setPreFills(String[] preFills) {
        // Replaces the whole set; duplicates in the array collapse to one entry, and the order
        // follows the array. List.of throws NullPointerException if the array or any entry in it
        // is null.
        this.preFills = new LinkedHashSet<>(List.of(preFills));
    }

    public boolean isPreFillEnabled(String event) {
        // An exact, case-sensitive match against the stored set.
        return preFills.contains(event);
    }

    public void setPreFill(String event, boolean enabled) {
        if (enabled) {
            // Adding an event already present, or removing one that is absent, leaves the set
            // unchanged.
            preFills.add(event);
        } else {
            preFills.remove(event);
        }
    }

    // interface

    public AppModel.TimerType getTimerType() {
        return timerType;
    }

    public void setTimerType(AppModel.TimerType timerType) {
        this.timerType = timerType;
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopRoastingConfirmationEnabled;
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        this.stopRoastingConfirmationEnabled = stopRoastingConfirmationEnabled;
    }

    public boolean isSliderControlButtonsOnTop() {
        return sliderControlButtonsOnTop;
    }

    public void setSliderControlButtonsOnTop(boolean sliderControlButtonsOnTop) {
        this.sliderControlButtonsOnTop = sliderControlButtonsOnTop;
    }

    public boolean isCondensedChannelStatus() {
        return condensedChannelStatus;
    }

    public void setCondensedChannelStatus(boolean condensedChannelStatus) {
        this.condensedChannelStatus = condensedChannelStatus;
    }

    public boolean isAutomaticallyReplaceLotEnabled() {
        return automaticallyReplaceLotEnabled;
    }

    public void setAutomaticallyReplaceLotEnabled(boolean automaticallyReplaceLotEnabled) {
        this.automaticallyReplaceLotEnabled = automaticallyReplaceLotEnabled;
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchProtocolEnabled;
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        this.betweenBatchProtocolEnabled = betweenBatchProtocolEnabled;
    }

    /** The number of recent roasts listed in production. */
    public int getMaxRoastCount() {
        return maxRoastCount;
    }

    public void setMaxRoastCount(int maxRoastCount) {
        this.maxRoastCount = maxRoastCount;
    }

    /** The user's order of the channels by name. */
    public String[] getChannelOrder() {
        // Returns the stored array itself, or null when no order was set.
        return channelOrder;
    }

    public void setChannelOrder(String[] channelOrder) {
        this.channelOrder = channelOrder;
    }

    // smart features and alarms

    public boolean isCurvePredictionEnabled() {
        return curvePredictionEnabled;
    }

    public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
        this.curvePredictionEnabled = curvePredictionEnabled;
    }

    /** Seconds between curve prediction requests, as set by the server; 0 means none. */
    public int getCurvePredictionRequestInterval() {
        return curvePredictionRequestInterval;
    }

    public void setCurvePredictionRequestInterval(int curvePredictionRequestInterval) {
        this.curvePredictionRequestInterval = curvePredictionRequestInterval;
    }

    public boolean isFirstCrackPredictionEnabled() {
        return firstCrackPredictionEnabled;
    }

    public void setFirstCrackPredictionEnabled(boolean firstCrackPredictionEnabled) {
        this.firstCrackPredictionEnabled = firstCrackPredictionEnabled;
    }

    public boolean isFlickPredictionEnabled() {
        return flickPredictionEnabled;
    }

    public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
        this.flickPredictionEnabled = flickPredictionEnabled;
    }

    public boolean isSmartGoalsAndReferencesEnabled() {
        return smartGoalsAndReferencesEnabled;
    }

    public void setSmartGoalsAndReferencesEnabled(boolean smartGoalsAndReferencesEnabled) {
        this.smartGoalsAndReferencesEnabled = smartGoalsAndReferencesEnabled;
    }

    public boolean isHideLiveGoalCurrentValueEnabled() {
        return hideLiveGoalCurrentValueEnabled;
    }

    public void setHideLiveGoalCurrentValueEnabled(boolean hideLiveGoalCurrentValueEnabled) {
        this.hideLiveGoalCurrentValueEnabled = hideLiveGoalCurrentValueEnabled;
    }

    public boolean isHideGoalStatisticsEnabled() {
        return hideGoalStatisticsEnabled;
    }

    public void setHideGoalStatisticsEnabled(boolean hideGoalStatisticsEnabled) {
        this.hideGoalStatisticsEnabled = hideGoalStatisticsEnabled;
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return soundAlarmOnEventsEnabled;
    }

    public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
        this.soundAlarmOnEventsEnabled = soundAlarmOnEventsEnabled;
    }

    public int getAlarmsSoundRepetitions() {
        return alarmsSoundRepetitions;
    }

    public void setAlarmsSoundRepetitions(int alarmsSoundRepetitions) {
        this.alarmsSoundRepetitions = alarmsSoundRepetitions;
    }

    public double getAlarmsSoundVolume() {
        return alarmsSoundVolume;
    }

    public void setAlarmsSoundVolume(double alarmsSoundVolume) {
        this.alarmsSoundVolume = alarmsSoundVolume;
    }

    public boolean isAlarmsToastNotificationEnabled() {
        return alarmsToastNotificationEnabled;
    }

    public void setAlarmsToastNotificationEnabled(boolean alarmsToastNotificationEnabled) {
        this.alarmsToastNotificationEnabled = alarmsToastNotificationEnabled;
    }

    public boolean isReplayEnabled() {
        return replayEnabled;
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabled = replayEnabled;
    }

    /** Seconds after the end of a replay at which the gas is reset; -1 for never. */
    public int getResetGasThreshold() {
        return resetGasThreshold;
    }

    public void setResetGasThreshold(int resetGasThreshold) {
        this.resetGasThreshold = resetGasThreshold;
    }

    public boolean isAutoDetectionEnabled() {
        return autoDetectionEnabled;
    }

    public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
        this.autoDetectionEnabled = autoDetectionEnabled;
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        this.autoStartEnabled = autoStartEnabled;
    }

    /** The temperature change (negative, in the temperature unit) that marks the start. */
    public double getStartThreshold() {
        return startThreshold;
    }

    public void setStartThreshold(double startThreshold) {
        this.startThreshold = startThreshold;
    }

    /** The temperature change (negative, in the temperature unit) that marks the end. */
    public double getEndThreshold() {
        return endThreshold;
    }

    public void setEndThreshold(double endThreshold) {
        this.endThreshold = endThreshold;
    }

    public boolean isTimeLapseEnabled() {
        return timeLapseEnabled;
    }

    public void setTimeLapseEnabled(boolean timeLapseEnabled) {
        this.timeLapseEnabled = timeLapseEnabled;
    }

    // printing

    public Integer getPrintFontSize() {
        return printFontSize;
    }

    public void setPrintFontSize(Integer printFontSize) {
        this.printFontSize = printFontSize;
    }

    public RoastLabel.QrCodePosition getPrintQrCodePosition() {
        return printQrCodePosition;
    }

    public void setPrintQrCodePosition(RoastLabel.QrCodePosition printQrCodePosition) {
        this.printQrCodePosition = printQrCodePosition;
    }

    public String getPrintLabelStyle() {
        return printLabelStyle;
    }

    public void setPrintLabelStyle(String printLabelStyle) {
        this.printLabelStyle = printLabelStyle;
    }

    public boolean isPrintTitleVisible() {
        return printTitleVisible;
    }

    public void setPrintTitleVisible(boolean printTitleVisible) {
        this.printTitleVisible = printTitleVisible;
    }

    /** The date pattern of printed labels, or null for the default. */
    public String getPrintDateFormatter() {
        return printDateFormatter;
    }

    public void setPrintDateFormatter(String printDateFormatter) {
        this.printDateFormatter = printDateFormatter;
    }

    /** Label section to roast field, see {@link Defaults#PRINT_LABEL_MAPPING}. */
    public Map<String, String> getPrintLabelMapping() {
        return printLabelMapping;
    }

    public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
        this.printLabelMapping = new LinkedHashMap<>(printLabelMapping);
    }

    // machine

    /** The parameters of the used source factories, by the factory's simple class name. */
    @JsonProperty("sources")
    @JsonSerialize(using = SourceConfigurationSerializer.class)
    public Map<String, Set<SourceParameter>> getSourceConfigurations() {
        // Written by SourceConfigurationSerializer under "sources", the same name the setter
        // reads, so a stored file reads back the way it was written.
        return sourceConfigurations;
    }

    /**
     * Read by SourceParameterDeserializer from the "sources" object the getter writes; the map is
     * stored as given, not copied.
     */
    @JsonProperty("sources")
    @JsonDeserialize(using = SourceParameterDeserializer.class)
    public void setSourceConfigurations(Map<String, Set<SourceParameter>> sourceConfigurations) {
        this.sourceConfigurations = sourceConfigurations;
    }

    /**
     * The parameters of a source factory with the stored values applied. Stored parameters the
     * factory no longer has are dropped.
     */
    public Set<SourceParameter> merge(MeasurementSourceFactory sourceFactory) {
        // Starts from the factory's own parameters, so parameters with no stored counterpart keep
        // the factory's values and only matching names are changed.
        Set<SourceParameter> parameters = sourceFactory.getParameters();
        // Stored sets are keyed by the factory's simple class name; with no entry, the factory's
        // parameters come back as they are.
        Set<SourceParameter> stored = sourceConfigurations.get(sourceFactory.getClass().getSimpleName());
        if (stored != null) {
            for (SourceParameter parameter : parameters) {
                // Matching is by name, and if several stored entries share a name, the first in
                // the set's iteration order wins. Stored names that match no factory parameter are
                // never looked at, which is how they get dropped.
                stored.stream().filter(p -> p.getName().equals(parameter.getName())).findFirst()
                        .ifPresent(p -> parameter.setValue(p.getValue()));
            }
        }
        // These are the objects getParameters returned, now holding the stored values.
        return parameters;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(Collection<Channel> channels) {
        // Copies any Collection into an ArrayList, so this class and its callers get a mutable,
        // indexed list.
        this.channels = new ArrayList<>(channels);
    }

    public List<ControlStateConfiguration> getStates() {
        return states;
    }

    public void setStates(Collection<ControlStateConfiguration> states) {
        // Copied into an ArrayList because applyChannelChecks calls removeIf on it.
        this.states = new ArrayList<>(states);
    }

    /**
     * Detaches channels and drops control states whose source factory is not one of the
     * program's factories, e.g. when a machine configuration names a retired device.
     */
    public void applyChannelChecks() {
        for (Channel channel : channels) {
            // A channel with no source factory is left alone. A channel whose factory is missing
            // from Defaults.SOURCE_FACTORIES is kept but detached by setting its factory to null,
            // so the user's channel list survives.
            if (channel.getSourceFactory() != null && !ArrayUtils.contains(Defaults.SOURCE_FACTORIES, channel.getSourceFactory())) {
                logger.warn("Disabling channel {}: unknown source factory {}", channel.getName(), channel.getSourceFactory().getName());
                channel.setSourceFactory(null);
            }
        }
        // Unlike channels, states are removed outright, and so is any entry whose state is null;
        // ArrayUtils.contains compares with equals.
        states.removeIf(s -> s.getState() == null || !ArrayUtils.contains(Defaults.SOURCE_FACTORIES, s.getState().getSourceFactory()));
    }

    /**
     * Writes the source configurations as <code>{"FactoryName" : {"parameter" : "value"}}</code>,
     * the form {@link SourceParameterDeserializer} reads.
     */
    public static class SourceConfigurationSerializer extends JsonSerializer<Map<String, Set<SourceParameter>>> {
        @Override
        public void serialize(Map<String, Set<SourceParameter>> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // The outer object holds one nested object per factory name, and each nested object
            // maps parameter names to string values in the set's iteration order.
            gen.writeStartObject();
            for (Map.Entry<String, Set<SourceParameter>> entry : value.entrySet()) {
                gen.writeObjectFieldStart(entry.getKey());
                for (SourceParameter parameter : entry.getValue()) {
                    // Only the name and value are stored; on reading, merge takes every other
                    // parameter detail from the factory.
                    gen.writeStringField(parameter.getName(), parameter.getValue());
                }
                gen.writeEndObject();
            }
            gen.writeEndObject();
        }
    }
}
