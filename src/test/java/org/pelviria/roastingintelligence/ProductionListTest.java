/*
 * Drives the running program's production list through its JavaFX controls and checks the results
 * on the server and in the synced data. Each test first calls syncedRoast, which saves a finished
 * roast through the roast persister, fires Synchronize and waits until the list shows that roast
 * as synced. listed and select then find the list's copy of the roast by its start date. Work on
 * controls goes through AppHarness.fx, and results that arrive later are polled with
 * AppHarness.waitFor for up to 30 seconds. SupportTicketTest reuses closeAlert and texts to find
 * and dismiss dialogs.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/** The production list shows today's roasts; edit final values, roast info, mark as reference. */
class ProductionListTest {

    @Test
    void editFinalValuesShowInfoAndMarkAsReference() {
        // The roast starts 120 seconds before now and ends 60 seconds after its start, so it
        // finished one minute ago.
        Roast roast = syncedRoast(120_000);
        ProductionSidebar sidebar = AppHarness.mainPanel().getProductionPanel();
        ListView<Object> view = sidebar.getProductionView();

        // edit the end weight and the roast value: a blank second roast value is allowed
        AppHarness.fx(() -> view.edit(select(view, roast)));
        // The editor is read by reflection only after view.edit has run, because the sidebar's
        // "editor" field is what that edit shows.
        ProductionEditor editor = AppHarness.field(sidebar, "editor");
        AppHarness.fx(() -> {
            // type commits each value before save fires, so the editor holds both values when it
            // saves.
            type(AppHarness.field(editor, "endWeightEditor"), "9.8");
            type(AppHarness.field(editor, "roastValue1Editor"), "55");
            editor.getSaveButton().fire();
        });
        // The id comes from the list's copy of the roast, which holds the lot as synced, rather
        // than from the local roast object.
        Long lotId = listed(view, roast).getLot().getId();
        // Reads the server record in Celsius. Because of the == comparison, the stored amount must
        // be exactly the double parsed from "9.8".
        AppHarness.waitFor("final values on the server", () -> {
            Roast stored = AppHarness.connection().getProcessingRecord(lotId, Unit.CELSIUS);
            return stored.getEndWeight().getAmount() == 9.8 && stored.getMeasures().containsKey("roastValue");
        }, 30_000);

        // roast info
        fire(sidebar, "showRoastInfoAction");
        // The info window is a field of the controller that AppHarness.start returns, not of the
        // sidebar.
        Stage info = AppHarness.field(AppHarness.start(), "roastInfoWindow");
        assertTrue(AppHarness.fx(info::isShowing));
        // The window's title must equal the lot's id tag.
        assertEquals(listed(view, roast).getLot().getIdTag(), AppHarness.fx(info::getTitle));
        AppHarness.fx(info::hide);

        // mark as reference: the profile's reference on the server, then the synced data
        fire(sidebar, "markRoastAsReferenceAction");
        // The profile can be missing until the synced data is loaded, so a null profile counts as
        // not yet done rather than as a failure.
        AppHarness.waitFor("reference of the profile", () -> {
            Profile profile = AppHarness.appModel().getData().getProfiles().get(21L);
            return profile != null && lotId.equals(profile.getReferenceId());
        }, 30_000);
    }

    @Test
    void failedNotesSaveKeepsTheOldNotes() {
        // This roast starts 180 seconds before now and ends 60 seconds later.
        Roast roast = syncedRoast(180_000);
        ProductionSidebar sidebar = AppHarness.mainPanel().getProductionPanel();
        ListView<Object> view = sidebar.getProductionView();
        // the server rejects (500) the roast's update; the user writes notes and saves: the roast keeps its old (no) notes
        String lotId = listed(view, roast).getLot().getId().toString();
        // The server's stored roasts are keyed by the lot id as a string.
        Map<String, ObjectNode> roasts = AppHarness.field(AppHarness.stub(), "roasts");
        // Map.put returns the previous record, which is kept in stored so it can be put back once
        // the failure has been seen.
        ObjectNode stored = roasts.put(lotId, new ObjectNode(JsonNodeFactory.instance, Map.of()));
        AppHarness.fx(() -> view.edit(select(view, roast)));
        ProductionEditor editor = AppHarness.field(sidebar, "editor");
        AppHarness.fx(() -> {
            AppHarness.<TextArea>field(editor, "notesEditor").setText("too dark");
            editor.getSaveButton().fire();
        });
        Label updateLabel = AppHarness.field(editor, "updateLabel");
        // String.valueOf turns a null label text into "null", which does not match, so polling
        // goes on instead of throwing.
        AppHarness.waitFor("the failed update", () -> AppHarness.fx(() -> String.valueOf(updateLabel.getText()).startsWith("Error updating roast")), 30_000);
        // Restores the server's original record before the list's copy is checked.
        roasts.put(lotId, stored);
        // The list's copy must still have null notes after the failed save.
        assertNull(AppHarness.fx(() -> listed(view, roast).getNotes()));
        // Cancel leaves the list's edit mode so the next test starts with no editor open.
        AppHarness.fx(() -> editor.getCancelButton().fire());
    }

