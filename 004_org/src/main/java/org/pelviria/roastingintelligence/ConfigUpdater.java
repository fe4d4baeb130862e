/*
 * Migrates stored settings from older releases to the running version in two passes that run()
 * calls one after the other: first the Java Preferences node, then the preferences.json file in
 * the data directory. Each pass reads the version the settings were last saved with and applies
 * each migration step whose threshold version is newer, so an old install passes through the steps
 * in ascending order. The Preferences pass ends by stamping the running version and flushing. The
 * JSON pass queues its changes as deferred actions and rewrites the file, plus a copy in the
 * outbox directory, only when at least one change was queued. The static decode helpers turn
 * strings joined with three underscores into typed arrays.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusRtuSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericSiemensS7SourceFactory;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Smoothing;

public class ConfigUpdater implements Runnable {

    private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

    private static final String KILL_SWITCH_KEY = "roastingMachineIDs";
    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";
    /** Maximum duration (in ms) for file-cleaning */
    private static final long MAX_CLEANING_TIME = 60 * 1_000L;

    /**
     * Running application version, written back into both stores once their migrations are done so
     * the same steps are not repeated on the next start.
     */
    private final Version _version;
    private final Preferences _preferences;
    /**
     * Directory holding logging.properties, preferences.json and the outbox subdirectory that both
     * passes read and write.
     */
    private final File _dataDirectory;
    /**
     * Shared mapper for preferences.json, configured once in the constructor so the rewritten file
     * keeps a consistent layout.
     */
    private final ObjectMapper _preferencesMapper;

    /**
     * Splits on "___" and turns each entry that is the literal text "null" or only whitespace into
     * a null element, so "a___null___ " gives {"a", null, null}.
     */
    private static String[] decodeStringArray(final String valueString) {
        final String[] val = valueString.split("___");
        for (int i = 0; i < val.length; i++) {
            if (val[i] != null && (val[i].equals("null") || val[i].trim().length() == 0)) {
                val[i] = null;
            }
        }
        return val;
    }

    /**
     * Each "___"-separated entry must be exactly three ";"-separated integers read as red, green
     * and blue; an entry with any other part count leaves a null slot, and a non-numeric part
     * makes Integer.parseInt throw out of the method.
     */
    private static Color[] decodeColorArray(final String valueString){
        final String[] val = valueString.split("___");
        if (val != null) {
            final Color[] returnVal = new Color[val.length];
            for (int i = 0; i < val.length; i++) {
                final String[] parts = val[i].split(";");
                if (parts != null && parts.length == 3) {
                    returnVal[i] = new Color(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]));
                }
            }
            return returnVal;
        }
        return null;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so every other entry,
     * including an empty one, becomes false.
     */
    private static boolean[] decodeBooleanArray(final String valueString) {
        final String[] val = valueString.split("___");
        if (val != null) {
            final boolean[] returnVal = new boolean[val.length];
            for (int i = 0; i < val.length; i++) {
                try {
                    returnVal[i] = Boolean.parseBoolean(val[i]);
                } catch (final NumberFormatException e) {}
            }
            return returnVal;
        }
        return null;
    }

    /**
     * An entry that Integer.parseInt rejects keeps the array default of 0, so "5___x___7" gives
     * {5, 0, 7} and the result keeps one slot per entry.
     */
    private static int[] decodeIntArray(final String valueString) {
        final String[] val = valueString.split("___");
        if (val != null) {
            final int[] returnVal = new int[val.length];
            for (int i = 0; i < val.length; i++) {
                try {
                    returnVal[i] = Integer.parseInt(val[i]);
                } catch (final NumberFormatException e) {}
            }
            return returnVal;
        }
        return null;
    }

    /**
     * Same scheme as the int decoder: unparsable entries stay at 0.0, so the result length always
     * equals the number of "___"-separated parts.
     */
    private static double[] decodeDoubleArray(final String valueString) {
        final String[] val = valueString.split("___");
        if (val != null) {
            final double[] returnVal = new double[val.length];
            for (int i = 0; i < val.length; i++) {
                try {
                    returnVal[i] = Double.parseDouble(val[i]);
                } catch (final NumberFormatException e) {}
            }
            return returnVal;
        }
        return null;
    }

    public ConfigUpdater(final Version version, final Preferences preferences, final File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;

        _preferencesMapper = new ObjectMapper();
        // Pretty-prints the rewritten preferences.json.
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // Map entries whose value is null are left out of the written JSON instead of being
        // written as null.
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    @Override
    public void run() {
        // Each pass has its own catch, so a failure in the Preferences migration is logged and the
        // JSON pass still runs.
        try {
            updateConfig();
        } catch (final Exception ex) {
            _log.error("Error updating configuration", ex);
        }
        try {
            updatePreferences();
        } catch (final Exception ex) {
            _log.error("Error updating preferences", ex);
        }
    }

    private void updateConfig() {
        // A missing key defaults to "0"; if the stored value does not match Version.PATTERN, every
        // migration step is skipped, yet the current version is still written below.
        final String preferencesVersion = _preferences.get("version", "0");
        if (Version.PATTERN.matcher(preferencesVersion).matches()) {
            final Version version = new Version(preferencesVersion);
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    final String jsonChannels = _preferences.get("channels", null);
                    // The regex only lets through a bracketed JSON array with at least one
                    // character inside, so "[]" and unset values skip the RoR remapping.
                    if (jsonChannels != null && jsonChannels.matches("\\[.+\\]")) {
                        final String[] channels = objectMapper.readValue(jsonChannels, String[].class);
                        for (final String channel : channels) {
                            final String key = String.format("Channel.%s.ror", channel);
                            // Per-channel keys look like "Channel.beanTemperature.ror"; only the
                            // values 2, 20 and 25 are remapped (to 5, 15 and 30), any other value
                            // stays as is.
                            final int ror = _preferences.getInt(key, 0);
                            // map old RoR values to the new ones
                            if (ror == 2) {
                                _preferences.putInt(key, 5);
                            } else if (ror == 20) {
                                _preferences.putInt(key, 15);
                            } else if (ror == 25) {
                                _preferences.putInt(key, 30);
                            }
                        }
                    }
                } catch (final Exception ex) {
                    _log.error("Error migrating RoR preferences", ex);
                }
            }
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                // Zeroing the sync time means the next sync starts from the beginning instead of
                // from a stored point.
                _preferences.putLong("syncTime", 0L);
            }
            // Requires both that a host is configured and that legacyPlc has never been set, so an
            // explicit choice by the user is never overwritten.
            if (version.compareTo(new Version("4.1.8")) < 0 && _preferences.get("ImfPlcSourceFactory.host", null) != null && _preferences.get("ImfPlcSourceFactory.legacyPlc", null) == null) {
                // when a host was specified, but the "legacy PLC" setting was not set yet, use the legacy setting for backwards compatibility
                _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
            }
            if (version.compareTo(new Version("4.2.7-beta-12")) < 0) {
                // back up "logging.properties" and delete the original on exit
                try {
                    final Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile)) {
                        final Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        // The backup is written immediately, but the original is only removed when
                        // the JVM exits, so the running process can still use it during this
                        // session.
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                } catch (final IOException ex) {
                    _log.error("Error backing up logging.properties", ex);
                }
            }
            if (version.compareTo(new Version("4.4-beta-12")) < 0) {
                // enable all event-types, including "TEXT_COMMENT"
                final String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                // The same list is written for the chart and the sidebar, replacing any earlier
                // selection with every event type enabled.
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }
            if (version.compareTo(new Version("4.5")) < 0) {
                // The bean-temperature channel value (default 60) becomes the global "ror" key,
                // and a stored "MEDIUM" smoothing is renamed to STANDARD for every version below
                // 4.5.
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());

                if ("MEDIUM".equals(rorSmoothing)) {
                    rorSmoothing = Smoothing.STANDARD.name();
                }
                // Only installs older than 4.0 also get their RoR window remapped: for example ror
                // 2 becomes 5 with LOW smoothing, 5 or 10 keep their value with LOW, 60 keeps 60
                // with HIGH, and other values keep both ror and smoothing.
                if (version.compareTo(new Version("4.0")) < 0) {
                    // map old RoR calculation windows to the new RoR value and smoothing
                    switch (ror) {
                        case 2:
                            ror = 5;
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 5:
                        case 10:
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 60:
                            rorSmoothing = Smoothing.HIGH.name();
                            break;
                        default:
                            break;
                    }
                }
                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }
            if (version.compareTo(new Version("4.8")) < 0) {
                // convert an old roast time saved in minutes to seconds
                final long tempTime = _preferences.getLong("tempTime", -1L);
                final long time = _preferences.getLong("time", -1L);
                // Converts only when a positive minutes value exists and no seconds value was
                // stored yet, for example tempTime 3 with time unset gives time 180; the old key
                // is removed either way.
                if (tempTime > 0L && time < 0L) {
                    _preferences.putLong("time", tempTime * 60L);
                }
                // clear "tempTime"
                _preferences.remove("tempTime");
            }
            if (version.compareTo(new Version("4.11.2")) < 0) {
                // reset sync-time
                _preferences.putLong("syncTime", 0L);
            }
            if (version.compareTo(new Version("5.2-beta-11")) < 0) {
                // migrate settings on the custom temperature fields to the new naming and support for multiple custom fields
                try {
                    String exhaustTemperatureSlave = _preferences.get(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureSlave", null);
                    String exhaustTemperatureRegister = _preferences.get(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
                    // The RTU connector needs both slave and register; with only one of them set,
                    // nothing is moved and the old keys stay.
                    if (exhaustTemperatureSlave != null && exhaustTemperatureRegister != null) {
                        _preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
                        _preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureSlave", exhaustTemperatureSlave);
                        _preferences.put(GenericModbusRtuSourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);
                        _preferences.remove(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureSlave");
                        _preferences.remove(GenericModbusRtuSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
                    }
                    exhaustTemperatureRegister = _preferences.get(GenericModbusTcpSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
                    if (exhaustTemperatureRegister != null) {
                        _preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
                        _preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);
                        _preferences.remove(GenericModbusTcpSourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
                    }
                    // exhaustTemperatureRegister now holds the TCP value read just above, which
                    // decides the target slot: burner goes to the first custom slot when no TCP
                    // exhaust register existed, otherwise to the second.
                    String burnerTemperatureRegister = _preferences.get(GenericModbusTcpSourceFactory.class.getSimpleName() + ".burnerTemperatureRegister", null);
                    // move to custom 1 by default, or to custom 2 if the exhaust temperature already uses custom 1
                    String custom = exhaustTemperatureRegister == null ? ".customTemperature" : ".custom2Temperature";
                    if (burnerTemperatureRegister != null) {
                        _preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + custom + "Name", "burnerTemperature");
                        _preferences.put(GenericModbusTcpSourceFactory.class.getSimpleName() + custom + "Register", burnerTemperatureRegister);
                        _preferences.remove(GenericModbusTcpSourceFactory.class.getSimpleName() + ".burnerTemperatureRegister");
                    }
                    // The variable is reused for the S7 connector after the TCP decision is done,
                    // so the order of these three blocks matters.
                    exhaustTemperatureRegister = _preferences.get(GenericSiemensS7SourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister", null);
                    if (exhaustTemperatureRegister != null) {
                        _preferences.put(GenericSiemensS7SourceFactory.class.getSimpleName() + ".customTemperatureName", "exhaustTemperature");
                        _preferences.put(GenericSiemensS7SourceFactory.class.getSimpleName() + ".customTemperatureRegister", exhaustTemperatureRegister);
                        _preferences.remove(GenericSiemensS7SourceFactory.class.getSimpleName() + ".exhaustTemperatureRegister");
                    }
                } catch (Exception ex) {
                    _log.error("Error migrating preferences for selectable temperatures on Generic connectors", ex);
                }
            }
        }
        try {
            // Stamping the running version is what keeps every migration above from running again
            // on the next start; flush and sync push the changes to the backing store right away.
            _preferences.put("version", _version.toString());
            _preferences.flush();
            _preferences.sync();
        } catch (final BackingStoreException ex) {
            _log.error("Failed updating Java prefs", ex);
        }
    }

    /**
     * Changes are collected as Runnables while the tree is inspected and applied only afterwards,
     * so the file is rewritten only when at least one migration actually applies.
     */
    private void updatePreferences() throws IOException {
        final Collection<Runnable> updates = new ArrayList<>();

        final File preferencesFile = new File(_dataDirectory, "preferences.json");
        if (preferencesFile.exists()) {
            final ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile), ObjectNode.class);
            // The JSON file carries its own version field, independent of the one in Java
            // Preferences, so the two stores can be at different versions.
            final Version version = new Version(rootNode.get("version").asText());

            if (version.compareTo(new Version("4.15-beta-8")) < 0) {
                // print QR Code position location has changed
                try {
                    final JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null) {
                        // BOTTOM_RIGHT maps to BOTTOM and TOP_LEFT to TOP; any other stored
                        // position queues nothing.
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if ("TOP_LEFT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                } catch (final Exception ex) {
                    _log.error("Error updating preferences", ex);
                }
            }

            // With an empty update list neither the version field nor the file is touched, so the
            // same checks run again on later starts.
            if (!updates.isEmpty()) {
                _log.info(String.format("Applying %s updates to preferences.json", updates.size()));
                for (final Runnable runnable : updates) {
                    runnable.run();
                }

                // The version is stamped only after all queued updates have run, so it goes into
                // the same write as the migrated values.
                rootNode.put("version", _version.toString());

                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);

                // also create a copy in the outbox
                final File outboxDirectory = new File(_dataDirectory, "outbox");
                final File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // Copies the freshly written file into the outbox directory, replacing any older
                // copy there.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
