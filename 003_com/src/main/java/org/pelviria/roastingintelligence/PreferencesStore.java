/*
 * Copies settings between a java.util.prefs node and the AppModel. load reads the stored keys into
 * the model and its preferences object, rebuilds the channel list from per-channel keys, and then
 * fires a settings-changed notification. save writes back only account and session state and then
 * flushes the node. Typed helpers store ids as longs, enums by name, enum sets as bit masks,
 * colors as hex text and arrays as JSON, all in the same node. The refresh token, client id, score
 * and count go through encrypt and decrypt, which use the DES key spec built in the constructor.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load and save a few of the settings.
 * 
 */
public class PreferencesStore {

    private final Logger logger = LoggerFactory.getLogger(PreferencesStore.class);

    public static final String PREF_SELECTED_PROFILE = "selectedProfileId";
    static final String PREF_BASE_URL = "baseUrl";
    static final String PREF_SYNC_TIME = "syncTime";
    static final String PREF_LOGIN_THRESHOLD = "loginThreshold";
    static final String PREF_ROASTING_PERSON = "selectedRoastingPerson";
    static final String PREF_MACHINE_ID = "roastingMachineId";

    static final String PREF_USER = "user";

    static final String PREF_USER_NAME = "userName";

    static final String PREF_REFRESH_TOKEN = "refreshToken";

    static final String PREF_CLIENT_ID = "clientId";

    static final String PREF_SCORE = "score";
    static final String PREF_COUNT = "count";

    static final String PREF_WEIGHT_UNIT = "weightUnit";

    static final String PREF_ROASTVALUE_UNIT = "roastValueUnit";

    static final String PREF_ROASTVALUE2_UNIT = "roastValue2Unit";

    static final String PREF_TEMP_UNIT = "temperatureUnit";

    static final String PREF_PRESSURE_UNIT = "pressureUnit";

    static final String PREF_REPLAY_ENABLED = "replayEnabled";

    static final String PREF_THRESHOLD_RESET_GAS = "resetGasThreshold";

    static final String PREF_THRESHOLD_START = "startDetectionThreshold";

    static final String PREF_THRESHOLD_END = "endDetectionThreshold";

    static final String PREF_MIN_TEMP = "minTemp";

    static final String PREF_MAX_TEMP = "maxTemp";

    static final String PREF_MIN_RISE_RATE = "minRiseRate";

    static final String PREF_MAX_RISE_RATE = "maxRiseRate";

    static final String PREF_TIME = "time";

    static final String PREF_REFERENCE_COMMENT_HISTORY_HIDDEN = "referenceCommentHistoryHidden";

    static final String PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD = "gasCurveAsCommentsThreshold";

    static final String PREF_EVENT_AUTO_MARKING = "eventAutoMarking";

    static final String PREF_COMMENTING_BY_TEMP = "commentingByTemp";

    static final String PREF_SOUND_ALARM_ON_EVENTS = "soundAlarmOnEvents";

    static final String PREF_ALARM_SOUND_REPETITIONS = "alarmSoundRepetitions";

    static final String PREF_ALARM_SOUND_VOLUME = "alarmSoundVolume";

    static final String PREF_ALARM_TOAST_NOTIFICATION = "alarmToastNotification";

    static final String PREF_STOP_ROASTING_CONFIRMATION = "stopRoastingConfirmationEnabled";

    static final String PREF_CURVE_PREDICITON = "curvePredictionEnabled";

    static final String PREF_FIRSTCRACK_PREDICTION = "firstCrackPredictionEnabled";

    static final String PREF_FLICK_PREDICTION = "flickPredictionEnabled";

    static final String PREF_BETWEEN_BATCH_PROTOCOL = "betweenBatchProtocol";

    static final String PREF_DEVELOPMENT_TIME = "developmentTimeEnabled";

    static final String PREF_TIMER_TYPE = "timerType";

