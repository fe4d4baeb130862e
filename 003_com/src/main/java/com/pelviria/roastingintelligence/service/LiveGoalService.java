/*
 * Declares the contract for an ordered list of live goals and for the goals being checked against
 * a roast. Like the alarm service, it offers bulk editing, a dirty flag, import and export,
 * attach, suspend and listener calls. It adds reordering by id, default goals, per-goal display
 * modes and localized names, a warning threshold and forced evaluation of a roast. The selected
 * profile, its reference roast and the stored goals come in through setCurrentProfile. ActiveGoal
 * pairs a live goal with a profile goal and a checker and keeps the latest check result.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.listener.ActiveGoalsChangeListener;
import com.pelviria.roastingintelligence.listener.LiveGoalsChangeListener;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.roastingintelligence.model.livegoals.Checker;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalType;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

public interface LiveGoalService {

    String OTHER_CHARGE_TEMPERATURES = "chargeTemperature-";
    String OTHER_END_TEMPERATURES = "endTemperature-";
    /**
     * Property names for the keyed listener methods, matching isDirty, isDirtyNotificationEnabled
     * and isSuspended. The values equal those in AlarmService.
     */
    String DIRTY_PROPERTY = "dirty";
    String DIRTY_NOTIFICATION_ENABLED_PROPERTY = "dirtyNotificationEnabled";
    String SUSPENDED_PROPERTY = "suspended";

    default void addLiveGoals(LiveGoal... liveGoals) {
        addLiveGoals(List.of(liveGoals));
    }

    void addLiveGoals(Collection<LiveGoal> liveGoals);

    default boolean removeLiveGoals(LiveGoal... liveGoals) {
        return removeLiveGoals(List.of(liveGoals));
    }

    boolean removeLiveGoals(Collection<LiveGoal> liveGoals);

    void clearLiveGoals();

    List<LiveGoal> getLiveGoals();

    default void setLiveGoals(LiveGoal... liveGoals) {
        setLiveGoals(List.of(liveGoals));
    }

    void setLiveGoals(Collection<LiveGoal> liveGoals);

    default boolean replaceLiveGoals(LiveGoal... liveGoals) {
        return replaceLiveGoals(List.of(liveGoals));
    }

    boolean replaceLiveGoals(Collection<LiveGoal> liveGoals);

    /**
     * Both moves name goals by String, the same key that containsLiveGoal(String id) takes.
     */
    boolean moveLiveGoalAfter(String liveGoalToMove, String insertAfter);

    boolean moveLiveGoalBefore(String liveGoalToMove, String insertBefore);

    /**
     * A null goal yields false without calling the id overload. Otherwise only the id decides, so
     * a different instance with the same id counts as contained.
     */
    default boolean containsLiveGoal(LiveGoal liveGoal) {
        return liveGoal != null && containsLiveGoal(liveGoal.getId());
    }

    boolean containsLiveGoal(String id);

    /**
     * Unlike the alarm counterpart, this is abstract and returns the goals, so the caller decides
     * whether to hand them to setLiveGoals.
     */
    List<LiveGoal> createDefaultLiveGoals();

    Map<String, Set<LiveGoalDisplayMode>> getSupportedDisplayModes();

    Map<String, String> getLocalizedNames();

    List<ActiveGoal> getActiveGoals();

    void clearActiveGoals();

    void forceEvaluation(Roast roast);

    boolean isDirty();

    boolean isDirtyNotificationEnabled();

    void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled);

    void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled, boolean notifyImmediately);

    void importFrom(Collection<LiveGoal> liveGoals);

    List<LiveGoal> exportTo();

    /**
     * Plain attach always passes force = false; only the three-argument form can pass true.
     */
    default void attach(MeasurementModel measurements, RoastingPhase roastingPhase) {
        attach(measurements, roastingPhase, false);
    }

    void attach(MeasurementModel measurements, RoastingPhase roastingPhase, boolean force);

    void detach();

    boolean isAttached();

    void refresh();

    void suspend();

    void resume();

    boolean isSuspended();

    double getWarningThreshold();

    void setWarningThreshold(double warningThreshold);

    default void setCurrentProfile(AppModel appModel) {
        // A null model fails at once with a NullPointerException carrying this message, before any
        // getter runs.
        Objects.requireNonNull(appModel, "Null 'appModel' parameter.");

        // Reads the selected profile, the current reference roast and the goals map from the
        // model's data, so getData() must not return null here.
        setCurrentProfile(appModel.getSelectedProfile(), appModel.getCurrentReference(), appModel.getData().getGoals());
    }

    void setCurrentProfile(Profile selectedProfile, Roast profileReference, Map<Long, Collection<Goal>> originalGoals);

    void addLiveGoalsChangeListener(LiveGoalsChangeListener liveGoalsChangeListener);

    void removeLiveGoalsChangeListener(LiveGoalsChangeListener liveGoalsChangeListener);

    void addActiveGoalsChangeListener(ActiveGoalsChangeListener activeGoalsChangeListener);

    void removeActiveGoalsChangeListener(ActiveGoalsChangeListener activeGoalsChangeListener);

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void addPropertyChangeListener(String property, PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(String property, PropertyChangeListener propertyChangeListener);

    /**
     * Binds one live goal to its profile, profile goal and checker. The most recent CheckResult is
     * its only mutable state. Subclasses provide construction and may override getReferenceValue.
     */
    abstract class ActiveGoal {

        private final Checker checker;
        private final Goal goal;
        private final LiveGoal liveGoal;
        private final Profile profile;
        private CheckResult lastCheckResult;

        protected ActiveGoal(Profile profile, LiveGoal liveGoal, Goal goal, Checker checker) {
            this.profile = profile;
            this.liveGoal = liveGoal;
            this.goal = goal;
            this.checker = checker;

            // With a goal, the result starts as CheckResult.initialized(goal). With no goal it
            // stays null.
            lastCheckResult = (goal != null) ? CheckResult.initialized(goal) : null;
        }

        public Checker getChecker() {
            return checker;
        }

        public Goal getGoal() {
            return goal;
        }

        public CheckResult getLastCheckResult() {
            return lastCheckResult;
        }

        public void setLastCheckResult(CheckResult lastCheckResult) {
            this.lastCheckResult = lastCheckResult;
        }

        public LiveGoal getLiveGoal() {
            return liveGoal;
        }

        public Profile getProfile() {
            return profile;
        }

        /**
         * Returns null unless a subclass overrides it.
         */
        public Measure getReferenceValue() {
            return null;
        }

        public LiveGoalType getType() {
            return liveGoal.getType();
        }

        /**
         * Restores the initialized state. Along with setLastCheckResult, this is how a COMPLETED
         * result gets cleared, since updateCheckResult leaves one untouched.
         */
        public void resetCheckResult() {
            lastCheckResult = CheckResult.initialized(goal);
        }

        public void updateCheckResult(Measure actualValue, Measure referenceValue) {
            // Once a result reaches COMPLETED it is frozen. For example, a goal that completed
            // earlier keeps that result when a new actual value arrives, until resetCheckResult or
            // setLastCheckResult replaces it.
            if (lastCheckResult.getEvaluationStatus() == CheckResult.EvaluationStatus.COMPLETED) {
                return;
            }

            // Otherwise the checker's fresh evaluation of the goal against the actual and
            // reference measures replaces the previous result wholesale.
            lastCheckResult = checker.evaluate(goal, actualValue, referenceValue);
        }

        @Override
        public String toString() {
            // Printing an active goal shows only its live goal's id.
            return liveGoal.getId();
        }

    }

}
