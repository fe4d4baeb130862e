/*
 * Keeps preferences, machine preferences, alarms and live goals as JSON files under a root
 * directory, and a data cache under its cache subdirectory. Reads go through JsonReader, and
 * writes go through a JsonWriter built from the given Version. Each save of preferences, alarms or
 * live goals first writes the root file and then copies it into the outbox directory, replacing
 * any earlier copy. Alarms and live goals keep a backup of the previous file beside it, which
 * their loads read when the main file is missing or fails. Cache errors are logged rather than
 * thrown.
 */
package com.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.service.StorageService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

public class StorageServiceImpl implements StorageService {

  private Log log = LogFactory.getLog(StorageServiceImpl.class);

  private JsonReader jsonReader = new JsonReader();
  /**
   * Built in the constructor because it needs the Version; the reader needs none.
   */
  private JsonWriter jsonWriter;

  /**
   * Subdirectory of the root that holds only cacheFile; it is created on demand by saveDataCache,
   * not here.
   */
  private File cacheDirectory;

  private File preferencesFile;
  /**
   * Each outbox file has the same name as its root counterpart, but it lives in the outbox
   * directory and is only ever written by copying.
   */
  private File preferencesOutboxFile;
  private File machinePreferencesFile;
  private File machineOutboxFile;
  private File cacheFile;
  private File alarmsFile;
  private File alarmsOutboxFile;
  private File liveGoalsFile;
  private File liveGoalsOutboxFile;

  /**
   * Only builds File paths; nothing on disk is created or checked until a load or save runs.
   */
  public StorageServiceImpl(Version version, File rootDirectory, File outboxDirectory) {
    this.jsonWriter = new JsonWriter(version);
    this.cacheDirectory = new File(rootDirectory, "cache");
    this.preferencesFile = new File(rootDirectory, "preferences.json");
    this.preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
    this.machinePreferencesFile = new File(rootDirectory, "machine.json");
    this.machineOutboxFile = new File(outboxDirectory, "machine.json");
    this.cacheFile = new File(cacheDirectory, "cache.json");
    this.alarmsFile = new File(rootDirectory, Alarm.ALARMS_FILE);
    this.alarmsOutboxFile = new File(outboxDirectory, Alarm.ALARMS_FILE);
    this.liveGoalsFile = new File(rootDirectory, LiveGoal.LIVE_GOALS_FILE);
    this.liveGoalsOutboxFile = new File(outboxDirectory, LiveGoal.LIVE_GOALS_FILE);
  }

  @Override
  public boolean isPreferencesAvailable() {
    // Checks only the user preferences file, not machine.json, so this can be true while
    // loadMachinePreferences returns null.
    return preferencesFile.exists();
  }

  @Override
  public Preferences loadPreferences() throws IOException {
    // A missing file yields null. A file that exists but cannot be read passes its IOException to
    // the caller, unlike the cache.
    if (preferencesFile.exists()) {
      try (FileReader fileReader = new FileReader(preferencesFile, Defaults.CHARSET)) {
        return jsonReader.readPreferences(fileReader);
      }
    }
    return null;
  }

  @Override
  public Preferences loadMachinePreferences() throws IOException {
    // Parses machine.json with the same readPreferences used for the user file, and returns null
    // when it is absent.
    if (machinePreferencesFile.exists()) {
      try (FileReader fileReader = new FileReader(machinePreferencesFile, Defaults.CHARSET)) {
        return jsonReader.readPreferences(fileReader);
      }
    }
    return null;
  }