    static final String PREF_AUTO_DETECTION = "autoDetectionEnabled";

    static final String PREF_AUTO_START = "autoStartEnabled";

    static final String PREF_MAX_ROAST_COUNT = "maxRoastCount";

    static final String PREF_TIME_LAPSE = "timeLapse";

    static final String PREF_HINTS = "hints";

    static final String PREF_PREFILLS = "preFills";

    static final String PREF_ENABLED_EVENTS = "enabledEvents";

    static final String PREF_ENABLED_EVENTS_SIDEBAR = "enabledEventsSidebar";

    static final String PREF_ENABLED_EVENTS_CHART = "enabledEventsChart";

    static final String PREF_CHANNELS = "channels";

    static final String PREF_ROR_SMOOTHING = "rorSmoothing";

    static final String PREF_ROR = "ror";

    public static final String PREF_PRINTERJOB_PRINTER = "PrinterJob.printer";

    public static final String PREF_PRINTERJOB_ORIENTATION = "PrinterJob.orientation";

    public static final String PREF_PAGEFORMAT_WIDTH = "PrintDialog.pageFormat.width";

    public static final String PREF_PAGEFORMAT_HEIGHT = "PrintDialog.pageFormat.height";

    /**
     * Channel settings are stored under keys made of this prefix and one of the suffixes below.
     * For example, the colour of a channel named "bt" is stored under "Channel.bt.color".
     */
    private static final String CHANNEL_PATTERN = "Channel.%s.";
    private static final String SUFFIX_FACTORY = "sourceFactory";
    private static final String SUFFIX_INDEX = "index";
    private static final String SUFFIX_TYPE = "type";
    private static final String SUFFIX_COLOR = "color";
    private static final String SUFFIX_VISIBILITY = "visibility";
    private static final String SUFFIX_OFFSET = "offset";
    private static final String SUFFIX_ROR = "ror";

    /** Algorithm used for encrypting stored credentials. */
    private static final String ENCRYPTION_ALGORITHM = "DES";

    /**
     * This stays null if the constructor fails to build the key. In that case generateSecret
     * throws, and encrypt and decrypt both return null.
     */
    private DESKeySpec _keySpec;

    private final Preferences _preferences;

    private final ObjectMapper _objectMapper = new ObjectMapper();

    private final AppModel _appModel;

