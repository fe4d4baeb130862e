/*
 * Builds the roast preparation form: a profile selector, a start-weight editor and, for the
 * selected profile, one lot combo per blend component, plus per-component weight fields and
 * percentage labels when the profile has more than one component. Callers use `init` to rebuild
 * the rows from the app model and then `resetLots` or `setSelectedScheduled` to fill them. The
 * start weight is split across the component fields by percentage, and each edit to a component
 * field writes the summed total back. When automatic lot replacement is enabled and a primary lot
 * holds less than its target weight, extra replacement combo rows are inserted below it by
 * shifting grid rows, guarded against re-entry and announced through a version counter. The
 * validation bindings read the current combos and fields but listen only to those that exist when
 * the bindings are created.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.PrimaryLotOptions;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ComboBoxHighlight;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.util.ComboBoxSearch;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.LotSearch;
import com.pelviria.roastingintelligence.ui.util.NumberInputValidBinding;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotAllocation;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.StringUtil;

/**
 * The preparation panel in the roast control panel. It contains all the stuff needed for defining a roast.
 */
public class PreparationPanel extends GridPane implements Initializable {

	/**
	 * Editable combo for the profile; its highlight turns to WARNING while an auto-start source is
	 * set and no profile is chosen.
	 */
	@FXML
	private ComboBoxHighlight<Profile> profileSelect;

	/**
	 * Start weight editor. With one lot combo it is the target for that lot; with several
	 * components it holds the sum of the component fields and is the source that gets split across
	 * them.
	 */
	@FXML
	private MeasureEditor totalWeightField;

	@FXML
	private UserPanel userPanel;

	/**
	 * Created in `initialize` around the profile combo.
	 */
	private ComboBoxSearch<Profile> profileSearch;

	/**
	 * Components in profile order; entry i belongs to `lotCombos` entry i. Stays empty when no
	 * profile is selected, while one lot combo still exists.
	 */
	private final List<BlendComponent> components = new ArrayList<>();
	/**
	 * Number badges in front of the lot combos, created only for profiles with more than one
	 * component.
	 */
	private final List<Label> lotLabels = new ArrayList<>();
	/**
	 * Primary lot combos, one per component, or exactly one when there is no profile; list
	 * position is the component index used everywhere else.
	 */
	private final List<ComboBox<Lot>> lotCombos = new ArrayList<>();
	/**
	 * Search helper per primary combo, used to swap the combo's items when the lot options change.
	 */
	private final Map<ComboBox<Lot>, LotSearch> lotSearches = new LinkedHashMap<>();
	/**
	 * Percentage label per primary combo; only multi-component rows get one.
	 */
	private final Map<ComboBox<Lot>, Label> percentageLabels = new HashMap<>();
	/**
	 * Component weight editors in insertion order, which is component order;
	 * `distributeWeightToComponents` pairs them by that order with `getRoastPercentage(i)`.
	 */
	private final Map<BlendComponent, MeasureEditor> weightFields = new LinkedHashMap<>();
	/** Map from primary lot combo to list of replacement lot combos for that chain */
	private final Map<ComboBox<Lot>, List<ComboBox<Lot>>> replacementLotCombos = new LinkedHashMap<>();
	/** Map from primary lot combo to list of HBox rows containing replacement lot combos */
	private final Map<ComboBox<Lot>, List<HBox>> replacementLotRows = new LinkedHashMap<>();

	/** Set to a dummy binding in initialize() and replaced in init(). */
	private BooleanBinding totalWeightInvalidBinding;

	/**
	 * Set by `init`; null until then, which `refreshReplacementLots` and `isLotReplacementEnabled`
	 * treat as "nothing to do".
	 */
	private AppModel appModel;
	/**
	 * True while `updateReplacementLots` runs, so value listeners fired by its own combo changes
	 * return at once instead of recursing.
	 */
	private boolean updatingReplacementLots = false;
	private final MeasureFormat measureFormat = MeasureFormat.getInstance();
	/**
	 * Formats the component percentage labels.
	 */
	private final NumberFormat percentageFormat;
	/**
	 * Counter incremented whenever replacement rows or their values change; bindings list it as a
	 * dependency so they re-evaluate even though no property they observe directly changed.
	 */
	private final IntegerProperty replacementStateVersion = new SimpleIntegerProperty(0);

	/**
	 * When non-null, empty profile and lot combos are highlighted as warnings.
	 */
	private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();

	/**
	 * Creates a new PreparationPanel
	 */
	public PreparationPanel() {
		// load the component with the FXML loader
		JavaFxUtil.loadComponent(this);
		// initialize fields
		percentageFormat = NumberFormat.getPercentInstance();
		// The default percent format shows no fraction digits; with two allowed, a share of 0.3333
		// prints as 33.33% instead of 33%.
		percentageFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Wires the FXML-injected controls; runs before `init`, so no component rows exist yet.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The editor text is checked as well as the value, because an editable combo can keep a
		// value while its text has been cleared.
		TextField pComboEditor = profileSelect.getEditor();

		profileSearch = new ComboBoxSearch<>(profileSelect);

		// highlight the combo box if the user shall select a profile
		profileSelect.highlightProperty().bind(Bindings.createObjectBinding(() -> {
			// Warning only while the popup is closed, so the highlight does not sit under the open
			// list.
			if (getAutoStartSourceFactory() != null && (profileSelect.valueProperty().get() == null || StringUtils.isBlank(pComboEditor.getText())) && !profileSelect.isShowing()) {
				return ComboBoxHighlight.Status.WARNING;
			}
			return ComboBoxHighlight.Status.NONE;
		}, autoStartSourceFactory, profileSelect.valueProperty(), pComboEditor.textProperty(), profileSelect.showingProperty()));

		// A new start weight refreshes the percentage-label layout and recomputes every
		// replacement chain, because each chain's target depends on this value.
		totalWeightField.valueProperty().addListener((ChangeListener<Number>) (obs, oldv, newv) -> {
			validateRemainingWeights();
			updateAllReplacementLots();
		});
		// The split across components happens on focus loss rather than on every keystroke.
		totalWeightField.getInput().focusedProperty().addListener((ChangeListener<Boolean>) (obs, oldv, newv) -> {
			if (!newv) {
				distributeWeightToComponents();
			}
		});
		// Enter also triggers the split, without leaving the field.
		totalWeightField.setOnKeyReleased(me -> {
			if (KeyCode.ENTER.equals(me.getCode())) {
				distributeWeightToComponents();
			}
		});

		// Placeholder that always yields false; `init` replaces the field, so only bindings built
		// after `init` use the real range check.
		totalWeightInvalidBinding = Bindings.createBooleanBinding(() -> false, totalWeightField.getInput().textProperty());

		// Adjust line spacing of components that are affected by line spacing changes
		JavaFxUtil.setDefaultLineSpacing(this);

	}

