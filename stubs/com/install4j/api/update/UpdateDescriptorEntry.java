// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.

package com.install4j.api.update;

public interface UpdateDescriptorEntry {

    String getNewVersion();

    boolean isArchive();

    boolean isDownloaded();

    boolean isSingleBundle();
}
