/*
 * Declares persistence for preferences, machine preferences, a data cache, alarms and live goals
 * as paired load and save calls. Only the preference calls and the alarm and live-goal saves
 * declare IOException. The data-cache calls and the alarm and live-goal loads declare no checked
 * exception, so callers have none to handle there.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;

import java.io.IOException;
import java.util.List;

public interface StorageService {

    boolean isPreferencesAvailable();

    Preferences loadPreferences() throws IOException;

    Preferences loadMachinePreferences() throws IOException;

    void savePreferences(Preferences preferences) throws IOException;

    Data loadDataCache();

    void saveDataCache(Data data);

    List<Alarm> loadAlarms();

    void saveAlarms(List<Alarm> alarms) throws IOException;

    List<LiveGoal> loadLiveGoals();

    void saveLiveGoals(List<LiveGoal> liveGoals) throws IOException;

}
