/*
 * Base for control handlers whose slider works together with a device auto-mode flag. Clicks on
 * either auto-mode switch are debounced for one second before the new state is sent, and a pending
 * flag stops hardware reports from overwriting the toggle until the device confirms the request.
 * process reconciles the toggle, panel enablement and pending slider writes with each hardware
 * update and tells subclasses whether to apply the measure. bind pairs two handlers so that one
 * slider shows while the toggle is off and the other while it is on, with toggle and pending state
 * shared.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import java.math.BigDecimal;

import javafx.animation.PauseTransition;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public abstract class ControlHandlerMode extends AbstractControlHandler {
    /**
     * True when this slider's measurement equals the factory's auto-mode measurement for it;
     * process disables the control panel whenever this differs from the toggle state.
     */
    protected boolean isAutoModeMeasurement;
    /**
     * Set by a click and cleared once the device reports the requested state or no state; while
     * set, hardware reports are not copied onto the toggle.
     */
    protected SimpleBooleanProperty autoModeWriteIsPending = new SimpleBooleanProperty(false);
    /**
     * The auto-mode state that the last click asked for, compared with each report from the
     * device.
     */
    protected final SimpleBooleanProperty autoModePendingValueToWrite = new SimpleBooleanProperty(false);
    /**
     * False only while code sets the toggle from hardware state, so toggle listeners can tell that
     * change from a user click.
     */
    protected SimpleBooleanProperty autoModeIsUserInput = new SimpleBooleanProperty(true);
    /**
     * Restarted by every click, so only the last click within one second reaches the device.
     */
    protected final PauseTransition autoToggleDebouncePause = new PauseTransition(Duration.seconds(1.0));


    public ControlHandlerMode(ControlSlider controlSlider) {
        super(controlSlider);
        isAutoModeMeasurement = controlSlider.getMeasurement().equals(measurementReaderWriter.getFactory().getAutoModeMeasurement(controlSlider.getMeasurement()));

        // enable autoModeToggle
        controlSlider.getAutoModeToggle().setVisible(true);

        // Each click replaces the delayed action and restarts the pause, so e.g. three quick
        // clicks send only the state requested by the third.
        EventHandler<? super MouseEvent> clickHandler = e -> {
            // debounce clicks on toggle button
            boolean newAutoMode = !controlSlider.getAutoModeToggle().isOn();
            autoModePendingValueToWrite.set(newAutoMode);
            autoModeWriteIsPending.set(true);
            autoToggleDebouncePause.setOnFinished(event -> measurementReaderWriter.setAutoMode(newAutoMode, controlMeasurement));
            autoToggleDebouncePause.playFromStart();
        };

        // The same handler serves both switches, so clicks on either feed one debounce and one
        // pending state.
        controlSlider.getAutoModeToggle().getSwitcher().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        controlSlider.getToggle().getAutoModeToggle().getSwitcher().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    public boolean isInAutoMode() {
        return controlSlider.getAutoModeToggle().isOn();
    }

    /**
     * Null means the device reports no auto-mode state, which process answers by disabling the
     * slider.
     */
    public Boolean getAutoMode() {
        return measurementReaderWriter.getAutoMode(controlMeasurement);
    }

    public boolean process(Channel channel, Measure measure, Boolean autoMode) {
        // check if the auto mode update from the hardware matches the pending write
        // this either indicates a change from the hardware side or
        // if the update matches pendingWrite, whether the hardware accepted the written value
        if (autoModeWriteIsPending.get() && (autoMode == null || autoModePendingValueToWrite.getValue().equals(autoMode))) {
            autoModeWriteIsPending.set(false);
        }

        if (!autoModeWriteIsPending.get()) {
            if (autoMode != null) {
                // device gives feedback about AutoModeState, enable UI
                controlSlider.setDisable(false);

                // set the state of the AutoModeToggleButton
                boolean toggleAutoMode = autoMode;
                // Changes the toggle only when it differs, with the user-input flag cleared around
                // the change so listeners do not write it back.
                if (toggleAutoMode != controlSlider.getAutoModeToggle().onProperty().get()) {
                    autoModeIsUserInput.set(false);
                    controlSlider.getAutoModeToggle().setOn(autoMode);
                    autoModeIsUserInput.set(true);
                }
            }
            // no feedback about the auto mode state, disable UI
            else if (autoMode == null) {
                controlSlider.setDisable(true);
                return false;
            }
        }

        // The panel is enabled only with a measure present and the toggle matching this handler's
        // kind, e.g. an auto-mode measurement handler with the toggle off gets a disabled panel.
        if (measure == null) {
            controlSlider.getControlPanel().setDisable(true);
        } else if (isAutoModeMeasurement != isInAutoMode()) {
            controlSlider.getControlPanel().setDisable(true);
        } else if (controlSlider.getControlPanel().isDisable()) {
            controlSlider.getControlPanel().setDisable(false);
        }

        // don't read values while slider value is changing
        if (controlSlider.getSlider().isValueChanging()) {
            return false;
        }

        // The device value is converted from the source unit to the display unit and rounded the
        // same way as the pending value before the two are compared; a mismatch keeps the write
        // pending, but the update is still skipped.
        if (controlSlider.getWriteToDeviceIsPending().get() && measure != null) {
            // check if the update from the hardware match the pending write
            // this either indicates a change from the hardware side or
            // if the update matches pendingWrite, whether the hardware accepted the written value
            BigDecimal receivedValue = ControlSlider.round(sourceUnit.from(
                    BigDecimal.valueOf(measure.getAmount()),
                    unit));

            if (receivedValue.equals(controlSlider.getPendingValueToWrite())) {
                controlSlider.getWriteToDeviceIsPending().set(false);
            }
            return false;
        }
        // True tells the subclass that it may apply this measure to the slider.
        return true;
    }

    /**
     * The given handler's slider shows while the shared toggle is off and this one's while it is
     * on; if either slider is not configured, the other shows regardless of the toggle.
     */
    public void bind(ControlHandlerMode controlHandler) {
        // first bind the controlHandler
        if (controlHandler.getControlSlider().visibleProperty().isBound())
            controlHandler.getControlSlider().visibleProperty().unbind();
        if (controlHandler.getControlSlider().getToggle().visibleProperty().isBound())
            controlHandler.getControlSlider().getToggle().visibleProperty().unbind();
        BooleanBinding configuredBinding = controlHandler.getControlSlider().configuredProperty().and(
                controlHandler.getControlSlider().getAutoModeToggle().onProperty().not().or(this.getControlSlider().configuredProperty().not()));
        controlHandler.getControlSlider().visibleProperty().bind(configuredBinding.and(
                controlHandler.getControlSlider().displayableProperty()));
        controlHandler.getControlSlider().getToggle().visibleProperty().bind(configuredBinding.and(
                controlHandler.getControlSlider().getToggle().displayableProperty()));
        // Fires on each change from hidden to visible, including those caused by flipping the
        // shared auto-mode toggle.
        controlHandler.getControlSlider().getToggle().visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                controlHandler.getControlSlider().getToggle().getToggleButton().fire();
            }
        });

        // then bind this handler
        if (this.getControlSlider().visibleProperty().isBound())
            this.getControlSlider().visibleProperty().unbind();
        if (this.getControlSlider().getToggle().visibleProperty().isBound())
            this.getControlSlider().getToggle().visibleProperty().unbind();
        configuredBinding = this.getControlSlider().configuredProperty().and(
                this.getControlSlider().getAutoModeToggle().onProperty().or(controlHandler.getControlSlider().configuredProperty().not()));
        this.getControlSlider().visibleProperty().bind(configuredBinding.and(
                this.getControlSlider().displayableProperty()));
        this.getControlSlider().getToggle().visibleProperty().bind(configuredBinding.and(
                this.getControlSlider().getToggle().displayableProperty()));
        this.getControlSlider().getToggle().visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                this.getControlSlider().getToggle().getToggleButton().fire();
            }
        });

        // bind automode toggle button
        controlHandler.getControlSlider().getAutoModeToggle().onProperty().bindBidirectional(this.getControlSlider().getAutoModeToggle().onProperty());
        controlHandler.autoModePendingValueToWrite.bindBidirectional(this.autoModePendingValueToWrite);
        controlHandler.autoModeWriteIsPending.bindBidirectional(this.autoModeWriteIsPending);
        controlHandler.autoModeIsUserInput.bindBidirectional(this.autoModeIsUserInput);
    }
}
