package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.AppModel;

/**
 * Told when the preferences of the application model have changed.
 */
public interface SettingsListener {

    /**
     * Called with the application model whose preferences just changed.
     */
    void settingsChanged(AppModel appModel);
}
