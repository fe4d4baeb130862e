// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.
// There is no installed launcher to start, so launchApplication always fails.

package com.install4j.api.launcher;

import java.io.IOException;

public final class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    public static void launchApplication(String id, String[] arguments, boolean wait, Callback callback)
            throws IOException {
        throw new IOException("No install4j launcher available for application " + id);
    }

    public interface Callback {

        void exited(int exitValue);

        void prepareShutdown();

        ProgressListener createProgressListener();
    }

    public interface ProgressListener {

        void percentCompleted(int value);
    }

    public static class ProgressListenerAdapter implements ProgressListener {

        @Override
        public void percentCompleted(int value) {
        }
    }
}
