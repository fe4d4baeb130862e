package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.util.ChannelComparator;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;

/**
 * The state of the application: the login, the preferences, the synced data, the selections of
 * the user and the current between batch recording. Listeners are told about changed settings
 * and, once the model is activated, about data from the server.
 */
public class AppModel {

    /** How the start of a roast is found. */
    public enum AutoStartMode {
        /** The user starts the roast. */
        MANUAL,
        /** The start is detected from the bean temperature drop. */
        AUTO_DETECTION,
        /** The machine reports the start (a source factory supporting auto start). */
        MACHINE_EVENT
    }

    /** The second timer of the roast view. */
    public enum TimerType {
        NONE, DEVELOPMENT, MODULATION
    }

    /** Hints that have been shown and closed; START and CHART are those of earlier versions. */
    public enum Hint {
        START, CHART, COMMENTS
    }

    /** The key of comments without event in the enabled events of the preferences. */
    private static final String TEXT_COMMENT = "TEXT_COMMENT";

    private final Version version;
    private FileSystemConfiguration.Directories directories;
    private URI uri;
    /**
     * -1 until a sync has succeeded.
     */
    private long syncTime = -1;
    private Date loginThresholdDate;

    // login
    private String user;
    private String userName;
    private String refreshToken;
    private String clientId;
    private long score;
    private long count;
    private boolean rememberMe;

    /**
     * Preferences and data are replaced as a whole. Volatile makes a new instance visible to other
     * threads at once.
     */
    private volatile Preferences preferences = new Preferences();
    private volatile Data data = new Data();
    private final EnumSet<Hint> hints = EnumSet.noneOf(Hint.class);
    private final Set<MeasurementSourceFactory> unconnectedConnectors = new LinkedHashSet<>();

    // selections
    private String selectedRoastingPerson;
    private Long selectedProfileId;
    private Long currentScheduledId;
    private AutoStartMode autoStartMode = AutoStartMode.MANUAL;
    private Class<? extends MeasurementSourceFactory> autoStartSourceFactory;

    // production
    private volatile Map<Long, Scheduled> scheduledRoasts = new LinkedHashMap<>();
    /**
     * Copy-on-write, so the list can be iterated while roasts are added without
     * ConcurrentModificationException.
     */
    private volatile List<Roast> recentRoasts = new CopyOnWriteArrayList<>();
    private volatile Collection<WorkerTask> tasks = new ArrayList<>();
    private RoastPersister roastPersister;

    // between batch protocol
    private volatile BetweenBatchModel betweenBatchModel;
    private volatile UnsavedBetweenBatchLog betweenBatchLog;

    private boolean restartRequired;
    private boolean demoMode;
    private volatile boolean active;

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private final List<SettingsListener> settingsListeners = new CopyOnWriteArrayList<>();
    private final List<CsarDataListener> csarDataListeners = new CopyOnWriteArrayList<>();

    public AppModel(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }

    public FileSystemConfiguration.Directories getDirectories() {
        return directories;
    }

    public void setDirectories(FileSystemConfiguration.Directories directories) {
        this.directories = directories;
    }

    /** The web service URL. */
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /** The start time of the last successful data sync, -1 or 0 for none. */
    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public Date getLoginThresholdDate() {
        return loginThresholdDate;
    }

    public void setLoginThresholdDate(Date loginThresholdDate) {
        this.loginThresholdDate = loginThresholdDate;
    }

    // login

