/*
 * Keeps one toggle group per unit kind and maps between the selected toggle and a Unit by name.
 * The setters select the toggle whose user data equals unit.name(), and the getters turn the
 * selected toggle's user data back into a Unit with Unit.valueOf. The constructor loads the
 * component and then applies the defaults through the same setters.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;

/**
 * Preferences page for the units of temperature, weight, pressure and the two roast values. Each
 * toggle carries the name of its Unit as user data.
 */
public class UnitPreferencesPage extends GridPane {
    @FXML private ToggleGroup temperatureUnitToggleGroup;
    @FXML private ToggleGroup weightUnitToggleGroup;
    @FXML private ToggleGroup pressureUnitToggleGroup;
    @FXML private ToggleGroup roastValueUnitToggleGroup;
    @FXML private ToggleGroup roastValue2UnitToggleGroup;

    public UnitPreferencesPage() {
        // The @FXML toggle groups are set only by loading, so this must run before reset(), which
        // selects toggles in them.
        JavaFxUtil.loadComponent(this);
        reset();
    }

    /**
     * Selects the default units.
     */
    public void reset() {
        setTemperatureUnit(Unit.CELSIUS);
        setWeightUnit(Unit.KG);
        setPressureUnit(Unit.PASCAL);
        setRoastValueUnit(Defaults.ROAST_VALUE_UNIT);
        // The second roast value starts with the same default unit as the first.
        setRoastValue2Unit(Defaults.ROAST_VALUE_UNIT);
    }

    private static Unit getUnit(ToggleGroup toggleGroup) {
        // For example, a toggle with user data "KG" yields Unit.KG. User data that names no
        // constant makes valueOf throw IllegalArgumentException.
        return Unit.valueOf(toggleGroup.getSelectedToggle().getUserData().toString());
    }

    private static void setUnit(ToggleGroup toggleGroup, Unit unit) {
        // A unit without a toggle keeps the current selection.
        if (unit != null) {
            // Matching is by constant name, so each toggle's user data must spell the constant
            // exactly as declared.
            JavaFxUtil.selectToggle(toggleGroup, unit.name());
        }
    }

    public ToggleGroup getTemperatureUnitToggleGroup() {
        return temperatureUnitToggleGroup;
    }

    public Unit getTemperatureUnit() {
        return getUnit(temperatureUnitToggleGroup);
    }

    public void setTemperatureUnit(Unit unit) {
        setUnit(temperatureUnitToggleGroup, unit);
    }

    public ToggleGroup getWeightUnitToggleGroup() {
        return weightUnitToggleGroup;
    }

    public ToggleGroup getPressureUnitToggleGroup() {
        return pressureUnitToggleGroup;
    }

    public Unit getWeightUnit() {
        return getUnit(weightUnitToggleGroup);
    }

    public void setWeightUnit(Unit unit) {
        setUnit(weightUnitToggleGroup, unit);
    }

    public Unit getPressureUnit() {
        return getUnit(pressureUnitToggleGroup);
    }

    public void setPressureUnit(Unit unit) {
        setUnit(pressureUnitToggleGroup, unit);
    }

    public Unit getRoastValueUnit() {
        return getUnit(roastValueUnitToggleGroup);
    }

    public void setRoastValueUnit(Unit unit) {
        setUnit(roastValueUnitToggleGroup, unit);
    }

    public Unit getRoastValue2Unit() {
        return getUnit(roastValue2UnitToggleGroup);
    }

    public void setRoastValue2Unit(Unit unit) {
        setUnit(roastValue2UnitToggleGroup, unit);
    }
}
