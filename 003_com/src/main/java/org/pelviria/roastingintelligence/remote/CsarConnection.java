package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.util.model.Unit;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Remote operations against the roasting server. The connection holds session state, so init comes
 * before open, and invalidate is called when the session must be re-authenticated.
 */
public interface CsarConnection extends Closeable {

  /**
   * Initialize the connection with given authenticator.
   *
   * @param authenticator Authentication to get session ID, etc...
   */
  public void init(Authenticator authenticator);

  /**
   * Establish the connection.
   */
  public void open();

  /**
   * Needs to be called when the session becomes invalid and needs re-authentication.
   */
  public void invalidate();

  /**
   * Log this connection in as the current user
   *
   * @throws BetaAccessDeniedException When user does not have Beta access
   */
  void log() throws BetaAccessDeniedException;

  /**
   * Creates a support ticket
   *
   * @param subject    Email Subject
   * @param body       Email Body
   * @param roasterLog Roaster Error log
   * @return The URL of the new support ticket
   */
  public URL createSupportTicket(final String subject, final String body, final File roasterLog);

  public User getUser(final String uid);

  public User getCurrentUser();

  public GroupMember getCurrentUserGroupMember(final String uid);

  public Collection<Group> getGroups();

  public String getGroupAccountManager(final String group);

  public boolean isGroupOnHold(String groupId);

  public Machine getMachine(final Long machineId);

  public Collection<Machine> getMachines();

  public Collection<String> getRoastPersons(final Machine machine);

  public Collection<Profile> getProfiles(final Long machineId);

  public Lot getLot(final Long lotId);

  public Collection<Lot> getLots(final Machine machine, final boolean inProduction);

  public void updateLot(final Lot lot);

  /**
   * The unit decides which unit measures in the returned roast are expressed in.
   */
  public Roast getProcessingRecord(final Long lotId, final Unit unit);

  /**
   * Looks up logs by the ids generated when they were stored.
   */
  public Collection<BetweenBatchLog> getBetweenBatchLogs(final Collection<Long> generatedIds);

  public Analysis getLatestCuppingAnalysis(final Long lotId);

  public Analysis getLatestPhysicalAnalysis(final Long lotId);

  public Collection<Scheduled> getSchedules(final Long id);

  public Collection<Goal> getGoals(String groupId);

  public Collection<LotConsistencyCheck> getLotConsistencyChecks(String groupId, Collection<Long> lotIds);

  /**
   * Marks the roast as the reference for the given machine.
   */
  public void markReference(final Long machineId, final Long roastId);

  /**
   * The boolean reports whether the server accepted the update.
   */
  public boolean updateScheduled(final Scheduled scheduled, final Lot lot);

  public boolean updateScheduled(final Scheduled scheduled);

  /**
   * The returned lot is the one the server associates with the started roast.
   */
  public Lot startRoast(final Roast roast);

  public void finishRoast(final Roast roast);

  public void update(final Roast roast);

  public void update(final WorkerTask workerTask);

  /**
   * Store a between batch log
   */
  public void storeBetweenBatchLog(final UnsavedBetweenBatchLog betweenBatchLog);

  public Collection<WorkerTask> getTasks(final Long roastId);

  /**
   * Returns the interval the prediction data is sent in
   *
   * @return The interval that the prediction is sent in.
   */
  public int getCurvePredictionInterval();

  /**
   * Returns the curve prediction for a given roast.
   *
   * @param machine Roasting machine
   * @param batchTemperature Batch measure
   * @param tempUnit Temperature unit (C/F)
   * @param temperatures Roast curve temperatures
   * @param drumTemperatures Drum temperatures
   * @return Predicted data as double[]
   */
  public double[] getCurvePrediction(final Machine machine, final Measure batchTemperature,
      final Unit tempUnit, final SortedMap<Long, Double> temperatures, final SortedMap<Long, Double> drumTemperatures);
  
  
  /**
   * Temperatures are keyed by time in the same form as the curve maps.
   */
  public long[] getFirstCrackPrediction(Machine machine, Measure batchSize, Unit temperatureUnit,
          SortedMap<Long, Double> temperatures);
  
  /**
   * Air temperature is passed as a second time-keyed series next to the bean curve.
   */
  public Double getFlickPrediction(Machine machine, Measure batchSize, Unit temperatureUnit, 
          SortedMap<Long, Double> temperatures, SortedMap<Long, Double> roastAirTemperature);
  
  /**
   * Preferences are exchanged as opaque strings. The caller parses and serializes them.
   */
  public String loadPreferences(long userId);
  public String loadAlarmPreferences();
  public String loadLiveGoalPreferences();
  
  public void storeUserPreferences(final String preferences);
  /**
   * Machine preferences are stored per machine id, separate from user preferences.
   */
  public void storeMachinePreferences(final long machineId, final String preferences);
  public void storeAlarmPreferences(final String preferences);
  public void storeLiveGoalPreferences(final String preferences);
  
  /**
   * A manual blend is built only from the listed transactions. The other variant ties the blend to
   * an existing profile.
   */
  public Lot createManualBlend(final String groupId, final String name, final List<LotTransaction> composition);
  public Lot createBlendWithProfile(final long profileId, final String name, final List<LotTransaction> composition);
  
  public Collection<Lot> getBlends(final String groupId, final String name);
  
  public Collection<BlendProfile> getBlendProfiles(final String groupId);
}
