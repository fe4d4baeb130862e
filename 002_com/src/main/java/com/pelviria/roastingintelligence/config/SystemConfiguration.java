/*
 * Chooses document support by operating system: on Linux the given fallback is wrapped in a
 * LinuxDocumentSupport, otherwise the fallback itself is returned.
 */
package com.pelviria.roastingintelligence.config;

import com.pelviria.roastingintelligence.system.DocumentSupport;
import com.pelviria.roastingintelligence.system.LinuxDocumentSupport;

import org.apache.commons.lang3.SystemUtils;

public class SystemConfiguration {

    public DocumentSupport documentSupport(final DocumentSupport fallback) {
        if (SystemUtils.IS_OS_LINUX) {
            return new LinuxDocumentSupport(fallback);
        }

        return fallback;
    }

}
