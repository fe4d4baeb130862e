package com.pelviria.roastingintelligence.system;

import java.io.IOException;
import java.util.Map;

/**
 * Installer integration, found through ServiceLoader: update checks and restarts.
 */
public interface SystemSupport {

    /**
     * Returns null when the check failed, an empty map when no update exists, otherwise
     * "update-version", "update-downloaded" and, for an update not yet downloaded, an
     * "update-callback" (Consumer&lt;DoubleConsumer&gt;) that downloads it.
     */
    Map<String, Object> checkForUpdate() throws IOException;

    /**
     * Restarts the application through the installer integration this service provides.
     */
    void restart();
}
