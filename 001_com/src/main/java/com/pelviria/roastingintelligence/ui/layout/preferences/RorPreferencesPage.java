/*
 * Backs the rate-of-rise preferences pane. A toggle group chooses the Smoothing mode by the enum
 * name stored as toggle user data, and a combo box offers the rise-rate intervals from Defaults,
 * shown in seconds and starting at 60. When the interval changes, the page finds the chart page
 * through the preferences window context and moves its RoR maximum along with the interval. It
 * does this only while that maximum still equals the value derived from the old interval.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Smoothing;

public class RorPreferencesPage extends GridPane implements Initializable {

	@FXML
	private ToggleGroup rorSmoothingToggleGroup;
	@FXML
	private ComboBox<Integer> rorComboBox;
	
	public RorPreferencesPage() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// One renderer serves both the button cell and the list cells, so 60 shows as "60s" in
		// both.
		Function<Integer,String> renderFunction = v -> v + "s";
		
		rorComboBox.setItems(FXCollections.observableArrayList(Defaults.RISE_RATES));
		rorComboBox.setButtonCell(new RendererListCell<Integer>(renderFunction));
		rorComboBox.setCellFactory(listView -> new RendererListCell<Integer>(renderFunction));
		rorComboBox.setValue(60);
		// keep the chart's RoR maximum in step with the RoR interval, unless the user changed it
		rorValueProperty().addListener((observable, oldValue, newValue) -> {
			// A null old value has no derived default to compare against, so nothing is adjusted.
			if (oldValue != null) {
				PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
				// The derived value is the interval times 0.94, rounded half to even and passed to
				// context.getDefault. For example, an interval of 60 gives 56.4, which rounds to
				// 56 before the lookup.
				int oldDefault = context.getDefault(MathUtil.roundHalfToEven(oldValue
						.intValue() * 0.94,0), true);
				ChartPreferencesPage chartPreferencesPage = context.getPage(ChartPreferencesPage.class);
				// The chart maximum is replaced only when it equals the old derived default, so a
				// maximum the user typed in is kept.
				if (chartPreferencesPage.getChartRorMax() == oldDefault) {
					int newDefault = context.getDefault(MathUtil.roundHalfToEven(newValue
							.intValue() * 0.94,0), true);
					chartPreferencesPage.setChartRorMax(newDefault);
				}
			}
		});
	}

	public Smoothing getRorSmoothing() {
		return Smoothing.valueOf(rorSmoothingToggleGroup.getSelectedToggle().getUserData().toString());
	}
	
	public void setRorSmoothing(Smoothing smoothing) {
		JavaFxUtil.selectToggle(rorSmoothingToggleGroup, smoothing.name());
	}
	
	/**
	 * Unboxes the combo value, so a null selection would throw; the value of 60 set in initialize
	 * avoids this at the start.
	 */
	public int getRor() {
		return rorComboBox.getValue();
	}

	public void setRor(int ror) {
		rorComboBox.setValue(ror);
	}
	
	public ReadOnlyObjectProperty<Integer> rorValueProperty() {
		return rorComboBox.valueProperty();
	}
}