  @Override
  public void savePreferences(Preferences preferences) throws IOException {
    // Both files come from the same Preferences: the full form here, and the machine form via
    // writeMachinePreferences. The outbox copies are made only after both writes; if either write
    // throws, no copy is made.
    jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), preferences);
    jsonWriter.writeMachinePreferences(new FileWriter(machinePreferencesFile, Defaults.CHARSET), preferences);
    Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    Files.copy(machinePreferencesFile.toPath(), machineOutboxFile.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  public Data loadDataCache() {
    if (cacheFile.exists()) {
      log.info("Loading cache");
      try {
        // Any exception from opening or parsing is logged below, and the method falls through to
        // return null.
        return jsonReader.readData(new FileReader(cacheFile, Defaults.CHARSET));
      } catch (Exception ex) {
        log.error("Error loading cache", ex);
      }
    } else {
      log.info("No cache found");
    }
    return null;
  }

  @Override
  public void saveDataCache(Data data) {
    try {
      log.info("Saving cache");
      // The cache subdirectory may not exist yet. The result is not checked, so a failure here
      // shows up as the FileWriter exception caught below.
      cacheDirectory.mkdirs();
      jsonWriter.write(new FileWriter(cacheFile, Defaults.CHARSET), data);
    } catch (Exception ex) {
      log.error("Error saving cache", ex);
    }
  }

  @Override
  public List<Alarm> loadAlarms() {
    // Like the cache, a missing or unreadable file yields null; a broken file falls back to the
    // backup of the previous save.
    for (File file : new File[] { alarmsFile, backupOf(alarmsFile, Alarm.ALARMS_FILE_BACKUP_EXTENSION) }) {
      // The main file is tried first and the backup second; the backup is read only if the main
      // file is absent or its read threw. A null returned by readAlarms is passed on without
      // trying the backup.
      if (file.exists()) {
        try (FileReader fileReader = new FileReader(file, Defaults.CHARSET)) {
          return jsonReader.readAlarms(fileReader);
        } catch (Exception ex) {
          log.error("Error loading alarms from " + file, ex);
        }
      }
    }
    return null;
  }

  @Override
  public void saveAlarms(List<Alarm> alarms) throws IOException {
    // Must run before the write, or the backup would hold the new content instead of the previous
    // save. On the first save there is no file, so no backup is made.
    backup(alarmsFile, Alarm.ALARMS_FILE_BACKUP_EXTENSION);
    jsonWriter.writeAlarms(new FileWriter(alarmsFile, Defaults.CHARSET), alarms);
    // Copied only after the write, so an exception in writeAlarms leaves the outbox copy as it
    // was.
    Files.copy(alarmsFile.toPath(), alarmsOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  public List<LiveGoal> loadLiveGoals() {
    // Same two-step fallback as loadAlarms, using the live goals backup extension.
    for (File file : new File[] { liveGoalsFile, backupOf(liveGoalsFile, LiveGoal.LIVE_GOALS_FILE_BACKUP_EXTENSION) }) {
      if (file.exists()) {
        try (FileReader fileReader = new FileReader(file, Defaults.CHARSET)) {
          return jsonReader.readLiveGoals(fileReader);
        } catch (Exception ex) {
          log.error("Error loading live goals from " + file, ex);
        }
      }
    }
    return null;
  }

  @Override
  public void saveLiveGoals(List<LiveGoal> liveGoals) throws IOException {
    // Same order as saveAlarms: back up the old file, write the new one, then copy it to the
    // outbox.
    backup(liveGoalsFile, LiveGoal.LIVE_GOALS_FILE_BACKUP_EXTENSION);
    jsonWriter.writeLiveGoals(new FileWriter(liveGoalsFile, Defaults.CHARSET), liveGoals);
    Files.copy(liveGoalsFile.toPath(), liveGoalsOutboxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static File backupOf(File file, String extension) {
    // Builds a sibling path by appending the extension to the full file name, e.g. name.json with
    // extension .x gives name.json.x in the same directory; the disk is not touched.
    return new File(file.getParentFile(), file.getName() + extension);
  }

  /** Keeps the previous file as backup, e.g. alarms.json.bak. */
  private static void backup(File file, String extension) throws IOException {
    // Skipped when no earlier file exists. An existing backup is overwritten, so only one prior
    // version is kept.
    if (file.exists()) {
      Files.copy(file.toPath(), backupOf(file, extension).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

}
