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
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Smoothing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application configuration update handler.
 */
public class ConfigUpdater implements Runnable {

    /**
     * Previous preference key "password", which held the remembered credentials.
     */
    static final String LEGACY_REMEMBERED_SECRET_PREF_KEY = "password";

    private final Logger logger = LoggerFactory.getLogger(ConfigUpdater.class);

    /**
     * This constant is not read by any code in this class.
     */
    private static final String KILL_SWITCH_KEY = "roastingMachineIDs";

    // Preferences key that stores whether the cleaning of unused files has been done
    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";

    // one minute, in milliseconds
    private static final long MAX_CLEANING_TIME = 60 * 1000;

    /**
     * The Log4j2 configuration file.
     */
    private static final String LOG_CONFIGURATION = "log4j2.yaml";
    /**
     * It matches a header line with nothing after the colon except an optional comment; group 1
     * captures the indent so that child lines can be recognised.
     */
    private static final Pattern ROLLOVER_STRATEGY_PATTERN = Pattern.compile("^(\\s*)DefaultRolloverStrategy:\\s*(#.*)?$");
    /**
     * The backreference requires the same quote on both sides, so fileIndex, "fileIndex" and
     * 'fileIndex' all match.
     */
    private static final Pattern FILE_INDEX_KEY_PATTERN = Pattern.compile("^([\"']?)fileIndex\\1\\s*:.*");
    private static final Pattern MAX_KEY_PATTERN = Pattern.compile("^([\"']?)max\\1\\s*:.*");

    private final Version _version;
    private final Preferences _preferences;
    private final File _dataDirectory;
    private final ObjectMapper _preferencesMapper;
    private boolean _logConfigurationUpdated;

    /**
     * Decodes string array from api format.
     *
     * @param encoded a serialized array.
     * @return An array containing the decoded values, split by "___"
     */
    private static String[] decodeStringArray(String encoded) {
        String[] parts = encoded.split("___");
        for (int i = 0; i < parts.length; i++) {
            // Entries that are "null" or only whitespace become null, so "a___null___ " yields [a,
            // null, null].
            if (parts[i] != null && (parts[i].equals("null") || parts[i].trim().length() == 0)) {
                parts[i] = null;
            }
        }

        return parts;
    }

    /**
     * Decodes a color array from api format.
     *
     * @param encoded a serialized array.
     * @return An array containing the decoded values, split by "___"
     */
    private static Color[] decodeColorArray(String encoded) {
        // String.split never returns null, so this null branch is never taken.
        String[] parts = encoded.split("___");
        if (parts != null) {
            Color[] result = new Color[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // Entries without exactly three ';'-separated parts stay null, for example
                // "10;20;30___bad" gives [Color(10,20,30), null].
                String[] colParts = parts[i].split(";");
                if (colParts != null && colParts.length == 3) {
                    result[i] = new Color(Integer.parseInt(colParts[0]), Integer.parseInt(colParts[1]), Integer.parseInt(colParts[2]));
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Decodes a boolean array from api format.
     *
     * @param encoded a serialized array.
     * @return An array containing the decoded values, split by "___"
     */
    private static boolean[] decodeBooleanArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            boolean[] vals = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    // parseBoolean never throws, so any text other than "true" (ignoring case)
                    // becomes false.
                    vals[i] = Boolean.parseBoolean(parts[i]);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            return vals;
        }

        return null;
    }

    /**
     * Decodes a int array from api format.
     *
     * @param encoded a serialized array.
     * @return An array containing the decoded values, split by "___"
     */
    private static int[] decodeIntArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            int[] vals = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    // Unparseable entries are left at 0; this applies to int and to double alike.
                    vals[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            return vals;
        }

        return null;
    }

    /**
     * Decodes a double array from api format.
     *
     * @param encoded a serialized array.
     * @return An array containing the decoded values, split by "___"
     */
    private static double[] decodeDoubleArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            double[] vals = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Double.parseDouble(parts[i]);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }

            return vals;
        }

        return null;
    }

    /**
     * Creates a new instance.
     *
     * @param version        the version
     * @param preferences    the preferences
     * @param dataDirectory  the preferences data directory
     */
    public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;
        _preferencesMapper = new ObjectMapper();
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    @Override
    public void run() {
        // The two steps are guarded separately, so a failure in the Java preferences does not stop
        // the preferences.json update.
        try {
            updateConfig();
        } catch (Exception ex) {
            logger.error("Error updating configuration", ex);
        }

        try {
            updatePreferences();
        } catch (Exception ex) {
            logger.error("Error updating preferences", ex);
        }
    }

    /**
     * Returns true if log configuration has been updated.
     *
     * @return true if log configuration has been updated.
     */
    public boolean isLogConfigurationUpdated() {
        return _logConfigurationUpdated;
    }

    /**
     * Check if we need to update some user configuration.
     */
    private void updateConfig() {
        final String preferencesVersion = _preferences.get("version", "0");
        // A stored version that does not match the pattern skips every migration, but it is still
        // overwritten with the current version below.
        if (Version.PATTERN.matcher(preferencesVersion).matches()) {
            Version version = new Version(preferencesVersion);
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    final String jsonChannels = _preferences.get("channels", null);

                    if (jsonChannels != null && jsonChannels.matches("\\[.+\\]")) {
                        String[] channels = objectMapper.readValue(jsonChannels, String[].class);

                        for (String channel : channels) {
                            final String key = String.format("Channel.%s.ror", channel);
                            final int ror = _preferences.getInt(key, 0);
                            // Each RoR value is remapped once: 2 to 5, 20 to 15 and 25 to 30. Any
                            // other value is left as it is.
                            if (ror == 2) {
                                _preferences.putInt(key, 5);
                            } else if (ror == 20) {
                                _preferences.putInt(key, 15);
                            } else if (ror == 25) {
                                _preferences.putInt(key, 30);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Error migrating RoR preferences", ex);
                }
            }

            // before 4.0-beta-1: reset the sync time.
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                _preferences.putLong("syncTime", 0L);
            }

            // before 4.1.8: configured Imf Plc sources are marked as legacy Plc.
            if (version.compareTo(new Version("4.1.8")) < 0) {
                if (_preferences.get("ImfPlcSourceFactory.host", null) != null &&
                    _preferences.get("ImfPlcSourceFactory.legacyPlc", null) == null) {
                    _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
                }
            }

            // before 4.2.7-beta-12: logging.properties is backed up and removed
            if (version.compareTo(new Version("4.2.7-beta-12")) < 0) {
                try {
                    // back up the existing file, so it can be manually restored if necessary.
                    Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile)) {
                        Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        // The original file is only marked for deletion on JVM exit, so it stays
                        // in place for the rest of this run.
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                } catch (IOException ex) {
                    logger.error("Error backing up logging.properties", ex);
                }
            }

            // before 4.4-beta-12: enable all event types in chart and sidebar
            if (version.compareTo(new Version("4.4-beta-12")) < 0) {
                final String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }

            // before 4.5: a single RoR setting with Smoothing
            if (version.compareTo(new Version("4.5")) < 0) {
                // This reads the bean temperature channel's RoR, which defaults to 60, and stores
                // it under the new single "ror" key.
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());
                // legacy value
                if ("MEDIUM".equals(rorSmoothing)) {
                    rorSmoothing = Smoothing.STANDARD.name();
                }
                // Map pre-4.0 RoR values to a smoothing level; other values keep the current smoothing.
                if (version.compareTo(new Version("4.0")) < 0) {
                    // Only versions older than 4.0 get their RoR value mapped to a smoothing
                    // level; 2 is raised to 5, and values other than 2, 5, 10 and 60 keep the
                    // current smoothing.
                    switch (ror) {
                        case 2:
                            ror = 5;
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 5:
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 10:
                            rorSmoothing = Smoothing.LOW.name();
                            break;
                        case 60:
                            rorSmoothing = Smoothing.HIGH.name();
                            break;
                    }
                }
                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }

            // before 4.8: the 'tempTime' preference (minutes) is replaced by 'time' (seconds)
            if (version.compareTo(new Version("4.8")) < 0) {
                long tempTime = _preferences.getLong("tempTime", -1);
                long time = _preferences.getLong("time", -1);
                // Minutes are converted to seconds only when no "time" value exists yet, so 3
                // becomes 180. The old key is removed either way.
                if (tempTime > 0L && time < 0L) {
                    _preferences.putLong("time", tempTime * 60L);
                }
                _preferences.remove("tempTime");
            }

            // before 4.11.2: reset the sync time
            if (version.compareTo(new Version("4.11.2")) < 0) {
                _preferences.putLong("syncTime", 0L);
            }

            // before 5.8-beta-4: remove the obsolete preference clientId
            if (version.compareTo(new Version("5.8-beta-4")) < 0) {
                _preferences.remove("clientId");
            }

            // before 5.14-beta-5: add fileIndex "min" to the DefaultRolloverStrategy
            if (version.compareTo(new Version("5.14-beta-5")) < 0) {
                updateLogConfiguration();
            }
        }

        // This runs even when the stored version did not match the pattern, so stored credentials
        // are always removed.
        removeLegacyPasswordPreferences();

        // store current version
        try {
            // The current version is written last so that every migration above runs at most once
            // per upgrade.
            _preferences.put("version", _version.toString());
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException ex) {
            logger.error("Failed updating Java prefs", ex);
        }
    }

    /**
     * Checks preferences.json and performs version-specific updates if necessary.
     *
     * @throws IOException if an I/O exception occurs.
     */
    private void updatePreferences() throws IOException {
        final Collection<Runnable> updates = new ArrayList<>();
        final File preferencesFile = new File(_dataDirectory, "preferences.json");
        if (preferencesFile.exists()) {
            // A missing "version" node makes rootNode.get return null, and the next line then
            // throws, which aborts only this update step.
            ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile), ObjectNode.class);
            Version version = new Version(rootNode.get("version").asText());
            if (version.compareTo(new Version("4.15-beta-8")) < 0) {
                try {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null) {
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText())) {
                            // The changes are queued and applied only after the checks, so the
                            // file is rewritten only when at least one change exists.
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if ("TOP_LEFT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Error updating preferences", ex);
                }
            }

            if (!updates.isEmpty()) {
                logger.info("Applying {} updates to preferences.json", updates.size());
                for (Runnable runnable : updates) {
                    runnable.run();
                }

                // Update the version
                rootNode.put("version", _version.toString());
                // write
                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);
                // copy to outbox
                final File outboxDirectory = new File(_dataDirectory, "outbox");
                final File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // The outbox copy overwrites any earlier copy and assumes the outbox directory
                // already exists.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Adds {@code fileIndex: "min"} to the {@code DefaultRolloverStrategy} mappings in the log configuration file.
     */
    private void updateLogConfiguration() {
        try {
            Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), LOG_CONFIGURATION);
            if (!Files.exists(logConfigFile)) {
                return;
            }

            String content = Files.readString(logConfigFile, Defaults.CHARSET);
            String updatedContent = addMinFileIndex(content);
            // An unchanged configuration is not rewritten and does not set the updated flag.
            if (updatedContent.equals(content)) {
                return;
            }

            writeAtomically(logConfigFile, updatedContent);
            _logConfigurationUpdated = true;
            logger.info("Updated rollover strategy in {}", logConfigFile);
        } catch (Exception ex) {
            logger.error("Error updating {}", LOG_CONFIGURATION, ex);
        }
    }

    private static void writeAtomically(Path file, String content) throws IOException {
        // The temp file is created in the same directory as the target so that an atomic rename
        // can work.
        Path temporaryFile = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporaryFile, content, Defaults.CHARSET);
            try {
                Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // If an atomic move is not supported, a plain replace is used instead, which means
                // a reader may briefly see a partial file.
                Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(temporaryFile);
        }
    }

    /**
     * Returns the specified YAML configuration with {@code fileIndex: "min"} added to every
     * {@code DefaultRolloverStrategy} mapping that does not contain a file index yet.
     * The entry is placed after an existing {@code max} key, otherwise directly below the header.
     * Comments and existing strategy options are preserved.
     */
    static String addMinFileIndex(String content) {
        // If any CRLF appears, the whole output is joined with CRLF, so mixed line endings are
        // normalised.
        String lineSeparator = content.contains("\r\n") ? "\r\n" : "\n";
        // retain empty trailing entries.
        List<String> lines = new ArrayList<>(Arrays.asList(content.split("\\R", -1)));
        boolean changed = false;

        for (int i = 0; i < lines.size(); i++) {
            Matcher headerMatcher = ROLLOVER_STRATEGY_PATTERN.matcher(lines.get(i));
            if (!headerMatcher.matches()) {
                continue;
            }

            int headerIndent = headerMatcher.group(1).length();
            String childIndent = null;
            int insertIndex = i + 1;
            boolean hasFileIndex = false;
            int j = i + 1;
            for (; j < lines.size(); j++) {
                String line = lines.get(j);
                if (line.isBlank() || line.stripLeading().startsWith("#")) {
                    continue;
                }

                String indent = line.substring(0, line.length() - line.stripLeading().length());
                // A non-comment line indented no deeper than the header ends the strategy mapping.
                if (indent.length() <= headerIndent) {
                    break;
                }
                if (childIndent == null) {
                    childIndent = indent;
                }

                String key = line.stripLeading();
                if (FILE_INDEX_KEY_PATTERN.matcher(key).matches()) {
                    hasFileIndex = true;
                } else if (MAX_KEY_PATTERN.matcher(key).matches()) {
                    // When several "max" keys exist, the last one decides where the new line goes;
                    // with no "max", it goes right below the header.
                    insertIndex = j + 1;
                }
            }

            if (!hasFileIndex) {
                if (childIndent == null) {
                    // An empty mapping gets the header indent plus two spaces.
                    childIndent = headerMatcher.group(1) + "  ";
                }

                lines.add(insertIndex, childIndent + "fileIndex: \"min\"");
                changed = true;
                // j is advanced past the inserted line, and the outer loop continues at the line
                // that ended the block, so the inserted line is never scanned again.
                j++;
            }

            i = j - 1;
        }

        return changed ? String.join(lineSeparator, lines) : content;
    }

    /**
     * Removes credentials persisted by previous versions of the application.
     */
    private void removeLegacyPasswordPreferences() {
        try {
            if (_preferences.get(LEGACY_REMEMBERED_SECRET_PREF_KEY, null) == null) {
                return;
            }

            _preferences.remove(LEGACY_REMEMBERED_SECRET_PREF_KEY);
            _preferences.flush();
            _preferences.sync();
            logger.info("Legacy remembered-password preference has been removed.");
        } catch (BackingStoreException ex) {
            logger.error("Error removing legacy password preferences", ex);
        }
    }
}