    /** The full name of the logged in user. */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** The account name (e-mail) of the logged in user. */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The user id is the account name.
     */
    public String getUserId() {
        return userName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * A blank token counts as not set.
     */
    public boolean isTokenSet() {
        return StringUtils.isNotBlank(refreshToken);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /** The time of the last online login. */
    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    /** The number of offline starts since the last online login. */
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    // preferences and data

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public EnumSet<Hint> getHints() {
        return hints;
    }

    /** Source factories that are configured but deliver no channel. */
    public Set<MeasurementSourceFactory> getUnconnectedConnectors() {
        return unconnectedConnectors;
    }

    /**
     * Puts the given channel names first in the channel order and keeps the other known names
     * after them.
     */
    public void mergeChannelOrder(String[] channelOrder) {
        // The set keeps only the first position of each name. The given names come first, followed
        // by the old names not among them, in their old order. For example, given [BT, ET] and old
        // [ET, AIR, BT], the result is [BT, ET, AIR].
        Set<String> merged = new LinkedHashSet<>();
        if (channelOrder != null) {
            merged.addAll(List.of(channelOrder));
        }
        if (preferences.getChannelOrder() != null) {
            merged.addAll(List.of(preferences.getChannelOrder()));
        }
        preferences.setChannelOrder(merged.toArray(new String[0]));
    }

    public Channel getChannel(String name) {
        // Returns the first channel with that name, or null if there is none.
        return preferences.getChannels().stream().filter(c -> Objects.equals(name, c.getName())).findFirst().orElse(null);
    }

    public boolean isChannelActive(String name) {
        Channel channel = getChannel(name);
        return channel != null && channel.isActive();
    }

    /** The channels delivered by a source, in the user's channel order. */
    public List<Channel> getActiveChannels() {
        // Only active channels are returned. Channels missing from the order keep their preference
        // order behind the listed ones, since sorting an ordered stream is stable.
        return preferences.getChannels().stream().filter(Channel::isActive)
                .sorted(new ChannelComparator(preferences.getChannelOrder())).collect(Collectors.toList());
    }

    public List<Channel> getVisibleChannels(Channel.Visibility visibility) {
        return getActiveChannels().stream().filter(c -> c.isVisible(visibility)).collect(Collectors.toList());
    }

    public Set<Channel> getChannelsBySource(Class<? extends MeasurementSourceFactory> sourceFactory) {
        // The source factory must not be null.
        return preferences.getChannels().stream().filter(c -> sourceFactory.equals(c.getSourceFactory()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<ControlState> getStatesBySource(Class<? extends MeasurementSourceFactory> sourceFactory) {
        // Configurations without a state are skipped.
        return preferences.getStates().stream().map(ControlStateConfiguration::getState)
                .filter(s -> s != null && sourceFactory.equals(s.getSourceFactory()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public List<ControlState> getEnabledStates() {
        // May contain null if an enabled configuration has no state.
        return preferences.getStates().stream().filter(ControlStateConfiguration::isEnabled)
                .map(ControlStateConfiguration::getState).collect(Collectors.toList());
    }

    /**
     * Comments without event and comments of events that cannot be switched off are always
     * shown; the others when enabled for the chart.
     */
    public boolean isCommentEnabledInChart(RoastingComment comment) {
        return isCommentEnabled(comment, preferences.getEnabledEventsChart());
    }

    public boolean isCommentEnabledInSidebar(RoastingComment comment) {
        return isCommentEnabled(comment, preferences.getEnabledEventsSidebar());
    }

    private static boolean isCommentEnabled(RoastingComment comment, String[] enabledEvents) {
        // Comments without an event are looked up under TEXT_COMMENT.
        String key = comment.getEvent() != null ? comment.getEvent() : TEXT_COMMENT;
        // A key not listed in Defaults.ENABLED_EVENTS is always shown. A listed one is shown only
        // if it is in enabledEvents, so a null array hides all of them.
        return !ArrayUtils.contains(Defaults.ENABLED_EVENTS, key) || ArrayUtils.contains(enabledEvents, key);
    }

    // roast detection

    /** The start threshold of the preferences (in the temperature unit) in the given unit. */
    public double getStartThreshold(Unit unit) {
        // Thresholds are differences, so they are converted relatively: 10 Celsius becomes 18
        // Fahrenheit, not 50.
        return toUnit(BigDecimal.valueOf(preferences.getStartThreshold()), preferences.getTemperatureUnit(), unit);
    }

    public double getEndThreshold(Unit unit) {
        return toUnit(BigDecimal.valueOf(preferences.getEndThreshold()), preferences.getTemperatureUnit(), unit);
    }

    public double getTurningPointThreshold(Unit unit) {
        // The default rise is given in Celsius, whatever the preference unit is.
        return toUnit(Defaults.TEMPERATURE_RISE_TURNINGPOINT, Unit.CELSIUS, unit);
    }

    private static double toUnit(BigDecimal difference, Unit from, Unit to) {
        // A null or incompatible target unit gets the value unconverted.
        return to != null && to.isCompatible(from) ? to.fromRelative(difference, from).doubleValue() : difference.doubleValue();
    }

    public AutoStartMode getAutoStartMode() {
        return autoStartMode;
    }

    /** The source factory that reports the start in MACHINE_EVENT mode. */
    public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
        return autoStartSourceFactory;
    }

    /**
     * Sets the auto start mode from the preferences: the machine reports the start if auto start
     * is enabled and a used source factory supports it, else the start is detected if auto
     * detection is enabled.
     */
    public void updateAutoStartMode() {
        // Reset first, so a disabled auto start, or one with no supporting factory, leaves it
        // null.
        autoStartSourceFactory = null;
        if (preferences.isAutoStartEnabled()) {
            // Candidates are the factories of the active channels in channel order, then those of
            // the enabled states. Each is tried once, and the first that supports auto start wins.
            autoStartSourceFactory = Stream.concat(getActiveChannels().stream().map(Channel::getSourceFactory),
                            getEnabledStates().stream().filter(Objects::nonNull).map(ControlState::getSourceFactory))
                    .filter(Objects::nonNull).distinct()
                    .filter(c -> {
                        // Factories without an instance are skipped.
                        MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(c);
                        return factory != null && factory.supportsAutoStart(preferences.merge(factory));
                    })
                    .findFirst().orElse(null);
        }
        // A machine-reported start takes precedence over auto detection.
        if (autoStartSourceFactory != null) {
            autoStartMode = AutoStartMode.MACHINE_EVENT;
        } else {
            autoStartMode = preferences.isAutoDetectionEnabled() ? AutoStartMode.AUTO_DETECTION : AutoStartMode.MANUAL;
        }
    }

    // selections

    public Machine getSelectedMachine() {
        Long machineId = preferences.getSelectedMachineId();
        // An id missing from the synced machines gives null.
        return machineId != null ? data.getMachines().get(machineId) : null;
    }

    public void setSelectedMachine(Machine machine) {
        preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
    }

    /** The selected roasting person, or null for the logged in user. */
    public String getSelectedRoastingPerson() {
        return selectedRoastingPerson;
    }

    public void setSelectedRoastingPerson(String selectedRoastingPerson) {
        this.selectedRoastingPerson = selectedRoastingPerson;
    }

    /** The worker recorded in a roast: the selected roasting person or the user's account. */
    public String getWorker() {
        // Falls back to the account name, whereas getUserInfo falls back to the full name first.
        return selectedRoastingPerson != null ? selectedRoastingPerson : userName;
    }

    /** The name shown for the roasting person: the selected person or the user's full name. */
    public String getUserInfo() {
        return selectedRoastingPerson != null ? selectedRoastingPerson : (user != null ? user : userName);
    }

    public Long getSelectedProfileId() {
        return selectedProfileId;
    }

    public void setSelectedProfileId(Long selectedProfileId) {
        this.selectedProfileId = selectedProfileId;
    }

    public Profile getSelectedProfile() {
        return selectedProfileId != null ? data.getProfiles().get(selectedProfileId) : null;
    }

    public void setSelectedProfile(Profile profile) {
        selectedProfileId = profile != null ? profile.getId() : null;
    }

    /** The reference roast of the selected profile. */
    public Roast getCurrentReference() {
        return selectedProfileId != null ? data.getReferences().get(selectedProfileId) : null;
    }

    /** Replay needs a reference roast of the profile. */
    public boolean isReplayAvailable(Profile profile) {
        // A profile without a reference roast has nothing to replay.
        return profile != null && data.getReferences().get(profile.getId()) != null;
    }

    /** The roaster capacity in the weight unit, or null if unknown. */
    public Double getMaxStartWeight() {
        Machine machine = getSelectedMachine();
        if (machine != null && machine.getCapacity() != null) {
            // The capacity is converted to the preferred weight unit.
            return machine.getCapacity().toUnit(preferences.getWeightUnit()).getAmount();
        }
        return null;
    }

    // production

    public Map<Long, Scheduled> getScheduledRoasts() {
        return scheduledRoasts;
    }

    public void setScheduledRoasts(Collection<Scheduled> scheduledRoasts) {
        // Keyed by id in the given order. A later entry with the same id replaces the earlier one
        // but keeps its position.
        Map<Long, Scheduled> map = new LinkedHashMap<>();
        scheduledRoasts.forEach(s -> map.put(s.getId(), s));
        // The map is filled before it is swapped in, so readers never see it half built.
        this.scheduledRoasts = map;
    }

    public Long getCurrentScheduleId() {
        return currentScheduledId;
    }

    public void setCurrentScheduledId(Long currentScheduledId) {
        this.currentScheduledId = currentScheduledId;
    }

    public Scheduled getCurrentScheduled() {
        return currentScheduledId != null ? scheduledRoasts.get(currentScheduledId) : null;
    }

    /** The recent roasts, newest first. */
    public List<Roast> getRecentRoasts() {
        return recentRoasts;
    }

    public void setRecentRoasts(List<Roast> recentRoasts) {
        // The list is copied, so later changes to the argument do not reach the model.
        this.recentRoasts = new CopyOnWriteArrayList<>(recentRoasts);
    }

    public void addRecentRoast(Roast roast) {
        // Inserted at index 0 to keep the newest roast first.
        recentRoasts.add(0, roast);
    }

    public void setTasks(Collection<WorkerTask> tasks) {
        // The collection is stored as given, not copied.
        this.tasks = tasks;
    }

    public RoastPersister getRoastPersister() {
        return roastPersister;
    }

    public void setRoastPersister(RoastPersister roastPersister) {
        this.roastPersister = roastPersister;
    }

    /** Writes a changed roast back to its file. */
    public void persistRoast(Roast roast) throws IOException {
        // Needs a persister set with setRoastPersister first.
        roastPersister.save(roast);
    }

    // between batch protocol

    public BetweenBatchModel getBetweenBatchModel() {
        return betweenBatchModel;
    }

    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
        this.betweenBatchModel = betweenBatchModel;
    }

    public UnsavedBetweenBatchLog getBetweenBatchLog() {
        return betweenBatchLog;
    }

    public void setBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
        this.betweenBatchLog = betweenBatchLog;
    }

    // flags

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    /** In demo mode nothing is sent to the server: roasts stay in a temporary folder. */
    public boolean isReadOnlyConnection() {
        // The connection is read-only exactly in demo mode.
        return demoMode;
    }

    // listeners

    /** From now on data and upload events reach the listeners (the main window is built). */
    public void activate() {
        // Until then, data, task and upload events are dropped, not queued. Settings listeners are
        // told regardless.
        active = true;
    }

    public void addSettingsListener(SettingsListener listener) {
        settingsListeners.add(listener);
    }

    public void addCsarDataListener(CsarDataListener listener) {
        csarDataListeners.add(listener);
    }

    public void removeCsarDataListener(CsarDataListener listener) {
        csarDataListeners.remove(listener);
    }

    public void fireSettingsChanged() {
        settingsListeners.forEach(l -> l.settingsChanged(this));
    }

    public void fireCsarDataReceived() {
        if (active) {
            // Listeners receive the data object current at the time of the call.
            csarDataListeners.forEach(l -> l.dataReceived(data));
        }
    }

    public void fireCsarTasksReceived() {
        if (active) {
            csarDataListeners.forEach(l -> l.tasksReceived(tasks));
        }
    }

    public void fireRoastsUploaded(int count, Throwable ex) {
        if (active) {
            // The count and the exception are passed on unchanged. Their meaning is up to the
            // caller.
            csarDataListeners.forEach(l -> l.roastsUploaded(count, ex));
        }
    }
}
