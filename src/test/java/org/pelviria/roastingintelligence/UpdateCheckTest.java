package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.layout.SystemSidebar;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.remote.Version;

/** The update check (install4j stand-in) and the version-file check. */
class UpdateCheckTest {

    @Test
    void checkForUpdatesFindsNoNewerVersion() {
        SystemSidebar sidebar = AppHarness.mainPanel().getSystemSidebar();
        // the "Latest version installed" notice of the start names the running version
        assertEquals("Currently on RI 5.0.0", AppHarness.fx(() -> sidebar.getCurrentVersionTextFlow().getChildren()
                .stream().map(t -> ((Text) t).getText()).collect(Collectors.joining())));
        // "Check for updates" asks the installer runtime, which has no update: the "not found" tag shows
        AppHarness.fx(() -> sidebar.getUpdateActionButton().fire());
        AppHarness.waitFor("update check", () -> AppHarness.fx(() -> sidebar.getUpdateNotFoundTag().isVisible()), 10_000);
        // The installer runtime is absent here, and its log message confirms that path was taken.
        assertTrue(AppHarness.log().contains("Application is not updatable"), AppHarness::log);
    }

    @Test
    void versionFileAsksForTheRequiredVersion() {
        AppHarness.start(); // the stand-in serves {codebase}/version5.txt: 5.0.0 latest, recommended and required
        List<String> messages = new ArrayList<>();
        // A running version equal to the required one produces no message.
        new VersionChecker((type, message) -> messages.add(type + " " + message), new Version("5.0.0")).run();
        assertTrue(messages.isEmpty(), messages.toString());
        // An older version gets exactly one CRITICAL message naming the required version.
        new VersionChecker((type, message) -> messages.add(type + " " + message), new Version("4.9.1")).run();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith(MessageType.CRITICAL + " ") && messages.get(0).contains("(5.0.0)"), messages.get(0));
    }
}
