/*
 * Declares the operations a client runs against a roasting data service: user and group lookups,
 * machines, lots, profiles, schedules and tasks, roast start, finish and update calls, curve,
 * control, first-crack and flick predictions, and preferences passed as JSON strings. Time series
 * go in as SortedMap<Long, Double>, so their entries are handed over in ascending key order.
 * Because the type extends Closeable, whoever holds an instance owns it and should close it when
 * done, for example with try-with-resources.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.util.model.Unit;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;

public interface CsarConnection extends Closeable {

  /**
   * Takes the account name and password as plain strings; the signature returns nothing, so any
   * failure has to surface as an unchecked exception.
   */
  public void init(String username, String password);

  public void open();

  public void log();

  public URL createSupportTicket(String subject, String text, File file);

  /*
   * Users
   */

  public User getUser(String user);

  /*
   * Groups
   */

  public Collection<Group> getGroups();

  public String getGroupAccountManager(String groupName);

  public boolean isGroupOnHold(String groupName);

  /*
   * Machines
   */

  public Machine getMachine(Long id);

  public Collection<Machine> getMachines();

  public Collection<String> getRoastPersons(Machine machine);

  /*
   * Profiles
   */

  public Collection<Profile> getProfiles(Long machineId);

  /*
   * Data
   */

  public Collection<Lot> getLots(Machine machine, boolean includeArchived);

  public void updateLot(Lot lot);

  /**
   * The caller chooses the temperature unit through the second argument rather than receiving a
   * fixed one.
   */
  public Roast getProcessingRecord(Long processId, Unit targetTemperatureUnit);

  public Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> processIds);

  public Analysis getLatestCuppingAnalysis(Long lotId);

  public Analysis getLatestPhysicalAnalysis(Long lotId);

  public Collection<Scheduled> getSchedules(Long machineId);

  public Collection<Goal> getGoals(String group);

  public Collection<LotConsistencyCheck> getLotConsistencyChecks(String username,
      Collection<Long> roastIds);

  public void markReference(Long lotId, Long roastId);

  /*
   * Updates
   */

  public boolean updateScheduled(Scheduled scheduled, Lot lot);

  public boolean updateScheduled(Scheduled scheduled);

  /**
   * Unlike finishRoast and update, this returns a Lot for the roast being started.
   */
  public Lot startRoast(Roast roast);

  public void finishRoast(Roast roast);

  public void update(Roast roast);

  public void update(WorkerTask task);

  public void storeBetweenBatchLog(UnsavedBetweenBatchLog log);

  /*
   * Tasks
   */

  public Collection<WorkerTask> getTasks(Long machineId);

  /*
   * Predictions
   */

  public int getCurvePredictionInterval();

  /**
   * Takes the measured series and a reference series, both keyed by Long in ascending order, and
   * returns the prediction as a plain double array.
   */
  public double[] getCurvePrediction(Machine machine, Measure measure, Unit unit,
      SortedMap<Long, Double> values, SortedMap<Long, Double> reference);

  /**
   * Curves, units and control settings are parallel maps keyed by the same series names, and
   * settingToPredict picks the setting whose predicted values come back by name.
   */
  public Map<String, Double> getControlPrediction(Map<String, SortedMap<Long, Double>> curves,
      Map<String, Unit> units, String settingToPredict, Map<String, SortedMap<Long, Double>> controlSettings,
      Map<String, Unit> controlUnits, Machine machine, Measure calculationBasisMeasure);

  /**
   * Returns the Boolean wrapper, so a caller that unboxes it must handle a null result.
   */
  public Boolean isControlPredictionSupported(Machine machine);

  public long[] getFirstCrackPrediction(Machine machine, Measure measure, Unit unit,
      SortedMap<Long, Double> values);

  /**
   * Returns a Double wrapper rather than a primitive, so a missing result can be null.
   */
  public Double getFlickPrediction(Machine machine, Measure measure, Unit unit,
      SortedMap<Long, Double> values, SortedMap<Long, Double> control);

  /*
   * User Preferences
   */

  public String loadPreferences(long machineId);

  /**
   * Unlike loadPreferences, this takes no machine id.
   */
  public String loadAlarmsPreferences();

  public void storeUserPreferences(String json);

  public void storeMachinePreferences(long machineId, String json);

  public void storeAlarmsPreferences(String json);

}
