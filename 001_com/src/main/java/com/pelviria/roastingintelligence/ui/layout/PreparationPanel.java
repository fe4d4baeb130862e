/*
 * Builds and drives the roast preparation form: a profile selector, a total start weight editor
 * and one lot row per blend component of the selected profile. init(AppModel) rebuilds the lot
 * rows from grid row 6 downward; components, lotCombos, lotLabels and weightFields are kept in the
 * same component order and matched by index. A profile with more than one component gets a name
 * label, percentage label and weight editor per row, and the total weight is split across those
 * editors. With one component or no profile there is a single lot combo and the total field serves
 * as its weight. Changes to the total, weights or lots re-run validateRemainingWeights, and the
 * two create...Binding methods expose form validity.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.util.ComboBoxSearch;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.LotSearch;
import com.pelviria.roastingintelligence.ui.util.NumberInputValidBinding;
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

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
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

public class PreparationPanel extends GridPane implements Initializable {

	@FXML
    private ComboBox<Profile> profileSelect;
	
	@FXML
	private MeasureEditor totalWeightField;

	private ComboBoxSearch<Profile> profileSearch;
	
	@FXML
	private UserPanel userPanel;
	
	/**
	 * Components of the selected profile in iteration order; index i belongs to lotCombos index i.
	 */
	private final List<BlendComponent> components;
	
	/**
	 * Filled only for multi-component profiles, one per component row.
	 */
	private final List<Label> lotLabels;
	
	private final List<ComboBox<Lot>> lotCombos;
	
	/**
	 * Insertion-ordered so each combo keeps its search helper for resetLots().
	 */
	private final Map<ComboBox<Lot>, LotSearch> lotSearches;
	
	private final Map<ComboBox<Lot>, Label> percentageLabels;
	
	private final Label singleOriginWarning;
	
	/**
	 * Only filled for multi-component profiles; insertion order matches components, which
	 * distributeWeightToComponents() relies on when pairing values with percentages.
	 */
	private final Map<BlendComponent, MeasureEditor> weightFields;

	/**
	 * Replaced in init() by a binding that flags a total above the machine's maximum start weight.
	 */
	private BooleanBinding totalWeightInvalidBinding;
	
	private final MeasureFormat measureFormat;
	
	private final NumberFormat percentageFormat;
	
	public PreparationPanel() {
		components = new ArrayList<BlendComponent>();
		lotLabels = new ArrayList<Label>();
		lotCombos = new ArrayList<ComboBox<Lot>>();
		lotSearches = new LinkedHashMap<ComboBox<Lot>, LotSearch>();
		percentageLabels = new HashMap<ComboBox<Lot>, Label>();
		singleOriginWarning = new Label();
		weightFields = new LinkedHashMap<BlendComponent, MeasureEditor>();

		measureFormat = MeasureFormat.getInstance();
		
		JavaFxUtil.loadComponent(this);
		
		// Percentages print with at most two fraction digits, e.g. 0.5 as "50%" and 0.333333 as
		// "33.33%" in an English locale.
		percentageFormat = NumberFormat.getPercentInstance();
		percentageFormat.setMaximumFractionDigits(2);
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		profileSearch = new ComboBoxSearch<Profile>(profileSelect);
		
		// Typing into the total only re-validates; redistribution waits for focus loss or Enter
		// below, so partial input is not spread over the components.
		totalWeightField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> validateRemainingWeights());
		totalWeightField.getInput().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue) {
				distributeWeightToComponents();
			}
		});
		totalWeightField.setOnKeyReleased(event -> {
			if(KeyCode.ENTER.equals(event.getCode())) {
				distributeWeightToComponents();
			}
		});
		// Always false until init() installs the real check.
		totalWeightInvalidBinding = Bindings.createBooleanBinding(() -> {
			return false;
		}, totalWeightField.getInput().textProperty());
		singleOriginWarning.getStyleClass().add("text--warning");
		singleOriginWarning.setGraphic(Icon.WARNING.load("icon--warning"));
		singleOriginWarning.setTooltip(new Tooltip("The required weight is greater than the available weight!"));
		
		JavaFxUtil.setDefaultLineSpacing(this);
	}
	
	private BigDecimal getRoastPercentage(int index) {
		// An index past the known components counts as 100%.
		return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
	}
	
	private void distributeWeightToComponents() {
		// Does nothing for single-component layouts, since weightFields is empty there.
		if(totalWeightField.getValue() != null && !weightFields.isEmpty()) {
			// Each weight editor write below fires its listener from init(), which overwrites the
			// total with calcTotalWeight(); the total field stays disabled while that happens.
			totalWeightField.setDisable(true);
			BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
			// Rounds to grams-level precision with banker's rounding, e.g. 12.3456 becomes 12.346
			// and 1.0005 becomes 1.000.
			totalWeight = totalWeight.setScale(3, RoundingMode.HALF_EVEN);
			
			// collect percentages of components and calculate the resulting weights
			BigDecimal[] percentages = new BigDecimal[weightFields.size()];
			for(int i = 0; i < weightFields.size(); i++) {
				percentages[i] = getRoastPercentage(i);
			}
			Iterator<MeasureEditor> it = weightFields.values().iterator();
			BigDecimal[] weights = MathUtil.distribute(totalWeight, percentages);
			// Assumes distribute returns one weight per percentage, written to the editors in
			// component order.
			for(BigDecimal weight : weights) {
				it.next().setValue(weight.doubleValue());
			}
			totalWeightField.setDisable(false);
		}
	}
	
	/**
	 * Sums the component weight editors in the total field's unit, skipping empty editors; with no
	 * editors the result is zero.
	 */
	private Measure calcTotalWeight() {
		Measure totalWeight = new Measure(0d, totalWeightField.getUnit());
		for(MeasureEditor weightField : weightFields.values()) {
			if(weightField.getMeasure() != null) {
				totalWeight = totalWeight.add(weightField.getMeasure());
			}
		}
		return totalWeight;
	}
	
	/**
	 * Labels show the component name cut to 20 characters, or a 1-based "#n" when the name is
	 * blank.
	 */
	public void updateLotLabels(AppModel appModel) {
		for(int i = 0; i < lotLabels.size(); i++) {
			String text = null;
			if(components.size() > i) {
				BlendComponent component = components.get(i);
				if(StringUtils.isNotBlank(component.getName())) {
					text = component.getName();
				} else {
					text = "#" + (i + 1);
				}
			}
			lotLabels.get(i).setText(StringUtil.abbreviateString(text, 20));
		}
	}
	
	public void init(AppModel appModel) {
		// Rows 0 to 5 hold the fixed part of the form, so component rows start at row 6.
		int x = 0;
		int y = 6;
		
		components.clear();
		lotLabels.clear();
		lotCombos.clear();
		lotSearches.clear();
		weightFields.clear();
		
		// Flags a typed total above appModel.getMaxStartWeight(); when no maximum is set, nothing
		// is flagged. The result drives the field highlight.
		totalWeightInvalidBinding = new NumberInputValidBinding(totalWeightField.getInput().textProperty(),
				v -> appModel.getMaxStartWeight() != null && Double.compare(v.doubleValue(), appModel.getMaxStartWeight()) > 0);
		totalWeightField.highlightProperty().bind(totalWeightInvalidBinding);
		totalWeightField.setMinWidth(90d);
		totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());
		GridPane.setColumnSpan(totalWeightField, Integer.MAX_VALUE);
		
		getColumnConstraints().clear();
		// Keeps the first eight children, the fixed controls, and drops every row built by a
		// previous init() call.
		getChildren().remove(8, getChildren().size());
		// The extra leading column holds the component name labels and exists only for
		// multi-component profiles.
		if(appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
			getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		}
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		
		boolean singleOrigin = true;
		int i = 0;
		Iterator<BlendComponent> it = appModel.getSelectedProfile() != null ?
				appModel.getSelectedProfile().getComponents().iterator() : null;
		// at least one row is always created, even without a selected profile
		while(i++ == 0 || (it != null && it.hasNext())) {
			
			BlendComponent component = it != null && it.hasNext() ? it.next() : null;
			Label lotLabel = null;
			
			if(component != null) {
				components.add(component);
				
				// With more than one component, singleOrigin becomes false on the first component
				// and stays so, switching on the label, percentage and weight columns for every
				// row.
				if(appModel.getSelectedProfile().getComponents().size() > 1) {
					singleOrigin = false;
					
					lotLabel = new Label();
					lotLabel.setMinWidth(20d);
					lotLabels.add(lotLabel);
					
					add(lotLabel, x++, y);
				}
			}
			
			ComboBox<Lot> lotCombo = new ComboBox<Lot>();
			lotCombo.setMinWidth(150d);
			lotCombo.setMaxWidth(Double.MAX_VALUE);
			lotCombo.setFocusTraversable(false);
			lotCombo.getItems().setAll(appModel.getData().getLots().values());
			lotSearches.put(lotCombo, new LotSearch(lotCombo));
			
			lotCombo.setCellFactory(listView -> new ListCell<Lot>() {
				@Override
				protected void updateItem(Lot item, boolean empty) {
					super.updateItem(item, empty);
					
					// Cells are reused, so the highlight class is removed before deciding again
					// whether this lot is one of the component's listed lots.
					getStyleClass().remove("combo-box--highlight");
					if(item != null) {
						String text = item.toString();
						if(item.getProject() != null) {
							text = item.getProject().getName() + " - " + text;
						}
						
						setText(text);
						if(component != null && component.getLotIds().contains(item.getId())) {
							getStyleClass().add("combo-box--highlight");
						}
					} else {
						setText("");
					}
				}
			});
			
			// A lot picked here is cleared from any other combo; that clearing re-enters this
			// listener with null, which changes nothing further.
			lotCombo.valueProperty().addListener((ChangeListener<Lot>) (observable, oldValue, newValue) -> {
				// ensure that the same lot can't be selected for more than one component
				for(ComboBox<Lot> otherCombo : lotCombos) {
					if(otherCombo != lotCombo && newValue != null && newValue.equals(otherCombo.getValue())) {
						otherCombo.setValue(null);
					}
				}
				
				validateRemainingWeights();
			});
			lotCombos.add(lotCombo);
			// Without a name label the combo spans two columns and x is advanced twice, keeping
			// later columns aligned.
			add(lotCombo, x++, y, lotLabel != null ? 1 : 2, 1);
			if(lotLabel == null) {
				x++;
			}
			
			if(!singleOrigin) {
				String percentage = percentageFormat.format(component.getPercentage());
				
				Label label = new Label(percentage);
				label.setMinWidth(Double.NEGATIVE_INFINITY);
				label.setMaxWidth(Double.POSITIVE_INFINITY);
				label.setGraphic(Icon.EMPTY.load());
				label.setGraphicTextGap(16d);
				// Right-to-left orientation places the graphic on the right of the percentage;
				// validateRemainingWeights() later swaps it for a warning icon or a 16x16 spacer.
				label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
				GridPane.setHalignment(label, HPos.RIGHT);
				percentageLabels.put(lotCombo, label);
				add(label, x++, y);
				
				MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
				weightInput.setEditable(!singleOrigin);
				weightInput.setMinWidth(90d);
				weightInput.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
					// Any change to a component weight recomputes the total, so the total always
					// shows the sum of the splits.
					totalWeightField.setMeasure(calcTotalWeight()); // update the total weight whenever split roast weights are changed
					validateRemainingWeights();
				});
				weightFields.put(component, weightInput);
				add(weightInput, x++, y);
			}
			
			x = 0;
			y++;
		}
		
		getRowConstraints().clear();
		// One non-filling constraint per used row, including the fixed rows above row 6.
		for(int j = 0; j < y; j++) {
			RowConstraints rc = new RowConstraints();
			rc.setFillHeight(false);
			getRowConstraints().add(rc);
		}
		
		updateLotLabels(appModel);
		// Applies an already entered total to the newly created weight editors.
		distributeWeightToComponents();
		JavaFxUtil.setDefaultLineSpacing(this);
	}
	
	public void resetLots(AppModel appModel, Long[] selectedLotIds) {
		for(int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			BlendComponent component = components.size() > i ? components.get(i) : null;
			
			// Orders the lots for a component: first its listed lot IDs that still exist, then all
			// other lots; e.g. IDs [7, 3] with lots {1, 3, 5} give 3 first, then 1 and 5. Rows
			// without a component get every lot.
			Vector<Lot> lots = new Vector<Lot>();
			Collection<Lot> allLots = appModel.getData().getLots().values();
			if(component != null) {
				for(Long lotId : component.getLotIds()) {
					if(appModel.getData().getLots().containsKey(lotId)) {
						lots.add(appModel.getData().getLots().get(lotId));
					}
				}
				lots.addAll(CollectionUtils.subtract(allLots, lots));
			} else {
				lots.addAll(allLots);
			}
			lotSearches.get(lotCombo).reset(lots);
			// The earlier selection is restored only if its lot is still in the offered list;
			// otherwise the combo is cleared.
			if(selectedLotIds.length > i && selectedLotIds[i] != null && lots.contains(appModel.getData().getLots().get(selectedLotIds[i]))) {
				lotCombo.setValue(appModel.getData().getLots().get(selectedLotIds[i]));
			} else {
				lotCombo.setValue(null);
			}
		}
	}
	
	/**
	 * Warns when a chosen lot holds less than the weight asked of it, comparing in the panel's
	 * unit; e.g. a 5 kg lot with 6 kg requested gives -1 and shows the warning.
	 */
	public void validateRemainingWeights() {
		for(int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot lot = lotCombo.getValue();
			BlendComponent component = components.size() > i ? components.get(i) : null;
			
			if(lotCombos.size() > 1) {
				Label percentageLabel = percentageLabels.get(lotCombo);
				// In multi-component layouts each combo has a component, so both maps hold an
				// entry.
				MeasureEditor weightField = weightFields.get(component);
				
				if(lot != null && weightField.getValue() != null && lot.getWeight().toUnit(getUnit()).getAmount() - weightField.getValue().doubleValue() < 0) {
					percentageLabel.setGraphic(Icon.WARNING.load("icon--warning"));
					percentageLabel.setTooltip(new Tooltip("The required weight is greater than the available weight!"));
				} else {
					// A 16x16 spacer replaces the warning icon so the percentage text does not
					// shift when the warning goes away.
					Region region = new Region();
					region.setPrefWidth(16d);
					region.setPrefHeight(16d);
					percentageLabel.setGraphic(region);
					percentageLabel.setTooltip(null);
				}
				percentageLabel.getParent().requestLayout();
			} else {
				// Single-origin case compares the lot against the total weight and shows the
				// warning label, with the required weight as text, at column 2, row 4.
				if(lot != null && totalWeightField.getValue() != null && lot.getWeight().toUnit(getUnit()).getAmount() - totalWeightField.getValue().doubleValue() < 0) {
					GridPane.setHalignment(singleOriginWarning, HPos.RIGHT);
					singleOriginWarning.setText(measureFormat.format(totalWeightField.getMeasure()));
					if(!getChildren().contains(singleOriginWarning)) {
						add(singleOriginWarning, 2, 4);
					}
				} else {
					getChildren().remove(singleOriginWarning);
				}
			}
		}
	}
	
	public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
		Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
		profileSelect.setValue(profile);
		
		// With at most one component, the first scheduled lot goes into the first combo without
		// matching component IDs.
		if((components.isEmpty() || components.size() == 1) && !scheduled.getComponentLots().isEmpty()) {
			ComponentLot componentLot = scheduled.getComponentLots().get(0);
			Lot scheduledLot = appModel.getData().getLots().get(componentLot.getLotId());
			lotCombos.get(0).setValue(scheduledLot);
		} else {
			int i = 0;
			for(ComboBox<Lot> lotCombo : lotCombos) {
				if(components.size() > i) {
					Lot scheduledLot = null;
					BlendComponent component = components.get(i);
					// Lots are matched by component ID; if several entries match, the last wins,
					// and a component with no match gets its combo cleared.
					for(ComponentLot componentLot : scheduled.getComponentLots()) {
						if(component.getId().equals(componentLot.getComponentId())) {
							scheduledLot = appModel.getData().getLots().get(componentLot.getLotId());
						}
					}
					lotCombo.setValue(scheduledLot);
				}
				i++;
			}
		}
		

		if(scheduled.getWeight() != null) {
			// The scheduled weight is converted to the user's preferred weight unit before
			// display, then split across components.
			totalWeightField.setValue(scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
		}
		distributeWeightToComponents();
	}

	/**
	 * The binding is true when the form is incomplete or invalid. It captures the current combos,
	 * weight editors and totalWeightInvalidBinding, so it must be created after init() and again
	 * after every rebuild.
	 */
	public BooleanBinding createValidationBinding(AppModel appModel) {
		ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> {
			return lotCombos.stream().anyMatch(c -> c.getValue() == null);
		}, lotCombos.stream().map(ComboBoxBase::valueProperty).toArray(Observable[]::new));
		
		ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> {
			return weightFields.values().stream().anyMatch(m -> m.getValue() == null);
		}, weightFields.values().stream().map(MeasureEditor::valueProperty).toArray(Observable[]::new));
		
		return 
			profileSelect.valueProperty().isNull()
				.or(Bindings.createBooleanBinding(() -> {
					// A missing or negative total counts as invalid.
					return totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0d;
				}, totalWeightField.valueProperty()))
						.or(totalWeightInvalidBinding)
			.or(lotsMissing)
			.or(weightsMissing);
	}
	
	/**
	 * Messages are checked in priority order: capacity exceeded, then missing profile, then any
	 * empty lot combo; otherwise the text is empty. Missing component weights produce no message.
	 */
	public ObservableValue<? extends String> createValidationMessageBinding() {
		Collection<Observable> dependencies = new ArrayList<>();
		dependencies.add(totalWeightInvalidBinding);
		dependencies.add(profileSelect.valueProperty());
		lotCombos.stream().forEach(c -> dependencies.add(c.valueProperty()));
		
		return Bindings.createStringBinding(() -> {
			if(totalWeightInvalidBinding.get()) {
				return Messages.m_("Start weight is larger than the machine's capacity!");
			} else if(profileSelect.getValue() == null) {
				return Messages.m_("To start your roast, please select a profile");
			} else {
				for(ComboBox<Lot> lotCombo : lotCombos) {
					if(lotCombo.getValue() == null) {
						return Messages.m_("To start your roast, please select a lot for every component");
					}
				}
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
	
	/**
	 * One entry per lot row, in component order; rows without a selection give null.
	 */
	public Lot[] getSelectedLots() {
		Lot[] lots = new Lot[lotCombos.size()];
		for(int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			lots[i] = lotCombo.getValue();
		}
		return lots;
	}
	
	/**
	 * Maps each selected lot to its weight: the component editor in multi-component layouts, the
	 * total field otherwise. Unselected rows are left out, and insertion order follows the rows.
	 */
	public Map<Lot, Measure> getLotComponents() {
		LinkedHashMap<Lot, Measure> lotComponents = new LinkedHashMap<Lot, Measure>();
		for(int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot lot = lotCombo.getValue();
			if(lot != null) {
				MeasureEditor weightField;
				if(lotCombos.size() > 1) {
					BlendComponent component = components.get(i);
					weightField = weightFields.get(component);
				} else {
					weightField = totalWeightField;
				}
				
				lotComponents.put(lot, weightField.getMeasure());
			}
		}
		return lotComponents;
	}
	
	/**
	 * Needs a value in the total field; with none, getValue() is null and doubleValue() throws.
	 */
	public Double getStartWeight() {
		return totalWeightField.getValue().doubleValue();
	}

	public void setStartWeight(Double startWeight) {
		totalWeightField.setValue(startWeight);
		distributeWeightToComponents();
	}

	public Unit getUnit() {
		return totalWeightField.getUnit();
	}

	/**
	 * Sets the unit on every component editor and on the total field, which getUnit() and the
	 * weight checks read.
	 */
	public void setUnit(Unit weightUnit) {
		for(MeasureEditor weightField : weightFields.values()) {
			weightField.setUnit(weightUnit);
		}
		totalWeightField.setUnit(weightUnit);
	}

	public void requestFocus() {
		totalWeightField.requestFocus();
	}
	
	public UserPanel getUserPanel() {
		return userPanel;
	}
	
}
