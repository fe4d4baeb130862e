package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;

/**
 * Told when the configuration of a control state was edited; the configuration may be null after
 * a reset.
 */
public interface ControlStateConfigurationListener {

    /**
     * Implementations must accept null.
     */
    void settingsChanged(ControlStateConfiguration stateConfiguration);
}
