package com.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * The master data synced from the server for the selected machine, cached in cache/cache.json.
 * Maps are keyed by id: references, goals and between batch logs by profile id, reference lot id
 * respectively, analyses and checks by lot id, group members by group code.
 */
public class Data implements Cloneable {

    private Map<Long, Machine> machines = new LinkedHashMap<>();
    private Collection<String> workers = new ArrayList<>();
    private Map<Long, Profile> profiles = new LinkedHashMap<>();
    private Map<Long, Lot> lots = new LinkedHashMap<>();
    private Map<Long, Roast> references = new LinkedHashMap<>();
    private Map<Long, Analysis> analyses = new LinkedHashMap<>();
    private Map<Long, BetweenBatchLog> betweenBatchLogs = new LinkedHashMap<>();
    private Map<Long, Collection<Goal>> goals = new LinkedHashMap<>();
    private Map<Long, LotConsistencyCheck> checks = new LinkedHashMap<>();
    private Map<String, GroupMember> groupMembers = new LinkedHashMap<>();

    public Data() {
    }

    /**
     * A shallow copy: new maps holding the same objects, so a sync can replace the maps of the
     * copy while the current data stays in use.
     */
    public Data(Data data) {
        machines = new LinkedHashMap<>(data.machines);
        workers = new ArrayList<>(data.workers);
        profiles = new LinkedHashMap<>(data.profiles);
        lots = new LinkedHashMap<>(data.lots);
        references = new LinkedHashMap<>(data.references);
        analyses = new LinkedHashMap<>(data.analyses);
        betweenBatchLogs = new LinkedHashMap<>(data.betweenBatchLogs);
        goals = new LinkedHashMap<>(data.goals);
        checks = new LinkedHashMap<>(data.checks);
        groupMembers = data.groupMembers != null ? new LinkedHashMap<>(data.groupMembers) : null;
    }

    @Override
    public Data clone() {
        return new Data(this);
    }

    public Map<Long, Machine> getMachines() {
        return machines;
    }

    public void setMachines(Map<Long, Machine> machines) {
        this.machines = machines;
    }

    /** The names of the roasting persons of the machine's group. */
    public Collection<String> getWorkers() {
        return workers;
    }

    public void setWorkers(Collection<String> workers) {
        this.workers = workers;
    }

    public Map<Long, Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(Map<Long, Profile> profiles) {
        this.profiles = profiles;
    }

    public Map<Long, Lot> getLots() {
        return lots;
    }

    public void setLots(Map<Long, Lot> lots) {
        this.lots = lots;
    }

    /** The reference roast of each profile, by profile id. */
    public Map<Long, Roast> getReferences() {
        return references;
    }

    public void setReferences(Map<Long, Roast> references) {
        this.references = references;
    }

    public Map<Long, Analysis> getAnalyses() {
        return analyses;
    }

    public void setAnalyses(Map<Long, Analysis> analyses) {
        this.analyses = analyses;
    }

    public Map<Long, BetweenBatchLog> getBetweenBatchLogs() {
        return betweenBatchLogs;
    }

    public void setBetweenBatchLogs(Map<Long, BetweenBatchLog> betweenBatchLogs) {
        this.betweenBatchLogs = betweenBatchLogs;
    }

    /** The goals applying to each profile, by profile id. */
    public Map<Long, Collection<Goal>> getGoals() {
        return goals;
    }

    public void setGoals(Map<Long, Collection<Goal>> goals) {
        this.goals = goals;
    }

    public Map<Long, LotConsistencyCheck> getChecks() {
        return checks;
    }

    public void setChecks(Map<Long, LotConsistencyCheck> checks) {
        this.checks = checks;
    }

    public Map<String, GroupMember> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(Map<String, GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }
}
