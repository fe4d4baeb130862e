/*
 * Fills in the Support sidebar's subject and description, submits, and dismisses the confirmation
 * alert. It then checks that the subject was cleared, that the log names the ticket URL built from
 * the server's base URL, and that the last ticket the server received has attachments.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;

/** The Support sidebar sends a ticket with the zipped log files; the server's Location names the ticket. */
class SupportTicketTest {

    @Test
    void submitTicket() {
        SupportSidebar sidebar = AppHarness.mainPanel().getSupportSlidingPanel();
        AppHarness.fx(() -> {
            ((TextInputControl) AppHarness.field(sidebar, "subjectField")).setText("Chart freezes");
            ((TextInputControl) AppHarness.field(sidebar, "descriptionArea")).setText("The chart stops after ten minutes.");
        });
        // Fired with Platform.runLater, so the test does not wait for the button's handler and
        // polls for the alert instead.
        Platform.runLater(() -> sidebar.getSubmitButton().fire());
        // closeAlert stays false until a dialog containing the text appears, then presses its OK
        // button.
        AppHarness.waitFor("ticket confirmation", () -> ProductionListTest.closeAlert("A support ticket (#"), 30_000);
        assertEquals("", AppHarness.fx(sidebar::getSubject));
        AppHarness.waitFor("ticket in the log", () -> AppHarness.log().contains("Support ticket created: "
                + AppHarness.stub().getBaseUrl() + "/api/rest/v1/helpdesk/ticket/"), 5_000);
        // The last ticket in the server's list is the one just submitted.
        List<ObjectNode> tickets = AppHarness.field(AppHarness.stub(), "tickets");
        assertTrue(tickets.get(tickets.size() - 1).has("attachments"));
    }
}