	/**
	 * The preferences node and the model are supplied by the caller and are not copied. Any
	 * failure to build the key is logged rather than thrown, so construction always succeeds.
	 */
	public PreferencesStore(Preferences preferences, AppModel appModel) {
        _preferences = preferences;
        _appModel = appModel;
        try {
            // DESKeySpec needs at least 8 key bytes and reads only the first 8.
            _keySpec = new DESKeySpec("riStore5".getBytes("UTF8"));
        } catch (Exception ex) {
            logger.warn("Error creating encryption key.", ex);
        }
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    /**
     * The default is -1, and any stored value of zero or below also counts as "no id", so both
     * give null. For example, a stored 0 returns null and a stored 42 returns 42.
     */
    public Long getId(String key) {
        long value = _preferences.getLong(key, -1);
        return value > 0 ? value : null;
    }

    /**
     * Passing null deletes the key, so a later getId returns null instead of a leftover value.
     */
    public void setId(String key, Long value) {
        if (value != null) {
            _preferences.putLong(key, value);
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * If the key is missing or its JSON cannot be parsed, def is returned as given.
     */
    public <T> T[] getArray(String key, Class<T[]> clazz, T[] def) {
        T[] ret = getArray(key, clazz);
        return ret != null ? ret : def;
    }

    /**
     * The value is stored as JSON text, as written by setArray. A parse failure is logged and
     * treated the same as a missing key, so callers get null in both cases.
     */
    public <T> T[] getArray(String key, Class<T[]> clazz) {
        String stringValue = _preferences.get(key, null);
        if (stringValue != null) {
            try {
                return _objectMapper.readValue(stringValue, clazz);
            } catch (Exception ex) {
                logger.error("Error reading value {}", stringValue, ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Jackson turns the value into JSON text. Passing null deletes the key. If serialisation
     * fails, the error is logged and the old stored value stays in place.
     */
    public void setArray(String key, Object value) {
        try {
            if (value != null) {
                _preferences.put(key, _objectMapper.writeValueAsString(value));
            } else {
                _preferences.remove(key);
            }
        } catch (Exception ex) {
            logger.error("Error writing value {}", value, ex);
        }
    }

    /**
     * def must not be null because its enum type is taken from it. getDeclaringClass is used so
     * that constants with their own class bodies still resolve to the enum type. A stored name
     * that no constant has makes Enum.valueOf throw IllegalArgumentException.
     */
    public <T extends Enum<T>> T getEnum(String key, T def) {
        String stringValue = _preferences.get(key, null);
        if (stringValue != null) {
            return Enum.valueOf(def.getDeclaringClass(), stringValue);
        }
        return def;
    }

    /**
     * This works like the version above, except that a missing key gives null. An unknown stored
     * name still throws IllegalArgumentException.
     */
    public <T extends Enum<T>> T getEnum(String key, Class<T> enumClazz) {
        String stringValue = _preferences.get(key, null);
        if (stringValue != null) {
            return Enum.valueOf(enumClazz, stringValue);
        }
        return null;
    }

    /**
     * The constant's name() is stored, so renaming a constant makes values saved earlier fail in
     * getEnum.
     */
    public <T extends Enum<T>> void setEnum(String key, T value) {
        if (value != null) {
            _preferences.put(key, value.name());
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * The stored text is parsed as six hex digits of RGB. The resulting Color is always opaque,
     * because the one-argument constructor ignores alpha.
     */
    public Color getColor(String key, Color def) {
        String colorHexString = _preferences.get(key, null);
        if (colorHexString != null) {
            return new Color(Integer.parseInt(colorHexString, 16));
        }
        return def;
    }

    public void setColor(String key, Color value) {
        if (value != null) {
            // The mask drops the alpha byte and the text is padded to six digits. For example,
            // Color(0,128,255) has getRGB 0xFF0080FF; the mask gives 0x0080FF, which is written as
            // "80ff" and padded to "0080ff".
            _preferences.put(key, StringUtils.leftPad(Integer.toHexString(value.getRGB() & 0xFFFFFF), 6, "0"));
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Each constant is in the set when the bit at its ordinal is set in the stored int. For
     * example, a stored 5 (binary 101) selects ordinals 0 and 2. A missing key gives the default
     * 3, which selects ordinals 0 and 1.
     */
    public <E extends Enum<E>> EnumSet<E> getEnumSet(String key, Class<E> enumClass) {
        // default: the first two constants are set
        int bitSet = _preferences.getInt(key, 3);
        EnumSet<E> set = EnumSet.noneOf(enumClass);
        for (E e : enumClass.getEnumConstants()) {
            // 2 to the power of the ordinal is the single bit for this constant, for example 8 for
            // ordinal 3.
            int factor = (int) Math.pow(2, e.ordinal());
            if ((bitSet & factor) > 0) {
                set.add(e);
            }
        }
        return set;
    }

    /**
     * This is the inverse of getEnumSet: ordinals {0, 2} give 1|4 = 5. An empty set stores 0,
     * which reads back as an empty set. A null set deletes the key, which reads back as the
     * default of the first two constants.
     */
    public <E extends Enum<E>> void setEnumSet(String key, EnumSet<E> set) {
        if (set != null) {
            int bitSet = 0;
            for (E e : set) {
                int factor = (int) Math.pow(2, e.ordinal());
                bitSet |= factor;
            }
            _preferences.putInt(key, bitSet);
        } else {
            _preferences.remove(key);
        }

    }

    /**
     * Throws URISyntaxException if the base URL, after trimming, is not a valid URI; in that case
     * none of the later settings are applied. Each value read here falls back to the default
     * written inline when its key is absent.
     */
    public void load() throws URISyntaxException {
        String url = _preferences.get(PREF_BASE_URL, "https://service.example");
        // A base URL given as a system property overrides the stored one. Otherwise the stored or
        // default URL is written into the property, so code that reads the property sees the same
        // value as the model.
        if (System.getProperty("org.pelviria.roastingintelligence.baseUrl") != null) {
            url = System.getProperty("org.pelviria.roastingintelligence.baseUrl");
        } else {
            System.setProperty("org.pelviria.roastingintelligence.baseUrl", url);
        }
        _appModel.setUri(new URI(url.trim()));
        _appModel.setSyncTime(_preferences.getLong(PREF_SYNC_TIME, -1));
        long loginThresholdDate = _preferences.getLong(PREF_LOGIN_THRESHOLD, -1);
        // Ids and dates of zero or below, including the -1 default, count as unset, so the model
        // keeps its own value.
        if (loginThresholdDate > 0) {
            _appModel.setLoginThresholdDate(new Date(loginThresholdDate));
        }
        _appModel.setSelectedRoastingPerson(_preferences.get(PREF_ROASTING_PERSON, null));

        long profileId = _preferences.getLong(PREF_SELECTED_PROFILE, -1);
        if (profileId > 0) {
            _appModel.setSelectedProfileId(profileId);
        }

        // Hints are added to the model's existing set, not put in place of it. With no stored key,
        // the first two Hint constants are added.
        _appModel.getHints().addAll(getEnumSet(PREF_HINTS, AppModel.Hint.class));

        //user settings
        String user = _preferences.get(PREF_USER, null);
        String username = _preferences.get(PREF_USER_NAME, null);
        String refreshToken = _preferences.get(PREF_REFRESH_TOKEN, null);
        String clientId = _preferences.get(PREF_CLIENT_ID, null);
        String score = _preferences.get(PREF_SCORE, null);
        String count = _preferences.get(PREF_COUNT, null);
        _appModel.setUser(user);
        _appModel.setUserName(username);
        // The token must be set before rememberMe is worked out, because isTokenSet reads it.
        if (refreshToken != null) {
            _appModel.setRefreshToken(decrypt(refreshToken));
        }
        // Remember-me is on when no user name was stored, or when a stored token was loaded. A
        // stored name with no token turns it off.
        _appModel.setRememberMe(username == null || _appModel.isTokenSet());
        _appModel.setClientId(clientId != null ? decrypt(clientId) : null);
        // Score and count are stored as encrypted decimal text. A missing or blank value gives 0.
        _appModel.setScore(StringUtils.isNotBlank(score) ? Long.valueOf(decrypt(score)) : 0);
        _appModel.setCount(StringUtils.isNotBlank(count) ? Long.valueOf(decrypt(count)) : 0);

        // app preferences
        com.pelviria.roastingintelligence.Preferences preferences = _appModel.getPreferences();
        // Each unit is stored by its constant name. An unknown stored name makes Unit.valueOf
        // throw, which stops load at this point.
        preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_TEMP_UNIT, Unit.CELSIUS.name())));
        preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_PRESSURE_UNIT, Unit.PASCAL.name())));
        preferences.setWeightUnit(Unit.valueOf(_preferences.get(PREF_WEIGHT_UNIT, Unit.KG.name())));
        preferences.setRoastValueUnit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE_UNIT,
                Defaults.ROAST_VALUE_UNIT.name())));
        preferences.setRoastValue2Unit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE2_UNIT,
                Defaults.ROAST_VALUE_UNIT.name())));
        preferences.setReplayEnabled(_preferences.getBoolean(PREF_REPLAY_ENABLED, true));
        preferences.setResetGasThreshold(_preferences.getInt(PREF_THRESHOLD_RESET_GAS, -1));
        preferences.setStartThreshold(_preferences.getDouble(PREF_THRESHOLD_START,
                Defaults.TEMPERATURE_DROP_START.doubleValue()));
        preferences.setEndThreshold(_preferences.getDouble(PREF_THRESHOLD_END,
                Defaults.TEMPERATURE_DROP_END.doubleValue()));
        preferences.setMinTemp(_preferences.getDouble(PREF_MIN_TEMP, 45d));
        preferences.setMaxTemp(_preferences.getDouble(PREF_MAX_TEMP, 275d));
        preferences.setMinRiseRate(_preferences.getDouble(PREF_MIN_RISE_RATE, 0));
        preferences.setMaxRiseRate(_preferences.getDouble(PREF_MAX_RISE_RATE, Defaults.MAX_RISE_RATE));
        // Numeric defaults such as 45 and 275 for the temperature limits, 1020 for time and 60 for
        // ror are used only when the key is absent.
        preferences.setTime(_preferences.getLong(PREF_TIME, 1020));
        preferences.setReferenceCommentHistoryHidden(_preferences.getBoolean(PREF_REFERENCE_COMMENT_HISTORY_HIDDEN,
                true));
        preferences.setGasCurveAsCommentsThreshold(_preferences.getInt(PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD, -1));
        preferences.setCommentingByTemp(_preferences.getBoolean(PREF_COMMENTING_BY_TEMP, true));
        preferences.setEventAutoMarking(_preferences.getBoolean(PREF_EVENT_AUTO_MARKING, false));
        preferences.setSoundAlarmOnEventsEnabled(_preferences.getBoolean(PREF_SOUND_ALARM_ON_EVENTS, false));
        preferences.setAlarmsSoundRepetitions(_preferences.getInt(PREF_ALARM_SOUND_REPETITIONS, 1));
        preferences.setAlarmsSoundVolume(_preferences.getDouble(PREF_ALARM_SOUND_VOLUME, 0.7d));
        preferences.setAlarmsToastNotificationEnabled(_preferences.getBoolean(PREF_ALARM_TOAST_NOTIFICATION, true));
        preferences.setStopRoastingConfirmationEnabled(_preferences.getBoolean(PREF_STOP_ROASTING_CONFIRMATION, true));
        preferences.setCurvePredictionEnabled(_preferences.getBoolean(PREF_CURVE_PREDICITON, true));
        preferences.setFirstCrackPredictionEnabled(_preferences.getBoolean(PREF_FIRSTCRACK_PREDICTION, true));
        preferences.setFlickPredictionEnabled(_preferences.getBoolean(PREF_FLICK_PREDICTION, true));
        preferences.setBetweenBatchProtocolEnabled(_preferences.getBoolean(PREF_BETWEEN_BATCH_PROTOCOL, true));
        preferences.setRorSmoothing(getEnum(PREF_ROR_SMOOTHING, Defaults.ROR_SMOOTHING));
        preferences.setRor(_preferences.getInt(PREF_ROR, 60));
        preferences.setTimerType(getEnum(PREF_TIMER_TYPE, Defaults.TIMER_TYPE));
        preferences.setAutoDetectionEnabled(_preferences.getBoolean(PREF_AUTO_DETECTION, true));
        preferences.setAutoStartEnabled(_preferences.getBoolean(PREF_AUTO_START, false));
        preferences.setMaxRoastCount(_preferences.getInt(PREF_MAX_ROAST_COUNT, 20));
        preferences.setTimeLapseEnabled(_preferences.getBoolean(PREF_TIME_LAPSE, false));
        