	/**
	 * Falls back to ONE (100%) when the index has no component, e.g. the single lot combo shown
	 * without a profile.
	 */
	private BigDecimal getRoastPercentage(final int index) {
		return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
	}

	/**
	 * Splits the start weight across the component weight fields by percentage; returns early for
	 * single-component profiles, which have no weight fields.
	 */
	private void distributeWeightToComponents() {
		if (this.totalWeightField.getValue() == null || weightFields.isEmpty()) {
			// no weight or no components to distribute the weight to
			return;
		}
		// Each component `setValue` below fires that field's listener, which writes
		// `calcTotalWeight()` back into this field; the field is disabled for the duration of
		// these writes.
		totalWeightField.setDisable(true);
		// Going through double then `BigDecimal.valueOf` keeps the decimal text of the double,
		// e.g. 12.5 becomes 12.5, not a long binary expansion.
		BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
		// scale to 3 decimal digits = 1 gram precision (at least in kilograms)
		totalWeight = totalWeight.setScale(3, RoundingMode.HALF_EVEN);
		BigDecimal[] percentages = new BigDecimal[weightFields.size()];
		// Percentages are collected per weight-field position, and both lists follow component
		// order.
		for (int i = 0; i < weightFields.size(); i++) {
			percentages[i] = getRoastPercentage(i);
		}

		// The iterator walks the editors in the same order as the percentages, so the k-th
		// computed weight goes to the k-th component.
		Iterator<MeasureEditor> it = weightFields.values().iterator();
		BigDecimal[] weights = MathUtil.distribute(totalWeight, percentages);
		for (BigDecimal weight : weights) {
			it.next().setValue(weight.doubleValue());
		}
		totalWeightField.setDisable(false);
	}

	/**
	 * Sums the component weight fields, starting from zero in the start field's unit; empty fields
	 * are skipped, so 3 kg plus empty plus 2 kg gives 5 kg.
	 */
	private Measure calcTotalWeight() {
		Measure totalWeight = new Measure(0D, this.totalWeightField.getUnit());
		for (MeasureEditor weightField : weightFields.values()) {
			if (weightField.getMeasure() != null) {
				totalWeight = totalWeight.add(weightField.getMeasure());
			}
		}
		return totalWeight;
	}

	/**
	 * Labels each component row with its 1-based number and a tooltip of the component name when
	 * that name is not blank; rows beyond the component list are left unchanged.
	 */
	public void updateLotLabels(final AppModel appModel) {
		for (int i = 0; i < lotLabels.size(); i++) {
			String text = null;
			if (components.size() > i) {
				final BlendComponent bcomponent = components.get(i);
				text = Integer.toString(i + 1);
				Label label = lotLabels.get(i);
				// The shown text is only the row number; the name is kept for the tooltip.
				label.setText(StringUtil.abbreviateString(text, 20));
				label.setTooltip(StringUtils.isNotBlank(bcomponent.getName()) ? new Tooltip(bcomponent.getName()) : null);
				// `addStyleIfNotPresent` keeps the style classes from piling up when labels are
				// refreshed repeatedly.
				JavaFxUtil.addStyleIfNotPresent(label.getStyleClass(), "tag");
				JavaFxUtil.addStyleIfNotPresent(label.getStyleClass(), "tag--badge");
			}
		}
	}

	/**
	 * Initializes the roast control panel with data from the app model. It initializes all inputs that are not static.
	 *
	 * @param appModel
	 *            the App model containing information about the machine and preferences.
	 */
	public void init(final AppModel appModel) {
		// The counter is bumped first, so bindings tied to the old rows re-evaluate before the
		// rows are torn down.
		this.appModel = appModel;
		bumpReplacementState();
		components.clear();
		lotLabels.clear();
		lotCombos.clear();
		lotSearches.clear();
		weightFields.clear();
		replacementLotCombos.clear();
		replacementLotRows.clear();

		// The start weight is invalid when negative or above the machine maximum; a null maximum
		// means no upper limit, so with a maximum of 12, 12.5 is invalid and 12 is not.
		totalWeightInvalidBinding = new NumberInputValidBinding(totalWeightField.getInput().textProperty(), v -> {
			final double value = v.doubleValue();
			Double maximum = appModel.getMaxStartWeight();
			return value < 0 || (maximum != null && Double.compare(value, maximum) > 0);
		});
		// The validator shows ERROR exactly while the range binding is true.
		Validators.setValidator(this.totalWeightField, appModel.getMaxStartWeight()) //
				.setStatusProvider(p -> totalWeightInvalidBinding.get() ? Validators.Status.ERROR : Validators.Status.NONE, totalWeightInvalidBinding);
		totalWeightField.setMinWidth(90);
		totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());

		// Spanning to the last column keeps the start field full width whatever number of columns
		// is configured below.
		GridPane.setColumnSpan(totalWeightField, Integer.MAX_VALUE);

		// Column constraints and the component rows are rebuilt from scratch each call.
		getColumnConstraints().clear();
		// remove all combos and text fields for components and leave the first nodes
		getChildren().remove(8, getChildren().size());