    /** A finished roast of the first machine and profile 21, uploaded by a Synchronize and listed. */
    static Roast syncedRoast(long age) {
        AppModel model = AppHarness.appModel();
        // selectMachine must run before getSelectedMachine, which the next lines read.
        AppHarness.selectMachine();
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.setMachine(model.getSelectedMachine().getId());
        roast.setProfile(21L);
        roast.setWorker(model.getWorker());
        roast.setStartDate(new Date(System.currentTimeMillis() - age));
        // The end is 60 seconds after the start, so for age 120_000 the roast runs from two
        // minutes ago to one minute ago.
        roast.setEndDate(new Date(System.currentTimeMillis() - age + 60_000));
        roast.setStartWeight(new Measure(12.0, Unit.KG));
        roast.setEndWeight(new Measure(10.2, Unit.KG));
        try {
            // saveNew can throw checked exceptions, so they are wrapped as unchecked to keep this
            // helper free of a throws clause.
            model.getRoastPersister().saveNew(roast);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppHarness.fx(() -> AppHarness.menuItem("Account", "Synchronize").fire());
        ListView<Object> view = AppHarness.mainPanel().getProductionPanel().getProductionView();
        // The roast has to be both listed and marked synced. Listing alone does not show that the
        // upload has finished.
        AppHarness.waitFor("synced roast in the production list", () -> AppHarness.fx(() -> {
            Roast listed = listed(view, roast);
            return listed != null && listed.isSynced();
        }), 30_000);
        // the sync's data download (profiles, permissions, the list's reload) ends before the list is used
        try {
            // get() blocks until the empty task has run on the sync executor.
            AppHarness.<ExecutorService>field(AppHarness.start(), "syncExecutor").submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A no-op round trip through the FX thread, done after the executor wait, before the roast
        // is returned.
        AppHarness.fx(() -> null);
        return roast;
    }

    /** The production list's copy of the roast (same start date), or null. */
    static Roast listed(ListView<Object> view, Roast roast) {
        // List items are plain Objects, so only Roast items are kept. The first one with an equal
        // start date is returned, or null if none matches.
        return AppHarness.fx(() -> view.getItems().stream().filter(Roast.class::isInstance).map(Roast.class::cast)
                .filter(r -> r.getStartDate().equals(roast.getStartDate())).findFirst().orElse(null));
    }

    /** Selects the roast alone and returns its index. */
    static int select(ListView<Object> view, Roast roast) {
        return AppHarness.fx(() -> {
            // If the roast is not listed, listed returns null and indexOf gives -1.
            int index = view.getItems().indexOf(listed(view, roast));
            view.getSelectionModel().clearAndSelect(index);
            return index;
        });
    }

    static void fire(Object owner, String actionField) {
        // The action is read by reflection and handled directly with a new ActionEvent on the FX
        // thread, without going through any button.
        Action action = AppHarness.field(owner, actionField);
        AppHarness.fx(() -> action.handle(new ActionEvent()));
    }

    private static void type(MeasureEditor editor, String text) {
        editor.getInput().setText(text);
        // commitValue passes the typed text through the input's formatter, so the editor sees the
        // value without the field losing focus.
        editor.getInput().commitValue();
    }

    /** Closes the showing alert whose text contains the given part; false if there is none. */
    static boolean closeAlert(String part) {
        // Looks only at showing Stages whose scene root is a DialogPane, which is how alert
        // dialogs are shown, and matches by the joined text of their nodes.
        return AppHarness.fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> texts(p).contains(part))
                .findFirst().map(p -> {
                    ((Button) p.lookupButton(ButtonType.OK)).fire();
                    // Returning true after OK fires lets waitFor use this as its condition, so it
                    // stays false until the alert appears.
                    return true;
                }).orElse(false));
    }

    /** The texts shown in a scene graph: of its labels, buttons and text nodes. */
    static String texts(Node root) {
        // lookupAll("*") includes the root itself. Labeled and Text nodes give their text and all
        // others are dropped, so a label "A" and a button "OK" join to "A\nOK".
        return root.lookupAll("*").stream().map(n -> n instanceof Labeled l ? l.getText() : n instanceof Text t ? t.getText() : null)
                .filter(s -> s != null).collect(Collectors.joining("\n"));
    }
}
