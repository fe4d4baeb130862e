/*
 * Migrates stored settings after an upgrade by comparing the version recorded in each store with
 * the running one. run does two passes, each guarded by its own catch. updateConfig rewrites Java
 * Preferences keys step by step, each step gated on the previously stored "version", then stamps
 * the current version. updatePreferences reads preferences.json from the data directory and queues
 * edits as Runnables. Only when at least one edit is queued does it apply them, stamp the version,
 * rewrite the file and copy it into the outbox directory. The static decode helpers turn strings
 * joined with a triple-underscore separator into typed arrays.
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

import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Smoothing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUpdater implements Runnable
{
    /**
     * Key of the legacy preference that removeLegacyPasswordPreferences deletes on every run,
     * whatever the stored version.
     */
    static final String LEGACY_REMEMBERED_SECRET_PREF_KEY = "password";
    
    /**
     * Logger.
     */
    private final Logger logger = LoggerFactory.getLogger(ConfigUpdater.class);
    
    private static final String KILL_SWITCH_KEY = "roastingMachineIDs";
    
    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";

    private static final long MAX_CLEANING_TIME = 60_000L;
    
    /**
     * Current version of roasting intelligence.
     */
    private final Version _version;

    /**
     * Java preferences.
     */
    private final Preferences _preferences;
    
    /**
     * Data directory.
     */
    private final File _dataDirectory;
    
    /**
     * {@link ObjectMapper} for the {@code preferences.json} file.
     */
    private final ObjectMapper _preferencesMapper;
    
    /**
     * Constructor.
     * @param version The version of Roasting Intelligence.
     * @param preferences Preferences.
     * @param dataDirectory The data directory.
     */
    public ConfigUpdater(Version version, Preferences preferences, File dataDirectory)
    {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;
        // Set up once so every write of preferences.json is indented and leaves out null-valued
        // map entries.
        _preferencesMapper = new ObjectMapper();
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }
    
    /**
     * Update the Java preferences and the preferences.json file based on the last installed version. 
     */
    @Override
    public void run()
    {
        // The two passes are caught separately, so an exception in the Java Preferences migration
        // still lets the JSON file migration run.
        try {
            updateConfig();
        } catch (Exception ex)
        {
            logger.error("Error updating configuration", ex);
        }
        try {
            updatePreferences();
        } catch (Exception ex)
        {
            logger.error("Error updating preferences", ex);
        }
    }
    
    /**
     * Update configuration based on the last installed version. 
     */
    private void updateConfig()
    {
        // If the stored string does not match Version.PATTERN, every gated step below is skipped.
        // Legacy-secret removal and version stamping still run.
        String preferencesVersion = _preferences.get("version", "0");
        if (Version.PATTERN.matcher(preferencesVersion).matches())
        {
            Version version = new Version(preferencesVersion);
            // Each gate uses a strict "less than" against the previous version. An install
            // upgrading across several thresholds gets every matching step, in the order written.
            if (version.compareTo(new Version("4.0-beta-1"))<0)
            {
                // Map old per-channel RoR values to the new ones.
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonChannels = _preferences.get("channels", null);
                    // The regex needs at least one character between the brackets, so a missing
                    // value or "[]" skips the loop. For a channel named beanTemperature the key
                    // read is Channel.beanTemperature.ror.
                    if (jsonChannels != null && jsonChannels.matches("\\[.+\\]")) {
                        String[] channels = objectMapper.readValue(jsonChannels, String[].class);
                        for (String channel : channels) {
                            String key = String.format("Channel.%s.ror", channel);
                            // A missing key reads as 0, which matches no branch and is left alone.
                            // Only 2, 20 and 25 are remapped, to 5, 15 and 30.
                            int ror = _preferences.getInt(key, 0);
                            if (ror == 2) {
                                _preferences.putInt(key, 5);
                            } else
                            if (ror == 20) {
                                _preferences.putInt(key, 15);
                            } else
                            if (ror == 25) {
                                _preferences.putInt(key, 30);
                            }
                        }
                    }
                } catch (Exception ex)
                {
                    logger.error("Error migrating RoR preferences", ex);
                }
            }
            if (version.compareTo(new Version("4.0-beta-1"))<0)
            {
                // Reset the sync time
                _preferences.putLong("syncTime", 0);
            }
            if (version.compareTo(new Version("4.1.8")) < 0)
            {
                // Enable the legacy PLC driver for existing PLC configurations without that setting.
                if (_preferences.get("ImfPlcSourceFactory.host", null) != null && _preferences.get("ImfPlcSourceFactory.legacyPlc", null) == null)
                {
                    _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
                }    
            }
            if (version.compareTo(new Version("4.2.7-beta-12")) < 0)
            {
                try
                {
                    // Back up logging.properties and delete the original on exit.
                    Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile))
                    {
                        // Any earlier backup is overwritten. The original is only scheduled for
                        // deletion when the JVM exits, so the running session can still read it.
                        Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                } catch (IOException ex)
                {
                    logger.error("Error backing up logging.properties", ex);
                }
            }
            if (version.compareTo(new Version("4.4-beta-12")) < 0)
            {
                // Enable all events in the chart and the sidebar.
                final String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }
            if (version.compareTo(new Version("4.5")) < 0)
            {
                // The value is read from the per-channel key but written to the plain "ror" key
                // below. When the channel key is absent, the default of 60 is what gets written.
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());

                // MEDIUM smoothing is replaced by STANDARD.
                if ("MEDIUM".equals(rorSmoothing)) rorSmoothing = Smoothing.STANDARD.name();

                // Map pre-4.0 RoR values to a RoR and smoothing level.
                if (version.compareTo(new Version("4.0")) < 0)
                {
                    // Example for a stored version before 4.0: 2 becomes ror 5 with LOW, 5 or 10
                    // keeps the value with LOW, and 60 keeps 60 with HIGH. Any other value keeps
                    // both the value and the smoothing. The earlier RoR block may already have
                    // turned a listed channel's 2 into 5, which yields the same ror 5 with LOW.
                    switch (ror)
                    {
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
                    }
                }

                // Runs for every version before 4.5, so the plain keys are written even when no
                // case above matched.
                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }
            // Clean up tempTime preference
            if (version.compareTo(new Version("4.8")) < 0)
            {
                long tempTime = _preferences.getLong("tempTime", -1);
                long time = _preferences.getLong("time", -1);
                // Converts only when tempTime was positive and time was never set (default -1).
                // For example, tempTime 3 becomes time 180. An existing time wins.
                if (tempTime > 0 && time < 0) {
                    // If the tempTime was set but the time wasn't - convert tempTime to time...
                    _preferences.putLong("time", tempTime * 60);
                }
                // Removed in every case inside this gate, including when no conversion happened.
                _preferences.remove("tempTime");
            }
            if (version.compareTo(new Version("4.11.2")) < 0)
            {
                // Reset the sync time
                _preferences.putLong("syncTime", 0);
            }
            if (version.compareTo(new Version("5.8-beta-4")) < 0)
            {
                // Removal of local identity preference
                _preferences.remove("clientId");
            }
        }

        // Runs outside the version check, so it also applies when the stored version could not be
        // parsed.
        removeLegacyPasswordPreferences();
        try
        {
            // Stamping the current version makes later starts skip the steps already applied.
            // flush and sync push the change to the backing store, and a failure there is only
            // logged.
            _preferences.put("version", _version.toString());
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException ex)
        {
            logger.error("Failed updating Java prefs", ex);
        }
    }

    private void updatePreferences() throws IOException
    {
        // Edits are collected first, so the file is rewritten only when something actually
        // changes.
        Collection<Runnable> updates = new ArrayList<>();
        File preferencesFile = new File(_dataDirectory, "preferences.json");
        if (preferencesFile.exists())
        {
            // The whole file is read into a mutable tree, so the queued lambdas can edit it in
            // place before it is written back.
            ObjectNode rootNode = (ObjectNode)_preferencesMapper.readValue(new FileReader(preferencesFile), ObjectNode.class);
            // A file without a "version" field makes get return null and this call throws. The
            // exception leaves the method and is logged by run.
            Version version = new Version(rootNode.get("version").asText());

            if (version.compareTo(new Version("4.15-beta-8")) < 0)
            {
                try
                {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null)
                    {
                        // Only these two corner values are narrowed, BOTTOM_RIGHT to BOTTOM and
                        // TOP_LEFT to TOP. Any other position is left as is.
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText()))
                        {
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if ("TOP_LEFT".equals(printQrCodePositionNode.asText()))
                        {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                } catch (Exception ex)
                {
                    logger.error("Error updating preferences", ex);
                }
            }
            // With nothing queued, the file is left untouched, including its old version field, so
            // these checks run again on the next start.
            if (!updates.isEmpty())
            {
                logger.info("Applying {} updates to preferences.json", updates.size());
                for (Runnable runnable : updates)
                {
                    runnable.run();
                }
                rootNode.put("version", _version.toString());
                // Written in Defaults.CHARSET, after the version field is replaced with the
                // current version.
                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);
                File outboxDirectory = new File(_dataDirectory, "outbox");
                File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // Replaces any earlier outbox copy. The outbox directory must already exist,
                // otherwise the copy throws an IOException that run logs.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void removeLegacyPasswordPreferences()
    {
        try
        {
            // Returns early when the key is absent, so nothing is removed and no flush is done.
            if (_preferences.get(LEGACY_REMEMBERED_SECRET_PREF_KEY, null) == null) return;
            _preferences.remove(LEGACY_REMEMBERED_SECRET_PREF_KEY);
            _preferences.flush();
            _preferences.sync();
            logger.info("Legacy remembered-password preference has been removed.");
        } catch (BackingStoreException ex)
        {
            logger.error("Error removing legacy password preferences", ex);
        }
    }

    /**
     * Splits on "___" and turns each part that is blank or the literal "null" into null. For
     * example, "a___null___ b" gives ["a", null, " b"]. String.split drops trailing empty parts,
     * and an empty input gives a single null.
     */
    private static String[] decodeStringArray(String encoded) {
        String[] parts = encoded.split("___");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && (parts[i].equals("null") || parts[i].trim().length() == 0)) {
                parts[i] = null;
            }
        }
        return parts;
    }

    /**
     * Each part must be "r;g;b" in decimal. Parts without exactly three fields stay null, so
     * "255;0;0___x" gives [red, null]. A non-numeric field throws NumberFormatException, and a
     * component outside 0 to 255 makes the Color constructor throw.
     */
    private static Color[] decodeColorArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            Color[] result = new Color[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] colParts = parts[i].split(";");
                if (colParts != null && colParts.length == 3) {
                    result[i] = new Color(Integer.parseInt(colParts[0]), Integer.parseInt(colParts[1]), Integer.parseInt(colParts[2]));
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * parseBoolean yields true only for "true" in any letter case and false for anything else. For
     * example, "TRUE___yes" gives [true, false].
     */
    private static boolean[] decodeBooleanArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            boolean[] vals = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Boolean.parseBoolean(parts[i]);
                } catch (NumberFormatException nex) {
                    // Ignore parse errors
                }
            }
            return vals;
        } else {
            return null;
        }
    }

    /**
     * A part that fails to parse keeps the array's default 0, so "5___x___7" gives [5, 0, 7].
     */
    private static int[] decodeIntArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            int[] vals = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException nex) {
                    // Ignore parse errors
                }
            }
            return vals;
        } else {
            return null;
        }
    }

    /**
     * Same scheme as the int decoder. Unparseable parts stay 0.0, so "1.5___?" gives [1.5, 0.0].
     */
    private static double[] decodeDoubleArray(String encoded) {
        String[] parts = encoded.split("___");
        if (parts != null) {
            double[] vals = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    vals[i] = Double.parseDouble(parts[i]);
                } catch (NumberFormatException nex) {
                    // Ignore parse errors
                }
            }
            return vals;
        } else {
            return null;
        }
    }
}