        long machineId = _preferences.getLong(PREF_MACHINE_ID, -1);
        if (machineId > 0) {
        	preferences.setSelectedMachineId(machineId);
        }

        // Each of the three event lists falls back to Defaults.ENABLED_EVENTS when its key is
        // missing or cannot be read.
        preferences.setEnabledEventsPopup(getArray(PREF_ENABLED_EVENTS, String[].class, Defaults.ENABLED_EVENTS));
        preferences.setEnabledEventsSidebar(getArray(PREF_ENABLED_EVENTS_SIDEBAR, String[].class,
                Defaults.ENABLED_EVENTS));
        preferences.setEnabledEventsChart(getArray(PREF_ENABLED_EVENTS_CHART, String[].class, Defaults.ENABLED_EVENTS));

        // Pre-fills are set only when stored, so the preferences object otherwise keeps whatever
        // it already holds.
        String[] preFills = getArray(PREF_PREFILLS, String[].class);
        if (preFills != null) {
            preferences.setPreFills(preFills);
        }

        //channels
        String[] channelNames = getArray(PREF_CHANNELS, String[].class);
        if (channelNames != null) {
            int i = 0;
            List<Channel> channels = new ArrayList<>();
            for (String channelName : channelNames) {
                // Channels take the default colours in list order, and gray once the array runs
                // out. For example, with three default colours the fourth channel gets gray. The
                // counter only advances while colours remain.
                Color defaultColor = i >= Defaults.COLORS.length ? Color.GRAY : Defaults.COLORS[i++];
                String prefix = String.format(CHANNEL_PATTERN, channelName);
                Channel channel = new Channel(channelName);
                String sourceFactoryClassName = _preferences.get(prefix + SUFFIX_FACTORY, null);
                if (sourceFactoryClassName != null) {
                    try {
                        // If the class cannot be found, the error is logged and the channel keeps
                        // no source factory; loading goes on with the next setting.
                        channel.setSourceFactory((Class) Class.forName(sourceFactoryClassName));
                    } catch (ClassNotFoundException ex) {
                        logger.error("Error loading preferences", ex);
                    }
                }
                channel.setIndex(_preferences.getInt(prefix + SUFFIX_INDEX, 0));
                channel.setProbeType(_preferences.get(prefix + SUFFIX_TYPE, null));
                // Colours read here for control channels would be overwritten by the loop below,
                // so they are not read.
                if (!channel.isControlChannel()) {
                    channel.setColor(getColor(prefix + SUFFIX_COLOR, defaultColor));
                }
                channel.setVisibility(getEnumSet(prefix + SUFFIX_VISIBILITY, Channel.Visibility.class));
                channel.setOffset(_preferences.getDouble(prefix + SUFFIX_OFFSET, 0d));
                // The ror key may hold an older integer value or a newer boolean. getInt returns
                // its default when the stored text is not a number, and getBoolean does the same
                // when the text is not "true" or "false". For example, a stored "1" gives
                // legacyRor true, and getBoolean then falls back to true. A stored "true" is read
                // directly by getBoolean. With no key at all, ror is on only for the channel named
                // "beanTemperature".
                boolean legacyRor = _preferences.getInt(prefix + SUFFIX_ROR, "beanTemperature".equals(channelName) ? 1
                        : -1) > 0;
                channel.setRorEnabled(_preferences.getBoolean(prefix + SUFFIX_ROR, legacyRor));
                
                channels.add(channel);
            }

            // adapt color of control channels from their source channel
            for (Channel channel : channels) {
                // A control channel takes the colour of the first non-control channel whose name
                // is a prefix of its own name. For example, "gas2" would take the colour of "gas"
                // if "gas" comes first. It becomes black when no channel matches. This pass needs
                // every channel's colour already loaded, which is why it runs after the first
                // loop.
                if (channel.isControlChannel()) {
                    channels.stream()
                            .filter(c -> !c.isControlChannel())
                            .filter(c -> channel.getName().startsWith(c.getName()))
                            .findFirst()
                            .ifPresentOrElse(c -> channel.setColor(c.getColor()), () -> channel.setColor(Color.BLACK));
                }
            }
            preferences.setChannels(channels);
        }
        // Listeners are notified once, after every value has been set, so they never see a
        // half-loaded state. This still happens when no channel list is stored.
        _appModel.fireSettingsChanged();
    }

    /**
     * Writes account and session values: sync time, login threshold, user, token, client id,
     * score, count, roasting person and hints. Other preference values are not written here. A
     * BackingStoreException is logged rather than thrown.
     */
    public void save() {
        try {
            _preferences.putLong(PREF_SYNC_TIME, _appModel.getSyncTime());
            if (_appModel.getLoginThresholdDate() != null) {
                _preferences.putLong(PREF_LOGIN_THRESHOLD, _appModel.getLoginThresholdDate().getTime());
            } else {
                _preferences.remove(PREF_LOGIN_THRESHOLD);
            }
            // The user key is written only when a user name exists. If the user is null but the
            // name is set, any user value stored earlier is left in place.
            if (_appModel.getUserName() != null) {
                if (_appModel.getUser() != null) {
                    _preferences.put(PREF_USER, _appModel.getUser());
                }
                _preferences.put(PREF_USER_NAME, _appModel.getUserName());
            } else {
                _preferences.remove(PREF_USER);
                _preferences.remove(PREF_USER_NAME);
            }

            // The token is kept only when the user chose remember-me. Otherwise it is removed, so
            // the next load finds no token and sets remember-me from the user name alone.
            if (_appModel.isTokenSet() && _appModel.isRememberMe()) {
                _preferences.put(PREF_REFRESH_TOKEN, encrypt(_appModel.getRefreshToken()));
            } else {
                _preferences.remove(PREF_REFRESH_TOKEN);
            }
            // These three values are turned into text with String.valueOf before encryption, and
            // load reverses this with decrypt and then Long.valueOf for score and count.
            _preferences.put(PREF_CLIENT_ID, encrypt(String.valueOf(_appModel.getClientId())));
            _preferences.put(PREF_SCORE, encrypt(String.valueOf(_appModel.getScore())));
            _preferences.put(PREF_COUNT, encrypt(String.valueOf(_appModel.getCount())));

            if (_appModel.getSelectedRoastingPerson() != null) {
                _preferences.put(PREF_ROASTING_PERSON, _appModel.getSelectedRoastingPerson());
            } else {
                _preferences.remove(PREF_ROASTING_PERSON);
            }
            setEnumSet(PREF_HINTS, _appModel.getHints());

            // flush writes the changes to the backing store. sync then also reads back changes
            // made to the store from outside.
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException e) {
            logger.error("Exception saving preferences", e);
        }
    }

    /**
     * Returns Base64 text of the DES cipher output, and decrypt reverses it. A new key and Cipher
     * are made on each call, and the key spec is shared between calls. Any failure, including a
     * null key spec, is logged and gives null.
     */
    private String encrypt(String clearText) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
            SecretKey key = keyFactory.generateSecret(_keySpec);
            byte[] clearTextBytes = clearText.getBytes("UTF-8");

            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypedBytes = cipher.doFinal(clearTextBytes);
            return Base64.encodeBase64String(encrypedBytes);
        } catch (Exception e) {
            logger.warn("Error encrypting password. Password not saved.", e);
            return null;
        }
    }

    /**
     * Expects Base64 text produced by encrypt with the same key spec. Bad Base64, a wrong key or
     * wrong padding cause an exception, which is logged and gives null.
     */
    private String decrypt(String encrypted) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
            SecretKey key = keyFactory.generateSecret(_keySpec);
            byte[] encrypedBytes = Base64.decodeBase64(encrypted);

            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] clearTextBytes = cipher.doFinal(encrypedBytes);
            return new String(clearTextBytes, "UTF-8");
        } catch (Exception e) {
            logger.warn("Error decrypting password.", e);
            return null;
        }
    }

}
