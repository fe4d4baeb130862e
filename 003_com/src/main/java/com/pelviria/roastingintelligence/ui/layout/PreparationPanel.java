/*
 * Builds and manages a JavaFX grid for preparing a roast: a profile choice, a start weight, one
 * primary lot combo per blend component, and, for blends, per-component weight editors with
 * percentage labels. init rebuilds the lot rows from the model's selected profile, and the total
 * weight is split into component weights whenever it is committed. When automatic lot replacement
 * is on and a primary lot holds less than its target weight, extra replacement rows are inserted
 * under it until the chain covers the target, shifting the grid rows below. Each change to those
 * rows increments a version counter, so the highlight and validation bindings recompute even
 * though they cannot observe combos created later. getLotComponents then turns each chain into
 * per-lot weights.
 */
package com.pelviria.roastingintelligence.ui.layout;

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
import java.util.Vector;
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
import javafx.collections.transformation.FilteredList;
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
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.StringUtil;

/**
 * init keeps the first eight children and puts lot rows from grid row 6 downward, so the fixed
 * controls must come first in the child list.
 */
public class PreparationPanel extends GridPane implements Initializable {

	@FXML
	private ComboBoxHighlight<Profile> profileSelect;
	@FXML
	private MeasureEditor totalWeightField;
	@FXML
	private UserPanel userPanel;

	/**
	 * Created in initialize and attached to the profile combo.
	 */
	private ComboBoxSearch<Profile> profileSearch;

	/**
	 * Components of the selected profile in profile order; index i matches lotCombos index i, and
	 * stays empty for the single placeholder row shown without a profile.
	 */
	private final List<BlendComponent> components = new ArrayList<BlendComponent>();
	/**
	 * Filled only for profiles with more than one component, one badge per row.
	 */
	private final List<Label> lotLabels = new ArrayList<Label>();
	/**
	 * Primary lot combos, one per grid row; init always creates at least one.
	 */
	private final List<ComboBox<Lot>> lotCombos = new ArrayList<ComboBox<Lot>>();
	/**
	 * One LotSearch per primary combo, used to reset the combo's ordered items.
	 */
	private final Map<ComboBox<Lot>, LotSearch> lotSearches = new LinkedHashMap<ComboBox<Lot>, LotSearch>();
	/**
	 * Filled only for multi-component profiles, keyed by the row's primary combo.
	 */
	private final Map<ComboBox<Lot>, Label> percentageLabels = new HashMap<ComboBox<Lot>, Label>();
	/**
	 * Keyed by component in insertion order, so iterating values follows the components list;
	 * empty for single-origin profiles.
	 */
	private final Map<BlendComponent, MeasureEditor> weightFields = new LinkedHashMap<BlendComponent, MeasureEditor>();
	/**
	 * For each primary combo, its ordered chain of replacement combos, created on first use and
	 * emptied rather than removed.
	 */
	private final Map<ComboBox<Lot>, List<ComboBox<Lot>>> replacementLotCombos = new LinkedHashMap<ComboBox<Lot>, List<ComboBox<Lot>>>();
	/**
	 * The HBox rows holding the replacement combos, kept parallel to replacementLotCombos so the
	 * last row matches the last combo.
	 */
	private final Map<ComboBox<Lot>, List<HBox>> replacementLotRows = new LinkedHashMap<ComboBox<Lot>, List<HBox>>();
	/**
	 * A constant-false placeholder from initialize until init replaces it with the capacity check;
	 * lot highlight bindings pick up the instance current at init.
	 */
	private BooleanBinding totalWeightInvalidBinding;

	private AppModel appModel;

	/**
	 * Re-entrancy guard: setting combo values inside an update fires listeners that would call
	 * updateReplacementLots again.
	 */
	private boolean updatingReplacementLots = false;
	private final MeasureFormat measureFormat = MeasureFormat.getInstance();
	/**
	 * Formats component fractions as percentages, for example 0.33333 becomes 33.33%.
	 */
	private final NumberFormat percentageFormat;

	/**
	 * Incremented on each change to replacement rows; bindings list it as a dependency because the
	 * replacement combos themselves are created after the bindings.
	 */
	private final IntegerProperty replacementStateVersion = new SimpleIntegerProperty(0);

	/**
	 * When non-null, empty profile and lot combos are highlighted as warnings.
	 */
	private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<Class<? extends MeasurementSourceFactory>>();

