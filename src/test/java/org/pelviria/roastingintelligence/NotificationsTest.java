package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;

/** Toasts, the System sidebar, permission gating (refusal and veil) and the account-on-hold state. */
class NotificationsTest {

    @Test
    void toastSystemSidebarPermissionsAndHold() {
        AppModel model = AppHarness.appModel();
        Machine machine = AppHarness.selectMachine();

        // a toast
        RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(Notification.builder(NotificationType.INFO)
                .withTitle("Toast of the test").withProperty("tag", "test-toast").build(), "system-message");
        AppHarness.waitFor("toast", () -> AppHarness.fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Popup && w.isShowing()).anyMatch(w -> ProductionListTest.texts(w.getScene().getRoot()).contains("Toast of the test"))), 10_000);
        AppHarness.fx(() -> RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class).hide("test-toast"));

        // the System sidebar's troubleshooting message is shown as formatted text, not as markup
        String troubleshooting = AppHarness.fx(() -> ProductionListTest.texts(AppHarness.mainPanel().getSystemSidebar().getErrorStatusMessage()));
        assertTrue(troubleshooting.contains("Some troubleshooting steps"));
        assertFalse(troubleshooting.contains("<b>"));

        // the RI permission revoked in every group: shortcuts are refused and the main window is veiled
        PermissionNotificationController permissions = AppHarness.field(AppHarness.start(), "permissionNotificationController");
        Map<String, GroupMember> members = new HashMap<>(model.getData().getGroupMembers());
        GroupMember revoked = new GroupMember();
        revoked.setUsername(model.getUserName());
        revoked.setPermissions(List.of());
        revoked.setModules(List.of());
        AppHarness.fx(() -> {
            model.getData().setGroupMembers(Map.of(machine.getGroup().getCode(), revoked));
            permissions.getHandler().updatePermittedFeatures(Notification.builder().build());
            // What's New opens over the veil (as at start-up); the veil is still lifted below
            AppHarness.invoke(AppHarness.start(), "showWhatsNew", (Object) null);
        });
        assertFalse(AppHarness.fx(() -> permissions.riPermissionGrantedProperty().get()));
        Node mainPanel = AppHarness.field(AppHarness.start(), "mainPanel");
        VeilSupport veil = (VeilSupport) mainPanel.getProperties().get("permissionVeil");
        assertNotNull(AppHarness.field(veil, "veiledScene"));
        AppHarness.fx(() -> {
            model.getData().setGroupMembers(members);
            permissions.getHandler().updatePermittedFeatures(Notification.builder().build());
        });
        assertNull(AppHarness.field(veil, "veiledScene"));

        // a machine of a group whose account is on hold (stand-in data: contract status HOLD)
        Machine held = model.getData().getMachines().values().stream()
                .filter(m -> "OTHER".equals(m.getGroup().getCode())).findFirst().orElseThrow();
        model.setSelectedMachine(held);
        AppHarness.fx(() -> AppHarness.menuItem("Account", "Synchronize").fire());
        AppHarness.waitFor("account on hold", () -> ProductionListTest.closeAlert("Your account has been put on hold!"), 30_000);
        AppHarness.waitFor("held group's data emptied", () -> model.getData().getProfiles().isEmpty(), 10_000);
        // back to the first machine: the held group's empty data no longer lists it, so it is selected again
        AppHarness.fx(() -> model.getData().setMachines(new HashMap<>(Map.of(machine.getId(), machine))));
        model.setSelectedMachine(machine);
        AppHarness.fx(() -> AppHarness.menuItem("Account", "Synchronize").fire());
        AppHarness.waitFor("data of the machine again", () -> !model.getData().getProfiles().isEmpty(), 30_000);
    }
}
