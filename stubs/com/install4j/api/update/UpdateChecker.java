// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.
// It reports no update: the descriptor holds no entry and no update is scheduled.

package com.install4j.api.update;

public final class UpdateChecker {

    private UpdateChecker() {
    }

    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) {
        return new UpdateDescriptor();
    }

    public static boolean isUpdateScheduled() {
        return false;
    }
}