	public PreparationPanel() {
		JavaFxUtil.loadComponent(this);
		// At most two fraction digits, so 0.125 shows as 12.5%.
		percentageFormat = NumberFormat.getPercentInstance();
		percentageFormat.setMaximumFractionDigits(2);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		TextField pComboEditor = profileSelect.getEditor();
		profileSearch = new ComboBoxSearch<>(profileSelect);
		profileSelect.highlightProperty().bind(Bindings.createObjectBinding(() -> {
			// Warns only while the popup is closed, so the highlight does not flicker while the
			// user is choosing.
			if (getAutoStartSourceFactory() != null && (profileSelect.valueProperty().get() == null || StringUtils.isBlank(pComboEditor.getText())) && !profileSelect.isShowing()) {
				return ComboBoxHighlight.Status.WARNING;
			}
			return ComboBoxHighlight.Status.NONE;
		}, autoStartSourceFactory, profileSelect.valueProperty(), pComboEditor.textProperty(), profileSelect.showingProperty()));
		// For single-origin rows the total is the target weight, so both the layout and the
		// replacement chains depend on it.
		totalWeightField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
			validateRemainingWeights();
			updateAllReplacementLots();
		});
		totalWeightField.getInput().focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			// Distributes only when focus leaves, so typing does not overwrite component weights
			// on every keystroke.
			if (!newValue) {
				distributeWeightToComponents();
			}
		});

		totalWeightField.setOnKeyReleased(event -> {
			if (KeyCode.ENTER.equals(event.getCode())) {
				distributeWeightToComponents();
			}
		});

		// Placeholder so bindings built before init have a valid dependency; it never reports
		// invalid.
		totalWeightInvalidBinding = Bindings.createBooleanBinding(() -> false, totalWeightField.getInput().textProperty());

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	/**
	 * Indexes beyond the component list fall back to one, meaning a full share.
	 */
	private BigDecimal getRoastPercentage(int index) {
		return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
	}

	/**
	 * Splits the total into component weights by percentage through MathUtil.distribute; nothing
	 * happens without a total or without component editors, as for single-origin profiles.
	 */
	private void distributeWeightToComponents() {
		if (totalWeightField.getValue() != null && !weightFields.isEmpty()) {
			totalWeightField.setDisable(true);

			BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
			// Fixes three decimals with banker's rounding, for example 12.3456 becomes 12.346.
			totalWeight = totalWeight.setScale(3, RoundingMode.HALF_EVEN);
			BigDecimal percentages[] = new BigDecimal[weightFields.size()];
			for (int i = 0; i < weightFields.size(); i++) {
				percentages[i] = getRoastPercentage(i);
			}
			Iterator<MeasureEditor> it = weightFields.values().iterator();

			// Each setValue fires that editor's listener, which rewrites the total from
			// calcTotalWeight and rechecks replacement lots for the row.
			BigDecimal weights[] = MathUtil.distribute(totalWeight, percentages);
			for (BigDecimal weight : weights) {
				it.next().setValue(weight.doubleValue());
			}

			totalWeightField.setDisable(false);
		}
	}

	/**
	 * Sums the component measures into the total field's unit, skipping empty editors; with all
	 * editors empty the result is zero.
	 */
	private Measure calcTotalWeight() {
		Measure totalWeight = new Measure(0, totalWeightField.getUnit());
		for (MeasureEditor weightField : weightFields.values()) {
			if (weightField.getMeasure() != null) {
				totalWeight = totalWeight.add(weightField.getMeasure());
			}
		}
		return totalWeight;
	}

	/**
	 * Labels show the 1-based row number, with the component name as tooltip only when the name is
	 * not blank.
	 */
	public void updateLotLabels(AppModel appModel) {
		for (int i = 0; i < lotLabels.size(); i++) {
			String text = null;
			if (components.size() > i) {
				BlendComponent component = components.get(i);
				text = Integer.toString(i + 1);
				Label label = lotLabels.get(i);
				label.setText(StringUtil.abbreviateString(text, 20));
				label.setTooltip(StringUtils.isNotBlank(component.getName()) ? new Tooltip(component.getName()) : null);

				JavaFxUtil.addStyleIfNotPresent(label.getStyleClass(), "tag");
				JavaFxUtil.addStyleIfNotPresent(label.getStyleClass(), "tag--badge");
			}
		}
	}

	/**
	 * Rebuilds the lot rows for the model's selected profile, so it must run before the lot,
	 * replacement and validation methods have rows to work on.
	 */
	public void init(final AppModel appModel) {
		this.appModel = appModel;
		// Bumped before the maps are cleared so bindings tied to the old rows see a change.
		bumpReplacementState();
		components.clear();
		lotLabels.clear();
		lotCombos.clear();
		lotSearches.clear();
		weightFields.clear();
		replacementLotCombos.clear();
		replacementLotRows.clear();

		// Invalid when the typed number is negative or above the machine maximum, for example 16
		// with a maximum of 15; with no maximum only negatives fail.
		totalWeightInvalidBinding = new NumberInputValidBinding(totalWeightField.getInput().textProperty(), v -> {
			double value = v.doubleValue();
			Double maximum = appModel.getMaxStartWeight();
			return value < 0 || (maximum != null && Double.compare(value, maximum) > 0);
		});
		Validators.setValidator(totalWeightField, appModel.getMaxStartWeight()).setStatusProvider(textField -> totalWeightInvalidBinding.get() ? Validators.Status.ERROR : Validators.Status.NONE, totalWeightInvalidBinding);
		totalWeightField.setMinWidth(90);
		totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());
		// The start weight spans every column, whatever the number of columns created below.
		GridPane.setColumnSpan(totalWeightField, Integer.MAX_VALUE);

		getColumnConstraints().clear();
		// Drops all dynamically added rows while keeping the first eight children, which therefore
		// must exist.
		getChildren().remove(8, getChildren().size());

		// The extra leading column holds the number badges and is only needed for blends.
		if (appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
			getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		}
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));

		int x = 0;
		int y = 6;
		int i = 0;
		boolean singleOrigin = true;
		// Null when no profile is selected, which leaves just the placeholder row.
		Iterator<BlendComponent> it = appModel.getSelectedProfile() != null ? appModel.getSelectedProfile().getComponents().iterator() : null;
		// At least one lot row is always created, even without a selected profile
		while (i++ == 0 || (it != null && it.hasNext())) {
			// A null component marks the placeholder row, used when there is no profile or the
			// profile has no components.
			final BlendComponent component = it != null && it.hasNext() ? it.next() : null;
			Label lotLabel = null;
			if (component != null) {
				components.add(component);
				// Single-component profiles keep singleOrigin true, so they get no badge, no
				// weight editor and no percentage; the total is their target.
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

			final ComboBoxHighlight<Lot> lotCombo = new ComboBoxHighlight<>();

			final TextField lotComboEditor = lotCombo.getEditor();
			// The row position captured here is reused by the highlight and listeners to find the
			// row's component and weight editor.
			final int index = lotCombos.size();
			lotCombo.highlightProperty().bind(Bindings.createObjectBinding(() -> {
				if (getAutoStartSourceFactory() != null && (lotCombo.valueProperty().get() == null || StringUtils.isBlank(lotComboEditor.getText())) && !lotCombo.isShowing()) {
					return ComboBoxHighlight.Status.WARNING;
				}
				// Outside the auto-start case the row warns when its lot chain holds less than its
				// target; the version dependency makes this recheck after replacement rows change.
				return isRemainingWeightValid(index) ? ComboBoxHighlight.Status.NONE : ComboBoxHighlight.Status.WARNING;
			}, autoStartSourceFactory, lotCombo.valueProperty(), lotComboEditor.textProperty(), lotCombo.showingProperty(), totalWeightInvalidBinding, replacementStateVersion));

			lotCombo.setMinWidth(100);
			lotCombo.setMaxWidth(Double.MAX_VALUE);
			lotCombo.setFocusTraversable(false);
			// Items exclude lots whose known weight is zero or less in the panel unit.
			lotCombo.setItems(createSelectableLots(appModel.getData().getLots().values()));
			lotSearches.put(lotCombo, new LotSearch(lotCombo));
			lotCombo.setCellFactory(new Callback<ListView<Lot>, ListCell<Lot>>() {

				@Override
				public ListCell<Lot> call(ListView<Lot> p) {
					return new ListCell<Lot>() {
						@Override
						protected void updateItem(Lot item, boolean empty) {
							super.updateItem(item, empty);
							// Cells are reused, so the highlight class is removed before it may be
							// added again.
							getStyleClass().remove("combo-box--highlight");
							if (item != null) {
								String text = item.toString();
								if (item.getProject() != null) {
									text = item.getProject().getName() + " - " + text;
								}
								setText(text);

								// Lots linked to this row's component are highlighted in the
								// drop-down.
								if (component != null && component.getLotIds().contains(item.getId())) {
									getStyleClass().add("combo-box--highlight");
								}
							} else {
								setText("");
							}
						}
					};
				}

			});
			// A lot may be the primary of only one row, so choosing it here clears any other
			// primary combo holding it.
			lotCombo.valueProperty().addListener((ChangeListener<Lot>) (observable, oldValue, newValue) -> {
				for (ComboBox<Lot> otherCombo : lotCombos) {
					if (otherCombo != lotCombo && newValue != null && newValue.equals(otherCombo.getValue())) {
						otherCombo.setValue(null);
					}
				}
				validateRemainingWeights();
				updateReplacementLots(lotCombo, index);
			});
			lotCombos.add(lotCombo);
			// Without a badge the combo spans the rest of the row; otherwise it takes one column
			// after the badge.
			add(lotCombo, x++, y, lotLabel != null ? 1 : Integer.MAX_VALUE, 1);
			if (lotLabel == null) {
				x++;
			}

			if (!singleOrigin) {
				final MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
				weightInput.setEditable(true);
				weightInput.setMinWidth(90);
				Validators.setValidator(weightInput, appModel.getMaxStartWeight());
				// Editing a component weight rewrites the total from the sum and rechecks this
				// row's replacement chain.
				weightInput.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
					totalWeightField.setMeasure(calcTotalWeight());
					validateRemainingWeights();
					updateReplacementLots(lotCombo, index);
				});
				weightFields.put(component, weightInput);
				add(weightInput, x++, y);
				final String percentage = percentageFormat.format(component.getPercentage());
				Label label = new Label(percentage);
				// Both limits set to the preferred-size constant make the label exactly as wide as
				// its text.
				label.setMinWidth(Double.NEGATIVE_INFINITY);
				label.setMaxWidth(Double.NEGATIVE_INFINITY);
				GridPane.setHalignment(label, HPos.RIGHT);
				percentageLabels.put(lotCombo, label);
				add(label, x++, y);
			}

			x = 0;
			y++;
		}

		getRowConstraints().clear();
		// y ends one past the last lot row, so every row from 0 gets a non-filling constraint; two
		// components give rows 6 and 7 and eight constraints.
		for (int j = 0; j < y; j++) {
			RowConstraints rc = new RowConstraints();
			rc.setFillHeight(false);
			getRowConstraints().add(rc);
		}

		updateLotLabels(appModel);
		// Fills the new component editors from any total already entered.
		distributeWeightToComponents();
		JavaFxUtil.setDefaultLineSpacing(this);
	}

	/**
	 * Reorders each row's lots with the component's own lots first, selects the lot id at the same
	 * index when it is still selectable, and otherwise falls back to the first candidate before
	 * rebuilding the row's replacement chain.
	 */
	public void resetLots(final AppModel appModel, Long[] selectedComponentLotIds) {
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			final BlendComponent component = components.size() > i ? components.get(i) : null;

			Vector<Lot> orderedLots = new Vector<Lot>();
			Collection<Lot> allAvailableLots = createSelectableLots(appModel.getData().getLots().values());
			if (component != null) {
				orderedLots.addAll(getComponentLots(appModel, component));
				// Appends every other selectable lot not already listed, keeping the component's
				// lots at the top.
				orderedLots.addAll(CollectionUtils.subtract(allAvailableLots, orderedLots));
			} else {
				orderedLots.addAll(allAvailableLots);
			}
			lotSearches.get(lotCombo).reset(orderedLots);

			// Ids are taken by row position; rows beyond the array get no requested lot.
			Long selectedComponentLotId = selectedComponentLotIds.length > i ? selectedComponentLotIds[i] : null;
			Lot selectedComponentLot = selectedComponentLotId != null ? appModel.getData().getLots().get(selectedComponentLotId) : null;
			if (selectedComponentLot != null && orderedLots.contains(selectedComponentLot)) {
				lotCombo.setValue(selectedComponentLot);
			} else {
				// For the placeholder row any selectable lot may be the fallback.
				List<Lot> fallbackCandidates = component != null ? getComponentLots(appModel, component) : new ArrayList<Lot>(orderedLots);
				lotCombo.setValue(pickPrimaryFallbackLot(fallbackCandidates, lotCombo));
			}

			clearReplacementLots(lotCombo);
			updateReplacementLots(lotCombo, i);
		}

		// A later row taking the same lot clears the earlier row through the duplicate listener,
		// so empty rows are filled again here.
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			if (lotCombo.getValue() == null) {
				BlendComponent component = components.size() > i ? components.get(i) : null;
				List<Lot> candidates = component != null ? getComponentLots(appModel, component) : new ArrayList<Lot>(lotCombo.getItems());
				lotCombo.setValue(pickPrimaryFallbackLot(candidates, lotCombo));
			}
		}
	}

	private FilteredList<Lot> createSelectableLots(Collection<Lot> lots) {
		// Wraps a fresh observable copy so each combo filters its own list.
		return new FilteredList<Lot>(FXCollections.observableArrayList(lots), this::isSelectableLot);
	}

	private boolean isSelectableLot(Lot lot) {
		// Lots with unknown weight stay selectable; a known weight must be above zero in the panel
		// unit, so an empty lot is hidden.
		return lot != null && (lot.getWeight() == null || lot.getWeight().toUnit(getUnit()).getAmount() > 0);
	}

	private List<Lot> getComponentLots(AppModel appModel, BlendComponent component) {
		List<Lot> componentLots = new ArrayList<Lot>();
		// Keeps the component's lot order and skips ids that are missing from the data or not
		// selectable.
		for (Long componentLotId : component.getLotIds()) {
			Lot componentLot = appModel.getData().getLots().get(componentLotId);
			if (isSelectableLot(componentLot)) {
				componentLots.add(componentLot);
			}
		}
		return componentLots;
	}

	private Lot pickPrimaryFallbackLot(List<Lot> candidates, ComboBox<Lot> targetCombo) {
		// Returns the first candidate, or null when there are none.
		if (candidates == null || candidates.isEmpty()) {
			return null;
		}
		return candidates.get(0);
	}

	// ============== Replacement Lot Logic ==============
	private List<Lot> getAvailableReplacementLots(int componentIndex, AppModel appModel) {
		// Candidates for a new replacement: the component's selectable lots minus the primary and
		// every lot already in the chain; empty for the placeholder row.
		List<Lot> availableLots = new ArrayList<Lot>();
		if (componentIndex >= components.size()) {
			return availableLots;
		}

		final BlendComponent component = components.get(componentIndex);
		List<Lot> componentLots = getComponentLots(appModel, component);

		// Exclude currently selected primary and all existing replacement lots
		List<Lot> alreadySelected = new ArrayList<Lot>();
		ComboBox<Lot> primaryLotCombo = componentIndex < lotCombos.size() ? lotCombos.get(componentIndex) : null;
		if (primaryLotCombo != null) {
			Lot primaryLot = primaryLotCombo.getValue();
			if (primaryLot != null) {
				alreadySelected.add(primaryLot);
			}
		}

		// Without a primary combo the lookup finds no chain and nothing more is excluded.
		List<ComboBox<Lot>> existingReplacements = replacementLotCombos.get(primaryLotCombo);
		if (existingReplacements != null) {
			for (ComboBox<Lot> rc : existingReplacements) {
				if (rc.getValue() != null) {
					alreadySelected.add(rc.getValue());
				}
			}
		}

		for (Lot lot : componentLots) {
			if (!alreadySelected.contains(lot)) {
				availableLots.add(lot);
			}
		}

		return availableLots;
	}

	private void updateAllReplacementLots() {
		// Runs after the total changes, since single-origin targets depend on it.
		for (int i = 0; i < lotCombos.size(); i++) {
			updateReplacementLots(lotCombos.get(i), i);
		}
	}

	/**
	 * Removes the chain when replacement is off, the row has no component or primary lot, or the
	 * primary alone covers the target; otherwise grows or trims the chain.
	 */
	private void updateReplacementLots(ComboBox<Lot> primaryLotCombo, int componentIndex) {
		if (updatingReplacementLots) {
			return;
		}

		updatingReplacementLots = true;
		try {
			if (appModel == null || !appModel.getPreferences().isAutomaticallyReplaceLotEnabled()) {
				clearReplacementLots(primaryLotCombo);
				return;
			}

			BlendComponent component = componentIndex < components.size() ? components.get(componentIndex) : null;
			if (component == null || primaryLotCombo.getValue() == null) {
				clearReplacementLots(primaryLotCombo);
				return;
			}

			if (isPrimaryWeightValid(componentIndex)) {
				clearReplacementLots(primaryLotCombo);
			} else {
				ensureReplacementLotsUntilCovered(primaryLotCombo, componentIndex);
			}
		} finally {
			// Reset in finally so an early return does not leave updates blocked.
			updatingReplacementLots = false;
		}
	}

	private void ensureReplacementLotsUntilCovered(ComboBox<Lot> primaryLotCombo, int componentIndex) {
		// Each new combo selects the first available lot, which is then excluded on the next pass,
		// so the list shrinks and the loop ends when the chain covers the target or lots run out.
		while (!isRemainingWeightValid(componentIndex)) {
			List<Lot> availableLots = getAvailableReplacementLots(componentIndex, appModel);
			if (availableLots.isEmpty()) {
				break;
			}

			createReplacementLotCombo(primaryLotCombo, componentIndex, availableLots);
		}

		// Trims from the end: primary 8 with replacements 15 and 10 against a target of 20 gives
		// 33, and without the last it is still 23, so the last is removed.
		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(primaryLotCombo);
		while (replacementCombos != null && !replacementCombos.isEmpty()) {
			ComboBox<Lot> lastReplacementCombo = replacementCombos.get(replacementCombos.size() - 1);
			Lot lastReplacementLot = lastReplacementCombo.getValue();
			if (lastReplacementLot == null) {
				// A trailing replacement without a selected lot is dropped.
				removeLastReplacementLotCombo(primaryLotCombo);
				replacementCombos = replacementLotCombos.get(primaryLotCombo);
				continue;
			}

			// A target of zero or less never removes a filled replacement.
			double targetWeight = getTargetWeight(componentIndex);
			double availableWeight = getSelectedLotsWeight(componentIndex) - lotWeightOrZero(lastReplacementLot);
			// If removing this replacement would still cover the target, it is redundant.
			if (targetWeight > 0 && availableWeight >= targetWeight) {
				removeLastReplacementLotCombo(primaryLotCombo);
				replacementCombos = replacementLotCombos.get(primaryLotCombo);
			} else {
				break;
			}
		}

		// Refreshes the remaining combos' choices so no lot appears twice in the chain, then
		// signals bindings.
		refreshReplacementComboItems(primaryLotCombo, componentIndex);
		bumpReplacementState();
	}

	/**
	 * Valid when the row or its primary lot is missing or the target is not positive; otherwise
	 * the primary must hold the whole target, so 12 against 15 is invalid.
	 */
	private boolean isPrimaryWeightValid(int componentIndex) {
		if (componentIndex >= lotCombos.size()) {
			return true;
		}

		ComboBox<Lot> primaryLotCombo = lotCombos.get(componentIndex);
		Lot primaryLot = primaryLotCombo.getValue();
		if (primaryLot == null) {
			return true;
		}

		double targetWeight = getTargetWeight(componentIndex);
		if (targetWeight <= 0.0) {
			return true;
		}

		double primaryLotWeight = lotWeightOrZero(primaryLot);
		return primaryLotWeight >= targetWeight;
	}

	private double getTargetWeight(int componentIndex) {
		// More than one primary row means a blend, whose target is the component editor; a single
		// row uses the total weight.
		if (lotCombos.size() > 1) {
			BlendComponent component = components.size() > componentIndex ? components.get(componentIndex) : null;
			MeasureEditor weightField = weightFields.get(component);
			return weightField != null && weightField.getValue() != null ? weightField.getValue().doubleValue() : 0.0;
		}
		return totalWeightField.getValue() == null ? 0.0 : totalWeightField.getValue().doubleValue();
	}

	/**
	 * Sums the primary and every filled replacement in the panel unit; missing weights count as
	 * zero.
	 */
	private double getSelectedLotsWeight(int componentIndex) {
		if (componentIndex >= lotCombos.size()) {
			return 0.0;
		}
		ComboBox<Lot> primaryLotCombo = lotCombos.get(componentIndex);
		Lot primaryLot = primaryLotCombo.getValue();
		double availableWeight = 0.0;

		if (primaryLot != null) {
			availableWeight += lotWeightOrZero(primaryLot);
		}

		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos != null) {
			for (ComboBox<Lot> replacementCombo : replacementCombos) {
				Lot replacementLot = replacementCombo.getValue();
				if (replacementLot != null) {
					availableWeight += lotWeightOrZero(replacementLot);
				}
			}
		}

		return availableWeight;
	}

	/**
	 * Each replacement gets the component lots except the primary and the other replacements,
	 * keeps its lot if still allowed, else takes the first option, else becomes empty.
	 */
	private void refreshReplacementComboItems(ComboBox<Lot> primaryLotCombo, int componentIndex) {
		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos == null) {
			return;
		}

		for (ComboBox<Lot> replacementCombo : replacementCombos) {
			Lot currentValue = replacementCombo.getValue();
			List<Lot> options = new ArrayList<Lot>(getComponentLots(appModel, components.get(componentIndex)));
			Lot primaryLot = primaryLotCombo.getValue();
			options.remove(primaryLot);
			for (ComboBox<Lot> otherCombo : replacementCombos) {
				if (otherCombo != replacementCombo) {
					options.remove(otherCombo.getValue());
				}
			}
			// Items are replaced before the value so the new value is one of the new choices.
			replacementCombo.setItems(createSelectableLots(options));
			if (currentValue != null && options.contains(currentValue)) {
				replacementCombo.setValue(currentValue);
			} else if (!options.isEmpty()) {
				replacementCombo.setValue(options.get(0));
			} else {
				replacementCombo.setValue(null);
			}
		}
	}

	/**
	 * Removes the last combo with its row, then closes the gap by shifting the rows below up.
	 */
	private void removeLastReplacementLotCombo(ComboBox<Lot> primaryLotCombo) {
		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(primaryLotCombo);
		if (replacementCombos == null || replacementCombos.isEmpty()) {
			return;
		}

		ComboBox<Lot> replacementCombo = replacementCombos.remove(replacementCombos.size() - 1);
		List<HBox> replacementRows = replacementLotRows.get(primaryLotCombo);
		HBox replacementRow = replacementRows != null && !replacementRows.isEmpty() ? replacementRows.remove(replacementRows.size() - 1) : null;

		// Falls back to the combo's own row if it was added without an HBox.
		int row = replacementRow != null ? getRow(replacementRow) : getRow(replacementCombo);
		if (replacementRow != null) {
			getChildren().remove(replacementRow);
		} else {
			getChildren().remove(replacementCombo);
		}
		shiftRowsUpFrom(row);
		bumpReplacementState();
	}

	private void createReplacementLotCombo(ComboBox<Lot> primaryLotCombo, int componentIndex, List<Lot> availableLots) {
		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.computeIfAbsent(primaryLotCombo, k -> new ArrayList<ComboBox<Lot>>());
		List<HBox> rows = replacementLotRows.computeIfAbsent(primaryLotCombo, k -> new ArrayList<HBox>());

		// Primary combos always get a grid position from add in init.
		int primaryRow = GridPane.getRowIndex(primaryLotCombo);
		int primaryCol = GridPane.getColumnIndex(primaryLotCombo);

		// Insert after the primary and all existing replacement rows
		int insertRow = primaryRow + replacementCombos.size() + 1;

		// Shift rows down to make room
		shiftRowsDownFrom(insertRow);

		final ComboBoxHighlight<Lot> replacementCombo = new ComboBoxHighlight<>();
		replacementCombo.setItems(createSelectableLots(availableLots));
		replacementCombo.setMinWidth(100);
		replacementCombo.setMaxWidth(Double.MAX_VALUE);
		replacementCombo.setFocusTraversable(false);
		replacementCombo.setCellFactory(new Callback<ListView<Lot>, ListCell<Lot>>() {
			@Override
			public ListCell<Lot> call(ListView<Lot> p) {
				return new ListCell<Lot>() {
					@Override
					protected void updateItem(Lot item, boolean empty) {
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
				};
			}
		});
		// Set before the listener is attached so the initial choice does not trigger a chain
		// update; callers pass a non-empty list.
		replacementCombo.setValue(availableLots.get(0));

		// User changes clear the same lot elsewhere in the chain, then relayout, signal bindings
		// and regrow or trim the chain.
		replacementCombo.valueProperty().addListener((ChangeListener<Lot>) (observable, oldValue, newValue) -> {
			if (newValue != null) {
				// Remove from primary and other replacement combos in the same chain
				removeLotFromOtherCombosInChain(newValue, replacementCombo, primaryLotCombo);
			}
			validateRemainingWeights();
			bumpReplacementState();
			updateReplacementLots(primaryLotCombo, componentIndex);
		});

		replacementCombos.add(replacementCombo);

		HBox replacementRow = createReplacementRow(replacementCombo);
		rows.add(replacementRow);

		// With badges the row takes one column under the primary; without them it takes the
		// primary's full span.
		int colspan = lotLabels.isEmpty() ? GridPane.getColumnSpan(primaryLotCombo) : 1;
		add(replacementRow, primaryCol, insertRow, colspan, 1);
	}

	private HBox createReplacementRow(ComboBox<Lot> replacementCombo) {
		Label replacementIconLabel = new Label(null, Icon.ARROW_RIGHT.load("icon--muted"));
		replacementIconLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

		replacementCombo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(replacementCombo, Priority.ALWAYS);

		// Arrow icon and combo with 8 pixels between them, the combo growing to fill the cell.
		HBox replacementRow = new HBox(8, replacementIconLabel, replacementCombo);
		replacementRow.setAlignment(Pos.CENTER_LEFT);

		return replacementRow;
	}

	/**
	 * Removes the given lot from all other combos in the same replacement chain (primary + other replacements)
	 */
	private void removeLotFromOtherCombosInChain(Lot lot, ComboBox<Lot> sourceCombo, ComboBox<Lot> chainPrimaryCombo) {
		// Check primary in this chain
		if (chainPrimaryCombo != sourceCombo && lot.equals(chainPrimaryCombo.getValue())) {
			// Clearing the primary fires its listener, which, when no update is already running,
			// removes the whole chain because the primary is now empty.
			chainPrimaryCombo.setValue(null);
		}
		// Check all replacements in this chain
		List<ComboBox<Lot>> chainCombos = replacementLotCombos.get(chainPrimaryCombo);
		if (chainCombos != null) {
			for (ComboBox<Lot> otherCombo : chainCombos) {
				if (otherCombo != sourceCombo && lot.equals(otherCombo.getValue())) {
					otherCombo.setValue(null);
				}
			}
		}
	}

	private void clearReplacementLots(ComboBox<Lot> primaryLotCombo) {
		List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(primaryLotCombo);
		List<HBox> replacementRows = replacementLotRows.get(primaryLotCombo);
		// Nothing to do when the primary has no chain.
		if ((replacementCombos == null || replacementCombos.isEmpty()) && (replacementRows == null || replacementRows.isEmpty())) {
			return;
		}

		// Collect rows to remove and remove nodes
		List<Integer> rowsToRemove = new ArrayList<Integer>();
		// Rows are removed by their HBox when present; bare combos are removed only when no HBox
		// rows are recorded.
		if (replacementRows != null && !replacementRows.isEmpty()) {
			for (HBox replacementRow : replacementRows) {
				rowsToRemove.add(getRow(replacementRow));
				getChildren().remove(replacementRow);
			}
			replacementRows.clear();
		} else if (replacementCombos != null) {
			for (ComboBox<Lot> replacementCombo : replacementCombos) {
				rowsToRemove.add(getRow(replacementCombo));
				getChildren().remove(replacementCombo);
			}
		}
		if (replacementCombos != null) {
			replacementCombos.clear();
		}

		// Sort descending so we remove from bottom to top
		rowsToRemove.sort((a, b) -> Integer.compare(b, a));
		for (Integer row : rowsToRemove) {
			shiftRowsUpFrom(row);
		}
		bumpReplacementState();
	}

	private void bumpReplacementState() {
		replacementStateVersion.set(replacementStateVersion.get() + 1);
	}

	/**
	 * Nodes without a row index count as row 0, the GridPane default.
	 */
	private int getRow(Node node) {
		Integer row = GridPane.getRowIndex(node);
		return row == null ? 0 : row;
	}

	/**
	 * Shift all nodes at or below the given row down by 1, and add a new row constraint
	 */
	private void shiftRowsDownFrom(int row) {
		// Iterates over a copy of the child list taken before any row index changes.
		for (Node child : new ArrayList<Node>(getChildren())) {
			int childRow = getRow(child);
			if (childRow >= row) {
				GridPane.setRowIndex(child, childRow + 1);
			}
		}
		RowConstraints rc = new RowConstraints();
		rc.setFillHeight(false);
		// Inserts the new constraint at the given row when the list reaches it, otherwise appends.
		if (getRowConstraints().size() >= row) {
			getRowConstraints().add(row, rc);
		} else {
			getRowConstraints().add(rc);
		}
	}

	/**
	 * Shift all nodes after the given row up by 1, and remove a row constraint
	 */
	private void shiftRowsUpFrom(int row) {
		for (Node child : new ArrayList<Node>(getChildren())) {
			int childRow = getRow(child);
			if (childRow > row) {
				GridPane.setRowIndex(child, childRow - 1);
			}
		}
		// Rows outside the constraint list leave constraints untouched.
		if (row >= 0 && row < getRowConstraints().size()) {
			getRowConstraints().remove(row);
		}
	}

	// ============== End Replacement Lot Logic ==============

	public void validateRemainingWeights() {
		// Only requests a new layout around each percentage label for blends; the validity itself
		// is computed by the bindings.
		for (int i = 0; i < lotCombos.size(); i++) {
			if (lotCombos.size() > 1) {
				ComboBox<Lot> lotCombo = lotCombos.get(i);
				Label percentageLabel = percentageLabels.get(lotCombo);
				if (percentageLabel != null && percentageLabel.getParent() != null) {
					percentageLabel.getParent().requestLayout();
				}
			}
		}
	}

	private void refreshPrimaryLotItems() {
		// Same ordering as resetLots, but a row keeps its current lot while that lot is still
		// listed.
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot currentValue = lotCombo.getValue();
			BlendComponent component = components.size() > i ? components.get(i) : null;

			Vector<Lot> orderedLots = new Vector<Lot>();
			Collection<Lot> allAvailableLots = createSelectableLots(appModel.getData().getLots().values());
			if (component != null) {
				orderedLots.addAll(getComponentLots(appModel, component));
				orderedLots.addAll(CollectionUtils.subtract(allAvailableLots, orderedLots));
			} else {
				orderedLots.addAll(allAvailableLots);
			}
			lotSearches.get(lotCombo).reset(orderedLots);

			List<Lot> fallbackCandidates = component != null ? getComponentLots(appModel, component) : new ArrayList<Lot>(orderedLots);
			// A lot no longer listed is replaced by the fallback; an empty row stays empty when
			// there are no candidates.
			if (currentValue != null) {
				lotCombo.setValue(orderedLots.contains(currentValue) ? currentValue : pickPrimaryFallbackLot(fallbackCandidates, lotCombo));
			} else if (!fallbackCandidates.isEmpty()) {
				lotCombo.setValue(pickPrimaryFallbackLot(fallbackCandidates, lotCombo));
			}
		}

		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			if (lotCombo.getValue() == null) {
				BlendComponent component = components.size() > i ? components.get(i) : null;
				List<Lot> candidates = component != null ? getComponentLots(appModel, component) : new ArrayList<Lot>(lotCombo.getItems());
				lotCombo.setValue(pickPrimaryFallbackLot(candidates, lotCombo));
			}
		}
	}

	/**
	 * With replacement off every chain is removed; otherwise primary items are refreshed before
	 * chains are rebuilt against the new weights.
	 */
	public void refreshReplacementLots() {
		if (appModel == null) {
			return;
		}
		if (!appModel.getPreferences().isAutomaticallyReplaceLotEnabled()) {
			for (ComboBox<Lot> lotCombo : lotCombos) {
				clearReplacementLots(lotCombo);
			}
			bumpReplacementState();
			validateRemainingWeights();
			return;
		}

		refreshPrimaryLotItems();
		bumpReplacementState();
		updateAllReplacementLots();
		validateRemainingWeights();
	}

	/**
	 * Insufficient weight is reported only while automatic lot replacement is enabled.
	 */
	private boolean isInsufficientWeightValidationEnabled() {
		return appModel != null && appModel.getPreferences().isAutomaticallyReplaceLotEnabled();
	}

	/**
	 * Out-of-range rows are invalid and empty rows valid; otherwise the primary plus its
	 * replacements must reach the target, so 10 plus 6 against 15 passes and an empty target
	 * always passes.
	 */
	public boolean isRemainingWeightValid(int index) {
		if (index >= lotCombos.size()) {
			return false;
		}
		ComboBox<Lot> lotCombo = lotCombos.get(index);
		Lot lot = lotCombo.getValue();
		if (lot == null) {
			return true;
		}

		double availableWeight = lotWeightOrZero(lot);

		List<ComboBox<Lot>> replacements = replacementLotCombos.get(lotCombo);
		if (replacements != null) {
			for (ComboBox<Lot> replacementCombo : replacements) {
				Lot replacementLot = replacementCombo.getValue();
				if (replacementLot != null) {
					availableWeight += lotWeightOrZero(replacementLot);
				}
			}
		}

		// A blend compares against the row's component editor, a single row against the total.
		if (lotCombos.size() > 1) {
			BlendComponent component = components.size() > index ? components.get(index) : null;
			MeasureEditor weightField = weightFields.get(component);
			return weightField.getValue() == null || availableWeight - weightField.getValue().doubleValue() >= 0;
		} else {
			return totalWeightField.getValue() == null || availableWeight - totalWeightField.getValue().doubleValue() >= 0;
		}
	}

	private double lotWeightOrZero(Lot lot) {
		// Converts into the panel's current unit.
		return lotWeightOrZero(lot, getUnit());
	}

	private double lotWeightOrZero(Lot lot, Unit unit) {
		// Missing lot or weight counts as zero; without a unit the stored amount is used as is.
		return lot == null || lot.getWeight() == null ? 0.0 : unit == null ? lot.getWeight().getAmount() : lot.getWeight().toUnit(unit).getAmount();
	}

	public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
		// Sets the scheduled profile; lot rows are filled from the components built by the last
		// init.
		Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
		profileSelect.setValue(profile);

		// Blends, or schedules without lots, match lots by component id, with the last matching
		// entry winning and unmatched rows cleared; otherwise the first scheduled lot goes to the
		// first row.
		if ((!components.isEmpty() && components.size() != 1) || scheduled.getComponentLots().isEmpty()) {
			int i = 0;
			for (ComboBox<Lot> lotCombo : lotCombos) {
				if (components.size() > i) {
					Lot scheduledComponentLot = null;
					BlendComponent component = components.get(i);
					for (final ComponentLot componentLot : scheduled.getComponentLots()) {
						if (component.getId().equals(componentLot.getComponentId())) {
							scheduledComponentLot = appModel.getData().getLots().get(componentLot.getLotId());
						}
					}
					lotCombo.setValue(scheduledComponentLot);
				}
				i++;
			}
		} else {
			ComponentLot componentLot = scheduled.getComponentLots().get(0);
			Lot scheduledComponentLot = appModel.getData().getLots().get(componentLot.getLotId());
			lotCombos.get(0).setValue(scheduledComponentLot);
		}

		if (scheduled.getWeight() != null) {
			// Converted into the preference weight unit before it is shown.
			totalWeightField.setValue(scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
		}
		// Splits the new total across component editors when there are any.
		distributeWeightToComponents();
	}

	/**
	 * Checks if the user has input valid data
	 * 
	 * @return BooleanBinding(false if valid)
	 */
	public BooleanBinding createValidationBinding(final AppModel appModel) {
		// Only primary combos are checked, using the rows present when this method is called.
		final ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null), lotCombos.stream().map(ComboBoxBase<Lot>::valueProperty).toArray(Observable[]::new));
		final ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null), weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));
		final ObservableBooleanValue insufficientWeight = createInsufficientWeightBinding();
		// True means not ready: no profile, an empty or negative total, a total above capacity, a
		// missing lot, a missing component weight or insufficient lot weight.
		return profileSelect.valueProperty().isNull().or(Bindings.createBooleanBinding(() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0d, totalWeightField.valueProperty())).or(totalWeightInvalidBinding).or(lotsMissing).or(weightsMissing).or(insufficientWeight);
	}

	private ObservableBooleanValue createInsufficientWeightBinding() {
		// Replacement combos are not listed directly; their changes reach this binding through the
		// version counter.
		Stream<Observable> insufficientWeightDependencyStream = Stream.concat(
			Stream.concat(Stream.concat(weightFields.values().stream(), Stream.of(totalWeightField)).map(MeasureEditor::valueProperty), lotCombos.stream().map(ComboBoxBase<Lot>::valueProperty)),
			Stream.of(replacementStateVersion)
		);
		return Bindings.createBooleanBinding(() -> {
			if (!isInsufficientWeightValidationEnabled()) {
				return false;
			}
			// Any row whose lot chain falls short of its target makes the whole binding true.
			for (int i = 0; i < lotCombos.size(); i++) {
				if (!isRemainingWeightValid(i)) {
					return true;
				}
			}
			return false;
		}, insufficientWeightDependencyStream.toArray(Observable[]::new));
	}

	/**
	 * 
	 * @return String validation message. Will be "" if valid.
	 */
	public ObservableValue<? extends String> createValidationMessageBinding() {
		// Dependencies capture the rows present at call time, so this is meaningful only after
		// init has built them.
		final ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null), lotCombos.stream().map(ComboBoxBase<Lot>::valueProperty).toArray(Observable[]::new));
		final ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null), weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));
		// Separate from the capacity binding: true when the total is empty or negative.
		BooleanBinding totalWeightInvalidBinding2 = Bindings.createBooleanBinding(() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0d, totalWeightField.valueProperty());
		final ObservableBooleanValue insufficientWeight = createInsufficientWeightBinding();

		Collection<Observable> dependencies = new ArrayList<Observable>();
		dependencies.add(totalWeightInvalidBinding);
		dependencies.add(totalWeightInvalidBinding2);
		dependencies.add(profileSelect.valueProperty());
		dependencies.add(lotsMissing);
		dependencies.add(weightsMissing);
		dependencies.add(insufficientWeight);

		// Checks run in a fixed priority, so a total above capacity is reported even when no
		// profile is chosen.
		return Bindings.createStringBinding(() -> {
			if (totalWeightInvalidBinding.get()) {
				return Messages.m_("Start weight is larger than the machine's capacity!");
			}
			if (profileSelect.getValue() == null) {
				return Messages.m_("To start your roast, please select a profile");
			}
			if (lotsMissing.get()) {
				return Messages.m_("To start your roast, please select a lot for every component");
			}
			if (totalWeightInvalidBinding2.get() || weightsMissing.get()) {
				return Messages.m_("Start weight is invalid!");
			}
			if (insufficientWeight.get()) {
				return Messages.m_("Insufficient weight for the next roast!");
			}
			return "";
		}, dependencies.toArray(new Observable[0]));
	}

	public ComboBox<Profile> getProfileSelect() {
		return profileSelect;
	}

	public ComboBoxSearch<Profile> getProfileSearch() {
		return profileSearch;
	}

	public Lot[] getSelectedLots() {
		// Primary lots only, in row order; empty rows give null entries.
		Lot[] lots = new Lot[lotCombos.size()];
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			lots[i] = lotCombo.getValue();
		}
		return lots;
	}

	/**
	 * The first entry for a lot is stored as given, even null; later measures are added only when
	 * both the stored and new measure are present.
	 */
	private void accumulateLotMeasure(Map<Lot, Measure> lotComponents, Lot lot, Measure measure) {
		if (!lotComponents.containsKey(lot)) {
			lotComponents.put(lot, measure);
		} else if (measure != null) {
			Measure existing = lotComponents.get(lot);
			if (existing != null) {
				lotComponents.put(lot, existing.add(measure));
			}
		}
	}

	/**
	 * Assigns each row's target greedily, the primary taking as much as it holds and replacements
	 * the rest in chain order; target 20 with primary 8 and a 15 replacement gives 8 and 12.
	 */
	public Map<Lot, Measure> getLotComponents() {
		LinkedHashMap<Lot, Measure> lotComponents = new LinkedHashMap<Lot, Measure>();
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot primaryLot = lotCombo.getValue();
			MeasureEditor weightField;

			if (lotCombos.size() > 1) {
				BlendComponent component = components.get(i);
				weightField = weightFields.get(component);
			} else {
				weightField = totalWeightField;
			}

			// Without a target every selected lot is recorded with a null measure.
			Measure targetMeasure = weightField == null ? null : weightField.getMeasure();
			double remainingWeight = 0.0;
			Unit weightUnit = null;
			if (targetMeasure != null) {
				// Negative targets are clamped to zero, and amounts use the target's unit.
				remainingWeight = Math.max(0.0, targetMeasure.getAmount());
				weightUnit = targetMeasure.getUnit();
			}

			if (primaryLot != null) {
				if (targetMeasure == null) {
					accumulateLotMeasure(lotComponents, primaryLot, null);
				} else {
					double primaryAvailableWeight = lotWeightOrZero(primaryLot, weightUnit);
					double primaryAssignedWeight = Math.min(primaryAvailableWeight, remainingWeight);
					accumulateLotMeasure(lotComponents, primaryLot, new Measure(primaryAssignedWeight, weightUnit));
					remainingWeight = Math.max(0.0, remainingWeight - primaryAssignedWeight);
				}
			}

			List<ComboBox<Lot>> replacementCombos = replacementLotCombos.get(lotCombo);
			if (replacementCombos != null) {
				for (ComboBox<Lot> replacementCombo : replacementCombos) {
					Lot replacementLot = replacementCombo.getValue();
					if (replacementLot != null) {
						if (targetMeasure == null) {
							accumulateLotMeasure(lotComponents, replacementLot, null);
						} else {
							double replacementAvailableWeight = lotWeightOrZero(replacementLot, weightUnit);
							double replacementAssignedWeight = Math.min(replacementAvailableWeight, remainingWeight);
							accumulateLotMeasure(lotComponents, replacementLot, new Measure(replacementAssignedWeight, weightUnit));
							remainingWeight = Math.max(0.0, remainingWeight - replacementAssignedWeight);
						}
					}
				}
			}
		}
		return lotComponents;
	}

	public MeasureEditor getStartWeightEditor() {
		return totalWeightField;
	}

	public Double getStartWeight() {
		// Unboxes the total, so a value must have been entered.
		return totalWeightField.getValue().doubleValue();
	}

	public void setStartWeight(Double startWeight) {
		totalWeightField.setValue(startWeight);
		// Component editors follow the new total.
		distributeWeightToComponents();
	}

	public Unit getUnit() {
		return totalWeightField.getUnit();
	}

	public void setUnit(Unit weightUnit) {
		// Component editors are switched before the total editor.
		for (final MeasureEditor weightField : weightFields.values()) {
			weightField.setUnit(weightUnit);
		}
		totalWeightField.setUnit(weightUnit);
	}

	@Override
	public void requestFocus() {
		totalWeightField.requestFocus();
	}

	public UserPanel getUserPanel() {
		return userPanel;
	}

	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return autoStartSourceFactory;
	}

	public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
		return autoStartSourceFactory.get();
	}

	public void setAutoStartSourceFactoryProperty(SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty) {
		// Replaces the property object; bindings already built keep observing the object that was
		// current when they were created.
		this.autoStartSourceFactory = autoStartSourceFactoryProperty;
	}
}
