/*
 * Declares the contract for keeping a set of alarms. It covers bulk add, remove, set, replace and
 * clear, lookup by id, a dirty flag with switchable change notification, import and export, and
 * binding to a measurement model for one roasting phase, with suspend and resume. Callers observe
 * it through alarm-set change listeners, triggered-alarm listeners and bean property listeners
 * keyed by the constants below. Each varargs default forwards to its Collection overload, so
 * implementations supply only the collection forms.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pelviria.roastingintelligence.model.MeasurementModel;

public interface AlarmService {

    /**
     * Property names for the keyed listener methods. They match the bean names behind isDirty,
     * isDirtyNotificationEnabled and isSuspended.
     */
    String DIRTY_PROPERTY = "dirty";
    String DIRTY_NOTIFICATION_ENABLED_PROPERTY = "dirtyNotificationEnabled";
    String SUSPENDED_PROPERTY = "suspended";

    /**
     * List.of rejects a null array or any null element with a NullPointerException before the
     * overload is reached.
     */
    default void addAlarms(Alarm... alarms) {
        addAlarms(List.of(alarms));
    }

    void addAlarms(Collection<Alarm> alarms);

    default boolean removeAlarms(Alarm... alarms) {
        return removeAlarms(List.of(alarms));
    }

    boolean removeAlarms(Collection<Alarm> alarms);

    void clearAlarms();

    List<Alarm> getAlarms();

    default void setAlarms(Alarm... alarms) {
        setAlarms(List.of(alarms));
    }

    void setAlarms(Collection<Alarm> alarms);

    default boolean replaceAlarms(Alarm... alarms) {
        return replaceAlarms(List.of(alarms));
    }

    boolean replaceAlarms(Collection<Alarm> alarms);

    /**
     * A null alarm yields false without calling the id overload. Otherwise membership is decided
     * by id alone, so another instance with the same id counts as contained.
     */
    default boolean containsAlarm(Alarm alarm) {
        return alarm != null && containsAlarm(alarm.getId());
    }

    boolean containsAlarm(String id);

    default void createDefaultAlarms() {
        // Both defaults are event-based alarms in the roasting phase, one tied to the "firstCrack"
        // event and one to "end", each with LOWER direction and a 60-second offset.
        Alarm firstCrackAlarm = Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "firstCrack")
                .withTargetDirection(AlarmTargetDirection.LOWER)
                .withTimeOffset(60L, TimeUnit.SECONDS)
                .build();

        Alarm profileEndAlarm = Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "end")
                .withTargetDirection(AlarmTargetDirection.LOWER)
                .withTimeOffset(60L, TimeUnit.SECONDS)
                .build();

        // Going through setAlarms means whatever it does to the existing alarms applies here as
        // well.
        setAlarms(firstCrackAlarm, profileEndAlarm);
    }

    boolean isDirty();

    boolean isDirtyNotificationEnabled();

    void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled);

    void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled, boolean notifyImmediately);

    void importFrom(Collection<Alarm> alarms);

    List<Alarm> exportTo();

    void attach(MeasurementModel measurements, RoastingPhase roastingPhase);

    void detach();

    void refresh();

    void suspend();

    void resume();

    boolean isSuspended();

    void addAlarmsChangeListener(AlarmsChangeListener listener);

    void removeAlarmsChangeListener(AlarmsChangeListener listener);

    void addTriggeredAlarmListener(TriggeredAlarmListener listener);

    void removeTriggeredAlarmListener(TriggeredAlarmListener listener);

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void addPropertyChangeListener(String property, PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(String property, PropertyChangeListener propertyChangeListener);

}
