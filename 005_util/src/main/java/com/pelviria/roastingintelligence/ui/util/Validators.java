/*
 * Attaches range validators to MeasureEditor and TimeEditor controls, and length validators to
 * text controls. Each validator is stored in the control's properties map under its own class, and
 * setValidator must run before bindRanges, which throws when either editor has none. A validator
 * binds its highlight status to a status function recomputed from the input text and any extra
 * dependencies. Status changes swap CSS classes on a container node and show a popover bubble with
 * the message. Value and text listeners revert invalid edits unless the RESTORE_OLD_VALUE_ON_ERROR
 * property is Boolean false, and losing focus restores the last remembered value.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;

import java.time.Duration;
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
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.pelviria.roastingintelligence.util.Messages;

//When the validation fails, it restores back to original value - see createFocusChangeListener method.
//In the case of MeasureEditor, it means to restore to oldv passed in valueChangeListener if not null, 
//or to null when editor is nullable.
public final class Validators {

	/**
	 * isValidValue treats only NONE as valid, so WARNING also counts as invalid; the built-in
	 * status providers only ever return NONE or ERROR, and WARNING can only come from a provider
	 * passed to setStatusProvider.
	 */
	public enum Status {
		NONE, ERROR, WARNING
	}
	
	/**
	 * If the value in the properties is Boolean, and is set to false, then the validators WILL NOT restore their actual value
	 * when a value change makes it invalid.
	 */
	public static final String RESTORE_OLD_VALUE_ON_ERROR = "restoreOldValueOnError";

	/**
	 * Outer limits for MeasureEditor ranges: setValidator throws IllegalArgumentException for
	 * bounds outside them, and getSafeValue clamps to them when the editor has no validator.
	 */
	public static final double ABSOLUTE_MIN_VALUE = -9999999.999;
	public static final double ABSOLUTE_MAX_VALUE = 9999999.999;
	/**
	 * Time limits in milliseconds, plus or minus two hours, i.e. ±7,200,000, applied the same way
	 * for TimeEditor.
	 */
	public static final long ABSOLUTE_MIN_TIME = -Duration.ofHours(2).toMillis();
	public static final long ABSOLUTE_MAX_TIME = Duration.ofHours(2).toMillis();
	public static final double MAX_AIR = 10000;
	public static final double MAX_GAS = 10000;
	public static final double MAX_OFFSET = 10000;
	public static final double MAX_PAGE_SIZE = 10000;
	public static final double MAX_ROR = 1000;
	public static final double MAX_TEMPERATURE = 10000;
	public static final double MAX_TEMPERATURE_DROP = 1000;
	public static final int MAX_SOUND_REPETITION = 100;
	public static final int MAX_GAS_CURVE_AS_COMMENTS_THRESHOLD = 1000;

	private static final String NULL_EDITOR_MESSAGE = "Null 'editor' parameter";
	/**
	 * Property keys under which bindRanges stores its two listeners so that unbindRanges can find
	 * and detach them.
	 */
	private static final String LO_VALUE_CHANGE_LISTENER_KEY = "loValueChangeListener";
	private static final String HI_VALUE_CHANGE_LISTENER_KEY = "hiValueChangeListener";
	
	/**
	 * Every popover bubble gets this window id, and the status listener hides the window with this
	 * id before showing another, so a new message replaces the previous bubble.
	 */
	public static final String VALIDATOR_POPOVER_WINDOW_ID = "VALIDATOR_POPOVER_WINDOW_ID";

	/* ********************* */
	/* *** MeasureEditor *** */
	/* ********************* */

	/**
	 * Generic validation API. Set a validator on a given editor, with some default value range boundaries (for <b>floats</b>)
	 * @param editor
	 * @return the validator created
	 */
	public static Validator setValidator(MeasureEditor editor) {

		// Uses the full absolute range, so any value from -9999999.999 to 9999999.999 is accepted.
		return setValidator(editor, ABSOLUTE_MIN_VALUE, ABSOLUTE_MAX_VALUE);
	}

	/**
	 * Convenience method to add a validator based on range boundaries (<b>floats</b>)
	 * @param editor
	 * @param max max value allowed, min value is set to 0.0
	 * @return the validator created
	 */
	public static Validator setValidator(MeasureEditor editor, Number max) {

		// Lower bound fixed at 0.0, so setValidator(editor, 100) accepts 0..100 inclusive.
		return setValidator(editor, 0.0, max);
	}

	/**
	 * Convenience method to add a validator based on range boundaries (<b>floats</b>)
	 * @param editor
	 * @param min min value allowed
	 * @param max max value allowed
	 * @return the validator created
	 */
	public static Validator setValidator(MeasureEditor editor, Number min, Number max) {
		// A null bound falls back to the absolute limit, so setValidator(editor, null, 5) yields
		// the range -9999999.999..5.
		if (min == null) {
			min = ABSOLUTE_MIN_VALUE;
		}
		if (max == null) {
			max = ABSOLUTE_MAX_VALUE;
		}
		// Validate.isTrue throws IllegalArgumentException before the existing validator is
		// touched, so a rejected call leaves the current validator installed.
		Validate.isTrue(min.doubleValue() >= ABSOLUTE_MIN_VALUE, "'min' (%f) not greater than or equal to %f", min,
				ABSOLUTE_MIN_VALUE);
		Validate.isTrue(max.doubleValue() <= ABSOLUTE_MAX_VALUE, "'max' (%f) not less than or equal to %f", max,
				ABSOLUTE_MAX_VALUE);
		Validate.isTrue(max.doubleValue() >= min.doubleValue(), "'max' (%f) not greater than or equal to 'min' (%f)", max, min);
		// An earlier validator is uninstalled first so its focus, status and value listeners do
		// not stay attached next to the new one.
		MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
		if (validator != null) {
			removeValidator(editor);
		}
		validator = new MeasureEditorRangeValidator(editor, min, max);
		// Installed before being stored, so until the put below, Validators.isValidValue on this
		// editor still reports true from inside the new listeners.
		validator.install();
		editor.getProperties().put(MeasureEditorRangeValidator.class, validator);
		
		return validator;
	}
	
	/**
	 * Returns the validator that was removed, or null when the editor had none.
	 */
	public static Validator removeValidator(MeasureEditor editor) {

		Validator validator = getValidator(editor);
		if (validator != null) {
			validator.uninstall();
			editor.getProperties().remove(MeasureEditorRangeValidator.class);
		}

		return validator;
	}

	/**
	 * Every set, remove and isValidValue overload for MeasureEditor goes through here, so a null
	 * editor always ends in a NullPointerException with the shared message.
	 */
	public static Validator getValidator(MeasureEditor editor) {

		Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);
		
		return (Validator) editor.getProperties().get(MeasureEditorRangeValidator.class);
	}

	/**
	 * True if value is valid
	 * @param editor
	 * @return
	 */
	public static boolean isValidValue(MeasureEditor editor) {

		// Validity comes from the highlight property, which is bound to the status of the input
		// text rather than to the editor's value property; an editor without a validator is always
		// valid.
		MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
		if (validator != null) {
			return (validator.highlightProperty().get() == Status.NONE);
		}
		return true;
	}

	/**
	 * Returns the current value possibly altered to conform to the bounds imposed by
	 * the validator if it exists. If none, ABSOLUTE_MIN_VALUE / ABSOLUTE_MAX_VALUE bounds are applied.
	 * @param editor
	 * @return
	 */ 	
	public static Number getSafeValue(MeasureEditor editor) {

		// With bounds 0..100, a value of 150 yields 100 and -5 yields 0; values inside the range
		// come back unchanged as a Double.
		MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
		double value = editor.getValue().doubleValue();
		if (validator != null) {
			return Math.max(validator.min.doubleValue(), Math.min(validator.max.doubleValue(), value));
		} else {
			return Math.max(Validators.ABSOLUTE_MIN_VALUE, Math.min(Validators.ABSOLUTE_MAX_VALUE, value));
		}
	}

	/**
	 * Define a dependency between two validators installed on loEditor and hiEditor.
	 * The dependency installed reads that the high value will *always* be at least 'offset' above
	 * the low value, automatically adjusting both
	 * @param loEditor
	 * @param hiEditor
	 * @param offset minimum distance between the low and the high value.
	 */
	public static void bindRanges(MeasureEditor loEditor, MeasureEditor hiEditor, Number offset) {
		Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
		Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
		Objects.requireNonNull(offset, "Null 'offset' parameter");
		double dOffset = offset.doubleValue();
		Validate.finite(dOffset, "'offset' (%f) not finite", dOffset);
		Validate.isTrue(dOffset >= 0.0, "'offset' (%f) not greater than or equal to 0.0", dOffset);
		MeasureEditorRangeValidator loValidator = (MeasureEditorRangeValidator) loEditor.getProperties().get(MeasureEditorRangeValidator.class);
		if (loValidator == null) {
			throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
		}

		MeasureEditorRangeValidator hiValidator = (MeasureEditorRangeValidator) hiEditor.getProperties().get(MeasureEditorRangeValidator.class);
		if (hiValidator == null) {
			throw new IllegalArgumentException("No validator found for 'hiValidator' parameter");
		}

		// When the low value changes, the high validator's min becomes the clamped low value plus
		// offset, and the high value is raised to at least that. With offset 5, low set to 20
		// gives hi min 25, so a high value of 22 becomes 25. That fires the high listener, which
		// sets lo max to 20 and leaves low at min(20, 20) = 20, so the chain stops.
		ChangeListener<Number> loValueChangeListener = (s, o, n) -> {
			if (n != null) {
				double lowValue = getSafeValue(loEditor).doubleValue();
				// min is a plain field, not an observable, so this assignment alone does not make
				// the highlight binding recompute; the high status changes only when its text or
				// dependencies change.
				hiValidator.min = lowValue + dOffset;
				Number hiValue = hiEditor.getValue();
				if (hiValue != null) {
					hiEditor.setValue(Math.max(hiValue.doubleValue(), hiValidator.min.doubleValue()));
				}
			}
		};
		// Stored under a fixed key, so each editor tracks one low listener and one high listener
		// for unbindRanges.
		loEditor.valueProperty().addListener(loValueChangeListener);
		loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER_KEY, loValueChangeListener);

		// Mirror of the low listener: the low validator's max becomes the clamped high value minus
		// offset, and the low value is lowered to at most that.
		ChangeListener<Number> hiValueChangeListener = (s, o, n) -> {
			if (n != null) {
				double hiValue = getSafeValue(hiEditor).doubleValue();
				loValidator.max = hiValue - dOffset;
				Number lowValue = loEditor.getValue();
				if (lowValue != null) {
					loEditor.setValue(Math.min(lowValue.doubleValue(), loValidator.max.doubleValue()));
				}
			}
		};
		hiEditor.valueProperty().addListener(hiValueChangeListener);
		hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER_KEY, hiValueChangeListener);
	}

	/**
	 * Null editors, or editors that were never bound, are a no-op, because a missing key removes
	 * null and fails the instanceof check. The validators keep whatever min and max the listeners
	 * last assigned.
	 */
	@SuppressWarnings("unchecked")
	public static void unbindRanges(MeasureEditor loEditor, MeasureEditor hiEditor) {
		if (loEditor == null || hiEditor == null) {
			return;
		}
		Object loListener = loEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER_KEY);
		if (loListener instanceof ChangeListener) {
			loEditor.valueProperty().removeListener((ChangeListener<Number>) loListener);
		}
		Object hiListener = hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER_KEY);
		if (hiListener instanceof ChangeListener) {
			hiEditor.valueProperty().removeListener((ChangeListener<Number>) hiListener);
		}
	}

	/* ******************* */
	/* *** TimeEditor *** */
	/* ******************* */

	/**
	 * Generic validation API. Set a validator on a given editor, with some default value range boundaries (for <b>longs</b>)
	 * @param editor
	 * @return the validator created
	 */
	public static Validator setValidator(TimeEditor editor) {

		// Full time range of ±7,200,000 milliseconds.
		return setValidator(editor, ABSOLUTE_MIN_TIME, ABSOLUTE_MAX_TIME);
	}

	/**
	 * Convenience method to add a validator based on range boundaries (<b>long</b>)
	 * @param editor
	 * @param max max value allowed, min value is set to 0
	 * @return the validator created
	 */
	public static Validator setValidator(TimeEditor editor, Long max) {

		// Lower bound fixed at 0, so the validator also turns off negative input through
		// setNegativeAllowed(false).
		return setValidator(editor, 0L, max);
	}

	/**
	 * Convenience method to add a validator based on range boundaries (<b>long</b>)
	 * @param editor
	 * @param min min value allowed
	 * @param max max value allowed
	 * @return the validator created
	 */
	public static Validator setValidator(TimeEditor editor, Long min, Long max) {
		// Null bounds fall back to the two-hour limits, as in the MeasureEditor overload.
		if (min == null) {
			min = ABSOLUTE_MIN_TIME;
		}
		if (max == null) {
			max = ABSOLUTE_MAX_TIME;
		}
		Validate.isTrue(min >= ABSOLUTE_MIN_TIME, "'min' (%d) not greater than or equal to %d", min, ABSOLUTE_MIN_TIME);
		Validate.isTrue(max <= ABSOLUTE_MAX_TIME, "'max' (%d) not less than or equal to %d", max, ABSOLUTE_MAX_TIME);
		Validate.isTrue(max.longValue() >= min, "'max' (%d) not greater than or equal to 'min' (%d)", max, min);
		// The old validator is removed before the new one is built, so the time editor carries at
		// most one set of validator listeners.
		TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
		if (validator != null) {
			removeValidator(editor);
		}
		validator = new TimeEditorRangeValidator(editor, min, max);
		validator.install();
		editor.getProperties().put(TimeEditorRangeValidator.class, validator);

		return validator;
	}

	public static Validator removeValidator(TimeEditor editor) {

		Validator validator = getValidator(editor);
		if (validator != null) {
			validator.uninstall();
			editor.getProperties().remove(TimeEditorRangeValidator.class);
		}

		return validator;
	}

	/**
	 * Null editors end in a NullPointerException for every TimeEditor overload that calls this.
	 */
	public static Validator getValidator(TimeEditor editor) {

		Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);

		return (Validator) editor.getProperties().get(TimeEditorRangeValidator.class);
	}

	/**
	 * True if value is valid
	 * @param editor
	 * @return
	 */
	public static boolean isValidValue(TimeEditor editor) {

		TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
		if (validator != null) {
			return (validator.highlightProperty().get() == Status.NONE);
		}
		return true;
	}

	/**
	 * Returns the current value possibly altered to conform to the bounds imposed by
	 * the validator if it exists. If none, ABSOLUTE_MIN_TIME / ABSOLUTE_MAX_TIME bounds are applied.
	 * @param editor
	 * @return
	 */
	public static Number getSafeValue(TimeEditor editor) {

		TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
		// Auto-unboxes the editor's Long value before clamping; with bounds 0..60000, a value of
		// 90000 yields 60000.
		long value = editor.getValue();
		if (validator != null) {
			return Math.max(validator.min, Math.min(validator.max, value));
		} else {
			return Math.max(Validators.ABSOLUTE_MIN_TIME, Math.min(Validators.ABSOLUTE_MAX_TIME, value));
		}
	}

	/**
	 * Same coupling as the MeasureEditor version, in milliseconds.
	 */
	public static void bindRanges(TimeEditor loEditor, TimeEditor hiEditor, Long offset) {
		Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
		Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
		Objects.requireNonNull(offset, "Null 'offset' parameter");
		long lOffset = offset;
		Validate.finite(lOffset, "'offset' (%f) not finite", lOffset);
		Validate.isTrue(lOffset >= 0, "'offset' (%f) not greater than or equal to 0.0", lOffset);

		TimeEditorRangeValidator loValidator = (TimeEditorRangeValidator) loEditor.getProperties().get(TimeEditorRangeValidator.class);
		if (loValidator == null) {
			throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
		}

		TimeEditorRangeValidator hiValidator = (TimeEditorRangeValidator) hiEditor.getProperties().get(TimeEditorRangeValidator.class);
		if (hiValidator == null) {
			throw new IllegalArgumentException("No validator found for 'hiValidator' parameter");
		}

		// With offset 60000, setting low to 120000 makes the high min 180000, and a high value of
		// 150000 is raised to 180000.
		ChangeListener<Number> loValueChangeListener = (s, o, n) -> {
			if (n != null) {
				long lowValue = getSafeValue(loEditor).longValue();
				hiValidator.min = lowValue + lOffset;
				Number hiValue = hiEditor.getValue();
				if (hiValue != null) {
					hiEditor.setValue(Math.max(hiValue.longValue(), hiValidator.min));
				}
			}
		};
		loEditor.valueProperty().addListener(loValueChangeListener);
		loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER_KEY, loValueChangeListener);

		// Lowers the low value to at most high minus offset, e.g. high 180000 with offset 60000
		// caps low at 120000.
		ChangeListener<Number> hiValueChangeListener = (s, o, n) -> {
			if (n != null) {
				long hiValue = getSafeValue(hiEditor).longValue();
				loValidator.max = hiValue - lOffset;
				Number lowValue = loEditor.getValue();
				if (lowValue != null) {
					loEditor.setValue(Math.min(lowValue.longValue(), loValidator.max));
				}
			}
		};
		hiEditor.valueProperty().addListener(hiValueChangeListener);
		hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER_KEY, hiValueChangeListener);
	}

	/**
	 * Detaches only the listeners stored by bindRanges; the min and max that were moved while
	 * bound are not restored.
	 */
	@SuppressWarnings("unchecked")
	public static void unbindRanges(TimeEditor lowEditor, TimeEditor hiEditor) {
		if (lowEditor == null || hiEditor == null) {
			return;
		}
		Object loListener = lowEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER_KEY);
		if (loListener instanceof ChangeListener) {
			lowEditor.valueProperty().removeListener((ChangeListener<Number>) loListener);
		}
		Object hiListener = hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER_KEY);
		if (hiListener instanceof ChangeListener) {
			hiEditor.valueProperty().removeListener((ChangeListener<Number>) hiListener);
		}
	}

	/* ********************* */
	/* *** StringEditor *** */
	/* ********************* */

	/**
	 * Generic validation API. Set a validator on a given editor, with text length boundaries
	 *
	 * @param editor
	 * @param minLength
	 * @param maxLength
	 * @return the validator created
	 */
	public static Validator setValidator(TextInputControl editor, int minLength, int maxLength) {

		// Allows both null and blank text, so only the length limits apply.
		return setValidator(editor, true, true, minLength, maxLength);
	}

	/**
	 * Convenience method to add a validator based on text length boundaries
	 *
	 * @param editor
	 * @param nullAllowed
	 * @param blankAllowed
	 * @param minLength
	 * @param maxLength
	 * @return the validator created
	 */
	public static Validator setValidator(TextInputControl editor, boolean nullAllowed, boolean blankAllowed, int minLength,
			int maxLength) {
		// minLength must be zero or more and maxLength at least minLength; 0..0 accepts only the
		// empty string, or null when nulls are allowed.
		Validate.isTrue(minLength >= 0, "Negative 'minLength' parameter: %d", minLength);
		Validate.isTrue(maxLength >= minLength, "'maxLength' (%d) not greater than or equal to 'minLength' (%d)", maxLength,
				minLength);
		// An earlier string validator is uninstalled first, which also detaches its text listener.
		StringEditorValidator validator = (StringEditorValidator) getValidator(editor);
		if (validator != null) {
			removeValidator(editor);
		}
		validator = new StringEditorValidator(editor, nullAllowed, blankAllowed, minLength, maxLength);
		validator.install();
		editor.getProperties().put(StringEditorValidator.class, validator);

		return validator;
	}

	public static Validator removeValidator(TextInputControl editor) {

		Validator validator = getValidator(editor);
		if (validator != null) {
			validator.uninstall();
			editor.getProperties().remove(StringEditorValidator.class);
		}

		return validator;
	}

	/**
	 * The properties map doubles as the registry: one StringEditorValidator per control, keyed by
	 * its class.
	 */
	public static Validator getValidator(TextInputControl editor) {

		Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);

		return (Validator) editor.getProperties().get(StringEditorValidator.class);
	}

	/**
	 * True if value is valid
	 *
	 * @param editor
	 * @return
	 */
	public static boolean isValidValue(TextInputControl editor) {

		// Same rule as the other overloads: no validator means valid, and otherwise only NONE is
		// valid.
		StringEditorValidator validator = (StringEditorValidator) getValidator(editor);
		if (validator != null) {
			return (validator.highlightProperty().get() == Status.NONE);
		}

		return true;
	}

	/**
	 * Static utility; no instances.
	 */
	private Validators() {
	}

	/* ************************ */
	/* *** Validation logic *** */
	/* ************************ */

	public interface Validator {

		/**
		 * Replaces the function that computes the status from the control; the dependencies are
		 * extra observables that trigger a recomputation besides the control's text.
		 */
		public void setStatusProvider(Function<TextInputControl, Status> statusProvider, Observable... dependencies);

		public void setErrorMessageProvider(Supplier<String> messageProvider);

		public void setWarningMessageProvider(Supplier<String> messageProvider);

		public void install();

		public void uninstall();

		public ObjectProperty<Status> highlightProperty();

		public default Status getHighlight() {
			return highlightProperty().get();
		}

		public default void setHighlight(Status status) {
			highlightProperty().set(status);
		}
	}

	/**
	 * Shared base: binds highlight to the status provider, restyles the container on each change
	 * and shows or hides the message bubble. Subclasses supply the focus listener and, through
	 * initStatusProvider and initListeners, their own rules before install is called.
	 */
	private static abstract class AbstractValidator implements Validator {

		/**
		 * Shows nothing when the anchor is not yet in a scene with a window, or when the message
		 * is blank.
		 */
		private static void showPopOverMessage(final Node anchorNode, final String message, final String messageStyleClass) {
			if (anchorNode == null || anchorNode.getScene() == null || anchorNode.getScene().getWindow() == null) {
				return;
			}

			if (StringUtils.isBlank(message)) {
				return;
			}

			final Text messageText = new Text(message);
			messageText.setTextAlignment(TextAlignment.CENTER);
			if (StringUtils.isNotBlank(message)) {
				messageText.getStyleClass().add(messageStyleClass);
			}

			// Not detachable, and auto-hide is off, so the bubble stays open until the next status
			// change hides it by window id.
			PopOverBubble bubble = PopOverBubble.builder()
				.detachable(false)
				.smallTextPadding(true)
				.windowId(VALIDATOR_POPOVER_WINDOW_ID)
				.withContent(List.of(messageText))
				.build();
			bubble.setAutoHide(false);
			bubble.setArrowIndent(4);
			bubble.setArrowSize(8);
			bubble.setCornerRadius(4);
			bubble.showAt(anchorNode);
		}

		/**
		 * Fallback message used when a subclass offers nothing better, or when no editor is
		 * available yet during construction.
		 */
		protected static final Supplier<String> DEFAULT_MESSAGE_PROVIDER = () -> Messages.m_("Invalid value");

		/** The component being validated */
		protected final TextInputControl textInputControl;

		/**
		 * Only ERROR and WARNING are filled, by initMessages, so the NONE entry is never read: the
		 * status listener only looks up ERROR and WARNING.
		 */
		protected final Map<Status, Supplier<String>> messageProviders = new EnumMap<>(Status.class);

		/**
		 * Starts at NONE, and install binds it, so it must not be set directly while a validator
		 * is installed.
		 */
		protected final ObjectProperty<Status> highlight = new SimpleObjectProperty<>(Status.NONE);

		/**
		 * Empty by default, so the control's text is the only trigger for recomputing the status.
		 */
		protected Observable[] dependencies = new Observable[0];

		protected Function<TextInputControl, Status> statusProvider;

		protected ChangeListener<Boolean> focusChangeListener;

		protected ChangeListener<Status> statusChangeListener;

		/**
		 * The highlight listener first removes both style classes, then adds the one matching the
		 * new status, so NONE leaves the container unstyled. initMessages runs here before the
		 * subclass fields are set, which is why subclasses call it again at the end of their own
		 * constructors.
		 */
		AbstractValidator(TextInputControl textInputControl, Node container) {
			this.textInputControl = textInputControl;
			this.highlight.addListener((ChangeListener<Status>) (s, o, n) ->
				{
					restoreValidStatus(textInputControl, container);
					updateChangedStatus(textInputControl, container, n);
				});
			// Placeholder that always reports NONE until the subclass sets its real provider.
			initStatusProvider(tf -> Status.NONE);
			initMessages();
		}

		protected void restoreValidStatus(TextInputControl textInputControl, Node container) {
			container.getStyleClass().removeAll("validation-error", "validation-warning");
		}

		/**
		 * NONE falls through the switch and adds no class, since restoreValidStatus has already
		 * removed both.
		 */
		protected void updateChangedStatus(TextInputControl textInputControl, Node container, Status n) {
			switch (n) {
				case ERROR:
					container.getStyleClass().add("validation-error");
					break;
				case WARNING:
					container.getStyleClass().add("validation-warning");
					break;
			}
		}

		/**
		 * Initialize the messages to the defaults: No more null messages
		 */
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
		 * Only assigns the field, with no reinstall; subclasses use it from their constructors
		 * before install.
		 */
		protected void initStatusProvider(Function<TextInputControl, Status> statusProvider) {
			this.statusProvider = statusProvider;
		}

		@Override
		public void setStatusProvider(Function<TextInputControl, Status> statusProvider, Observable... dependencies) {
			uninstall();
			this.statusProvider = statusProvider;
			this.dependencies = dependencies;
			install();
		}

		protected void initListeners(ChangeListener<Boolean> focusChangeListener, ChangeListener<Status> statusChangeListener) {
			this.focusChangeListener = focusChangeListener;
			this.statusChangeListener = statusChangeListener;
		}

		protected abstract ChangeListener<Boolean> createFocusChangeListener();

		/**
		 * Hides any open validator bubble first, so a change to NONE just closes it. The message
		 * supplier is called at event time, so it reflects the current bounds.
		 */
		protected ChangeListener<Status> createStatusChangeListener() {
			return (s, o, n) ->
				{
					WindowManager.get().getWindow(VALIDATOR_POPOVER_WINDOW_ID).ifPresent(Window::hide);
					switch (n) {
						case ERROR:
							showPopOverMessage(textInputControl, messageProviders.get(n).get(), "text--error");
							break;
						case WARNING:
							showPopOverMessage(textInputControl, messageProviders.get(n).get(), "text--warning");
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
		public void setErrorMessageProvider(Supplier<String> messageProvider) {
			this.messageProviders.put(Status.ERROR, messageProvider == null ? getDefaultMessageProvider() : messageProvider);
		}

		@Override
		public void setWarningMessageProvider(Supplier<String> messageProvider) {
			this.messageProviders.put(Status.WARNING, messageProvider == null ? getDefaultMessageProvider() : messageProvider);
		}

		@Override
		public void install() {
			// Capacity is the text property plus the extra dependencies. getStatusProvider is
			// called on each evaluation, so the binding uses whichever provider is current.
			List<Observable> dependenciesList = new ArrayList<>(1 + getDependencies().length);
			dependenciesList.add(textInputControl.textProperty());
			dependenciesList.addAll(List.of(getDependencies()));
			highlightProperty()
				.bind(Bindings.createObjectBinding(() -> getStatusProvider().apply(textInputControl), dependenciesList.toArray(Observable[]::new)));
			highlightProperty().addListener(statusChangeListener);
			textInputControl.focusedProperty().addListener(focusChangeListener);
		}

		@Override
		public void uninstall() {
			// Unbinding keeps the last status value, so style classes from an ERROR status stay on
			// the container after uninstall.
			textInputControl.focusedProperty().removeListener(focusChangeListener);
			highlightProperty().removeListener(statusChangeListener);
			highlightProperty().unbind();
		}
	}

	/**
	 * Base for editors backed by a TextField: it adds a value listener slot and moves the field to
	 * left alignment while it shows an error or warning.
	 */
	private static abstract class AbstractValueValidator<T> extends AbstractValidator {

		protected ChangeListener<T> valueChangeListener;

		AbstractValueValidator(TextField textField, Node container) {
			super(textField, container);
		}

		protected void initListeners(ChangeListener<Boolean> focusChangeListener, ChangeListener<Status> statusChangeListener, ChangeListener<T> valueChangeListener) {
			super.initListeners(focusChangeListener, statusChangeListener);
			this.valueChangeListener = valueChangeListener;
		}

		@Override
		protected void restoreValidStatus(TextInputControl textInputControl, Node container) {
			super.restoreValidStatus(textInputControl, container);

			// Puts back the alignment saved under the Pos.class key when the field last entered
			// ERROR or WARNING.
			TextField textField = (TextField) textInputControl;
			Pos alignment = (Pos) textField.getProperties().get(Pos.class);
			if (alignment != null) {
				textField.setAlignment(alignment);
			}
		}

		@Override
		protected void updateChangedStatus(TextInputControl textInputControl, Node container, Status n) {
			super.updateChangedStatus(textInputControl, container, n);

			TextField textField = (TextField) textInputControl;

			// restoreValidStatus always runs first, so going from ERROR to WARNING restores the
			// original alignment before saving it again; the saved value stays the field's own
			// alignment rather than CENTER_LEFT.
			if (n == Status.ERROR || n == Status.WARNING) {
				textField.getProperties().put(Pos.class, textField.getAlignment());
				textField.setAlignment(Pos.CENTER_LEFT);
			}
		}

		protected abstract ChangeListener<T> createValueChangeListener();
	}

	/**
	 * Validates the editor's input field against min..max inclusive and styles the MeasureEditor
	 * itself as the container. min and max stay mutable so bindRanges can move them.
	 */
	private static class MeasureEditorRangeValidator extends AbstractValueValidator<Number> {

		private final MeasureEditor editor;

		private Number min;

		private Number max;

		/**
		 * Last old value seen by the value listener; focus loss restores it when the current text
		 * is invalid.
		 */
		private Number originalValue;

		MeasureEditorRangeValidator(MeasureEditor editor, Number min, Number max) {
			super(editor.getInput(), editor);
			this.editor = editor;
			this.min = min;
			this.max = max;
			// Listeners are created before install uses them; initMessages runs again now that min
			// and max are set.
			initListeners(createFocusChangeListener(), createStatusChangeListener(), createValueChangeListener());
			initStatusProvider(createStatusProvider());
			initMessages();
		}

		@Override
		protected ChangeListener<Boolean> createFocusChangeListener() {
			return (s, o, n) ->
				{
					// Acts only when focus is lost. An invalid entry goes back to the remembered
					// value, or to null for a nullable editor; otherwise the invalid text stays.
					if (n != null && !n) {
						if (!Validators.isValidValue(editor)) {
							if (originalValue != null) {
								editor.setValue(originalValue);
							} else if (editor.isNullable()) {
								editor.setValue(null);
							}
						}
					}
				};
		}

		@Override
		protected ChangeListener<Number> createValueChangeListener() {
			return (s, o, n) ->
				{
					// Only an explicit Boolean false turns off reverting; a missing key or any
					// non-Boolean value keeps it.
					Object restoreOnError = editor.getProperties().getOrDefault(Validators.RESTORE_OLD_VALUE_ON_ERROR, Boolean.TRUE);
					if (restoreOnError instanceof Boolean restore && !restore) {
						return;
					}

					// Recorded on every change, valid or not, before the check. Validity is read
					// from the highlight, which follows the input text, not from n.
					originalValue = o;
					if (!Validators.isValidValue(editor)) {
						if (o != null) {
							editor.setValue(o);
						} else if (editor.isNullable()) {
							editor.setValue(null);
						}
					}
				};
		}

		private Function<TextInputControl, Status> createStatusProvider() {
			return textField ->
				{
					String text = textField.getText();
					if (StringUtils.isBlank(text)) {
						// Blank text is valid only for a nullable editor.
						return editor.isNullable() ? Status.NONE : Status.ERROR;
					}
					try {
						// Parses with the field's TextFormatter converter. A null result, or any
						// exception including a missing formatter, counts as ERROR. Bounds are
						// inclusive: with 0..100, "100" is NONE and "100.5" is ERROR.
						Number number = (Number) textField.getTextFormatter().getValueConverter().fromString(text);
						if (number == null) {
							return Status.ERROR;
						}

						double n = number.doubleValue();
						return (n >= min.doubleValue() && n <= max.doubleValue()) ? Status.NONE : Status.ERROR;
					} catch (Exception e) {
						return Status.ERROR;
					}
				};
		}

		@Override
		protected Supplier<String> getDefaultMessageProvider() {
			// min and max are read when the message is built, so after bindRanges moves a bound
			// the message shows the new one.
			return () -> Messages.m_("Value must be between {0} and {1}", min, max);
		}

		@Override
		public void install() {
			super.install();
			// The value listener is tied to install and uninstall, so replacing or removing the
			// validator also detaches it.
			editor.valueProperty().addListener(valueChangeListener);
		}

		@Override
		public void uninstall() {
			super.uninstall();
			editor.valueProperty().removeListener(valueChangeListener);
		}
	}

	/**
	 * Time counterpart of the measure validator; values are Longs parsed by the input's formatter
	 * and compared inclusively.
	 */
	private static class TimeEditorRangeValidator extends AbstractValueValidator<Long> {

		private final TimeEditor editor;

		private Long min;

		private Long max;

		private Long originalValue;

		TimeEditorRangeValidator(TimeEditor editor, Long min, Long max) {
			super(editor.getInput(), editor);
			this.editor = editor;
			this.min = min;
			this.max = max;
			// Fixed at construction: negative entry is allowed only when the initial min is below
			// zero, and later min changes from bindRanges do not update it.
			editor.setNegativeAllowed(min < 0L);
			initListeners(createFocusChangeListener(), createStatusChangeListener(), createValueChangeListener());
			initStatusProvider(createStatusProvider());
			initMessages();
		}

		@Override
		protected ChangeListener<Boolean> createFocusChangeListener() {
			return (s, o, n) ->
				{
					if (n != null && !n) {
						if (!Validators.isValidValue(editor)) {
							// Unlike the measure validator there is no null fallback, so with
							// nothing remembered an invalid time stays in the field.
							if (originalValue != null) {
								editor.setValue(originalValue);
							}
						}
					}
				};
		}

		@Override
		protected ChangeListener<Long> createValueChangeListener() {
			return (s, o, n) ->
				{
					// Same opt-out as the measure validator: only a Boolean false under
					// RESTORE_OLD_VALUE_ON_ERROR skips the revert.
					Object restoreOnError = editor.getProperties().getOrDefault(Validators.RESTORE_OLD_VALUE_ON_ERROR, Boolean.TRUE);
					if (restoreOnError instanceof Boolean restore && !restore) {
						return;
					}

					originalValue = o;
					if (!Validators.isValidValue(editor)) {
						if (o != null) {
							editor.setValue(o);
						}
					}
				};
		}

		private Function<TextInputControl, Status> createStatusProvider() {
			return textField ->
				{
					String text = textField.getText();
					if (StringUtils.isBlank(text)) {
						// Blank text is always an error; a time editor has no nullable mode here.
						return Status.ERROR;
					}
					try {
						// A converter returning a non-Long throws ClassCastException, which the
						// catch turns into ERROR.
						Long number = (Long) textField.getTextFormatter().getValueConverter().fromString(text);
						if (number == null) {
							return Status.ERROR;
						}
						long n = number;
						return (n >= min && n <= max) ? Status.NONE : Status.ERROR;
					} catch (Exception e) {
						return Status.ERROR;
					}
				};
		}

		@Override
		protected Supplier<String> getDefaultMessageProvider() {
			// editor is still null when the base constructor calls initMessages, so the generic
			// message is used until the subclass calls initMessages again.
			if (editor == null) {
				return super.getDefaultMessageProvider();
			}
			@SuppressWarnings("unchecked")
			final StringConverter<Long> valueConverter = (StringConverter<Long>) editor.getInput().getTextFormatter().getValueConverter();
			return () -> Messages.m_("Value must be between {0} and {1}", valueConverter.toString(min), valueConverter.toString(max));
		}

		@Override
		public void install() {
			super.install();
			editor.valueProperty().addListener(valueChangeListener);
		}

		@Override
		public void uninstall() {
			super.uninstall();
			editor.valueProperty().removeListener(valueChangeListener);
		}
	}

	/**
	 * Checks that text is non-null when required, non-blank when required, and within
	 * minLength..maxLength inclusive. Styles are applied to the control's parent, taken at
	 * construction time.
	 */
	private static class StringEditorValidator extends AbstractValidator {

		private final ChangeListener<String> valueChangeListener;

		private final boolean nullAllowed;
		private final boolean blankAllowed;
		private final int minLength;
		private final int maxLength;

		/**
		 * Last old text of at least minLength characters; focus loss restores it when the current
		 * text is invalid.
		 */
		private String originalValue;

		StringEditorValidator(TextInputControl textInputControl, boolean nullAllowed, boolean blankAllowed, int minLength,
				int maxLength) {
			super(textInputControl, textInputControl.getParent());
			this.nullAllowed = nullAllowed;
			this.blankAllowed = blankAllowed;
			this.minLength = minLength;
			this.maxLength = maxLength;
			// The text listener is kept in its own final field, because this class extends
			// AbstractValidator directly rather than the value-based base.
			valueChangeListener = createValueChangeListener();
			initListeners(createFocusChangeListener(), createStatusChangeListener());
			initStatusProvider(createStatusProvider());
			initMessages();
		}

		@Override
		protected ChangeListener<Boolean> createFocusChangeListener() {
			return (s, o, n) ->
				{
					if (n != null && !n) {
						if (!Validators.isValidValue(textInputControl)) {
							// Only restores when some earlier text qualified; otherwise the
							// invalid text stays after focus loss.
							if (originalValue != null) {
								textInputControl.setText(originalValue);
							}
						}
					}
				};
		}

		private ChangeListener<String> createValueChangeListener() {
			return (s, o, n) ->
				{
					Object restoreOnError = textInputControl.getProperties().getOrDefault(Validators.RESTORE_OLD_VALUE_ON_ERROR, Boolean.TRUE);
					if (restoreOnError instanceof Boolean restore && !restore) {
						return;
					}

					// Text shorter than minLength is never remembered. With minLength 3, changing
					// "ab" to "abc" leaves originalValue unchanged.
					if (o != null && o.length() >= minLength) {
						originalValue = o;
					}
					if (!Validators.isValidValue(textInputControl)) {
						// Reverts only when the new text is null or at least minLength long. With
						// limits 2..5, "abcde" to "abcdef" reverts, but "ab" to "a" stays in the
						// field with ERROR status until more is typed or focus is lost.
						if (o != null && (n == null || n.length() >= minLength)) {
							textInputControl.setText(o);
						}
					}
				};
		}

		private Function<TextInputControl, Status> createStatusProvider() {
			return stringEditor ->
				{
					String text = stringEditor.getText();
					if (text == null) {
						return nullAllowed ? Status.NONE : Status.ERROR;
					}

					// Blank text is rejected before the length check, so "   " fails when blanks
					// are not allowed even if its length is in range. With blanks allowed and
					// minLength 1, "" still fails on length.
					if (StringUtils.isBlank(text) && !blankAllowed) {
						return Status.ERROR;
					}

					int length = text.length();
					return (length >= minLength && length <= maxLength) ? Status.NONE : Status.ERROR;
				};
		}

		@Override
		protected Supplier<String> getDefaultMessageProvider() {
			if (textInputControl == null) {
				return super.getDefaultMessageProvider();
			}

			// Both flags set and blankAllowed alone give the same wording; nullAllowed alone
			// mentions blanks, and neither flag mentions both null and blank.
			if (nullAllowed && blankAllowed) {
				return () -> Messages.m_("Value must be between {0} and {1} characters long", minLength, maxLength);
			}

			if (nullAllowed) {
				return () -> Messages.m_("Value must not be blank and must be between {0} and {1} characters long", minLength, maxLength);
			}

			if (blankAllowed) {
				return () -> Messages.m_("Value must be between {0} and {1} characters long", minLength, maxLength);
			}

			return () -> Messages.m_("Value must not be null or blank, and must be between {0} and {1} characters long", minLength, maxLength);
		}

		@Override
		public void install() {
			// The extra text listener does the reverting and remembering, and is detached together
			// with the base listeners in uninstall.
			super.install();
			textInputControl.textProperty().addListener(valueChangeListener);
		}

		@Override
		public void uninstall() {
			super.uninstall();
			textInputControl.textProperty().removeListener(valueChangeListener);
		}
	}
}
