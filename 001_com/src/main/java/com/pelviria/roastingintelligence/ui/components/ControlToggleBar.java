/*
 * A bar of three toggle buttons that drive a SlidingAnimation over control panes: hide all, show
 * the main control, and show all. init derives visibility from the configured state of the given
 * sliders. The whole bar shows when any slider is configured, the show-all button when a
 * configured slider sits past grid column 0, and the main button when a gas, set-temperature or
 * custom control is configured. The selection listeners then call the matching animation method.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.IntegerBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tooltip;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

public class ControlToggleBar extends VBox implements Initializable {

	@FXML
	private ToggleButton toggleButtonHideAll;

	@FXML
	private ToggleButton toggleButtonGas;

	@FXML
	private ToggleButton toggleButtonShowAll;

	public ControlToggleBar() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		toggleButtonHideAll.setGraphic(Icon.HIDE.load());
		toggleButtonHideAll.setTooltip(new Tooltip(Messages.m_("Hide all")));

		toggleButtonGas.setGraphic(Icon.SLIDER_CONTROL.load());
		toggleButtonGas.setTooltip(new Tooltip(Messages.m_("Show gas control")));
		toggleButtonGas.managedProperty().bind(toggleButtonGas.visibleProperty());

		toggleButtonShowAll.setGraphic(Icon.SLIDER_CONTROL_MULTIPLE.load());
		toggleButtonShowAll.setTooltip(new Tooltip(Messages.m_("Show all")));
		toggleButtonShowAll.managedProperty().bind(toggleButtonShowAll.visibleProperty());
		// Swaps style classes so the main button becomes the right end of the group when show-all
		// disappears, and the center piece when it returns.
		toggleButtonShowAll.visibleProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				toggleButtonGas.getStyleClass().remove("toggle-button-group__center");
				toggleButtonGas.getStyleClass().add("toggle-button-group__right");
			} else {
				toggleButtonGas.getStyleClass().add("toggle-button-group__center");
				toggleButtonGas.getStyleClass().remove("toggle-button-group__right");
			}
		});

		JavaFxUtil.configureTooltips(this);
	}

	public void init(Pane slidingPane, Pane shrinkingPane, ControlSlider... controls) {
		SlidingAnimation slidingAnimation = new SlidingAnimation(slidingPane, shrinkingPane,
				SlidingAnimation.SlidingDirection.RTL);
		
		ObservableList<ControlSlider> allControls = FXCollections.observableArrayList(controls);

		// ORs the configured flags of the sliders whose id is gasControl, setTemperatureControl or
		// customControl; at least one such slider must be passed, or get() throws
		// NoSuchElementException.
		BooleanExpression mainControlConfigured = allControls.stream()
				.filter(c -> c.getId().equals("gasControl") || c.getId().equals("setTemperatureControl")
						|| c.getId().equals("customControl"))
				.map(ControlSlider::configuredProperty)
				.map(BooleanExpression::booleanExpression)
				.reduce(BooleanExpression::or).get();
		
		// Yields the highest grid column among configured sliders, or -1 when none is configured,
		// and recomputes whenever any configured flag changes. For example, configured sliders in
		// columns 0 and 2 give 2, showing the bar and show-all. Only column 0 gives 0, which shows
		// the bar but hides show-all.
		IntegerBinding binding = Bindings.createIntegerBinding(
			() -> allControls.stream()
				.map(c -> c.configuredProperty().get() ? GridPane.getColumnIndex(c) : -1)
				.mapToInt(v -> v)
				.max().orElse(-1),
			allControls.stream()
				.map(ControlSlider::configuredProperty)
				.toArray(Observable[]::new)
		);
		
		visibleProperty() .bind(Bindings.lessThan(-1, binding));
					
		// Each listener acts only on selection, not deselection, so the animation changes only
		// when a button is newly chosen.
		toggleButtonHideAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue) {
				slidingAnimation.hideAll();
			}
		});
		toggleButtonGas.visibleProperty().bind(mainControlConfigured);
		toggleButtonGas.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				slidingAnimation.showMain();
			}
		});
		toggleButtonShowAll.visibleProperty().bind(Bindings.lessThan(0, binding));
		toggleButtonShowAll.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// Without a configured main control, show-all falls back to showMain.
				if (mainControlConfigured.get()) {
					slidingAnimation.showAll();
				} else {
					slidingAnimation.showMain();
				}
			}
		});
	}

	public ToggleButton getToggleButtonHideAll() {
		return toggleButtonHideAll;
	}

	public ToggleButton getToggleButtonGas() {
		return toggleButtonGas;
	}

	public ToggleButton getToggleButtonShowAll() {
		return toggleButtonShowAll;
	}
}
