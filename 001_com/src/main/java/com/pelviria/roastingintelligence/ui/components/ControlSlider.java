/*
 * A JavaFX control for one writable device measurement: a vertical integer slider with generated
 * quick-value buttons, plus/minus buttons and an optional auto-mode toggle. setSource must be
 * called once, and before setUnit, because setUnit reads the range and source unit from the
 * reader/writer and then rebuilds the slider range, title, icon and buttons. A user change goes
 * through the value listener to writeToDevice, which converts it to the source unit, rounds it and
 * writes it once the slider has been still for one second. Device readings come back through
 * processControlValue and processValue, which move the slider without writing it back, and they
 * are ignored while a write is still waiting to be echoed. settingsChanged updates the configured
 * and auto-mode-possible flags and the channel colour on the FX thread.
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
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSlider extends VBox implements Initializable, SettingsListener {

	private static final Log log = LogFactory.getLog(ControlSlider.class);

	/**
	 * Format used for valueAsString; by default an integer followed by a literal percent sign, so
	 * 42 renders as "42%". setUnit replaces it.
	 */
	private String pattern = "%d%%";

	@FXML private Slider slider;
	@FXML private VBox sliderButtonWrapperLeft;
	@FXML private VBox sliderButtonWrapperRight;
	@FXML private Button plusButton;
	@FXML private Button minusButton;
	@FXML private Label titleLabel;
	@FXML private VBox controllingPanel;
	@FXML private ToggleSwitch autoModeToggle;

	private final BooleanProperty configured = new SimpleBooleanProperty(false);
	private MeasurementReaderWriter measurementReaderWriter;

	private final StringProperty measurement = new SimpleStringProperty();
	/**
	 * Set as soon as a user change is queued and cleared only when a control reading rounds to
	 * pendingValueToWrite; while it is set, readings do not move the slider.
	 */
	private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false); // pending device write
	/**
	 * getAndSet(true) in writeToDevice consumes a false value, so each programmatic set suppresses
	 * exactly one write.
	 */
	private final AtomicBoolean isUserInput = new AtomicBoolean(true); // only allow device change on manual user input
	/**
	 * Already converted to the source unit and rounded to scale 0, so it can be compared with
	 * BigDecimal.equals against readings rounded the same way.
	 */
	private BigDecimal pendingValueToWrite = null;
	private final StringProperty valueAsString = new SimpleStringProperty();
	private final SimpleBooleanProperty autoModePossible = new SimpleBooleanProperty(false);
	/**
	 * Restarted on every change, so only the last value within one second reaches the device.
	 */
	private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1));
	/**
	 * Keeps autoToggleChanged true for two seconds after a click, so device state does not flip
	 * the toggle back meanwhile.
	 */
	private final PauseTransition autoToggleDebouncePause = new PauseTransition(Duration.millis(2000));
	private BooleanProperty autoToggleChanged = new SimpleBooleanProperty(false);

	private final List<SliderButton> sliderButtons = new ArrayList<>();
	private Unit unit;
	/**
	 * Unit in which the factory reports this measurement; writes and echoed readings are converted
	 * into it.
	 */
	private Unit sourceUnit; 

	// Scrolling with the shortcut key pressed changes the slider value
	private final EventHandler<? super ScrollEvent> scrollHandler = event -> {
		// deltaY divided by multiplierY gives wheel rotation units, so one notch moves the value
		// by about one step, with the sign opposite to deltaY.
		if ( event.isShortcutDown() ) {
			slider.setValue(slider.getValue() - event.getDeltaY()/event.getMultiplierY());
			// Focus makes the arrow keys act on this slider after a shortcut scroll.
			if ( ! slider.isFocused() ) {
				slider.requestFocus();
			}
		}
	};

	/**
	 * True when the factory names this measurement as its own auto-mode measurement.
	 */
	private boolean isAutoModeMeasurement = false;

	public ControlSlider() {
		JavaFxUtil.loadComponent(this);
	}

	public MeasurementReaderWriter getSource() {
		return this.measurementReaderWriter;
	}

	/**
	 * One-time setup; a second call throws. The auto-mode flag is derived before setUnit, which
	 * needs the source to be set.
	 */
	public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
		if ( measurementReaderWriter != null ) {
			throw new IllegalStateException("Control already initialized!");
		}
		this.measurementReaderWriter = source;
		this.measurement.set(measurement);
		isAutoModeMeasurement = measurement.equals(measurementReaderWriter.getFactory().getAutoModeMeasurement(measurement));
		setUnit(unit);
	}
	
	public void setUnit(final Unit unit) {
		// setMin/setMax in init can clamp the value, and that change must not reach the listener
		// as a device write; the listener is re-added after the range is set.
		slider.valueProperty().removeListener(changeListener);

		// Percent gets no space, other units get one. Percent signs in the unit text are doubled
		// so String.format treats them as literals. A label L gives "%d L".
		pattern = "%d" + (Unit.PERCENT.equals(unit)?"":" ") + Messages.m_(unit).replace("%", "%%");
		Double minValue = measurementReaderWriter.getMinValue(getMeasurement());
		Double maxValue = measurementReaderWriter.getMaxValue(getMeasurement());
		this.unit = unit;
		sourceUnit = measurementReaderWriter.getFactory().getUnit(getMeasurement());
		// Only temperature-compatible units are converted from the source unit; other display
		// units use the source range unchanged. Both bounds are then rounded to whole numbers.
		if (unit.isCompatible(Unit.CELSIUS) && !unit.equals(sourceUnit)) {
			minValue = unit.from(BigDecimal.valueOf(minValue), sourceUnit).doubleValue();
			maxValue = unit.from(BigDecimal.valueOf(maxValue), sourceUnit).doubleValue();
		}
		init((int) Math.round(minValue), (int) Math.round(maxValue));

		slider.valueProperty().addListener(changeListener);

		// Set label name
		String titleText;
		MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
		// Both "custom" and "customControl" lose the "Control" suffix and are looked up against
		// the factory class, so they share the key "custom".
		if (sourceFactory != null && ("custom".equals(getMeasurement()) || "customControl".equals(getMeasurement()))) {
			final String measurement = getMeasurement().replaceAll("Control", "");
			titleText = Messages.m_(measurement, sourceFactory.getClass());
		}
		else if ("setTemperatureControl".equals(getMeasurement())) {
			titleText = Messages.m_("setTemperatureControl");
		} else {
			titleText = Messages.m_(getMeasurement().replaceAll("Control", ""));
		}
		titleLabel.setText(titleText);
		titleLabel.setTooltip(new Tooltip(titleText));

		// Set label icon
		if (getMeasurement().startsWith("gas") || getMeasurement().startsWith("custom")) {
			titleLabel.setGraphic(Icon.GAS.load());
		} else if ("setTemperatureControl".equals(getMeasurement())) {
			titleLabel.setGraphic(Icon.TEMPERATURE.load());
		} else if (getMeasurement().startsWith("drumSpeed")) {
			titleLabel.setGraphic(Icon.DRUM_SPEED.load());
		} else {
			titleLabel.setGraphic(Icon.AIRFLOW.load());
		}

		// Enable/disable label on controllingPanel enable/disable
		titleLabel.disableProperty().bind(controllingPanel.disabledProperty());

		// Runs after init, because the button layout is computed from the slider's new min and
		// max.
		initButtons();
	}

	public String getMeasurement() {
		return measurement.get();
	}

	public StringProperty measurementProperty() {
		return this.measurement;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A hidden control then takes no layout space.
		managedProperty().bind(visibleProperty());

		// Assign icons to buttons
		plusButton.setGraphic(Icon.ADD.load());
		minusButton.setGraphic(Icon.REMOVE.load());

		autoModeToggle.visibleProperty().bind(autoModePossible);
		autoModeToggle.managedProperty().bind(autoModeToggle.visibleProperty());

		autoModeToggle.onProperty().addListener((observable, oldValue, newValue) -> {
			// Toggling this from ON to OFF sends an update to the device
			if ( autoModePossible.get() && ! isAutoModeMeasurement && oldValue && ! newValue ) {
				writeToDevice(slider.getValue());
			}
		});

		// Sends the auto-mode change with the negation of isOn() as read here. It then marks the
		// toggle as user-changed, restarting the two-second window on every click.
		autoModeToggle.getSwitcher().addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			measurementReaderWriter.setAutoMode(!autoModeToggle.isOn(), getMeasurement());
			autoToggleChanged.set(true);

			autoToggleDebouncePause.setOnFinished(event1 -> autoToggleChanged.set(false));
			autoToggleDebouncePause.playFromStart();
		});

		// The int cast truncates, so 42.7 would render as "42%". Snapping to ticks normally keeps
		// the value whole.
		valueAsString.bind(Bindings.createStringBinding(
			() -> String.format(pattern, (int) slider.getValue()), slider.valueProperty()
		));
	}

	/**
	 * The button sets the slider value, so it goes through the change listener and leads to a
	 * debounced device write like any user input.
	 */
	private SliderButton createSliderButton(final int value) {
		final String buttonLabel = String.valueOf(value);
		SliderButton sliderButton = new SliderButton(value);
		sliderButton.getButton().setText(buttonLabel);
		sliderButton.getButton().setOnAction(event -> slider.setValue(value));
		if ( log.isDebugEnabled() ) {
			sliderButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), ((SliderButton) event.getSource()).getValue()));
			});
		}
		return sliderButton;
	}

	/**
	 * A tick unit of 1 with snapping limits the slider to whole numbers between min and max. The
	 * scroll handler is put on both the slider and the whole control.
	 */
	private void init(int min, int max) {
		slider.setDisable(false);
		slider.setMin(min);
		slider.setMax(max);
		slider.setMajorTickUnit(1);
		slider.setMinorTickCount(0);
		slider.setBlockIncrement(1);
		slider.setSnapToTicks(true);

		slider.setOnScroll(scrollHandler);
		if ( log.isDebugEnabled() ) {
			slider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				log.debug(String.format("Clicked %s slider", measurement.get()));
			});
			slider.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				log.debug(String.format("Pressed key %s on %s slider", event.getCode(), measurement.get()));
			});
		}
		setOnScroll(scrollHandler);
	}

	/**
	 * A control spanning two grid rows counts as full-sized and gets more buttons.
	 */
	public boolean isFullSized() {
		return Integer.valueOf(2).equals(GridPane.getRowSpan(this));
	}

	/**
	 * Method for finding the divisors
	 * @param range to find divisors for
	 * @return set of divisors
	 */
	Set<Pair<Integer, Integer>> findDivisors(int range) {
		// Left is the number of intervals and right is the step size. For range 100 this yields
		// (1,100), (100,1), (2,50) … (10,10), and the set keeps (10,10) once. For range 0 the loop
		// never runs, so the set is empty.
		final Set<Pair<Integer, Integer>> divisors = new HashSet<>();
		for ( int i = 1; i <= Math.sqrt(range); i++ ) {
			if ( range % i == 0 ) {
				Pair<Integer, Integer> divisor = new ImmutablePair<>(i, range / i);
				divisors.add(divisor);

				Pair<Integer, Integer> divisorReversed = new ImmutablePair<>(divisor.getRight(), divisor.getLeft());
				divisors.add(divisorReversed);
			}
		}
		return divisors;
	}

	/**
	 * Find the appropriate step size for buttons
	 * @param range range to find the step size for
	 * @param minButtons least number of buttons for this range to be valid
	 * @param maxButtons maximum number of buttons
	 * @param bestButtons desired number of buttons
	 * @return the desired step size
	 */
	public Integer findStepSize(int range, int minButtons, int maxButtons, int bestButtons) {
		final Set<Pair<Integer, Integer>> divisors = findDivisors(range);

		// Pairs that tie on all three criteria compare as 0, and a TreeSet treats them as one, so
		// only the first one added from the HashSet is kept.
		final SortedSet<Pair<Integer, Integer>> sortedDivisors = new TreeSet<>(new Comparator<Pair<Integer, Integer>>() {
			@Override
			public int compare(Pair<Integer, Integer> p1, Pair<Integer, Integer> p2) {
				// Resulting step sizes divisible by 5 are preferred
				boolean p1DivisibleBy5 = p1.getRight() % 5 == 0;
				boolean p2DivisibleBy5 = p2.getRight() % 5 == 0;
				if ( p1DivisibleBy5 && ! p2DivisibleBy5 ) {
					return -1;
				} else if ( ! p1DivisibleBy5 && p2DivisibleBy5 ) {
					return 1;
				}

				// Number of buttons divisible by 2 are preferred
				boolean p1DivisibleBy2 = p1.getLeft() % 2 == 0;
				boolean p2DivisibleBy2 = p2.getLeft() % 2 == 0;
				if ( p1DivisibleBy2 && ! p2DivisibleBy2 ) {
					return -1;
				} else if ( ! p1DivisibleBy2 && p2DivisibleBy2 ) {
					return 1;
				}

				// Smaller deviation from bestButtons is preferred
				int p1Distance = Math.abs(p1.getLeft() - bestButtons);
				int p2Distance = Math.abs(p2.getLeft() - bestButtons);
				if ( p1Distance == p2Distance ) {
					return 0;
				}

				return p1Distance < p2Distance ? -1 : 1;
			}
		});
		sortedDivisors.addAll(divisors);

		// Takes the best-ranked pair whose interval count is within the limits, or null if none
		// is. For range 100 with 6..12 intervals and 10 desired, (10,10) wins and the step is 10;
		// full-sized (8..26, 20 desired) picks (20,5) and the step is 5.
		final Integer stepSize = sortedDivisors.stream()
			.filter(p -> p.getLeft() >= minButtons && p.getLeft() <= maxButtons)
			.map(p -> p.getRight())
			.findFirst()
			.orElse(null);

		return stepSize;
	}

	public void initButtons() {
		sliderButtonWrapperLeft.getChildren().clear();
		sliderButtonWrapperRight.getChildren().clear();
		sliderButtons.clear();

		final int min = (int) slider.getMin();
		final int max = (int) slider.getMax();
		final int range = max - min;
		final int maxButtons = isFullSized() ? 26 : 12;
		final int bestButtons = isFullSized() ? 20 : 10;  // desired count of buttons
		final int minButtons = isFullSized() ? 8 : 6;

		// Find the appropriate button step size for a range
		final Integer stepSize = findStepSize(range, minButtons, maxButtons, bestButtons);
		// With no fitting divisor the step becomes fractional. Range 13 has only (1,13) and
		// (13,1), neither of which lies in 6..12, so the step is 13/10 = 1.3.
		final double diff = stepSize != null ? stepSize : (double) range / (double) bestButtons;
		// Using left and right side of the slider only makes sense
		// when total allowed buttons are even
		final boolean buttonsLeftAndRight = ((double) range / diff) % 2 == 0;

		final Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<Integer, NodeOrientation>();

		// Button values from max down to min
		for ( int i = 0; i <= (int)((max-min) / diff); i++ ) {
			int value = (int) Math.round(max - i * diff);
			sliderButtonValues.put(
				value,
				buttonsLeftAndRight && (i % 2 != 0) ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT
			);
		}

		final List<Region> leftSpacers = new ArrayList<Region>();
		final List<Region> rightSpacers = new ArrayList<Region>();
		for ( final Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet() ) {
			final int value = e.getKey();
			final SliderButton sliderButton = createSliderButton(value);

			// Right-column buttons are mirrored and styled so they face the slider from the other
			// side.
			if ( NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue()) ) {
				sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
				sliderButton.getStyleClass().add("nodeorientation-rtl");
			}

			final Region spacer = new Region();
			spacer.setPadding(new Insets(0));
			// A right-column button leaves a growing spacer in the left column, which holds its
			// vertical slot there.
			if ( NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue()) ) {
				spacer.setMinHeight(2);
				spacer.setMaxHeight(Double.MAX_VALUE);
				VBox.setVgrow(spacer, Priority.ALWAYS);
				sliderButtonWrapperLeft.getChildren().add(spacer);

				sliderButtonWrapperRight.getChildren().add(sliderButton);
				leftSpacers.add(spacer);
			} else {
				sliderButtonWrapperLeft.getChildren().add(sliderButton);

				// Need even spacing only if there is something above
				if ( value > min ) {
					if ( buttonsLeftAndRight ) {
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

		// The left and right spacers pair up by index, so the right column follows the left
		// column's heights. The first right spacer gets half the height, rounded down, which
		// places each right button midway between its left neighbours.
		if ( buttonsLeftAndRight ) {
			final Region halfSpacer = rightSpacers.get(0);
			for ( int i=0; i<leftSpacers.size(); i++ ) {
				Region leftSpacer = leftSpacers.get(i);
				Region rightSpacer = rightSpacers.get(i);
				if ( leftSpacer == null || rightSpacer == null ) {
					break;
				} else if ( rightSpacer == halfSpacer ) {
					VBox.setVgrow(rightSpacer, Priority.NEVER);
					rightSpacer.prefHeightProperty().bind(new DoubleFunctionBinding(leftSpacer.heightProperty().divide(2), Math::floor));
				} else {
					rightSpacer.prefHeightProperty().bind(leftSpacer.heightProperty());
					rightSpacer.minHeightProperty().bind(leftSpacer.heightProperty());
					rightSpacer.maxHeightProperty().bind(leftSpacer.heightProperty());
				}
			}

			// Add an extra spacer to fill up the title height
			final Region fixedSpacer = new Region();
			fixedSpacer.setMinHeight(9);
			fixedSpacer.setPrefHeight(9);
			fixedSpacer.setMaxHeight(9);
			fixedSpacer.setPadding(new Insets(0));
			sliderButtonWrapperRight.getChildren().add(0, fixedSpacer);
		} else {
			// On LTR view with centered buttons,
			// scrollbar width must be centered as well
			// so that the buttons appear centered
			for ( SliderButton sliderButton : sliderButtons ) {
				sliderButton.getStyleClass().add("nodeorientation-ltr-centered");
			}
		}

		// setOnAction replaces any earlier handler, so rebuilding the buttons does not stack
		// increments.
		plusButton.setOnAction(event -> {
			inc();
		});

		minusButton.setOnAction(event -> {
			dec();
		});

		if ( log.isDebugEnabled() ) {
			plusButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), plusButton.getText()));
			});
			minusButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), minusButton.getText()));
			});
		}
	}

	/**
	 * Only an exact match with the int value of newValue is highlighted, so a value between button
	 * values leaves none selected.
	 */
	private void highlightButtons(Number newValue) {
		// Remove highlight while slider is dragged
		if ( slider.isValueChanging() ) {
			return;
		}

		String selectedClass = "control-slider__btn-wrapper--selected";
		for ( SliderButton sliderButton : sliderButtons ) {
			if ( sliderButton.getValue() == newValue.intValue() ) {
				if ( ! sliderButton.getStyleClass().contains(selectedClass) ) {
					sliderButton.getStyleClass().add(selectedClass);
				}
			} else {
				sliderButton.getStyleClass().remove(selectedClass);
			}
		}
	}

	public void inc() {
		// Slider keeps its value within min..max, so incrementing at max has no effect.
		slider.setValue(slider.getValue() + 1);
	}

	public void dec() {
		slider.setValue(slider.getValue() - 1);
	}

	/** Listens for any changes when slider is dragged or up/down is pressed */
	private final ChangeListener<Number> changeListener = (observable, oldValue, newValue) -> {
		// write to the device and highlight the currently active button
		writeToDevice(newValue);
		highlightButtons(newValue);
	};

	/**
	 * Converts from the display unit to the source unit and rounds half up before storing the
	 * value. The finish handler is replaced and the pause restarted on each call, so only the
	 * latest pendingValueToWrite is written, one second after the last change.
	 */
	private void writeToDevice(Number newValue) {
		// only allow device change on manual user input
		if ( ! isUserInput.getAndSet(true) ) {
			return;
		}
		writeToDeviceIsPending.set(true);
		pendingValueToWrite = round(sourceUnit.from(BigDecimal.valueOf(newValue.doubleValue()), unit));

		userInputDebouncePause.setOnFinished(actionEvent -> {
			if ( measurementReaderWriter == null ) {
				log.error("Cannot write as source is not set for " + measurement.get());
				return;
			}
			// debounce done - actually write now
			double value = pendingValueToWrite.doubleValue();
			log.info("Writing " + measurement.get() + ": " + value);
			measurementReaderWriter.setValue(measurement.get(), value);
		});
		userInputDebouncePause.playFromStart();
	}

	/**
	 * Scale 0 with HALF_UP turns 42.5 into 43 and 42.4 into 42.
	 */
	private BigDecimal round(BigDecimal value) {
		// round half up to a full integer
		return value.setScale(0, RoundingMode.HALF_UP);
	}

	/**
	 * The listener runs synchronously inside setValue, so it sees the false flag. If the value is
	 * unchanged the listener does not fire, and the following line resets the flag anyway.
	 */
	private void setSliderWithoutDeviceWrite(final double value) {
		isUserInput.set(false);
		slider.setValue(value);
		isUserInput.set(true);
	}

	/**
	 * Visible only when an active channel has this measurement's name and the source lists it as
	 * configured; always false without a source.
	 */
	private boolean isVisible(final AppModel appModel) {
		boolean visible = appModel.getActiveChannels().stream()
			.anyMatch(c -> c.getName().equals(measurement.get()));

		if ( getSource() != null && visible ) {
			visible &= getSource().getConfiguredChannels().contains(measurement.get());
			return visible;
		}
		return false;
	}

	public final ReadOnlyBooleanProperty configuredProperty() {
		return this.configured;
	}

	public boolean isConfigured() {
		return this.configured.get();
	}

	/**
	 * Exposes the channel colour as a CSS variable on this node.
	 */
	private String getChannelColorStyle(Color color) {
		return "-fx-color-channel: #" +
			JavaFxUtil.colorToHexString(JavaFxUtil.convertAwtColor(color));
	}

	/**
	 * Show settings depending on whether they are applicable
	 */
	@Override
	public void settingsChanged(final AppModel appModel) {
		// The channel and visibility are computed on the calling thread; the property updates run
		// later on the FX application thread.
		final Channel channel = appModel.getChannel(measurement.get());
		final boolean visible = isVisible(appModel);
		Platform.runLater(() -> {
			configured.setValue(visible);
			final boolean possible = measurementReaderWriter != null ?
				measurementReaderWriter.getFactory().supportsAutoMode(measurement.get()) : false;
			autoModePossible.set(possible);
	
			String channelColorStyle = getChannelColorStyle(channel.getColor());
			setStyle(channelColorStyle);
		});
	}

	/**
	 * The toggle state counts only while auto mode is possible for this measurement.
	 */
	public boolean isInAutoMode() {
		return autoModePossible.get() && autoModeToggle.isOn();
	}

	/**
	 * A null result means the auto-mode state is unknown, and processControlValue then disables
	 * the whole control.
	 */
	public Boolean isSourceInAutoMode() {
		return measurementReaderWriter.getAutoMode(getMeasurement());
	}

	public boolean isAutoModeMeasurement() {
		return isAutoModeMeasurement;
	}

	/**
	 * Steps in order: sync the toggle unless it was clicked in the last two seconds; disable the
	 * panel on a missing reading or an auto-mode mismatch; skip while dragging; wait for a pending
	 * write's echo; otherwise move the slider without writing.
	 */
	public void processControlValue(final Measure measure) {
		final Boolean autoMode = isSourceInAutoMode();
		if ( autoModePossible.get() && ! autoToggleChanged.get() ) {
			if ( autoMode != null ) {
				autoModeToggle.setOn(autoMode);
				setDisable(false);
			} else if ( autoMode == null ) {
				setDisable(true);
			}
		}

		if ( measure == null ) {
			controllingPanel.setDisable(true);
			return;
		} else if ( autoMode != null && isAutoModeMeasurement() != autoMode ) {
			// Controls which are in auto-mode can only be write their read values
			// if they are the appropriate auto-mode measurements
			controllingPanel.setDisable(true);
			return;
		}
		if ( controllingPanel.isDisable() ) {
			controllingPanel.setDisable(false);
		}

		if ( slider.isValueChanging() ) {
			return;
		}

		if ( writeToDeviceIsPending.get() ) {
			// wait until the device reports the pending value
			BigDecimal receivedValue = round(sourceUnit.from(BigDecimal.valueOf(measure.getAmount()), unit));
			// Both sides are rounded to scale 0 in the source unit, so equals compares the numbers
			// alone. A non-matching reading keeps the write pending.
			if ( receivedValue.equals(pendingValueToWrite) ) {
				writeToDeviceIsPending.set(false);
			}
			return;
		}

		final double value = measure.getAmount();
		if ( ! autoModePossible.get() ) {
			setSliderWithoutDeviceWrite(value);
			return;
		}

		// Reduces to: the auto-mode measurement, or not in auto mode, or the base channel (the
		// name without "Control") is not configured. In auto mode, a manual control whose base
		// channel is configured is left to processValue.
		if ( isAutoModeMeasurement() ||
			( ! isAutoModeMeasurement() && (
				! isInAutoMode() || (
					isInAutoMode() && ! measurementReaderWriter.getConfiguredChannels().contains(getMeasurement().replaceAll("Control", ""))
					)
				)
			)
		) {
			setSliderWithoutDeviceWrite(value);
		}
	}

	public void processValue(final Measure measure) {
		// A null measure also returns without change.
		if ( isAutoModeMeasurement || ! isInAutoMode() || measure == null ) {
			// update only if measurement is not the auto-mode measurement
			// and we are in auto-mode
			return;
		}

		// when we are inAutoMode, then we can show the read value
		final double value = measure.getAmount();
		setSliderWithoutDeviceWrite(value);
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

	/**
	 * Bound to the toggle's visibility; updated in settingsChanged.
	 */
	public SimpleBooleanProperty autoModePossibleProperty() {
		return autoModePossible;
	}

	/**
	 * The toggle's own property, so listeners see user clicks and setOn calls from
	 * processControlValue alike.
	 */
	public BooleanProperty autoModeProperty() {
		return autoModeToggle.onProperty();
	}

	/**
	 * True for two seconds after a toggle click.
	 */
	public BooleanProperty autoToggleChangedProperty() {
		return autoToggleChanged;
	}
}
