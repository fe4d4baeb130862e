/*
 * Turns a text input's content into an ERROR, WARNING or NONE status and shows it as a style class
 * on a container node and as a popover message anchored at the input. The constructor makes every
 * highlight change restyle the container. install binds highlight to the status provider, which is
 * recomputed whenever the text or any extra dependency changes, and registers the status and focus
 * listeners. Subclasses must store those listeners through initListeners before install runs,
 * because install and uninstall register and remove exactly those fields. setStatusProvider swaps
 * the rule by uninstalling and reinstalling.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.roastingintelligence.ui.util.Validators.Status;
import com.pelviria.roastingintelligence.ui.util.Validators.Validator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class AbstractValidator implements Validator {
    protected static final Supplier<String> DEFAULT_MESSAGE_PROVIDER = () -> Messages.m_("Invalid value");
    /**
     * Holds one supplier each for ERROR and WARNING; initMessages fills both, and either setter
     * replaces a null with getDefaultMessageProvider, so the status listener's lookups for those
     * keys find a supplier.
     */
    protected final Map<Status, Supplier<String>> messageProviders = new EnumMap<>(Status.class);
    /**
     * Starts at NONE; while installed it is bound, so it changes only through the status provider,
     * since setting a bound JavaFX property fails.
     */
    protected final ObjectProperty<Status> highlight = new SimpleObjectProperty<>(Status.NONE);
    protected final TextInputControl textInputControl;
    /**
     * Extra observables that trigger a recomputation besides the text; empty unless a subclass or
     * setStatusProvider sets them.
     */
    protected Observable[] dependencies = new Observable[0];
    protected Function<TextInputControl, Status> statusProvider;
    protected ChangeListener<Boolean> focusChangeListener;
    protected ChangeListener<Status> statusChangeListener;

    protected AbstractValidator(final TextInputControl textInputControl, final Node container) {
        this.textInputControl = textInputControl;

        // Clearing both validation classes before adding the new one keeps at most one on the
        // container; going from WARNING to ERROR leaves only validation-error.
        highlight.addListener((observable, oldValue, newValue) -> {
            restoreValidStatus(textInputControl, container);
            updateChangedStatus(textInputControl, container, newValue);
        });

        initStatusProvider(tf -> Status.NONE);
        initMessages();
    }

    protected void restoreValidStatus(final TextInputControl textInputControl, final Node container) {
        container.getStyleClass().removeAll("validation-error", "validation-warning");
    }

    protected void updateChangedStatus(final TextInputControl textInputControl, final Node container, final Status status) {
        switch (status) {
        case ERROR:
            container.getStyleClass().add("validation-error");
            break;
        case WARNING:
            container.getStyleClass().add("validation-warning");
            break;
        default:
            // No-op
        }

    }

    protected final void initMessages() {
        setWarningMessageProvider(null);
        setErrorMessageProvider(null);
    }

    protected Supplier<String> getDefaultMessageProvider() {
        return DEFAULT_MESSAGE_PROVIDER;
    }

    protected Function<TextInputControl, Status> getStatusProvider() {
        return statusProvider;
    }

    /**
     * Only stores the function, without rebinding, so it suits constructors that run before
     * install.
     */
    protected void initStatusProvider(final Function<TextInputControl, Status> statusProvider) {
        this.statusProvider = statusProvider;
    }

    @Override
    public void setStatusProvider(final Function<TextInputControl, Status> statusProvider, final Observable... dependencies) {
        Objects.requireNonNull(statusProvider, "Null 'statusProvider' parameter");

        // Removing the old binding and listeners first lets install bind again; the given
        // dependencies replace the current ones entirely, and null becomes an empty array.
        uninstall();
        this.statusProvider = statusProvider;
        this.dependencies = dependencies != null ? dependencies : new Observable[0];
        install();
    }

    protected void initListeners(final ChangeListener<Boolean> focusChangeListener, final ChangeListener<Status> statusChangeListener) {
        this.focusChangeListener = focusChangeListener;
        this.statusChangeListener = statusChangeListener;
    }

    protected abstract ChangeListener<Boolean> createFocusChangeListener();

    protected ChangeListener<Status> createStatusChangeListener() {
        return (observable, oldStatus, newStatus) -> {
            // The popover under the shared window id is hidden first, so a new status never leaves
            // the previous bubble showing.
            final var popOverWindow = WindowManager.get().getWindow("VALIDATOR_POPOVER_WINDOW_ID");
            popOverWindow.ifPresent(Window::hide);

            switch (newStatus) {
            case ERROR:
                // The message is produced at the moment of the change, so a supplier that reads
                // current values, such as range bounds, yields current text.
                showPopOverMessage(textInputControl, messageProviders.get(newStatus).get(), "text--error");
                break;
            case WARNING:
                showPopOverMessage(textInputControl, messageProviders.get(newStatus).get(), "text--warning");
                break;
            default:
                // Hide any popup for this validator in the popover window
                WindowManager.get().getWindow("VALIDATOR_POPOVER_WINDOW_ID").ifPresent(w -> {
                    // Only a popup carrying the id set in showPopOverMessage is hidden here.
                    if (w instanceof PopupControl popup && Validators.class.getSimpleName().equals(popup.getId())) {
                        w.hide();
                    }
                });
                break;
            }
        };
    }

    protected Observable[] getDependencies() {
        return dependencies;
    }

    @Override
    public ObjectProperty<Status> highlightProperty() {
        return highlight;
    }

    @Override
    public void setErrorMessageProvider(final Supplier<String> messageProvider) {
        messageProviders.put(Status.ERROR, messageProvider == null ? getDefaultMessageProvider() : messageProvider);
    }

    @Override
    public void setWarningMessageProvider(final Supplier<String> messageProvider) {
        messageProviders.put(Status.WARNING, messageProvider == null ? getDefaultMessageProvider() : messageProvider);
    }

    @Override
    public void install() {
        final List<Observable> dependenciesList = new ArrayList<>(1 + getDependencies().length);
        dependenciesList.add(textInputControl.textProperty());
        dependenciesList.addAll(List.of(getDependencies()));

        // The binding calls getStatusProvider on each evaluation, so a later provider swap is
        // used; adding the status listener after binding means the status computed at bind time
        // restyles the container but opens no popover.
        highlightProperty().bind(
                Bindings.createObjectBinding(() -> getStatusProvider().apply(textInputControl), dependenciesList.toArray(Observable[]::new)));
        highlightProperty().addListener(statusChangeListener);
        textInputControl.focusedProperty().addListener(focusChangeListener);
    }

    @Override
    public void uninstall() {
        // Undoes install in reverse order; after unbind the highlight keeps its last computed
        // value until the next install.
        textInputControl.focusedProperty().removeListener(focusChangeListener);
        highlightProperty().removeListener(statusChangeListener);
        highlightProperty().unbind();
    }

    private static void showPopOverMessage(final Node anchorNode, final String message, final String messageStyleClass) {
        // No popover is shown when the anchor is missing or not in a scene attached to a window,
        // or when the message is blank.
        if (anchorNode == null || anchorNode.getScene() == null || anchorNode.getScene().getWindow() == null) {
            return;
        }
        if (StringUtils.isBlank(message)) {
            return;
        }

        final var messageText = new Text(message);
        messageText.setTextAlignment(TextAlignment.CENTER);
        if (StringUtils.isNotBlank(messageStyleClass)) {
            messageText.getStyleClass().add(messageStyleClass);
        }

        // The id and window id tie this bubble to the hiding done in the status listener.
        final var bubble = PopOverBubble.builder() //
                .withoutDetachable().withId(Validators.class.getSimpleName()).withSmallTextPadding(true) //
                .windowId("VALIDATOR_POPOVER_WINDOW_ID") //
                .withContent(List.of(messageText)) //
                .build();

        // Without auto-hide the bubble stays open until a later status change or other code hides
        // the popover window.
        bubble.setAutoHide(false);
        bubble.setArrowIndent(4);
        bubble.setArrowSize(8);
        bubble.setCornerRadius(4);
        bubble.showAt(anchorNode);
    }
}
