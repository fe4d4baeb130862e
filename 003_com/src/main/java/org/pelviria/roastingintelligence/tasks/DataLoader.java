/*
 * Synchronizes one machine's data from the server into a copy of the application's current Data,
 * then swaps that copy in and fires the data-received event. It resolves the machine and stops
 * early with a cleared model if the machine's group is on hold. It then loads workers, profiles,
 * lots, references with their analyses, between-batch logs, goals per profile and lot consistency
 * checks. References, analyses and between-batch logs from the previous sync are reused where they
 * are still current, using the sync time recorded at the end of the last successful run. Schedules
 * and the curve prediction interval are written directly to the app model.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLoader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(DataLoader.class);
    private final CsarConnection _connection;
    private final Long _machineId;
    private final AppModel _appModel;

    public DataLoader(CsarConnection connection, Long machineId, AppModel appModel) {
        _connection = connection;
        _machineId = machineId;
        _appModel = appModel;
    }

    /**
     * Prepares a freshly fetched reference roast by adding an "end" comment at its duration and,
     * when the curve is small enough, one "gas" comment for each change in the gas curve.
     */
    private void pimpReference(Roast roast) {
        // Add a pseudo end-comment at the end of the server based reference.
        roast.addComment(new RoastingComment(roast.getDuration(), "end", null));

        Curve gasCurve = roast.getCurves().get("gas");
        if (gasCurve != null) {
            Double lastValue = null;

            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            percentFormat.setMinimumFractionDigits(0);
            percentFormat.setMaximumFractionDigits(2);

            // The gas channel holds percent values. We add comments for each change.
            // They are only added if their count stays within the configured threshold.

            Set<RoastingComment> comments = new LinkedHashSet<>();
            // Entries are visited in the curve's iteration order, and a comment is made only when
            // the value differs from the last value that got a comment.
            for (Map.Entry<Long, Double> entry : gasCurve.entrySet()) {
                if (lastValue == null || Math.abs(entry.getValue() - lastValue) > 0.0) {
                    Long time = entry.getKey();
                    // If a comment already sits at this time, the gas comment shifts one second
                    // earlier, or else one second later; if both spots are taken it is skipped.
                    // For example, a change at 60000 that collides, with 59000 free, lands at
                    // 59000. Only comments already on the roast are checked, not pending gas
                    // comments.
                    if (roast.getComment(time) != null) {
                        if (time >= 1000 && roast.getComment(time - 1000) == null) {
                            time = time - 1000;
                        } else if (roast.getComment(time + 1000) == null) {
                            time = time + 1000;
                        } else {
                            continue;
                        }
                    }
                    // The curve holds percents, so 75.5 is divided to 0.755 and formatted as a
                    // percent with up to two decimals, such as 75.5% in an English locale.
                    RoastingComment gasComment = new RoastingComment(time, "gas", percentFormat.format(entry.getValue() / 100.0d));
                    comments.add(gasComment);
                    // lastValue advances only for comments that were made, so a skipped change is
                    // compared against the older value on the next entry.
                    lastValue = entry.getValue();
                }
            }
            // All or nothing: if there are more changes than the configured threshold, none of the
            // gas comments are added.
            if (comments.size() <= _appModel.getPreferences().getGasCurveAsCommentsThreshold()) {
                for (RoastingComment comment : comments) {
                    roast.addComment(comment);
                }
            }
        }
    }

    @Override
    public void run() {
        // The start time, not the end time, is stored as the sync time, so server changes made
        // while this runs are newer than the stored value and get fetched again next time.
        final long syncStartTime = NanoTime.currentTimeMillis();

        // Prefer the cached machine, fall back to fetching it from the server.
        Machine machine = _appModel.getData().getMachines().get(_machineId);
        if (machine == null) {
            machine = _connection.getMachine(_machineId);
        }
        if (machine != null) {
            logger.info("Using machine {}{}", machine, machine.getType() != null ? " (" + machine.getType() + ")" : "");
        }

        // The group code picks out the account both for the hold check and for the group-wide
        // queries further down.
        String groupCode = machine.getGroup().getCode();
        if (_connection.isGroupOnHold(groupCode)) {

            String message = Messages.m_("Your account has been put on hold!")
                    + "\n\n"
                    + Messages.m_("We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.",
                    "mailto:accounting@company.example?subject=Acct%20hold%20"+groupCode,
                    "mailto:sales@company.example?cc=accounting@company.example&subject=Acct%20hold%20"+groupCode)
                    + "\n\n"
                    + Messages.m_("Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.");

            publishMessage(MessageListener.MessageType.ERROR, message);

            // On hold, the model is replaced with empty data and listeners are notified; the sync
            // time is not updated.
            _appModel.setData(new Data());
            _appModel.fireCsarDataReceived();
            return;
        }

        // Work on a copy initialized with the current data.
        final Data data = new Data(_appModel.getData());

        data.setWorkers(_connection.getRoastPersons(machine));
        data.setProfiles(CollectionUtil.toMap(_connection.getProfiles(_machineId)));
        data.setLots(CollectionUtil.toMap(_connection.getLots(machine, machine.isForSamples())));

        PermissionNotificationController.updateSingleGroupMember(data, groupCode, _connection);

        Collection<Long> syncedRoastIds = new ArrayList<>();
        Lot lot = null;
        // Collects the lot ids of the recent roasts; these ids are passed later to
        // getLotConsistencyChecks.
        for (Roast roast : _appModel.getRecentRoasts()) {
            lot = roast.getLot();
            if (lot != null && lot.getId() != null) {
                syncedRoastIds.add(lot.getId());
            }
        }

        final Set<Long> referenceIds = new LinkedHashSet<>();
        final Map<Long, Roast> referencesByProfile = new LinkedHashMap<>();
        final Map<Long, BetweenBatchLog> betweenBatchLogsByLot = new HashMap<>();
        final Map<Long, Analysis> analysesByLot = new LinkedHashMap<>();
        final Map<Long, Collection<Goal>> goalMap = new HashMap<>();

        for (Profile profile : data.getProfiles().values()) {
            // Every profile gets an empty goal set up front, so it has an entry even without goals
            // and global goals can be spread across all profiles.
            goalMap.put(profile.getId(), new LinkedHashSet<Goal>());
            if (profile.getReferenceId() != null) {
                referenceIds.add(profile.getReferenceId());

                Roast previousReference = _appModel.getData().getReferences().get(profile.getId());
                // A previous reference is reused only if it still points to the same lot, belongs
                // to a profile other than the selected one (the selected profile is always fetched
                // again), and was last modified before the last sync.
                if (previousReference != null
                        && profile.getReferenceId().equals(previousReference.getLot().getId())
                        && !profile.getId().equals(_appModel.getSelectedProfileId())
                        && profile.getReferenceLastModified() != null
                        && profile.getReferenceLastModified().getTime() < _appModel.getSyncTime()) {

                    // The reused roast is taken as it is, without another pimpReference pass that
                    // would add a second "end" comment.
                    referencesByProfile.put(profile.getId(), previousReference);

                    // Keep the analyses already loaded for the reused reference and its components.
                    Map<Long, Analysis> previousAnalyses = _appModel.getData().getAnalyses();
                    Long referenceLotId = previousReference.getLot().getId();
                    if (previousAnalyses.containsKey(referenceLotId)) {
                        analysesByLot.put(referenceLotId, previousAnalyses.get(referenceLotId));
                    }
                    // Only the first lot id of each component is considered, and components with
                    // no lot ids are skipped.
                    for (BlendComponent component : profile.getComponents()) {
                        if (component.getLotIds().isEmpty()) continue;
                        Long lotId = Collect.first(component.getLotIds());
                        if (previousAnalyses.containsKey(lotId)) {
                            analysesByLot.put(lotId, previousAnalyses.get(lotId));
                        }
                    }
                } else {
                    logger.info("Fetching reference for profile {}", profile.getName());
                    // The reference is fetched in the preferred unit, with Celsius as the default;
                    // a null result leaves the profile without a reference and its lot without an
                    // analysis.
                    Roast referenceRoast = _connection.getProcessingRecord(profile.getReferenceId(), _appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
                    if (referenceRoast != null) {
                        pimpReference(referenceRoast);
                        referencesByProfile.put(profile.getId(), referenceRoast);

                        // The reference lot gets its latest cupping analysis, while component lots
                        // below get their latest physical analysis; a null result is still stored
                        // under the lot id.
                        Analysis latestCuppingAnalysis = _connection.getLatestCuppingAnalysis(referenceRoast.getLot().getId());
                        analysesByLot.put(referenceRoast.getLot().getId(), latestCuppingAnalysis);
                    }

                    for (BlendComponent component : profile.getComponents()) {
                        if (component.getLotIds().isEmpty()) continue;
                        Long lotId = Collect.first(component.getLotIds());
                        Analysis latestPhysicalAnalysis = _connection.getLatestPhysicalAnalysis(lotId);
                        analysesByLot.put(lotId, latestPhysicalAnalysis);
                    }
                }
            }
        }
        data.setReferences(referencesByProfile);
        data.setAnalyses(analysesByLot);

        List<Long> referenceIdsToUpdate = new LinkedList<>();
        for (Long referenceId : referenceIds) {
            // Logs already loaded for a reference id are carried over, and only the remaining ids
            // are requested from the server.
            if (_appModel.getData().getBetweenBatchLogs().containsKey(referenceId)) {
                betweenBatchLogsByLot.put(referenceId, _appModel.getData().getBetweenBatchLogs().get(referenceId));
            } else {
                referenceIdsToUpdate.add(referenceId);
            }
        }

        logger.info("Fetching between batch logs for {} references", referenceIdsToUpdate.size());

        while (!referenceIdsToUpdate.isEmpty()) {
            // Ids are fetched in batches of at most 100, so 250 ids become requests of 100, 100
            // and 50; each step re-slices the list as a view of the remaining tail.
            int splitIndex = Math.min(100, referenceIdsToUpdate.size());
            List<Long> referenceIdsToFetch = referenceIdsToUpdate.subList(0, splitIndex);
            referenceIdsToUpdate = referenceIdsToUpdate.subList(splitIndex, referenceIdsToUpdate.size());

            Collection<BetweenBatchLog> fetchedBetweenBatchLogs = _connection.getBetweenBatchLogs(referenceIdsToFetch);
            for (BetweenBatchLog bbl : fetchedBetweenBatchLogs) {
                // Fetched logs are keyed by their next batch, which matches the reference ids sent
                // in the request.
                betweenBatchLogsByLot.put(bbl.getNextBatch(), bbl);
            }

            logger.info("Fetched {} between batch logs", fetchedBetweenBatchLogs.size());
        }

        data.setBetweenBatchLogs(betweenBatchLogsByLot);

        for (Goal goal : _connection.getGoals(groupCode)) {
            // For a global goal, its profile list acts as an exclusion list; for example, with
            // profiles 5 and 7 and a goal listing 5, only profile 7 receives it.
            if (goal.isGlobal()) {
                for (Map.Entry<Long, Collection<Goal>> goalsOfProfile : goalMap.entrySet()) {
                    if (goal.getProfiles() == null || !goal.getProfiles().contains(goalsOfProfile.getKey())) {
                        goalsOfProfile.getValue().add(goal);
                    }
                }
            } else if (goal.getProfiles() != null) {
                // A non-global goal goes only to the profiles it lists that were loaded here;
                // unknown profile ids are ignored.
                for (Long profileId : goal.getProfiles()) {
                    if (goalMap.containsKey(profileId)) {
                        goalMap.get(profileId).add(goal);
                    }
                }
            }
        }

        data.setGoals(goalMap);

        Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(), syncedRoastIds);
        if (CollectionUtils.isNotEmpty(checks)) {
            // Collectors.toMap throws IllegalStateException if two checks report the same lot;
            // when there are no checks, setChecks is not called and data keeps the checks it was
            // built with.
            Map<Long, LotConsistencyCheck> checksByLot = checks.stream().collect(Collectors.toMap(LotConsistencyCheck::getLot, Function.identity()));
            data.setChecks(checksByLot);
        }

        // Update schedules

        Collection<Scheduled> schedules = _connection.getSchedules(_machineId);
        // Schedules go straight into the app model instead of the data copy, so they change even
        // before the data swap below.
        _appModel.setScheduledRoasts(schedules);

        if (_appModel.getPreferences().isCurvePredictionEnabled()) {
            int curvePredictionInterval = _connection.getCurvePredictionInterval();
            // A negative interval from the server leaves the current request interval unchanged.
            if (curvePredictionInterval >= 0) {
                _appModel.getPreferences().setCurvePredictionRequestInterval(curvePredictionInterval);
            }
        }

        _appModel.setSyncTime(syncStartTime);
        // The sync time is set before the data swap and the event, so listeners see both updated
        // together.
        _appModel.setData(data);
        logger.info("Data synced from server");

        _appModel.fireCsarDataReceived();
    }
}
