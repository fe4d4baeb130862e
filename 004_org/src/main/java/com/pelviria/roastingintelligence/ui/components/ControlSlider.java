/*
 * Drives a vertical slider that sets one device control value, such as gas, drum speed or airflow,
 * and keeps it in step with values read back from the device. setSource binds the control to a
 * MeasurementReaderWriter and sets the range; initButtons then builds the quick-select buttons,
 * and settingsChanged decides visibility and the channel colour. User changes pass through the
 * slider's value listener into writeToDevice, which debounces them. processControlValue and
 * processValue push device readings back through setSliderWithoutDeviceWrite. The isUserInput and
 * writeToDeviceIsPending flags keep these two directions from feeding back into each other.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DoubleFunctionBinding;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A JavaFX component loaded from its own FXML. All methods that touch nodes or properties expect
 * to run on the FX thread.
 */
public class ControlSlider extends VBox implements Initializable, SettingsListener {

    private static final Log log = LogFactory.getLog(ControlSlider.class);

    /**
     * Format for values and button labels. Each "%" in the unit text is doubled so that
     * String.format prints it literally.
     */
    private String pattern = "%d%%";

    @FXML
    private Slider slider;

    @FXML
    private VBox sliderButtonWrapperLeft;

    @FXML
    private VBox sliderButtonWrapperRight;

    @FXML
    private Button plusButton;

    @FXML
    private Button minusButton;

    @FXML
    private Label titleLabel;

    @FXML
    private VBox controllingPanel;

    @FXML
    private ToggleSwitch autoModeToggle;

    /**
     * True only when the channel is active in the app model and configured on the source; set in
     * settingsChanged.
     */
    private final BooleanProperty configured = new SimpleBooleanProperty(false);

    private MeasurementReaderWriter measurementReaderWriter;

    private final StringProperty measurement = new SimpleStringProperty();

