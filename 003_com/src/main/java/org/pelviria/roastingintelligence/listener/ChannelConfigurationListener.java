package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * Told when the configuration of a channel was edited.
 */
public interface ChannelConfigurationListener {

    /**
     * Called with the channel whose settings were just edited.
     */
    void settingsChanged(Channel channel);
}
