/*
 * A JavaFX vertical slider control that shows and sets one control measurement of a
 * MeasurementReaderWriter, with value buttons beside the track, plus/minus buttons, a numeric
 * editor and a value label that floats over the thumb. The FXML-injected nodes are wired in
 * initialize; setSource must then be called exactly once to fix the unit, the integer range, the
 * title, the icon and the buttons. Every slider change goes to writeToDevice, which maps it to a
 * valid value, snaps the slider back after 500 ms if it was changed, and debounces the device
 * write by one second on a background task. init(AppModel) later sets the configured flag and the
 * channel colour.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Styles;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlSlider extends VBox implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlSlider.class);

    /**
     * Grows with Priority.ALWAYS and may shrink to zero height, so all gaps between value buttons
     * share the free height equally.
     */
    private static Region createElasticSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        spacer.setPadding(Styles.INSETS_EMPTY);
        spacer.setMinHeight(0);
        spacer.setMaxHeight(Double.MAX_VALUE);
        spacer.setSnapToPixel(false);
        return spacer;
    }

    /**
     * Its height is bound to half the button's height. When buttons alternate, two of these on the
     * right column make up for its one missing button, so both columns have equal fixed height and
     * equal elastic gaps, and the right buttons sit halfway between the left ones.
     */
    private static Region createRigidSpacer(SliderButton sliderButton) {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.NEVER);
        spacer.setPadding(Styles.INSETS_EMPTY);
        spacer.setSnapToPixel(false);
        spacer.minHeightProperty().bind(sliderButton.heightProperty().divide(2));
        spacer.maxHeightProperty().bind(sliderButton.heightProperty().divide(2));
        return spacer;
    }

    /**
     * Format for valueAsString. The default prints e.g. "42%"; setSource rebuilds it from the unit
     * text, doubling any % so String.format prints it literally.
     */
    private String pattern = "%d%%";
    @FXML
    private Slider slider;
    @FXML
    private VBox sliderButtonWrapperLeft;
    @FXML
    private VBox sliderButtonWrapperRight;
    @FXML
    private HBox buttonContainer;
    @FXML
    private Button plusButton;
    @FXML
    private Button minusButton;
    @FXML
    private Label titleLabel;
    @FXML
    private VBox controlPanel;
    @FXML
    private ToggleSwitch autoModeToggle;
    @FXML
    private MeasureEditor valueEditor;
    @FXML
    private Label icon;
    @FXML
    private StackPane stackPanel;
    @FXML
    private BorderPane sliderContainer;
    @FXML
    private Label thumbValue;

    /**
     * Set from isVisible in init, on the FX thread.
     */
    private final BooleanProperty configured = new SimpleBooleanProperty(false);
    private final BooleanProperty displayable = new SimpleBooleanProperty(false);
    private MeasurementReaderWriter measurementReaderWriter;
    private final StringProperty measurement = new SimpleStringProperty();
    /**
     * Raised by every accepted writeToDevice call and exposed through its getter.
     */
    private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false);
    /**
     * False only inside setSliderWithoutDeviceWrite; writeToDevice reads it and resets it to true
     * in one step.
     */
    private final AtomicBoolean isUserInput = new AtomicBoolean(true);
    /**
     * Latest valid value, converted to the source unit and rounded. The debounce handler reads it
     * when it fires, so later changes replace earlier ones.
     */
    private BigDecimal pendingValueToWrite = null;
    private final StringProperty valueAsString = new SimpleStringProperty();
    private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1));
    private final PauseTransition resetPause = new PauseTransition(Duration.millis(500));
    private final List<SliderButton> sliderButtons = new ArrayList<>();
    /**
     * These three flags together decide when thumbValue is visible.
     */
    private final BooleanProperty mousePressedOnThumb = new SimpleBooleanProperty(false);
    private final BooleanProperty mouseInsideThumb = new SimpleBooleanProperty(false);
    private final BooleanProperty mouseScrollingSlider = new SimpleBooleanProperty(false);
    private Unit sourceUnit;
    private ControlSliderToggleButton toggle;
    /**
     * Acts only while the shortcut key is down. A scroll with deltaY equal to multiplierY lowers
     * the value by 1, and the other direction raises it; the slider then snaps to whole numbers.
     */
    private final EventHandler<? super ScrollEvent> scrollHandler = (EventHandler<ScrollEvent>) event -> {
        if (event.isShortcutDown()) {
            slider.setValue(slider.getValue() - event.getDeltaY() / event.getMultiplierY());
            if (!slider.isFocused()) {
                slider.requestFocus();
            }
        }
    };

    public ControlSlider() {
        JavaFxUtil.loadComponent(this);
    }

    public MeasurementReaderWriter getSource() {
        return measurementReaderWriter;
    }

    /**
     * One-shot: a second call throws. The source's min and max are in the source unit. They are
     * converted only for temperature units that differ from it, then rounded to ints. For example,
     * 0..250 Celsius shown in Fahrenheit gives a range of 32..482.
     */
    public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
        if (measurementReaderWriter != null) {
            throw new IllegalStateException("Control already initialized!");
        }
        this.measurementReaderWriter = source;
        this.measurement.set(measurement);
        // PERCENT leaves out the space, giving "42%", while other units give "42 " followed by the
        // unit text.
        pattern = "%d" + (Unit.PERCENT.equals(unit) ? "" : " ") + Messages.m_(unit).replace("%", "%%");

        Double minValue = measurementReaderWriter.getMinValue(getMeasurement());
        Double maxValue = measurementReaderWriter.getMaxValue(getMeasurement());
        setUnit(unit);
        sourceUnit = measurementReaderWriter.getFactory().getUnit(getMeasurement());
        if (unit.isCompatible(Unit.CELSIUS)) {
            if (!unit.equals(sourceUnit)) {
                minValue = unit.from(BigDecimal.valueOf(minValue), sourceUnit).doubleValue();
                maxValue = unit.from(BigDecimal.valueOf(maxValue), sourceUnit).doubleValue();
            }
        }
        initSliderAndEditor(
            (int) Math.round(minValue), (int) Math.round(maxValue));
        // Added after the range is set, so any clamping from setMin/setMax does not reach
        // writeToDevice. From here on, every value change, from any input, is written and
        // highlighted.
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            writeToDevice(newValue);
            highlightButtons(newValue);
        });
        // Label
        String s;
        // The two named measurements have their own message keys. Any other measurement uses its
        // name with "Control" removed, so fooControl looks up foo.
        switch (getMeasurement()) {
            case "setTemperatureControl":
                s = Messages.m_("setTemperatureControl");
                break;
            case "customControl":
                MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
                s = sourceFactory != null ? Messages.m_("custom", sourceFactory.getClass()) : Messages.m_("custom");
                break;
            default:
                s = Messages.m_(getMeasurement().replace("Control", ""));
        }
        String titleText = s;
        titleLabel.setText(titleText);
        titleLabel.setTooltip(new Tooltip(titleText));
        titleLabel.disableProperty().bind(controlPanel.disabledProperty());

        icon.setGraphic(createIconGraphics("icon--muted"));

        initButtons();
    }

    /**
     * Checks run in order. A gas prefix or customControl gives the gas icon, and anything not
     * matched gets the airflow icon. Returns null until a measurement is set.
     */
    public Node createIconGraphics(String styleClass) {
        String m = getMeasurement();
        if (m != null) {
            if (m.startsWith("gas") || "customControl".equals(m)) {
                return Icon.GAS.load(styleClass);
            } else if ("setTemperatureControl".equals(m)) {
                return Icon.TEMPERATURE.load(styleClass);
            } else if (m.startsWith("drumSpeed")) {
                return Icon.DRUM_SPEED.load(styleClass);
            }
            return Icon.AIRFLOW.load(styleClass);
        }
        return null;
    }

    public String getMeasurement() {
        return measurement.get();
    }

    public StringProperty measurementProperty() {
        return measurement;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // A hidden slider then takes no space in its parent layout.
        managedProperty().bind(visibleProperty());
        plusButton.setGraphic(Icon.ADD.load());
        minusButton.setGraphic(Icon.REMOVE.load());
        valueEditor.getInput().getStyleClass().add("control-slider__input");
        valueEditor.getInput().setAlignment(Pos.CENTER);
        valueEditor.getInput().setOnAction(event -> {
            slider.requestFocus();
        });
        // Editor and slider stay in sync both ways, so typing in the editor moves the slider and
        // goes through writeToDevice.
        valueEditor.valueProperty().bindBidirectional(slider.valueProperty());
        // Icon
        icon.getStyleClass().add("control-slider__icon");
        // Truncates to int, so 41.9 is shown as 41 with the current pattern.
        valueAsString.bind(Bindings.createStringBinding(() -> String.format(pattern, (int) slider.getValue()), slider.valueProperty()));
        // At the range ends the matching plus or minus button is disabled, since inc/dec could not
        // move the value.
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                final double v = newValue.doubleValue();
                plusButton.setDisable(v == slider.getMax());
                minusButton.setDisable(v == slider.getMin());
            }
        });
        thumbValue.textProperty().bind(valueEditor.getInput().textProperty());
        // The floating label shows while the pointer is over the thumb, while the thumb is
        // pressed, or while shortcut-scrolling.
        thumbValue.visibleProperty().bind(mouseInsideThumb.or(mousePressedOnThumb).or(mouseScrollingSlider));
        slider.addEventFilter(ScrollEvent.SCROLL_STARTED, event -> {
            mouseScrollingSlider.set(event.isShortcutDown());
        });
        slider.addEventFilter(ScrollEvent.SCROLL_FINISHED, event -> {
            mouseScrollingSlider.set(false);
        });
        // The ".thumb" node exists only once a skin is installed, so the thumb handlers and the
        // label position are set up here.
        slider.skinProperty().addListener((observable, oldSkin, newSkin) -> {
            if (newSkin != null) {
                final Region thumb = (Region) slider.getSkin().getNode().lookup(".thumb");
                thumb.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> mousePressedOnThumb.set(true));
                thumb.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> mousePressedOnThumb.set(false));
                thumb.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> mouseInsideThumb.set(true));
                thumb.addEventFilter(MouseEvent.MOUSE_EXITED, event -> mouseInsideThumb.set(false));
                // Converts the thumb bounds to stackPanel coordinates and centres the label over
                // the thumb, 4 px further left. Both bindings recompute when the thumb's layout
                // position changes.
                thumbValue.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
                    final Bounds sBounds = stackPanel.sceneToLocal(thumb.localToScene(thumb.getBoundsInLocal()));
                    return sBounds.getCenterX() - thumbValue.getPrefWidth() / 2d - 4d;
                }, thumb.layoutXProperty(), thumb.layoutYProperty()));
                // Places the label above the thumb, its preferred height plus 8 px over the
                // thumb's top edge.
                thumbValue.translateYProperty().bind(Bindings.createDoubleBinding(() -> {
                    final Bounds sBounds = stackPanel.sceneToLocal(thumb.localToScene(thumb.getBoundsInLocal()));
                    return sBounds.getMinY() - thumbValue.getPrefHeight() - 8d;
                }, thumb.layoutXProperty(), thumb.layoutYProperty()));
            }
        });
    }

    /**
     * Clicking sets the slider value directly, so the write goes through the normal value
     * listener.
     */
    private SliderButton createSliderButton(int value) {
        final String buttonLabel = String.valueOf(value);
        SliderButton sliderButton = new SliderButton(value);
        sliderButton.getButton().setText(buttonLabel);
        sliderButton.getButton().setOnAction(event -> slider.setValue(value));
        if (LOGGER.isDebugEnabled()) {
            sliderButton.addEventFilter(ActionEvent.ACTION, event -> {
                LOGGER.debug("Fired {} button {}", measurement.get(), ((SliderButton) event.getSource()).getValue());
            });
        }
        sliderButton.setSnapToPixel(false);
        return sliderButton;
    }

    /**
     * True when no row span is set or when the span is 2; any other span counts as the compact
     * size.
     */
    public boolean isFullSized() {
        Integer rowSpan = GridPane.getRowSpan(this);
        return rowSpan == null || Integer.valueOf(2).equals(rowSpan);

    }

    /**
     * Each divisor i up to the square root gives both (i, range/i) and its reverse. Range 20 gives
     * (1,20),(20,1),(2,10),(10,2),(4,5),(5,4). The set keeps a square pair like (4,4) for 16 once.
     * For a range of 0 or below the loop does not run, and the set is empty.
     */
    Set<Pair<Integer, Integer>> findDivisors(int range) {
        final Set<Pair<Integer, Integer>> divisors = new HashSet<>();
        for (int i = 1; i <= Math.sqrt(range); i++) {

            if (range % i == 0) {
                Pair<Integer, Integer> divisor = new ImmutablePair<>(i, range / i);
                divisors.add(divisor);
                Pair<Integer, Integer> divisorReversed = new ImmutablePair<>(divisor.getRight(), divisor.getLeft());
                divisors.add(divisorReversed);
            }
        }
        return divisors;
    }

    /**
     * Find a step size that can be divided by 2 so that we can have labels on both sides of the slider.
     *
     * @param range      total range that will be divided by step size
     * @param minButtons minimum number of buttons
     * @param maxButtons maximum number of buttons
     * @param bestButtons best number of buttons
     *
     * @return the resulting number of step size (steps as small as reasonable to show numbers for both thumb sides)
     */
    public Integer findStepSize(int range, int minButtons, int maxButtons, int bestButtons) {
        // In each pair, left is the number of intervals and right is the step size.
        Set<Pair<Integer, Integer>> divisors = findDivisors(range);
        // Order of preference: a step size divisible by 5 first, then an even interval count, then
        // an interval count closest to bestButtons. Pairs tied on all three compare as equal, so
        // the TreeSet keeps only the first of them.
        final Comparator<Pair<Integer, Integer>> comparator = (p1, p2) -> {
            boolean p1DivisibleBy5 = p1.getRight() % 5 == 0;
            boolean p2DivisibleBy5 = p2.getRight() % 5 == 0;
            if (p1DivisibleBy5 && !p2DivisibleBy5) {
                return -1;
            } else if (!p1DivisibleBy5 && p2DivisibleBy5) {
                return 1;
            } else {
                boolean p1DivisibleBy2 = p1.getLeft() % 2 == 0;
                boolean p2DivisibleBy2 = p2.getLeft() % 2 == 0;
                if (p1DivisibleBy2 && !p2DivisibleBy2) {
                    return -1;
                } else if (!p1DivisibleBy2 && p2DivisibleBy2) {
                    return 1;
                } else {

                    int p1Distance = Math.abs(p1.getLeft() - bestButtons);
                    int p2Distance = Math.abs(p2.getLeft() - bestButtons);
                    return p1Distance - p2Distance;
                }
            }
        };
        SortedSet<Pair<Integer, Integer>> sortedDivisors = new TreeSet<>(comparator);
        sortedDivisors.addAll(divisors);
        // Example: range 100, limits 5..26, best 20. The pair (20,5) wins with a step of 5,
        // divisible by 5, and 20 intervals, even and at distance 0. Returns null when no pair fits
        // the limits.
        return sortedDivisors.stream().filter(p -> p.getLeft() >= minButtons && p.getLeft() <= maxButtons).map(Pair::getRight).findFirst().orElse(null);
    }

    /**
     * With whole-number ticks, snapping and block increment 1, the slider only holds integer
     * values. The editor validator uses the same min and max, and the scroll handler goes on both
     * the slider and this control.
     */
    private void initSliderAndEditor(int min, int max) {
        slider.setDisable(false);
        slider.setMin(min);
        slider.setMax(max);
        slider.setMajorTickUnit(1);
        slider.setMinorTickCount(0);
        slider.setBlockIncrement(1);
        slider.setSnapToTicks(true);
        slider.setOnScroll(scrollHandler);
        if (LOGGER.isDebugEnabled()) {
            slider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                LOGGER.debug("Clicked {} slider", measurement.get());
            });
            slider.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                LOGGER.debug("Pressed key {} on {} slider", event.getCode(), measurement.get());
            });
        }
        Validators.setValidator(valueEditor, Integer.valueOf(min), Integer.valueOf(max));
        valueEditor.setValue(slider.getValue());
        setOnScroll(scrollHandler);
    }

    /**
     * Create a set of buttons for the given min, max and stepsize. Split the buttons between left and right so that the
     * thumb can be placed closest to the button for that value
     */
    public void initButtons() {
        // Clears all three collections first, so the method can be called again to rebuild the
        // buttons.
        sliderButtonWrapperLeft.getChildren().clear();
        sliderButtonWrapperRight.getChildren().clear();
        sliderButtons.clear();

        final int min = (int) slider.getMin();
        final int max = (int) slider.getMax();
        final int range = max - min;
        // A full-sized control allows 5..26 intervals with 20 preferred, and a compact one allows
        // 4..12 with 10 preferred.
        final int maxButtons = isFullSized() ? 26 : 12;
        final int bestButtons = isFullSized() ? 20 : 10;
        final int minButtons = isFullSized() ? 5 : 4;
        final Integer stepSize = findStepSize(range, minButtons, maxButtons, bestButtons);
        // With no whole step size, falls back to a fractional step of range/bestButtons, with
        // button values rounded later.
        final double diff = stepSize != null ? stepSize : (double) range / bestButtons;
        // Buttons alternate between the columns only for an even interval count, so the top and
        // bottom buttons both sit on the left. Range 100 with step 5 gives 20 intervals: 21
        // buttons 100, 95, …, 0, with odd positions on the right.
        final boolean buttonsLeftAndRight = (range / diff) % 2 == 0;
        final Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<>();

        // Runs from max down to min, matching the vertical order top to bottom. The LinkedHashMap
        // keeps that order and merges values that round to the same integer.
        for (int i = 0; i <= (int) ((max - min) / diff); i++) {
            int value = (int) Math.round(max - i * diff);
            sliderButtonValues.put(value, buttonsLeftAndRight && i % 2 != 0 ? NodeOrientation.RIGHT_TO_LEFT :
                NodeOrientation.LEFT_TO_RIGHT);
        }

        // Each entry adds one elastic gap to both columns except after the last, and the right
        // column gets a rigid half-button spacer at its top and bottom.
        int i = 0;
        for (Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet()) {
            final int value = e.getKey();
            final SliderButton sliderButton = createSliderButton(value);
            VBox.setVgrow(sliderButton, Priority.NEVER);
            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                sliderButton.getStyleClass().add("nodeorientation-rtl");
            }
            sliderButtons.add(sliderButton);

            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                sliderButtonWrapperRight.getChildren().add(sliderButton);
            } else {
                sliderButtonWrapperLeft.getChildren().add(sliderButton);
            }
            if (i == 0) {
                sliderButtonWrapperRight.getChildren().add(createRigidSpacer(sliderButton));
            }
            if (i < sliderButtonValues.size() - 1) {
                sliderButtonWrapperLeft.getChildren().add(createElasticSpacer());
                sliderButtonWrapperRight.getChildren().add(createElasticSpacer());
            }
            if (i == sliderButtonValues.size() - 1) {
                sliderButtonWrapperRight.getChildren().add(createRigidSpacer(sliderButton));
            }
            i++;
        }
        // Now the left side and the right side should be aligned.
        sliderButtonWrapperRight.prefWidthProperty().bind(sliderButtonWrapperLeft.widthProperty());
        // -1 is Region.USE_COMPUTED_SIZE, so the minimum height goes back to what the new children
        // need.
        setMinHeight(-1);
        plusButton.setOnAction(event -> inc());
        minusButton.setOnAction(event -> dec());
        if (LOGGER.isDebugEnabled()) {
            plusButton.addEventFilter(ActionEvent.ACTION, event -> {
                LOGGER.debug("Fired {} button {}", measurement.get(), plusButton.getText());
            });
            minusButton.addEventFilter(ActionEvent.ACTION, event -> {
                LOGGER.debug("Fired {} button {}", measurement.get(), minusButton.getText());
            });
        }
    }

    /**
     * Highlight button when its value is applied.
     *
     * @param newValue slider new value
     */
    private void highlightButtons(Number newValue) {
        final String selectedClass = "control-slider__btn-wrapper--selected";
        for (SliderButton sliderButton : sliderButtons) {
            // Matches on the integer part of the value. It adds the class only when missing and
            // removes it from all other buttons, so at most the buttons with that value stay
            // marked.
            if (sliderButton.getValue() == newValue.intValue()) {
                if (!sliderButton.getStyleClass().contains(selectedClass)) {
                    sliderButton.getStyleClass().add(selectedClass);
                }
            } else {
                sliderButton.getStyleClass().remove(selectedClass);
            }
        }
    }

    /**
     * Increase the slider value by one
     */
    public void inc() {
        // The slider clamps to its max, and the change goes through writeToDevice like any other.
        slider.setValue(slider.getValue() + 1d);
    }

    /**
     * Decrease the slider value by one
     */
    public void dec() {
        slider.setValue(slider.getValue() - 1d);
    }

    /**
     * Set new value on the device. Writes are buffered: 1 second debounce between writes. When the pending write
     * finally happens write the value the user has chosen most recently.
     *
     * @param newValue the new value; can be still invalid
     */
    public void writeToDevice(Number newValue) {
        // getAndSet both tests and resets the flag, so a skipped programmatic change cannot hold
        // back the next user change.
        if (!isUserInput.getAndSet(true)) {
            // This was NOT user input but an auto correction due to invalid value. Skip writing to device
            return;
        }
        final double newDoubleValue = newValue.doubleValue();
        // Map to a valid value
        Double newValidValue = measurementReaderWriter.getValidControlValue(getMeasurement(), newDoubleValue);
        if (newValidValue == null) {
            throw new IllegalStateException("null is not a valid value");
        }
        // Cancels any snap-back still waiting from an earlier change before deciding whether a new
        // one is needed.
        resetPause.stop();
        // Compares the unboxed number. When the source changed the value, the slider is reset to
        // the valid value after 500 ms without another write.
        if (newValidValue != newDoubleValue) {
            // Setting was modified. Set it back
            resetPause.setOnFinished(event -> setSliderWithoutDeviceWrite(newValidValue));
            resetPause.playFromStart();
        }
        // Debounce the write so only the most recent value reaches the device
        writeToDeviceIsPending.set(true);
        // Converts from the displayed unit back to the source unit and rounds half up to a whole
        // number, so 37.5 becomes 38.
        pendingValueToWrite = round(sourceUnit.from(BigDecimal.valueOf(newValidValue), getUnit()));
        // The handler is replaced on every call and reads pendingValueToWrite only when it fires.
        // The device call runs off the FX thread.
        userInputDebouncePause.setOnFinished(event -> {
            if (measurementReaderWriter == null) {
                LOGGER.error("Cannot write as source is not set for {}", measurement.get());
            } else {
                final double value = pendingValueToWrite.doubleValue();
                PlatformScheduler.executeBackgroundTask(() -> {
                    LOGGER.info("Writing {}: {}", measurement.get(), value);
                    measurementReaderWriter.setValue(measurement.get(), value);
                });
            }
        });
        // Restarting the one-second pause on each change means a continuous drag writes once, one
        // second after the last movement.
        userInputDebouncePause.playFromStart();
    }

    public static BigDecimal toBigDecimal(double value) {
        // new BigDecimal(double) keeps the exact binary value before rounding half up to scale 0,
        // so 2.5 becomes 3.
        return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
    }

    public static BigDecimal round(BigDecimal value) {
        return value.setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Set the slider value even though there is no user input at the time.
     *
     * @param value the new slider value
     */
    public void setSliderWithoutDeviceWrite(double value) {
        // Clearing the flag makes the value listener's writeToDevice call return early. Setting it
        // back afterwards matters when the value did not change and the listener did not fire.
        isUserInput.set(false);
        slider.setValue(value);
        isUserInput.set(true);
    }

    private boolean isVisible(AppModel appModel) {
        // Visible only if an active channel has this measurement's name and the source lists the
        // measurement among its configured channels. It is always false without a source.
        boolean visible = appModel.getActiveChannels().stream().anyMatch(c -> c.getName().equals(measurement.get()));
        if (getSource() != null && visible) {
            visible = visible && getSource().getConfiguredChannels().contains(measurement.get());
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


    public final BooleanProperty displayableProperty() {
        return displayable;
    }

    public boolean isDisplayable() {
        return displayable.get();
    }

    public void setDisplayable(boolean displayable) {
        this.displayable.set(displayable);
    }

    private String getChannelColorStyle(Color color) {
        // Sets the CSS variable -fx-color-channel as a hex colour, for the stylesheet to pick up.
        return "-fx-color-channel: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color));
    }

    public ControlSliderToggleButton getToggle() {
        return toggle;
    }

    void setToggle(ControlSliderToggleButton toggle) {
        this.toggle = toggle;
    }

    /**
     * Visibility is computed on the calling thread, but the property and the style are applied
     * later on the FX thread. The toggle, if set, is initialised with the same model.
     */
    public void init(AppModel appModel) {
        Channel channel = appModel.getChannel(measurement.get());
        boolean visible = isVisible(appModel);
        Platform.runLater(() -> {
            configured.setValue(visible);
            if (channel != null) {
                setStyle(getChannelColorStyle(channel.getColor()));
            }
        });
        if (toggle != null) {
            toggle.init(appModel);
        }
    }

    public StringProperty valueAsStringProperty() {
        return valueAsString;
    }

    public String getValueAsString() {
        return valueAsString.get();
    }

    public void setValueAsString(String valueAsString) {
        this.valueAsString.set(valueAsString);
    }

    public VBox getControlPanel() {
        return controlPanel;
    }

    public ToggleSwitch getAutoModeToggle() {
        return autoModeToggle;
    }

    public AtomicBoolean getIsUserInput() {
        return isUserInput;
    }

    public Slider getSlider() {
        return slider;
    }

    public AtomicBoolean getWriteToDeviceIsPending() {
        return writeToDeviceIsPending;
    }

    public BigDecimal getPendingValueToWrite() {
        return pendingValueToWrite;
    }

    public ObjectProperty<Unit> unitProperty() {
        return valueEditor.unitProperty();
    }


    public Unit getUnit() {
        return valueEditor.getUnit();
    }

    public void setUnit(Unit unit) {
        valueEditor.setUnit(unit);
    }

    public Unit getSourceUnit() {
        return sourceUnit;
    }

    public void setSourceUnit(Unit sourceUnit) {
        this.sourceUnit = sourceUnit;
    }

    public MeasureEditor getValueEditor() {
        return valueEditor;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public void setButtonsOnTop(boolean buttonsOnTop) {
        // Removing first keeps the container from appearing twice and gives the correct index of
        // stackPanel. The buttons then go right before it, or right after it when not on top.
        controlPanel.getChildren().remove(buttonContainer);
        int position = controlPanel.getChildren().indexOf(stackPanel);
        if (!buttonsOnTop) {
            position++;
        }
        controlPanel.getChildren().add(position, buttonContainer);
    }
}