		// configure columns layout
		if (appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
			// first column: is used for component indicators in front of the lot combos
			getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		}
		// second column: lot combos
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));
		// third column: weight fields
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		// fourth column: component percentages
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));


		// add items to panel
		int x = 0;
		// Component rows start at grid row 6.
		int y = 6;
		int i = 0;
		boolean singleOrigin = true;
		Iterator<BlendComponent> it = appModel.getSelectedProfile() != null ? appModel.getSelectedProfile().getComponents().iterator() : null;
		// `i++ == 0` makes the first pass unconditional, so one lot combo is created even with no
		// profile or an empty component list; later passes run while components remain. With three
		// components the body runs three times.
		while (i++ == 0 || (it != null && it.hasNext())) {
			BlendComponent component = (it != null && it.hasNext()) ? it.next() : null;
			Label lotLabel = null;
			if (component != null) {
				components.add(component);
				// Badge, weight field and percentage label are made only when the profile has more
				// than one component; otherwise the row holds only a full-width lot combo.
				if (appModel.getSelectedProfile().getComponents().size() > 1) {
					singleOrigin = false;
					lotLabel = new Label();
					lotLabel.setMinWidth(20);
					lotLabel.setAlignment(Pos.CENTER);
					lotLabel.setTextAlignment(TextAlignment.CENTER);
					lotLabels.add(lotLabel);
					add(lotLabel, x++, y);
				}
			}
			ComboBoxHighlight<Lot> lotCombo = new ComboBoxHighlight<>();
			final TextField lotComboEditor = lotCombo.getEditor();
			// Captured index equals this combo's position in `lotCombos` and the component's
			// position in `components`.
			final int index = lotCombos.size();
			// Beyond the empty-selection warning, a combo is flagged when its lot and replacements
			// hold less than the target. The version counter is a dependency so that changes to
			// replacement rows re-evaluate the highlight.
			lotCombo.highlightProperty().bind(Bindings.createObjectBinding(() -> {
				if (getAutoStartSourceFactory() != null && (lotCombo.valueProperty().get() == null || StringUtils.isBlank(lotComboEditor.getText())) && !lotCombo.isShowing()) {
					return ComboBoxHighlight.Status.WARNING;
				} else {
					return isRemainingWeightValid(index) ? ComboBoxHighlight.Status.NONE : ComboBoxHighlight.Status.WARNING;
				}
			}, autoStartSourceFactory, lotCombo.valueProperty(), lotComboEditor.textProperty(), lotCombo.showingProperty(), totalWeightInvalidBinding, replacementStateVersion));
			lotCombo.setMinWidth(100);
			lotCombo.setMaxWidth(Double.MAX_VALUE);
			// lot combos are not focus traversable
			lotCombo.setFocusTraversable(false);
			// Items come from the primary lot options for this component; with a null component
			// the options are built without one.
			lotCombo.setItems(FXCollections.observableArrayList(getPrimaryLotOptions(appModel, component).getOrderedLots()));
			lotSearches.put(lotCombo, new LotSearch(lotCombo));
			// Cells are reused, so the highlight class is removed first and added back only for
			// lots listed in the component's lot IDs.
			lotCombo.setCellFactory(lv -> new ListCell<Lot>() {
				@Override
				protected void updateItem(final Lot item, final boolean empty) {
					super.updateItem(item, empty);
					getStyleClass().remove("combo-box--highlight");
					if (item != null) {
						String text = item.toString();
						if (item.getProject() != null) {
							text = item.getProject().getName() + " - " + text;
						}
						setText(text);
						if (component != null && component.getLotIds().contains(item.getId())) {
							getStyleClass().add("combo-box--highlight");
						}
					} else {
						setText("");
					}
				}
			});
			// Picking a lot already chosen in another primary combo clears that other combo, so
			// one lot is never primary for two components. That `setValue(null)` fires the other
			// combo's listener too. This combo's replacement chain is then recomputed.
			lotCombo.valueProperty().addListener((ChangeListener<Lot>) (obs, oldv, newv) -> {
				for (ComboBox<Lot> otherCombo : lotCombos) {
					if (otherCombo != lotCombo && newv != null && newv.equals(otherCombo.getValue())) {
						otherCombo.setValue(null);
					}
				}
				validateRemainingWeights();
				updateReplacementLots(lotCombo, index);
			});
			lotCombos.add(lotCombo);

			// With a badge the combo takes one column; without one it spans to the last column.
			add(lotCombo, x++, y, lotLabel != null ? 1 : Integer.MAX_VALUE, 1);
			if (lotLabel == null) {
				// if there is no label, increment x because the combo takes 1 cell more
				x++;
			}

			if (!singleOrigin) {
				// multi origin (if this is a single origin profile, these elements are hidden)
				MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
				weightInput.setEditable(true);
				weightInput.setMinWidth(90);
				Validators.setValidator(weightInput, appModel.getMaxStartWeight());
				// Editing a component weight rewrites the start field with the new sum and
				// recomputes this component's replacement chain, since its target changed.
				weightInput.valueProperty().addListener((ChangeListener<Number>) (obs, oldv, newv) -> {
					totalWeightField.setMeasure(calcTotalWeight());
					validateRemainingWeights();
					updateReplacementLots(lotCombo, index);
				});
				weightFields.put(component, weightInput);
				add(weightInput, x++, y);

				String percentage = percentageFormat.format(component.getPercentage());
				Label label = new Label(percentage);
				// `Double.NEGATIVE_INFINITY` is JavaFX's use-preferred-size value, so the label is
				// fixed at its preferred width.
				label.setMinWidth(Double.NEGATIVE_INFINITY);
				label.setMaxWidth(Double.NEGATIVE_INFINITY);
				GridPane.setHalignment(label, HPos.RIGHT);

				percentageLabels.put(lotCombo, label);
				add(label, x++, y);
			}

			// Each component occupies one row; `x` restarts at column 0.
			x = 0;
			y++;
		}

		//adjust different row heights
		getRowConstraints().clear();
		// One constraint per row up to the last used one; `fillHeight` false keeps children at
		// their preferred height instead of stretching to the row.
		for (int j = 0; j < y; j++) {
			RowConstraints rc = new RowConstraints();
			rc.setFillHeight(false);
			getRowConstraints().add(rc);
		}

		updateLotLabels(appModel);
		// The current start weight is split across the new component fields right away.
		distributeWeightToComponents();

		// Adjust line spacing of components that are affected by line spacing changes
		JavaFxUtil.setDefaultLineSpacing(this);

	}

	/**
	 * Reset the lot combos of the different components to re-adjust the available lots.
	 *
	 * @param appModel
	 *            the app model that contains access to the data repositories
	 * @param selectedComponentLotIds
	 *            the IDs of the currently selected component lots, in the order of the components.
	 */
	public void resetLots(final AppModel appModel, final Long[] selectedComponentLotIds) {
		// For each primary combo: swap in fresh options, select the given lot when it is still
		// among them, else the fallback lot, then rebuild its replacement chain. With ids [5,
		// null] and lot 5 no longer offered, both combos get their fallback.
		for (int i = 0; i < lotCombos.size(); i++) {
			final ComboBox<Lot> lotCombo = lotCombos.get(i);
			final BlendComponent component = components.size() > i ? components.get(i) : null;
			final PrimaryLotOptions options = getPrimaryLotOptions(appModel, component);
			lotSearches.get(lotCombo).reset(options.getOrderedLots());
			// A shorter ID array leaves the remaining components without a requested lot, so they
			// take their fallback.
			final Long selectedComponentLotId = selectedComponentLotIds.length > i ? selectedComponentLotIds[i] : null;
			final Lot selectedComponentLot = selectedComponentLotId != null ? appModel.getData().getLots().get(selectedComponentLotId) : null;
			if (selectedComponentLot != null && options.getOrderedLots().contains(selectedComponentLot)) {
				lotCombo.setValue(selectedComponentLot);
			} else {
				lotCombo.setValue(options.getFallbackLot());
			}
			// The chain is cleared before recomputing so rows built for the previous lot do not
			// survive.
			clearReplacementLots(lotCombo);
			updateReplacementLots(lotCombo, i);
		}
		// Covers combos left empty in the loop, for instance one cleared by the duplicate check in
		// the value listener when a later combo took the same lot.
		assignFallbackLotsToEmptyCombos(appModel);
	}

	private void assignFallbackLotsToEmptyCombos(final AppModel appModel) {
		for (int i = 0; i < lotCombos.size(); i++) {
			final ComboBox<Lot> lotCombo = lotCombos.get(i);
			if (lotCombo.getValue() == null) {
				final BlendComponent component = components.size() > i ? components.get(i) : null;
				lotCombo.setValue(getPrimaryLotOptions(appModel, component).getFallbackLot());
			}
		}
	}

	/**
	 * Options come from all known lots, the component (null for the profile-less combo) and
	 * whether replacement is on.
	 */
	private PrimaryLotOptions getPrimaryLotOptions(final AppModel appModel, final BlendComponent component) {
		return PrimaryLotOptions.of(appModel.getData().getLots(), component, isLotReplacementEnabled(appModel));
	}

	/**
	 * False before `init`, when there is no app model.
	 */
	private static boolean isLotReplacementEnabled(final AppModel appModel) {
		return appModel != null && PrimaryLotOptions.isReplacementEnabled(appModel.getPreferences().isAutomaticallyReplaceLotEnabled(), appModel.getSelectedMachine());
	}

	/**
	 * Returns the component lots that are replacement candidates.
	 */
	private List<Lot> getComponentLots(final AppModel appModel, final BlendComponent component) {
		// Only lots that `PrimaryLotOptions` accepts as replacement candidates remain.
		final List<Lot> componentLots = PrimaryLotOptions.getComponentLots(appModel.getData().getLots(), component);
		componentLots.removeIf(lot -> !PrimaryLotOptions.isReplacementCandidate(lot));
		return componentLots;
	}

	/**
	 * Gets the available replacement lots for a given component, excluding already selected lots.
	 */
	private List<Lot> getAvailableReplacementLots(final int componentIndex, final AppModel appModel) {
		final List<Lot> availableLots = new ArrayList<>();
		if (componentIndex >= this.components.size()) {
			return availableLots;
		}

		final BlendComponent component = this.components.get(componentIndex);
		final List<Lot> componentLots = getComponentLots(appModel, component);
		final List<Lot> alreadySelected = new ArrayList<>();

		// Get the primary lot combo and its selected lot
		final ComboBox<Lot> primaryLotCombo = componentIndex < this.lotCombos.size() ? this.lotCombos.get(componentIndex) : null;
		if (primaryLotCombo != null) {
			final Lot primaryLot = primaryLotCombo.getValue();
			if (primaryLot != null) {
				alreadySelected.add(primaryLot);
			}
		}

		// Add all currently selected replacement lots (from all replacement combos in this chain)
		final List<ComboBox<Lot>> existingReplacements = this.replacementLotCombos.get(primaryLotCombo);
		if (existingReplacements != null) {
			for (final ComboBox<Lot> rc : existingReplacements) {
				if (rc.getValue() != null) {
					alreadySelected.add(rc.getValue());
				}
			}
		}

		// Filter out already selected lots
		for (final Lot lot : componentLots) {
			if (!alreadySelected.contains(lot)) {
				availableLots.add(lot);
			}
		}

		return availableLots;
	}

	/**
	 * Updates replacement lot combos for all primary combos.
	 */
	private void updateAllReplacementLots() {
		for (int i = 0; i < this.lotCombos.size(); i++) {
			updateReplacementLots(this.lotCombos.get(i), i);
		}
	}

	/**
	 * Updates or creates replacement lot combos based on current weight requirements.
	 */
	private void updateReplacementLots(final ComboBox<Lot> primaryLotCombo, final int componentIndex) {
		// Nested calls from listeners fired by the combo changes below end here; the outermost
		// call finishes the chain.
		if (this.updatingReplacementLots) {
			return; // Prevent recursive updates
		}
		this.updatingReplacementLots = true;

		try {
			if (!isLotReplacementEnabled(this.appModel)) {
				clearReplacementLots(primaryLotCombo);
				return;
			}
			final BlendComponent component = componentIndex < this.components.size() ? this.components.get(componentIndex) : null;
			if (component == null || !PrimaryLotOptions.acceptsReplacements(primaryLotCombo.getValue())) {
				clearReplacementLots(primaryLotCombo);
				return;
			}

			// Check if primary lot weight is sufficient
			if (isPrimaryWeightValid(componentIndex)) {
				clearReplacementLots(primaryLotCombo);
			} else {
				// Need replacement lots - keep adding until we have enough
				ensureReplacementLotsUntilCovered(primaryLotCombo, componentIndex);
			}
		} finally {
			// The `finally` resets the guard on every exit, including the early returns.
			this.updatingReplacementLots = false;
		}
	}

	/**
	 * Ensures replacement lot combos exist until the total selected weight is sufficient.
	 */
	private void ensureReplacementLotsUntilCovered(final ComboBox<Lot> primaryLotCombo, final int componentIndex) {
		// Keep adding replacement lots while we're still short
		while (!isRemainingWeightValid(componentIndex)) {
			final List<Lot> availableLots = getAvailableReplacementLots(componentIndex, this.appModel);
			if (availableLots.isEmpty()) {
				// No more lots available
				break;
			}
			// Create a new replacement combo
			createReplacementLotCombo(primaryLotCombo, componentIndex, availableLots);
		}

		// Ensure the latest rendered replacement lot is still needed.
		List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
		while (replacementCombos != null && !replacementCombos.isEmpty()) {
			final ComboBox<Lot> lastReplacementCombo = replacementCombos.get(replacementCombos.size() - 1);
			final Lot lastReplacementLot = lastReplacementCombo.getValue();
			// A last row with no lot contributes nothing and is dropped.
			if (lastReplacementLot == null) {
				removeLastReplacementLotCombo(primaryLotCombo);
				replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
				continue;
			}

			// Example: target 6 kg, primary 4, replacements 3 then 8. Without the 8 the chain
			// holds 7 ≥ 6, so it goes; without the 3 it holds 4 < 6, so trimming stops.
			final double targetWeight = getTargetWeight(componentIndex);
			final double availableWeight = getSelectedLotsWeight(componentIndex) - lotWeightOrZero(lastReplacementLot);
			// With a target of 0 or less nothing is trimmed by this rule.
			if (targetWeight > 0 && availableWeight >= targetWeight) {
				removeLastReplacementLotCombo(primaryLotCombo);
				replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
			} else {
				break;
			}
		}

		// Update available options in all replacement combos
		refreshReplacementComboItems(primaryLotCombo, componentIndex);
		bumpReplacementState();
	}

	/**
	 * True when there is nothing to cover: no combo at this index, no lot, a target of 0 or less,
	 * or a primary lot weight (in the panel unit) at least equal to the target.
	 */
	private boolean isPrimaryWeightValid(final int componentIndex) {
		if (componentIndex >= this.lotCombos.size()) {
			return true;
		}
		final ComboBox<Lot> primaryLotCombo = this.lotCombos.get(componentIndex);
		final Lot primaryLot = primaryLotCombo.getValue();
		if (primaryLot == null) {
			return true;
		}

		final double targetWeight = getTargetWeight(componentIndex);
		if (targetWeight <= 0) {
			return true;
		}

		final double primaryLotWeight = lotWeightOrZero(primaryLot);
		return primaryLotWeight >= targetWeight;
	}

	/**
	 * With several combos the target is the component's weight field; with one combo it is the
	 * start weight. A missing field or empty value yields 0.
	 */
	private double getTargetWeight(final int componentIndex) {
		if (this.lotCombos.size() > 1) {
			final BlendComponent component = this.components.size() > componentIndex ? this.components.get(componentIndex) : null;
			final MeasureEditor weightField = this.weightFields.get(component);
			return weightField != null && weightField.getValue() != null ? weightField.getValue().doubleValue() : 0;
		}
		return this.totalWeightField.getValue() == null ? 0 : this.totalWeightField.getValue().doubleValue();
	}

	/**
	 * Primary plus replacement lot weights in the panel unit; empty combos add nothing.
	 */
	private double getSelectedLotsWeight(final int componentIndex) {
		if (componentIndex >= this.lotCombos.size()) {
			return 0;
		}
		final ComboBox<Lot> primaryLotCombo = this.lotCombos.get(componentIndex);
		final Lot primaryLot = primaryLotCombo.getValue();
		double availableWeight = 0;
		if (primaryLot != null) {
			availableWeight += lotWeightOrZero(primaryLot);
		}
		final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos != null) {
			for (final ComboBox<Lot> replacementCombo : replacementCombos) {
				final Lot replacementLot = replacementCombo.getValue();
				if (replacementLot != null) {
					availableWeight += lotWeightOrZero(replacementLot);
				}
			}
		}
		return availableWeight;
	}

	/**
	 * Gives each replacement combo the component's candidates minus the primary lot and the other
	 * replacements' current values. A current value is kept if still offered, else the first
	 * option, else none; earlier combos' new values already shape later combos' lists.
	 */
	private void refreshReplacementComboItems(final ComboBox<Lot> primaryLotCombo, final int componentIndex) {
		final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos == null) {
			return;
		}

		for (final ComboBox<Lot> replacementCombo : replacementCombos) {
			final Lot currentValue = replacementCombo.getValue();
			// A fresh list per combo, because lots are removed from it below.
			final List<Lot> options = new ArrayList<>(getComponentLots(this.appModel, this.components.get(componentIndex)));
			final Lot primaryLot = primaryLotCombo.getValue();
			options.remove(primaryLot);
			for (final ComboBox<Lot> otherCombo : replacementCombos) {
				if (otherCombo != replacementCombo) {
					options.remove(otherCombo.getValue());
				}
			}
			// Replacing the items can change the value, so the saved value is set back explicitly
			// afterwards.
			replacementCombo.setItems(FXCollections.observableArrayList(options));
			if (currentValue != null && options.contains(currentValue)) {
				replacementCombo.setValue(currentValue);
			} else if (!options.isEmpty()) {
				// This `setValue` fires the combo's listener, whose `updateReplacementLots` call
				// returns at once because the caller already holds the guard.
				replacementCombo.setValue(options.get(0));
			} else {
				replacementCombo.setValue(null);
			}
		}
	}

	/**
	 * Removes the chain's last row node and closes the gap in the grid; without a row box it falls
	 * back to the combo's own row.
	 */
	private void removeLastReplacementLotCombo(final ComboBox<Lot> primaryLotCombo) {
		final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos == null || replacementCombos.isEmpty()) {
			return;
		}

		final ComboBox<Lot> replacementCombo = replacementCombos.remove(replacementCombos.size() - 1);
		final List<HBox> replacementRows = this.replacementLotRows.get(primaryLotCombo);
		final HBox replacementRow = replacementRows != null && !replacementRows.isEmpty() ? replacementRows.remove(replacementRows.size() - 1) : null;
		final int row = replacementRow != null ? getRow(replacementRow) : getRow(replacementCombo);
		if (replacementRow != null) {
			getChildren().remove(replacementRow);
		} else {
			getChildren().remove(replacementCombo);
		}
		shiftRowsUpFrom(row);
		bumpReplacementState();
	}

	/**
	 * Inserts a new replacement row directly under the primary and its existing replacements:
	 * primary at row 7 with two replacements puts the new one at row 10. Callers pass a non-empty
	 * lot list, since the first entry is preselected.
	 */
	private void createReplacementLotCombo(final ComboBox<Lot> primaryLotCombo, final int componentIndex, final List<Lot> availableLots) {
		final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.computeIfAbsent(primaryLotCombo, k -> new ArrayList<>());
		final List<HBox> rows = this.replacementLotRows.computeIfAbsent(primaryLotCombo, k -> new ArrayList<>());

		final int primaryRow = GridPane.getRowIndex(primaryLotCombo);
		final int primaryCol = GridPane.getColumnIndex(primaryLotCombo);
		// Insert at the next available row below the primary combo (and any existing replacements above)
		final int insertRow = primaryRow + replacementCombos.size() + 1;

		// Add a new row
		shiftRowsDownFrom(insertRow);

		// Create the replacement combo
		final ComboBox<Lot> replacementCombo = new ComboBoxHighlight<>();
		replacementCombo.setItems(FXCollections.observableArrayList(availableLots));
		replacementCombo.setMinWidth(100);
		replacementCombo.setMaxWidth(Double.MAX_VALUE);
		replacementCombo.setFocusTraversable(false);
		replacementCombo.setCellFactory(lv -> new ListCell<Lot>() {
			@Override
			protected void updateItem(final Lot item, final boolean empty) {
				super.updateItem(item, empty);
				getStyleClass().remove("combo-box--highlight");
				if (item != null) {
					String text = item.toString();
					if (item.getProject() != null) {
						text = item.getProject().getName() + " - " + text;
					}
					setText(text);
				} else {
					setText("");
				}
			}
		});
		replacementCombo.setValue(availableLots.get(0)); // Pre-select first available lot
		// A user change removes the same lot from the rest of this chain, refreshes layout, bumps
		// the counter and recomputes the chain; when the change comes from inside an update, the
		// recompute returns at once because of the guard.
		replacementCombo.valueProperty().addListener((ChangeListener<Lot>) (obs, oldv, newv) -> {
			if (newv != null) {
				// Remove this lot from primary and other combos to avoid duplicates
				removeLotFromOtherCombosInChain(newv, replacementCombo, primaryLotCombo);
			}
			validateRemainingWeights();
			bumpReplacementState();
			updateReplacementLots(primaryLotCombo, componentIndex);
		});
		replacementCombos.add(replacementCombo);

		final HBox replacementRow = createReplacementRow(replacementCombo);
		rows.add(replacementRow);

		// Add to panel, spanning the primary combo's columns if there are no component labels
		final int colspan = this.lotLabels.isEmpty() ? GridPane.getColumnSpan(primaryLotCombo).intValue() : 1;
		add(replacementRow, primaryCol, insertRow, colspan, 1);
	}

	/**
	 * Wraps the replacement combo after a muted arrow icon in a row box, with 8 px between them;
	 * the combo takes the spare width.
	 */
	private HBox createReplacementRow(final ComboBox<Lot> replacementCombo) {
		final Label replacementIconLabel = new Label(null, Icon.ARROW_RIGHT.load("icon--muted"));
		replacementIconLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		replacementCombo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(replacementCombo, Priority.ALWAYS);
		final HBox replacementRow = new HBox(8, replacementIconLabel, replacementCombo);
		replacementRow.setAlignment(Pos.CENTER_LEFT);
		return replacementRow;
	}

	/**
	 * Removes a lot from other combos in the same chain (primary and replacements).
	 */
	private void removeLotFromOtherCombosInChain(final Lot lot, final ComboBox<Lot> sourceCombo, final ComboBox<Lot> chainPrimaryCombo) {
		// Check primary combo
		if (chainPrimaryCombo != sourceCombo && lot.equals(chainPrimaryCombo.getValue())) {
			chainPrimaryCombo.setValue(null);
		}
		// Check other replacement combos in this chain
		final List<ComboBox<Lot>> chainCombos = this.replacementLotCombos.get(chainPrimaryCombo);
		if (chainCombos != null) {
			for (final ComboBox<Lot> otherCombo : chainCombos) {
				if (otherCombo != sourceCombo && lot.equals(otherCombo.getValue())) {
					otherCombo.setValue(null);
				}
			}
		}
	}

	/**
	 * Clears all replacement lot combos for a given primary combo.
	 */
	private void clearReplacementLots(final ComboBox<Lot> primaryLotCombo) {
		final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(primaryLotCombo);
		final List<HBox> replacementRows = this.replacementLotRows.get(primaryLotCombo);
		if ((replacementCombos == null || replacementCombos.isEmpty()) && (replacementRows == null || replacementRows.isEmpty())) {
			return;
		}

		// Remove replacement combos/rows and shift rows up
		final List<Integer> rowsToRemove = new ArrayList<>();
		if (replacementRows != null && !replacementRows.isEmpty()) {
			for (final HBox replacementRow : replacementRows) {
				// Row indexes are recorded before removal, since removing a node does not change
				// where the remaining nodes sit.
				rowsToRemove.add(getRow(replacementRow));
				getChildren().remove(replacementRow);
			}
			replacementRows.clear();
		} else if (replacementCombos != null) {
			for (final ComboBox<Lot> replacementCombo : replacementCombos) {
				rowsToRemove.add(getRow(replacementCombo));
				getChildren().remove(replacementCombo);
			}
		}
		if (replacementCombos != null) {
			replacementCombos.clear();
		}

		// Shift rows up from highest to lowest to avoid conflicts
		rowsToRemove.sort((a, b) -> Integer.compare(b, a));
		for (final Integer row : rowsToRemove) {
			shiftRowsUpFrom(row);
		}
		bumpReplacementState();
	}

	/**
	 * Any binding that lists the counter re-evaluates on each increment.
	 */
	private void bumpReplacementState() {
		this.replacementStateVersion.set(this.replacementStateVersion.get() + 1);
	}

	/**
	 * Gets the row index of a node in the GridPane.
	 */
	private int getRow(final Node node) {
		final Integer row = GridPane.getRowIndex(node);
		return row == null ? 0 : row.intValue();
	}

	/**
	 * Shifts all rows from the given row onwards down by one.
	 */
	private void shiftRowsDownFrom(final int row) {
		for (final Node child : new ArrayList<>(getChildren())) {
			final int childRow = getRow(child);
			if (childRow >= row) {
				GridPane.setRowIndex(child, childRow + 1);
			}
		}
		// Add a new row constraint
		final RowConstraints rc = new RowConstraints();
		rc.setFillHeight(false);
		if (getRowConstraints().size() >= row) {
			getRowConstraints().add(row, rc);
		} else {
			getRowConstraints().add(rc);
		}
	}

	/**
	 * Shifts all rows below the given row up by one.
	 */
	private void shiftRowsUpFrom(final int row) {
		for (final Node child : new ArrayList<>(getChildren())) {
			final int childRow = getRow(child);
			if (childRow > row) {
				GridPane.setRowIndex(child, childRow - 1);
			}
		}
		// Remove the row constraint
		if (row >= 0 && row < getRowConstraints().size()) {
			getRowConstraints().remove(row);
		}
	}

	/**
	 * Does not compute validity itself: in multi-component layouts it asks the percentage labels'
	 * parents to lay out again so CSS state is refreshed; with a single combo it does nothing.
	 */
	public void validateRemainingWeights() {
		for (int i = 0; i < this.lotCombos.size(); i++) {
			if (this.lotCombos.size() > 1) {
				final ComboBox<Lot> lotCombo = this.lotCombos.get(i);
				Label percentageLabel = percentageLabels.get(lotCombo);
				if (percentageLabel != null && percentageLabel.getParent() != null) {
					// trigger layout refresh of the parent node such that the CSS properties are updated
					percentageLabel.getParent().requestLayout();
				}
			}
		}
	}

	/**
	 * Swaps in fresh options for every primary combo. Without `assignFallback`, the previous value
	 * is set back after the reset; with it, a value no longer offered is replaced by the fallback
	 * and empty combos are filled afterwards.
	 */
	private void refreshPrimaryLotItems(final boolean assignFallback) {
		for (int i = 0; i < this.lotCombos.size(); i++) {
			final ComboBox<Lot> lotCombo = this.lotCombos.get(i);
			final Lot currentValue = lotCombo.getValue();
			final BlendComponent component = this.components.size() > i ? this.components.get(i) : null;
			final PrimaryLotOptions options = getPrimaryLotOptions(this.appModel, component);
			this.lotSearches.get(lotCombo).reset(options.getOrderedLots());
			if (!assignFallback) {
				lotCombo.setValue(currentValue);
			} else if (currentValue != null && options.getOrderedLots().contains(currentValue)) {
				lotCombo.setValue(currentValue);
			} else {
				lotCombo.setValue(options.getFallbackLot());
			}
		}
		if (assignFallback) {
			assignFallbackLotsToEmptyCombos(this.appModel);
		}
	}

	/**
	 * Re-applies lot options after the replacement setting or lot data changed; does nothing
	 * before `init`.
	 */
	public void refreshReplacementLots() {
		if (this.appModel == null) {
			return;
		}
		// Disabled: all chains are removed and primary values are restored as they were, with no
		// fallback applied.
		if (!isLotReplacementEnabled(this.appModel)) {
			for (final ComboBox<Lot> lotCombo : this.lotCombos) {
				clearReplacementLots(lotCombo);
			}
			refreshPrimaryLotItems(false);
			bumpReplacementState();
			validateRemainingWeights();
			return;
		}
		// Enabled: primaries get options and fallbacks first, then chains are rebuilt against the
		// new primaries.
		refreshPrimaryLotItems(true);
		bumpReplacementState();
		updateAllReplacementLots();
		validateRemainingWeights();
	}

	/**
	 * Whether the primary lot plus its replacements hold at least the target (component field for
	 * blends, start weight otherwise). An empty combo or empty target counts as valid; an index
	 * past the combos does not. Example: 3 kg plus 2 kg against 6 kg gives -1, so false.
	 */
	public boolean isRemainingWeightValid(final int index) {
		if (index >= this.lotCombos.size()) {
			return false;
		}
		ComboBox<Lot> lotCombo = this.lotCombos.get(index);
		Lot lot = lotCombo.getValue();
		if (lot == null) {
			return true; // Never set a warning when there is no lot selected
		}
		double availableWeight = lotWeightOrZero(lot);
		final List<ComboBox<Lot>> replacements = this.replacementLotCombos.get(lotCombo);
		if (replacements != null) {
			for (final ComboBox<Lot> replacementCombo : replacements) {
				final Lot replacementLot = replacementCombo.getValue();
				if (replacementLot != null) {
					availableWeight += lotWeightOrZero(replacementLot);
				}
			}
		}
		if (this.lotCombos.size() > 1) {
			final BlendComponent component = this.components.size() > index ? this.components.get(index) : null;
			final MeasureEditor weightField = this.weightFields.get(component);
			return weightField.getValue() == null || !(availableWeight - weightField.getValue().doubleValue() < 0);
		}
		return this.totalWeightField.getValue() == null || !(availableWeight - this.totalWeightField.getValue().doubleValue() < 0);

	}

	/**
	 * Lot weights are compared in the panel's current unit.
	 */
	private double lotWeightOrZero(final Lot lot) {
		return lotWeightOrZero(lot, getUnit());
	}

	/**
	 * A missing lot or weight counts as 0; without a unit the stored amount is used unconverted.
	 */
	private double lotWeightOrZero(final Lot lot, final Unit unit) {
		if (lot == null || lot.getWeight() == null) {
			return 0;
		}
		return unit == null ? lot.getWeight().getAmount() : lot.getWeight().toUnit(unit).getAmount();
	}

	/**
	 * Applies a scheduled roast: selects its profile, then its lots, then its weight, and finally
	 * splits the weight across components.
	 */
	public void setSelectedScheduled(final Scheduled scheduled, final AppModel appModel) {
		Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
		this.profileSelect.setValue(profile);

		// lot selection
		if ((!components.isEmpty() && components.size() != 1) || scheduled.getComponentLots().isEmpty()) {
			// assign component lots if associated by scheduled component lots
			int i = 0;
			for (ComboBox<Lot> lotCombo : lotCombos) {
				if (components.size() > i) {
					Lot scheduledComponentLot = null;
					BlendComponent component = components.get(i);
					for (final ComponentLot componentLot : scheduled.getComponentLots()) {
						// Matched by component ID; if several scheduled entries name the same
						// component, the last one wins, and components without an entry get an
						// empty combo.
						if (component.getId().equals(componentLot.getComponentId())) {
							scheduledComponentLot = appModel.getData().getLots().get(componentLot.getLotId());
						}
					}
					lotCombo.setValue(scheduledComponentLot);
				}
				i++;
			}
		} else {
			// for single-component profile, only one lot combo is displayed
			final ComponentLot componentLot = scheduled.getComponentLots().get(0);
			Lot scheduledComponentLot = appModel.getData().getLots().get(componentLot.getLotId());
			lotCombos.get(0).setValue(scheduledComponentLot);
		}

		// set the weight if given in scheduled entry, else leave to default
		if (scheduled.getWeight() != null) {
			// Converted to the preferred weight unit before being written, because the field holds
			// a bare number.
			final Measure measure = scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit());
			this.totalWeightField.setValue(measure.getAmount());
		}
		distributeWeightToComponents();
	}

	/**
	 * Creates a binding that becomes "true" if the roast preparation being entered is invalid and cannot be started.
	 *
	 * @param appModel
	 *            the current app model containing bean with references to user settings
	 * @return the binding
	 */
	public BooleanBinding createValidationBinding(final AppModel appModel) {
		ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null),
				lotCombos.stream().map(ComboBoxBase::valueProperty).toArray(Observable[]::new));
		ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null),
				weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));
		final ObservableBooleanValue anyInsufficientWeight = createInsufficientWeightBinding();
		// The replacement check is done at evaluation time, and the version counter is a
		// dependency so toggling chains re-evaluates it.
		final ObservableBooleanValue insufficientWeight = Bindings.createBooleanBinding(() -> isLotReplacementEnabled(appModel) && anyInsufficientWeight.get(), anyInsufficientWeight,
				this.replacementStateVersion);

		//@formatter:off
		return this.profileSelect.valueProperty().isNull()
				.or(Bindings.createBooleanBinding(() -> this.totalWeightField.getValue() == null || this.totalWeightField.getValue().doubleValue() < 0, this.totalWeightField.valueProperty()))
				.or(this.totalWeightInvalidBinding)
				.or(lotsMissing)
				.or(weightsMissing).or(insufficientWeight);

		//@formatter:on
	}

	/**
	 * True when any primary lot chain is short. It depends on the component weights, the start
	 * weight, the primary values and the version counter; replacement combo changes reach it
	 * through the counter their listeners bump.
	 */
	private ObservableBooleanValue createInsufficientWeightBinding() {
		final Stream<Observable> insufficientWeightDependencyStream = Stream.concat(Stream.concat(Stream.concat(this.weightFields.values().stream(), Stream.of(this.totalWeightField))
				.map(MeasureEditor::valueProperty), this.lotCombos.stream().map(ComboBoxBase::valueProperty)), Stream.of(this.replacementStateVersion));
		return Bindings.createBooleanBinding(() -> {
			for (int i = 0; i < this.lotCombos.size(); i++) {
				if (!isRemainingWeightValid(i)) {
					return true;
				}
			}
			return false;
		}, insufficientWeightDependencyStream.toArray(Observable[]::new));
	}

	/**
	 * Creates a binding containing the message why the roast preparation being entered cannot be started, or an empty
	 * string if it is valid.
	 *
	 * @return the binding
	 */
	public ObservableValue<? extends String> createValidationMessageBinding() {
		final ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null),
				lotCombos.stream().map(ComboBoxBase::valueProperty).toArray(Observable[]::new));
		final ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null),
				weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));
		final BooleanBinding totalWeightInvalidBinding2 = Bindings.createBooleanBinding(
				() -> this.totalWeightField.getValue() == null || this.totalWeightField.getValue().doubleValue() < 0, this.totalWeightField.valueProperty());
		final ObservableBooleanValue insufficientWeight = createInsufficientWeightBinding();
		final Collection<Observable> dependencies = new ArrayList<>();

		//@formatter:off
		dependencies.add(this.totalWeightInvalidBinding);
		dependencies.add(totalWeightInvalidBinding2);
		dependencies.add(this.profileSelect.valueProperty());
		dependencies.add(lotsMissing);
		dependencies.add(weightsMissing);
		dependencies.add(insufficientWeight);
		return Bindings.createStringBinding(() -> {
			// Reads the range binding held by the field at evaluation time, while the dependency
			// list holds the one captured at creation.
			if (this.totalWeightInvalidBinding.get()) {
				return Messages.m_("Start weight is larger than the machine's capacity!");
			//@formatter:on
			} else if (this.profileSelect.getValue() == null) {
				return Messages.m_("To start your roast, please select a profile");
			} else if (lotsMissing.get()) {
				return Messages.m_("To start your roast, please select a lot for every component");
			} else if (totalWeightInvalidBinding2.get() || weightsMissing.get()) {
				return Messages.m_("Start weight is invalid!");
			} else if (insufficientWeight.get()) {
				return Messages.m_("Insufficient weight for the next roast!");
			} else {
				return "";
			}
		}, dependencies.toArray(new Observable[0]));
	}

	/**
	 * @return the profileSelect
	 */
	public ComboBox<Profile> getProfileSelect() {
		return this.profileSelect;
	}

	/**
	 * @return the profileSearch
	 */
	public ComboBoxSearch<Profile> getProfileSearch() {
		return this.profileSearch;
	}

	/**
	 * @return the selected lots, with null entries for lot combos without selection
	 */
	public Lot[] getSelectedLots() {
		Lot[] lots = new Lot[lotCombos.size()];
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			lots[i] = lotCombo.getValue();
		}
		return lots;
	}

	/**
	 * Allocates the current start weight to the selected lots of all components, including replacement lots.
	 *
	 * @return the weight per selected lot
	 */
	public Map<Lot, Measure> getLotComponents() {
		// The start weight is handed to the allocation built from all chains.
		return getLotAllocation().allocate(this.totalWeightField.getMeasure());
	}

	/**
	 * Per component, the primary lot comes first and its replacements follow in row order,
	 * together with the component's weight and percentage; components with no selected lot are
	 * left out.
	 */
	public LotAllocation getLotAllocation() {
		LotAllocation lotAllocation = new LotAllocation();
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			final List<Lot> lots = new ArrayList<>();
			if (lotCombo.getValue() != null) {
				lots.add(lotCombo.getValue());
			}
			final List<ComboBox<Lot>> replacementCombos = this.replacementLotCombos.get(lotCombo);
			if (replacementCombos != null) {
				for (final ComboBox<Lot> replacementCombo : replacementCombos) {
					if (replacementCombo.getValue() != null) {
						lots.add(replacementCombo.getValue());
					}
				}
			}
			if (!lots.isEmpty()) {
				lotAllocation.addComponent(getComponentWeight(i), getRoastPercentage(i), lots);
			}
		}
		return lotAllocation;
	}

	/**
	 * With one combo the start weight is the component weight; otherwise the component's field, or
	 * null when there is none.
	 */
	private Measure getComponentWeight(final int componentIndex) {
		if (this.lotCombos.size() <= 1) {
			return this.totalWeightField.getMeasure();
		}
		final BlendComponent component = this.components.size() > componentIndex ? this.components.get(componentIndex) : null;
		final MeasureEditor weightField = this.weightFields.get(component);
		return weightField == null ? null : weightField.getMeasure();
	}

	/**
	 * Gets the measure editor for the start weight.
	 * 
	 * @return the measure editor containing the numeric and the unit of the start weight
	 */
	public MeasureEditor getStartWeightEditor() {
		return totalWeightField;
	}

	/**
	 * @return the currently set weight in the start weight field
	 */
	public Double getStartWeight() {
		return this.totalWeightField.getValue().doubleValue();
	}

	/**
	 * Sets the start weight.
	 * 
	 * @param startWeight
	 *            the start weight to set
	 */
	public void setStartWeight(Double startWeight) {
		this.totalWeightField.setValue(startWeight);
		distributeWeightToComponents();
	}

	/**
	 * @return the currently set unit of the weight
	 */
	public Unit getUnit() {
		return this.totalWeightField.getUnit();
	}

	/**
	 * Sets the unit of the weight fields. It does not convert the weight values, though.
	 * 
	 * @param weightUnit
	 *            the unit to set
	 */
	public void setUnit(final Unit weightUnit) {
		for (MeasureEditor weightField : weightFields.values()) {
			weightField.setUnit(weightUnit);
		}
		this.totalWeightField.setUnit(weightUnit);
	}

	/**
	 * Focus on the panel goes straight to the start weight field.
	 */
	public void requestFocus() {
		this.totalWeightField.requestFocus();
	}

	/**
	 * @return the userPanel
	 */
	public UserPanel getUserPanel() {
		return this.userPanel;
	}

	/**
	 * @return the autoStartSourceFactory
	 */
	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return autoStartSourceFactory;
	}

	public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
		return autoStartSourceFactory.get();
	}

	/**
	 * Replaces the property object itself; the highlight bindings built in `initialize` and `init`
	 * keep listening to the property they were given.
	 */
	public void setAutoStartSourceFactoryProperty(final SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty) {
		this.autoStartSourceFactory = autoStartSourceFactoryProperty;
	}
}
