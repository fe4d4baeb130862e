/*
 * Declares storage for user preferences, machine preferences and a data cache; preference loads
 * and saves may throw IOException, while the cache methods declare none.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import java.io.IOException;

public interface StorageService {

  boolean isPreferencesAvailable();

  Preferences loadPreferences() throws IOException;

  Preferences loadMachinePreferences() throws IOException;

  void savePreferences(Preferences preferences) throws IOException;

  Data loadDataCache();

  void saveDataCache(Data data);

}
