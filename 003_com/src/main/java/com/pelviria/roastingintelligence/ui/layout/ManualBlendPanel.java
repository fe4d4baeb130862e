/*
 * Shows a dialog that lists the selected roasts beside a name field and, on OK, creates a blend
 * lot from them on a background thread. Subclasses add fields by overriding isValid and
 * getValidityDependencies, which show turns into the OK button's disabled binding; the creator
 * function gets the trimmed name and makes the server call. After creation a notification is
 * published from the worker thread, and then the caller's callback gets the lot; a failure is
 * logged and shown as an error alert.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.model.notification.Notifications;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that blends the selected roasts into a new blend lot, from the roasted weight of each.
 */
public class ManualBlendPanel extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(ManualBlendPanel.class);

    /**
     * Protected so subclasses can fill it in and check it in their validity rules.
     */
    protected final TextField nameField = new TextField();

    protected ManualBlendPanel(List<Roast> roasts) {
        setSpacing(6);
        getChildren().add(new Label(m_("Name")));
        getChildren().add(nameField);
        getChildren().add(new Label(m_("Roasts")));
        // Each roast is listed by its lot's id tag and its end weight.
        roasts.forEach(r -> getChildren().add(new Label(r.getLot().getIdTag() + "  " + r.getEndWeight())));
    }

    /**
     * The composition of the blend: the lot of each roast with its end weight.
     */
    protected static List<LotTransaction> composition(List<Roast> roasts) {
        // Example: two roasts of the same lot give two transactions for that lot, not one summed
        // entry.
        return roasts.stream().map(r -> new LotTransaction(r.getLot().getId(), r.getEndWeight())).toList();
    }

    protected boolean isValid() {
        // A name made only of spaces counts as missing; show trims the name before using it.
        return !nameField.getText().isBlank();
    }

    protected Observable[] getValidityDependencies() {
        return new Observable[] { nameField.textProperty() };
    }

    public static void showWindow(Node owner, CsarConnection connection, List<Roast> roasts, AppModel appModel, Consumer<Lot> blendCreated) {
        ManualBlendPanel panel = new ManualBlendPanel(roasts);
        // The group is read before the dialog opens, so the blend goes to the group that was
        // selected when the dialog was shown.
        String groupId = appModel.getSelectedMachine().getGroup().getCode();
        show(owner, m_("Blend manually"), panel,
                name -> connection.createManualBlend(groupId, name, composition(roasts)), blendCreated);
    }

    /**
     * Shows the panel in a dialog and creates the blend in the background when confirmed.
     */
    protected static void show(Node owner, String title, ManualBlendPanel panel, Function<String, Lot> creator, Consumer<Lot> blendCreated) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // The owner node must belong to a shown window, which also owns the error alert on
        // failure.
        dialog.initOwner(owner.getScene().getWindow());
        dialog.setTitle(title);
        dialog.getDialogPane().setContent(panel);
        dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK stays disabled until isValid holds, and the binding recomputes only when one of the
        // listed dependencies changes.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                Bindings.createBooleanBinding(panel::isValid, panel.getValidityDependencies()).not());
        // Cancel, or closing the dialog, returns here without creating anything.
        if (dialog.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        // The field is read on the JavaFX thread before the task starts, because the worker thread
        // must not touch controls.
        String name = panel.nameField.getText().trim();
        Task<Lot> task = new Task<>() {
            @Override
            protected Lot call() {
                Lot blend = creator.apply(name);
                // The blend list and the toasts take the new blend from this notification; it is
                // published before succeeded runs, so the blend is listed before it gets selected.
                RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(
                        Notification.builder(NotificationType.SUCCESS).withTitle(m_("Blend created"))
                                .withMessage(blend.getName()).withProperty(Notifications.PROPERTY_BLEND_LOT, blend).build(),
                        Notifications.TOPIC_BLEND_CREATED);
                return blend;
            }
        };
        // The succeeded and failed handlers run on the JavaFX application thread, so blendCreated
        // and the alert may update the UI.
        task.setOnSucceeded(e -> blendCreated.accept(task.getValue()));
        task.setOnFailed(e -> {
            logger.error("Error creating blend", task.getException());
            WindowUtil.showAlert(Alert.AlertType.ERROR, (Stage) owner.getScene().getWindow(), m_("Error"),
                    m_("The blend could not be created.") + " " + task.getException().getLocalizedMessage());
        });
        Thread thread = new Thread(task, "BlendCreator");
        // As a daemon, the thread does not keep the application running on exit; a creation still
        // in progress is then abandoned.
        thread.setDaemon(true);
        thread.start();
    }
}
