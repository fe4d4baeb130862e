/*
 * Implements the SystemSupport update and restart hooks on the install4j launcher API.
 * checkForUpdate fetches the update descriptor from the compiled updates URL and reports the
 * result as a map. The map holds either a new version plus a callback that runs the download
 * launcher, or a version that is already downloaded and scheduled. The download callback wraps the
 * caller's DoubleConsumer in a ProgressMonitor whose listener turns install4j percentages into a
 * fraction. restart relaunches through a second launcher id and forwards the application's own
 * system properties.
 */
package com.pelviria.roastingintelligence.install4j;

import com.pelviria.roastingintelligence.system.SystemSupport;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Install4jSupport implements SystemSupport {
    private static final String DOWNLOADER_ID = "671";
    private static final String RESTARTER_ID = "2760";

    private final Log log = LogFactory.getLog(Install4jSupport.class);

    /**
     * Returns null when the installation is not updatable or any step throws, and an empty map
     * when there is nothing to offer. A non-empty map carries "update-downloaded" and
     * "update-version", plus "update-callback" when the download has not happened yet.
     */
    public Map<String, Object> checkForUpdate() throws IOException {
        try {
            if (isUpdatable()) {
                String updateUrl = Variables.getCompilerVariable("sys.updatesUrl");
                UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(updateUrl, ApplicationDisplayMode.GUI);
                UpdateDescriptorEntry update = updateDescriptor.getPossibleUpdateEntry();
                // Only non-archive entries, or archives that are a single bundle, are offered.
                if (update != null && (!update.isArchive() || update.isSingleBundle())) {
                    if (!update.isDownloaded()) {
                        return Map.of(
                                "update-downloaded", false,
                                "update-version", update.getNewVersion(),
                                "update-callback", (Consumer<DoubleConsumer>) this::downloadUpdate);
                    }
                    // A downloaded update that is not scheduled falls through and is reported as
                    // no update, returning an empty map.
                    if (UpdateChecker.isUpdateScheduled()) {
                        return Map.of(
                                "update-downloaded", true,
                                "update-version", update.getNewVersion());
                    }
                }
                log.info("No update available");
                return Map.of();
            } else {
                log.warn("Application is not updatable");
            }
        } catch (Exception ex) {
            log.error("Error checking for update", ex);
        }
        return null;
    }

    private boolean isUpdatable() throws IOException {
        // String.valueOf on a null variable yields the text "null", so Paths.get still receives a
        // string.
        Path installationDirectory = Paths.get(String.valueOf((Object) Variables.getInstallerVariable("sys.installationDir")));
        // Updating needs a writable file store under the installation directory and a Windows or
        // macOS host.
        return !Files.getFileStore(installationDirectory).isReadOnly() && (Util.isWindows() || Util.isMacOS());
    }

    private void downloadUpdate(DoubleConsumer progressCallback) {
        try {
            // Runs the launcher registered under DOWNLOADER_ID. Progress flows back through
            // ProgressMonitor, and failures are only logged, so the caller's callback may never
            // reach completion.
            ApplicationLauncher.launchApplication(DOWNLOADER_ID, null, false, new ProgressMonitor(progressCallback));
        } catch (Exception ex) {
            log.error("Error downloading and update", ex);
        }
    }

    public void restart() {
        log.info("Restarting application");
        try {
            List<String> arguments = new ArrayList<>();
            for (Object propertyName : System.getProperties().keySet()) {
                // Only properties under these two prefixes are forwarded, each as a -Dname=value
                // argument for the relaunched process.
                if (propertyName.toString().startsWith("com.pelviria.roastingintelligence") ||
                        propertyName.toString().startsWith("org.pelviria.roastingintelligence")) {
                    arguments.add(String.format("-D%s=%s", propertyName, System.getProperty(propertyName.toString())).trim());
                }
            }

            log.debug("Launching application " + RESTARTER_ID + " with arguments: " + String.join(" ", arguments));
            ApplicationLauncher.launchApplication(RESTARTER_ID, arguments.toArray(new String[0]), false, null);
        } catch (Exception ex) {
            log.error("Error restarting appplication", ex);
        }
    }

    private class ProgressMonitor implements ApplicationLauncher.Callback {
        private final DoubleConsumer progressCallback;

        public ProgressMonitor(DoubleConsumer progressCallback) {
            this.progressCallback = progressCallback;
        }

        @Override
        public void exited(int exitCode) {
        }

        @Override
        public void prepareShutdown() {
        }

        @Override
        public ApplicationLauncher.ProgressListener createProgressListener() {
            return new ProgressMonitorListener();
        }

        private class ProgressMonitorListener extends ApplicationLauncher.ProgressListenerAdapter {

            private double offset = 0.0;

            /**
             * Sends -1 before any percentage arrives, so the caller gets a value outside the
             * 0-to-1 range first.
             */
            public ProgressMonitorListener() {
                progressCallback.accept(-1);
            }

            // On Windows the progress is reported as a single phase; elsewhere two phases
            // are reported, each counting for half of the total progress
            @Override
            public void percentCompleted(int percent) {
                if (Util.isWindows()) {
                    progressCallback.accept(offset + (percent / 100.0));
                } else if (percent == 100 && offset < 0.5) {
                    offset = 0.5;
                } else {
                    // Once the offset is 0.5, a second 100 falls through to here and sends 1.0.
                    progressCallback.accept(offset + (percent / 200.0));
                }
            }
        }
    }
}
