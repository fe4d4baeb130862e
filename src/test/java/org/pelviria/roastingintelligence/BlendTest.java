package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;

import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;

/** Blend roasts manually or with a profile; the new blend is listed and selected, its label goes to printing. */
class BlendTest {

    @Test
    void blendManuallyListAndPrintLabel() {
        Roast first = ProductionListTest.syncedRoast(300_000);
        Roast second = ProductionListTest.syncedRoast(240_000);
        ProductionSidebar sidebar = AppHarness.mainPanel().getProductionPanel();
        ListView<Object> view = sidebar.getProductionView();
        // The first index comes from ProductionListTest.select and the second from the roast's
        // listed entry; passing both to selectIndices leaves the two roasts selected together, so
        // the blend gets two sources.
        AppHarness.fx(() -> view.getSelectionModel().selectIndices(ProductionListTest.select(view, first),
                view.getItems().indexOf(ProductionListTest.listed(view, second))));

        // The action opens a modal dialog and may not return until it is answered, while
        // AppHarness.fx waits for the code's return, so the action is posted with runLater and the
        // dialog is polled for instead.
        Platform.runLater(() -> sidebar.getBlendManuallyAction().handle(new ActionEvent()));
        AppHarness.waitFor("blend dialog", () -> AppHarness.dialog("Blend manually") != null, 10_000);
        AppHarness.fx(() -> {
            DialogPane dialog = AppHarness.dialog("Blend manually");
            ((TextField) dialog.lookup(".text-field")).setText("Test blend");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        ListView<Lot> blends = sidebar.getBlendView();
        // The blend counts as made only once it is selected under the name typed above; each poll
        // reads the selection on the FX thread.
        AppHarness.waitFor("new blend listed and selected", () -> AppHarness.fx(() -> blends.getSelectionModel()
                .getSelectedItem() != null && "Test blend".equals(blends.getSelectionModel().getSelectedItem().getName())),
                30_000);
        Lot blend = AppHarness.fx(() -> blends.getSelectionModel().getSelectedItem());
        // Sources are compared by lot id, in the order the roasts were selected, through the
        // listed helper below.
        assertEquals(List.of(listed(view, first), listed(view, second)),
                blend.getSources().stream().map(t -> t.getLot()).toList());

        // its label: the print window (or, without any printer, the program's error)
        Platform.runLater(() -> ProductionListTest.fire(sidebar, "printBlendLabelAction"));
        // The controller's print window is read once; the wait then ends when it shows or when
        // closeAlert finds and closes the no-printer alert.
        Stage printWindow = AppHarness.field(AppHarness.start(), "printWindow");
        AppHarness.waitFor("print window", () -> AppHarness.fx(printWindow::isShowing)
                || ProductionListTest.closeAlert("No printer found!"), 10_000);
        // Cancelled only when it is showing, so the test also passes on a machine without a
        // printer.
        if (AppHarness.fx(printWindow::isShowing)) {
            Button cancel = (Button) AppHarness.fx(() -> printWindow.getScene().getRoot().lookup("#cancelButton"));
            AppHarness.fx(cancel::fire);
        }
        assertTrue(AppHarness.connection().getBlends("DEMO", null).stream().anyMatch(b -> b.getId().equals(blend.getId())));
    }

    @Test
    void blendThreeRoastsWithProfile() {
        Roast[] roasts = { ProductionListTest.syncedRoast(500_000), ProductionListTest.syncedRoast(440_000),
                ProductionListTest.syncedRoast(380_000) };
        ProductionSidebar sidebar = AppHarness.mainPanel().getProductionPanel();
        ListView<Object> view = sidebar.getProductionView();
        AppHarness.fx(() -> view.getSelectionModel().selectIndices(ProductionListTest.select(view, roasts[0]),
                view.getItems().indexOf(ProductionListTest.listed(view, roasts[1])),
                view.getItems().indexOf(ProductionListTest.listed(view, roasts[2]))));

        Platform.runLater(() -> sidebar.getBlendWithProfileAction().handle(new ActionEvent()));
        AppHarness.waitFor("blend dialog", () -> AppHarness.dialog("Blend with profile") != null, 10_000);
        DialogPane dialog = AppHarness.dialog("Blend with profile");
        Button ok = AppHarness.fx(() -> (Button) dialog.lookupButton(ButtonType.OK));
        // a named blend without a profile is refused
        AppHarness.fx(() -> ((TextField) dialog.lookup(".text-field")).setText("Profile blend"));
        // With a name typed but no profile chosen, the OK button stays disabled.
        assertTrue(AppHarness.fx(ok::isDisabled));
        AppHarness.fx(() -> {
            ComboBox<BlendProfile> profiles = (ComboBox<BlendProfile>) dialog.lookup(".combo-box");
            profiles.setValue(profiles.getItems().stream().filter(p -> "House Blend".equals(p.getName())).findFirst().orElseThrow());
            ok.fire();
        });
        ListView<Lot> blends = sidebar.getBlendView();
        AppHarness.waitFor("blend listed", () -> AppHarness.fx(() -> blends.getSelectionModel().getSelectedItem() != null
                && "Profile blend".equals(blends.getSelectionModel().getSelectedItem().getName())), 30_000);
        Long id = AppHarness.fx(() -> blends.getSelectionModel().getSelectedItem().getId());
        // The stored blend must have all three roasts as sources and the profile chosen in the
        // dialog.
        assertTrue(AppHarness.connection().getBlends("DEMO", null).stream().anyMatch(b -> b.getId().equals(id)
                && b.getSources().size() == 3 && "House Blend".equals(b.getBlendProfile().getName())));
    }

    /**
     * Maps a roast to the lot id of its entry in the production list.
     */
    private static Long listed(ListView<Object> view, Roast roast) {
        return ProductionListTest.listed(view, roast).getLot().getId();
    }
}
