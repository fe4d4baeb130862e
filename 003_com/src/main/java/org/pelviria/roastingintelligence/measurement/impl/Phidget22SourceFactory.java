/*
 * Provides the common setup for Phidget22 measurement source factories: it checks that the native
 * phidget22 driver can be loaded and warns when the installed driver is older than a recommended
 * build. setup() probes the library through JNA once per JVM and records the outcome in a static
 * flag. getSetupWarnings() reads that flag, asks the library for its version string again, and
 * compares a version derived from it. Both paths use createOsErrorMessage() to build HTML-linked
 * install instructions for the detected operating system. Subclasses also share one lazily created
 * PhidgetDeviceDetector through getDeviceDetector().
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Phidget22SourceFactory implements MeasurementSourceFactory {

    /**
     * JNA mapping of the single native call used here; it writes a pointer to a C string holding
     * the library's version text into the reference.
     */
    interface Phidget22Library extends Library {

        int Phidget_getLibraryVersion(PointerByReference libraryVersion);

    }

    private static final String OS_LINUX = "Linux";
    private static final String OS_WINDOWS = "64-bit Windows";
    private static final String OS_WINDOWS_X86 = "32-bit Windows";
    private static final String OS_MAC_OS_X = "Mac OS X";

    /**
     * Each download URL is stored already wrapped as an HTML anchor, so messages can embed it as a
     * clickable link.
     */
    private static final String URL_PHIDGET_LINUX = htmlEncode("https://www.phidgets.com/docs/OS_-_Linux");
    private static final String URL_PHIDGET_WINDOWS = htmlEncode("https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x64.exe");
    private static final String URL_PHIDGET_WINDOWS_X86 = htmlEncode("https://www.phidgets.com/downloads/phidget22/libraries/windows/Phidget22-x86.exe");
    private static final String URL_PHIDGET_MAC = htmlEncode("https://www.phidgets.com/downloads/phidget22/libraries/macos/Phidget22.dmg");
    private static final String URL_PHIDGET_DRIVERS = htmlEncode("https://www.phidgets.com/docs/Operating_System_Support");
    private static final String URL_NOW_TO = htmlEncode("https://help.support-portal.example/en/knowledge/how-to-install-the-phidget-driver");

    private static final String URL_MULTI_BARREL = "https://help.support-portal.example/sample-multi-barrel-roasters/multi-barrel-lab-roasters-roasting-intelligence-ri-setup";
    private final Logger logger = LoggerFactory.getLogger(Phidget22SourceFactory.class);

    /**
     * Tri-state shared by every subclass instance: null means setup() has not probed yet, true
     * means loading worked, false means it failed.
     */
    private static Boolean phidget22LibraryFound = null;
    private static PhidgetDeviceDetector _detector;

    /**
     * Uses the URL as both the link target and the visible text.
     */
    private static String htmlEncode(String url) {
        return "<a href=\"" + url + "\">" + url + "</a>";
    }

    /**
     * Starts from a generic OS name and the general drivers page, then narrows both when the
     * platform is recognized; only Linux adds the package hints.
     */
    protected String createOsErrorMessage() {
        String os = Messages.m_("your operating system");
        String url = URL_PHIDGET_DRIVERS;
        String hints = "";
        String arch = System.getProperty("os.arch");
        if (SystemUtils.IS_OS_WINDOWS) {
            // 64-bit Windows is detected by the JVM architecture or the ProgramW6432 variable
            if (arch.contains("64") || System.getenv("ProgramW6432") != null) {
                os = OS_WINDOWS;
                url = URL_PHIDGET_WINDOWS;
            } else {
                os = OS_WINDOWS_X86;
                url = URL_PHIDGET_WINDOWS_X86;
            }
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            os = OS_MAC_OS_X;
            url = URL_PHIDGET_MAC;
        } else if (SystemUtils.IS_OS_LINUX) {
            os = OS_LINUX;
            url = URL_PHIDGET_LINUX;

            String hints1 = Messages.m_(
                    "Roasting Intelligence requires the <i>{0}</i> and <i>{1}</i> packages to be installed.",
                    "libphidget22", "libphidget22java");
            String hints2 = Messages.m_(
                    "<a href=\"{0}\">Multi-barrel setups</a> additionally require <i>{1}</i> and <i>{2}</i>.",
                    URL_MULTI_BARREL, "phidget22networkserver", "libphidget22extra");
            hints += "\n\n" + hints1 + "\n" + hints2;
        }
        // The help link is appended on every platform, including unrecognized ones.
        hints += "\n\n" + Messages.m_("Find help on how to install the driver here:") + "\n" + URL_NOW_TO;
        return Messages.m_("Download and install the temperature sensor driver for {0}:\n{1}", os, url) + hints;
    }

    /**
     * Native.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, so callers
     * must be ready for an Error and not only an Exception.
     */
    String getPhidget22LibraryVersion() {
        Phidget22Library phidget22Library = Native.loadLibrary("phidget22", Phidget22Library.class);
        if (phidget22Library != null) {
            PointerByReference pointerByReference = new PointerByReference();
            phidget22Library.Phidget_getLibraryVersion(pointerByReference);
            Pointer pointer = pointerByReference.getValue();
            return pointer.getString(0);
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // After the first probe, whether it succeeded or failed, later calls return at once
        // without loading again.
        if (phidget22LibraryFound != null) {
            // Load the library only once!
            return;
        }
        String libraryVersion = null;
        try {
            // The version is fetched only to prove that loading and calling into the library work;
            // its value is just logged.
            libraryVersion = getPhidget22LibraryVersion();
            phidget22LibraryFound = true;
            logger.info("Installed Phidget 22 driver version: {}", libraryVersion);
        } catch (Throwable t) {
            phidget22LibraryFound = false;
            // The message joins a localized headline, the cause text cut to at most 150
            // characters, and the platform install instructions; the original throwable stays
            // attached as cause.
            LinkageError linkageError = new LinkageError(
                    "" + Messages.m_("Error loading Phidget driver!") + "\n" + StringUtils.abbreviate(t.getLocalizedMessage(), 150)
                            + "\n\n" + createOsErrorMessage());
            linkageError.initCause(t);
            throw linkageError;
        }
    }

    @Override
    public List<String> getSetupWarnings() {
        List<String> warnings = new ArrayList<String>();
        try {
            // Skipped when setup() never ran or failed, so no version check happens without a
            // loaded library.
            if (phidget22LibraryFound != null && phidget22LibraryFound) {
                Version version = null;
                // Example: "Phidget22 - Version 1.6 - Built Apr 29 2021 10:12:00" yields groups
                // "1.6", "Apr 29" and "2021"; the \s{1,2} also accepts a space-padded day such as
                // "Apr  9".
                Pattern versionPattern = Pattern
                        .compile("Phidget.* - Version (\\d.\\d(?:.\\d)?) - Built (\\w{3}\\s{1,2}\\d{1,2}) (\\d{4}) .*");
                Matcher matcher = versionPattern.matcher(getPhidget22LibraryVersion());
                if (matcher.matches()) {
                    // convert version to something like 1.6.20210429 (build date with US month names)
                    DateFormat dateFormatUs = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                    // "Apr 29" + ", " + "2021" gives "Apr 29, 2021", which the US medium date
                    // format parses; the yyyyMMdd format then yields 20210429, giving version
                    // 1.6.20210429.
                    Date buildDate = dateFormatUs.parse(matcher.group(2) + ", " + matcher.group(3));
                    DateFormat dateFormatVersion = new SimpleDateFormat("yyyyMMdd");
                    String versionString = matcher.group(1) + "." + dateFormatVersion.format(buildDate);
                    version = new Version(versionString);
                }
                Version recommendedVersion = new Version("1.7.20210706");
                // If the version string did not match the pattern, version stays null and no
                // warning is produced.
                if (version != null && version.compareTo(recommendedVersion) < 0) {
                    warnings.add(Messages.m_(
                            "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!",
                            version, recommendedVersion));
                    warnings.add(createOsErrorMessage());
                }
            }
        } catch (Exception ex) {
            logger.warn("Error checking Phidgets driver version", ex);
        }
        return warnings;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The detector is created on the first call and then returned to every later caller.
     */
    public synchronized PhidgetDeviceDetector getDeviceDetector() {
        if (_detector == null) {
            _detector = new PhidgetDeviceDetector();
        }
        return _detector;
    }
}