    /**
     * Set when a user value has been queued for writing. It is cleared only when the device echoes
     * that same rounded value back, and until then incoming readings are ignored.
     */
    private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false);

    /**
     * Cleared just before a programmatic change to the slider or toggle. The next writeToDevice
     * call or toggle listener consumes it with getAndSet(true), skips the write and restores it to
     * true.
     */
    private final AtomicBoolean isUserInput = new AtomicBoolean(true);

    /**
     * The last rounded value requested by the user. The debounce handler reads it when the pause
     * finishes, not when it is scheduled.
     */
    private BigDecimal pendingValueToWrite = null;

    private final StringProperty valueAsString = new SimpleStringProperty();

    private final SimpleBooleanProperty autoModePossible = new SimpleBooleanProperty(false);

    /**
     * Restarted on each user change, so only the value that is still pending after one quiet
     * second is written.
     */
    private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1));

    /**
     * Delay before the slider snaps to the value the source reported as valid.
     */
    private final PauseTransition resetPause = new PauseTransition(Duration.millis(500));

    private final List<SliderButton> sliderButtons = new ArrayList<>();

    private final EventHandler<? super ScrollEvent> scrollHandler = (EventHandler<ScrollEvent>) e -> {
        // Shortcut-scroll only. The slider moves by whole scroll steps, and a positive deltaY
        // lowers the value: with deltaY 40 and multiplierY 40 the value drops by 1. The handler is
        // attached to both the slider and the whole control.
        if (e.isShortcutDown()) {
            slider.setValue(slider.getValue() - (e.getDeltaY() / e.getMultiplierY()));
            if (!slider.isFocused()) {
                slider.requestFocus();
            }
        }
    };

    private TrackingListener trackingListener;

    public ControlSlider() {
        JavaFxUtil.loadComponent(this);
    }

    public MeasurementReaderWriter getSource() {
        return measurementReaderWriter;
    }

    /**
     * One-time binding; a second call throws, so the value listener and range can only be set up
     * once. The min and max are truncated to int.
     */
    public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {

        if (this.measurementReaderWriter != null) {
            throw new IllegalStateException("Control already initialized!");
        }

        this.measurementReaderWriter = source;
        this.measurement.set(measurement);

        // The percent unit gets no space before its label; every other unit is separated by one
        // space.
        pattern = "%d" + (Unit.PERCENT.equals(unit) ? "" : " ") + Messages.m_(unit).replace("%", "%%");

        init(source.getMinValue(measurement).intValue(), source.getMaxValue(measurement).intValue());

        // check valid value and readjust the slider if the source returned a different valid value

        slider.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, changedValue) -> {
            // Rounds the new slider value half-up to a whole number, then asks the source for the
            // nearest value it accepts. The device is written and the buttons are highlighted with
            // that valid value.
            double newValue = toBigDecimal(changedValue.doubleValue()).doubleValue();
            Double newValidValue = measurementReaderWriter
                    .getValidControlValue(getMeasurement(), newValue);

            if (newValidValue == null) {
                throw new IllegalStateException("null is not a valid value");
            }

            writeToDevice(newValidValue);
            highlightButtons(newValidValue);

            // Any earlier scheduled snap-back is cancelled, so only the latest change can reset
            // the slider.
            resetPause.stop();
            // Compares numerically after unboxing. When the source substitutes another value, the
            // slider jumps to it 500 ms later without sending it to the device a second time.
            if (newValidValue != newValue) {
                resetPause.setOnFinished(e -> setSliderWithoutDeviceWrite(newValidValue));
                resetPause.playFromStart();
            }
        });

        // The message key is the measurement name with "Control" removed. The icon is chosen by
        // prefix, and airflow is used for anything other than gas or drumSpeed.
        titleLabel.setText(Messages.m_(measurement.replaceAll("Control", "")));
        if (measurement.startsWith("gas")) {
            titleLabel.setGraphic(Icon.GAS.load());
        } else if (measurement.startsWith("drumSpeed")) {
            titleLabel.setGraphic(Icon.DRUM_SPEED.load());
        } else {
            titleLabel.setGraphic(Icon.AIRFLOW.load());
        }
    }

    public String getMeasurement() {
        return measurement.get();
    }

    public StringProperty measurementProperty() {
        return measurement;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A hidden control then takes no layout space.
        managedProperty().bind(visibleProperty());

        plusButton.setGraphic(Icon.ADD.load());
        minusButton.setGraphic(Icon.REMOVE.load());

        this.autoModeToggle.visibleProperty().bind(autoModePossible);
        this.autoModeToggle.managedProperty().bind(autoModeToggle.visibleProperty());
        // Changes made by processControlValue skip this block, because isUserInput is false then.
        // A user toggle writes -1 to select auto mode, or writes the current slider value to leave
        // it.
        this.autoModeToggle.onProperty().addListener((observable, oldValue, newValue) -> {
            if (!isUserInput.getAndSet(true)) {
                return;
            }

            if (newValue) {
                writeToDevice(-1);
            } else {
                writeToDevice(slider.getValue());
            }
        });


        // In auto mode the title and the manual controls are disabled.
        titleLabel.disableProperty().bind(autoModeToggle.onProperty());
        this.controllingPanel.disableProperty().bind(autoModeToggle.onProperty());

        // Casts the value to int, so it truncates rather than rounds.
        this.valueAsString.bind(Bindings.createStringBinding(() -> String.format(pattern, (int) slider.getValue()),
                slider.valueProperty()));
    }

    private SliderButton createSliderButton(int value) {
        // Labels longer than four characters fall back to the bare number. With pattern "%d%%",
        // 100 gives "100%" and keeps its unit, while a longer unit label is dropped.
        String buttonLabel = String.format(pattern, value);

        if (buttonLabel.length() > 4) {
            buttonLabel = String.valueOf(value);
        }

        SliderButton sliderButton = new SliderButton(value);
        sliderButton.getButton().setText(buttonLabel);
        sliderButton.getButton().setOnAction(e -> slider.setValue(value));

        if (log.isDebugEnabled()) {
            sliderButton.addEventFilter(ActionEvent.ACTION, (EventHandler<ActionEvent>) e -> {
                log.debug(String.format("Fired %s button %s", measurement.get(),
                        ((SliderButton) e.getSource()).getValue()));
            });
        }

        return sliderButton;
    }

    /**
     * Integer range with step 1 and snapping, so the slider only holds whole values between min
     * and max.
     */
    private void init(final int min, final int max) {
        slider.setDisable(false);
        slider.setMin(min);
        slider.setMax(max);
        slider.setMajorTickUnit(1);
        slider.setMinorTickCount(0);
        slider.setBlockIncrement(1);
        slider.setSnapToTicks(true);

        slider.setOnScroll(scrollHandler);

        if (log.isDebugEnabled()) {
            slider.addEventFilter(MouseEvent.MOUSE_CLICKED,
                (EventHandler<MouseEvent>) e -> log.debug(String.format("Clicked %s slider", measurement.get())));
            slider.addEventFilter(KeyEvent.KEY_PRESSED, (EventHandler<KeyEvent>) e -> {
                log.debug(String.format("Pressed key %s on %s slider", e.getCode(), measurement.get()));
            });
        }

        setOnScroll(scrollHandler);
    }

    /**
     * Full-size controls span two grid rows and get more buttons in initButtons.
     */
    public boolean isFullSized() {
        return Integer.valueOf(2).equals(GridPane.getRowSpan(this));
    }

    /**
     * Tries step sizes of 5, 10, 15 and so on. It returns the first one that divides the range
     * evenly into at most maxButtons intervals, and stops with null once fewer than minButtons
     * intervals would remain. For 0..100 with maxButtons 11: step 5 gives 20 intervals, too many,
     * and step 10 gives 10, so 10 is returned.
     */
    public Integer findStepSize(int max, int min, int maxButtons, int minButtons) {
        int stepSize = 5;

        do {
            if ((max - min) % stepSize == 0 && (max - min) / stepSize <= maxButtons) {
                return stepSize;
            }

            stepSize += 5;
        } while ((max - min) / stepSize >= minButtons);

        return null;
    }

    /**
     * Rebuilds the button columns from the current slider range; the range must already be set by
     * setSource.
     */
    public void initButtons() {
        sliderButtonWrapperLeft.getChildren().clear();
        sliderButtonWrapperRight.getChildren().clear();
        sliderButtons.clear();

        int min = (int) slider.getMin();
        int max = (int) slider.getMax();

        // When both ends are multiples of 10, buttons are placed every 5 in two staggered columns.
        // Otherwise they go in one left column.
        boolean buttonsLeftAndRight = (min % 10 == 0 && max % 10 == 0);

        Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<>();

        if (buttonsLeftAndRight) {
            // From max down to min. Multiples of 10 go left (LTR) and odd multiples of 5 go right
            // (RTL): 0..100 yields 11 left and 10 right buttons.
            for (int i = max / 5; i >= min / 5; i--) {
                int value = i * 5;
                sliderButtonValues.put(value,
                    value % 10 == 0 ? NodeOrientation.LEFT_TO_RIGHT : NodeOrientation.RIGHT_TO_LEFT);
            }
        } else {

            Integer stepSize = null;

            if (min % 5 == 0 && max % 5 == 0) {
                int maxButtons = isFullSized() ? 21 : 11;
                int minButtons = isFullSized() ? 8 : 5;
                stepSize = findStepSize(max, min, maxButtons, minButtons);
            }

            // With no usable step, eight equal fractional intervals are used and each value is
            // rounded. For 1..20 the interval is 2.375, giving 20, 18, 15, 13, 11, 8, 6 and 3, and
            // then min 1.
            double diff = stepSize != null ? stepSize : (max - min) / 8d;

            // The loop stops before min, and min is added separately so the lowest value always
            // gets a button. The LinkedHashMap keeps the descending insertion order and merges any
            // rounded duplicates.
            for (double current = max; current >= min + diff; ) {
                sliderButtonValues.put((int) Math.round(current), NodeOrientation.LEFT_TO_RIGHT);
                current -= diff;
            }
            sliderButtonValues.put(min, NodeOrientation.LEFT_TO_RIGHT);
        }

        List<Region> leftSpacers = new ArrayList<>();
        List<Region> rightSpacers = new ArrayList<>();

        for (Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet()) {
            final int value = e.getKey();
            SliderButton sliderButton = createSliderButton(value);

            // Right-column buttons are mirrored in layout and styled through a CSS class.
            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                // via css
                sliderButton.getStyleClass().add("nodeorientation-rtl");
            }

            Region spacer = new Region();
            spacer.setPadding(new Insets(0));

            // A right-column button is matched by a growing spacer on the left, so the two columns
            // alternate button and gap. A left button gets a spacer on the right in two-column
            // mode, or a growing spacer below it in one-column mode. No spacer is added after the
            // min button.
            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                spacer.setMinHeight(2);
                spacer.setMaxHeight(Double.MAX_VALUE);
                VBox.setVgrow(spacer, Priority.ALWAYS);

                sliderButtonWrapperLeft.getChildren().add(spacer);
                sliderButtonWrapperRight.getChildren().add(sliderButton);
                leftSpacers.add(spacer);
            } else {
                sliderButtonWrapperLeft.getChildren().add(sliderButton);

                if (value > min) {
                    if (buttonsLeftAndRight) {
                        sliderButtonWrapperRight.getChildren().add(spacer);
                        rightSpacers.add(spacer);
                    } else {
                        spacer.setMinHeight(2);
                        spacer.setMaxHeight(Double.MAX_VALUE);
                        VBox.setVgrow(spacer, Priority.ALWAYS);
                        sliderButtonWrapperLeft.getChildren().add(spacer);
                        leftSpacers.add(spacer);
                    }
                }
            }
            sliderButtons.add(sliderButton);
        }

        if (buttonsLeftAndRight) {
            // bind spacer pairs between left and right columns to same height
            // - the first (top) right spacer is half sized

            Region halfSpacer = rightSpacers.get(0);

            // Pairs each right spacer with the left spacer of the same index so the gaps in both
            // columns grow together. The first right spacer is instead half the height of its
            // partner, floored, which places each right button midway between its neighbours on
            // the left.
            for (int i = 0; i < leftSpacers.size(); i++) {
                Region leftSpacer = leftSpacers.get(i);
                Region rightSpacer = rightSpacers.get(i);

                if (leftSpacer == null || rightSpacer == null) {
                    break;
                }

                if (rightSpacer == halfSpacer) {
                    VBox.setVgrow(rightSpacer, Priority.NEVER);
                    rightSpacer.prefHeightProperty().bind(
                        new DoubleFunctionBinding(leftSpacer.heightProperty().divide(2), Math::floor));
                } else {
                    rightSpacer.prefHeightProperty().bind(leftSpacer.heightProperty());
                    rightSpacer.minHeightProperty().bind(leftSpacer.heightProperty());
                    rightSpacer.maxHeightProperty().bind(leftSpacer.heightProperty());
                }
            }

            // add fixed-height spacer at the top of the right column
            Region fixedSpacer = new Region();
            // A fixed 9-pixel gap at the very top of the right column adds to that offset.
            fixedSpacer.setMinHeight(9);
            fixedSpacer.setPrefHeight(9);
            fixedSpacer.setMaxHeight(9);
            fixedSpacer.setPadding(new Insets(0));
            sliderButtonWrapperRight.getChildren().add(0, fixedSpacer);

        } else {
            for (SliderButton sliderButton : sliderButtons) {
                sliderButton.getStyleClass().add("nodeorientation-ltr-centered");
            }
        }

        // The plus and minus buttons move the slider by exactly one unit. The change then goes
        // through the same value listener as any other user change.
        plusButton.setOnAction(e -> inc());
        minusButton.setOnAction(e -> dec());

        if (log.isDebugEnabled()) {
            plusButton.addEventFilter(ActionEvent.ACTION, (EventHandler<ActionEvent>) e -> {
                log.debug(String.format("Fired %s button %s", measurement.get(), plusButton.getText()));
            });
            minusButton.addEventFilter(ActionEvent.ACTION, (EventHandler<ActionEvent>) e -> {
                log.debug(String.format("Fired %s button %s", measurement.get(), minusButton.getText()));
            });
        }

    }

    private void highlightButtons(Number newValue) {
        // Skipped while the thumb is being dragged. Otherwise the selected class is set on the
        // button whose value equals the integer part of the new value and removed from all others.
        if (slider.isValueChanging()) {
            return;
        }

        String selectedClass = "control-slider__btn-wrapper--selected";
        for (SliderButton sliderButton : sliderButtons) {
            if (sliderButton.getValue() == newValue.intValue()) {
                if (!sliderButton.getStyleClass().contains(selectedClass)) {
                    sliderButton.getStyleClass().add(selectedClass);
                }
            } else {
                sliderButton.getStyleClass().remove(selectedClass);
            }
        }
    }

    public void inc() {
        slider.setValue(slider.getValue() + 1);
    }

    public void dec() {
        slider.setValue(slider.getValue() - 1);
    }

    /**
     * When isUserInput was false, this only resets it and returns, which is how programmatic
     * slider moves avoid being written back. The tracking listener is notified on every user
     * write, whichever measurement this control handles.
     */
    private void writeToDevice(Number newValue) {
        if (!isUserInput.getAndSet(true)) {
            return;
        }

        writeToDeviceIsPending.set(true);
        pendingValueToWrite = toBigDecimal(newValue.doubleValue());
        if (trackingListener != null) {
            trackingListener.fireGasControlChanged();
        }

        // Each call replaces the handler and restarts the pause, so a burst of changes results in
        // one write of the latest value.
        userInputDebouncePause.setOnFinished(e -> {
            if (measurementReaderWriter == null) {
                log.error("Cannot write as source is not set for " + measurement.get());
            } else {
                double value = pendingValueToWrite.doubleValue();
                log.info("Writing " + measurement.get() + ": " + value);
                measurementReaderWriter.setValue(measurement.get(), value);
            }
        });

        userInputDebouncePause.playFromStart();
    }

    /**
     * Rounds half-up to scale 0, so 2.5 becomes 3 and -1.0 becomes -1. Because every compared
     * value has scale 0, BigDecimal.equals can be used for value matching.
     */
    private BigDecimal toBigDecimal(double value) {
        return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * The flag is reset afterwards as well. If the value does not actually change, the listener
     * never fires and would otherwise leave the flag false.
     */
    private void setSliderWithoutDeviceWrite(double value) {
        isUserInput.set(false);
        slider.setValue(value);
        isUserInput.set(true);
    }

    /**
     * Visible only if the measurement is an active channel and the source lists it as configured;
     * without a source the result is always false.
     */
    private boolean isVisible(AppModel appModel) {
        boolean visible = appModel.getActiveChannels().stream()
                .anyMatch(c -> c.getName().equals(measurement.get()));

        if (getSource() != null && visible) {
            visible &= getSource().getConfiguredChannels().contains(measurement.get());
        } else {
            visible = false;
        }

        return visible;
    }

    public final ReadOnlyBooleanProperty configuredProperty() {
        return configured;
    }

    public boolean isConfigured() {
        return configured.get();
    }

    private String getChannelColorStyle(Color color) {
        return "-fx-color-channel: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color));
    }

    /**
     * The channel and visibility are read on the calling thread. The property and style updates
     * are applied later on the FX thread.
     */
    @Override
    public void settingsChanged(AppModel appModel) {
        Channel channel = appModel.getChannel(measurement.get());

        boolean visible = isVisible(appModel);

        Platform.runLater(() -> {
            configured.setValue(visible);

            boolean possible = measurementReaderWriter != null && (measurementReaderWriter.supportsAutoMode(this.measurement.get()));
            this.autoModePossible.set(possible);

            // Exposes the channel colour to the stylesheet as the -fx-color-channel variable.
            String channelColorStyle = getChannelColorStyle(channel.getColor());
            setStyle(channelColorStyle);
        });
    }

    /**
     * Requires both source support for auto mode and the toggle being on.
     */
    public boolean isInAutoMode() {
        return autoModePossible.get() && autoModeToggle.isOn();
    }

    /**
     * Applies a control value read from the device. A null measure is treated as a disconnect and
     * disables the whole control until the next non-null reading.
     */
    public void processControlValue(Measure measure) {

        // if disconnected
        if (measure == null) {
            setDisable(true);
            return;
        }

        if (isDisable()) {
            setDisable(false);
        }

        // Readings are ignored while the user drags the thumb.
        if (slider.isValueChanging()) {
            return;
        }

        // if value is pending
        if (writeToDeviceIsPending.get()) {
            // While a write is pending, readings are dropped. The one that matches the pending
            // rounded value only clears the flag, so older device values cannot move the slider
            // back.
            BigDecimal receivedValue = toBigDecimal(measure.getAmount());

            if (receivedValue.equals(pendingValueToWrite)) {
                writeToDeviceIsPending.set(false);
            }

            return;
        }

        // show incoming values

        double value = measure.getAmount();

        // potentially in auto mode
        if (isInAutoMode()) {
            // Any value other than -1 in auto mode means the device has left auto mode, so the
            // toggle is switched off. The toggle listener skips its write because isUserInput is
            // false.
            if (value != -1) {
                isUserInput.set(false);
                autoModeToggle.setOn(false);
                isUserInput.set(true);
            }

            return;
        }

        // "-1" means auto mode - switch on auto mode instead of setting slider
        if (toBigDecimal(value).equals(toBigDecimal(-1))) {
            isUserInput.set(false);
            autoModeToggle.setOn(true);
            isUserInput.set(true);
            return;
        }

        setSliderWithoutDeviceWrite(value);
    }

    /**
     * In auto mode the slider mirrors the measured value without writing it. Outside auto mode the
     * call does nothing, not even the disconnect handling.
     */
    public void processValue(Measure measure) {

        // assumed to be in auto mode

        if (!isInAutoMode()) {
            return;
        }

        // if disconnected
        if (measure == null) {
            setDisable(true);
            return;
        }

        if (isDisable()) {
            setDisable(false);
        }

        // set value slider

        setSliderWithoutDeviceWrite(measure.getAmount());
    }

    public StringProperty valueAsStringProperty() {
        return valueAsString;
    }

    public String getValueAsString() {
        return valueAsString.get();
    }

    /**
     * Since valueAsString is bound in initialize, setting it directly is only possible while that
     * binding is absent.
     */
    public void setValueAsString(String valueAsString) {
        this.valueAsString.set(valueAsString);
    }

    public SimpleBooleanProperty autoModePossibleProperty() {
        return autoModePossible;
    }

    public TrackingListener getTrackingListener() {
        return trackingListener;
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        this.trackingListener = trackingListener;
    }
}
