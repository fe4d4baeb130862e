/*
 * Fires menu items and the selected roast's open-online action, then polls a log file that the
 * browser opener appends each URL to, until the expected URL appears as a whole line.
 */
package org.pelviria.roastingintelligence;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Roast;

/** The Links and Help menus and "Open in browser" hand their URLs to the browser (stand-in: stubs/bin/xdg-open). */
class LinksTest {

    private static final File BROWSER_LOG = new File("/tmp/xdg-open.log");

    @Test
    void menusAndRoastOpenInBrowser() {
        // The lot and roast links are built on this server base URL, while the help links are
        // fixed addresses.
        String base = AppHarness.stub().getBaseUrl();
        AppHarness.fx(() -> AppHarness.menuItem("Links", "Green coffee").fire());
        awaitBrowser(base + "/r/lot");
        AppHarness.fx(() -> AppHarness.menuItem("Help", "Online help").fire());
        awaitBrowser("https://help.vendor.example");
        AppHarness.fx(() -> AppHarness.menuItem("Help", "Release notes").fire());
        awaitBrowser("https://www.vendor.example/product-updates/ri-release-notes/");

        Roast roast = ProductionListTest.syncedRoast(420_000);
        var view = AppHarness.mainPanel().getProductionPanel().getProductionView();
        ProductionListTest.select(view, roast);
        ProductionListTest.fire(AppHarness.mainPanel().getProductionPanel(), "openRoastOnlineAction");
        // The roast link ends in the lot id of the roast as it is listed in the view.
        awaitBrowser(base + "/r/roast/" + ProductionListTest.listed(view, roast).getLot().getId());
    }

    private static void awaitBrowser(String url) {
        AppHarness.waitFor("browser opening " + url, () -> {
            // A read error, such as a file caught mid-write, counts as not yet, so polling goes on
            // until the 15 s limit.
            try {
                return BROWSER_LOG.exists() && Files.readAllLines(BROWSER_LOG.toPath()).contains(url);
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
    }
}
