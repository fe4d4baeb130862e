package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;

import javafx.application.Platform;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * A roast label with a custom size, previewed with its QR code, then printed. Here the printer is a CUPS
 * PDF printer (cups-pdf); without any printer the program reports "No printer found!".
 */
class PrintLabelTest {

    @Test
    void previewAndPrintRoastLabel() {
        Roast roast = ProductionListTest.syncedRoast(180_000);
        var view = AppHarness.mainPanel().getProductionPanel().getProductionView();
        ProductionListTest.select(view, roast);
        Platform.runLater(() -> ProductionListTest.fire(AppHarness.mainPanel().getProductionPanel(), "printRoastLabelAction"));
        Stage printWindow = AppHarness.field(AppHarness.start(), "printWindow");
        AppHarness.waitFor("print window", () -> AppHarness.fx(printWindow::isShowing)
                || ProductionListTest.closeAlert("No printer found!"), 10_000);
        if (AppHarness.fx(() -> Printer.getDefaultPrinter()) == null) {
            return; // the program's error was shown and closed: nothing to print to here
        }

        // a custom label of 100 x 60 mm, previewed
        PrintWindowController settings = AppHarness.field(AppHarness.start(), "printWindowController");
        AppHarness.fx(() -> {
            settings.setWidth(100);
            settings.setHeight(60);
            ((Button) printWindow.getScene().getRoot().lookup("#previewButton")).fire();
        });
        Stage preview = AppHarness.fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage
                && "Print preview".equals(((Stage) w).getTitle())).map(Stage.class::cast).findFirst().orElseThrow());
        RoastLabel label = AppHarness.fx(() -> (RoastLabel) preview.getScene().getRoot().lookup(".roast-label"));
        String idTag = ProductionListTest.listed(view, roast).getLot().getIdTag();
        assertEquals(idTag, AppHarness.fx(() -> label.lookupAll(".roast-label__value").stream()
                .map(l -> ((Label) l).getText()).filter(idTag::equals).findFirst().orElse(null)));
        assertNotNull(AppHarness.fx(() -> ((ImageView) label.lookup("#qrCode")).getImage()));
        AppHarness.fx(preview::close);

        // printed: one page of the custom paper
        AppHarness.fx(() -> ((Button) printWindow.getScene().getRoot().lookup("#printButton")).fire());
        AppHarness.waitFor("print job", () -> AppHarness.log().contains("Printing done"), 30_000);
        assertEquals(true, AppHarness.log().contains("Paper: CustomLabel size=100.0x60.0 MM"));
    }
}
