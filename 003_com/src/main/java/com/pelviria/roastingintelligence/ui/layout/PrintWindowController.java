/*
 * Lets the user choose a printer, a label size and an orientation, and hands the button actions to
 * the caller. The FXML loader runs initialize first, so the value factories and converters exist
 * before the caller fills the printer list with init and pre-sets values with the setters. The
 * caller then attaches the preview, print and system-dialog actions and reads the choices back
 * through the getters. Changing the unit converts both sizes in place, so width and height are
 * always in the unit getUnit returns.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.util.StringConverter;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Controller of the custom print window (layout/PrintWindow.fxml): printer, label size in mm or
 * inches and orientation, with buttons for preview, print and the system print dialog.
 */
public class PrintWindowController implements Initializable {
    @FXML private ComboBox<Printer> printerComboBox;
    @FXML private Spinner<Double> widthSpinner;
    @FXML private Spinner<Double> heightSpinner;
    @FXML private ToggleGroup unitToggleGroup;
    @FXML private RadioButton mmRadioButton;
    @FXML private RadioButton inRadioButton;
    @FXML private ComboBox<PageOrientation> orientationComboBox;
    @FXML private Button systemDialogueButton;
    @FXML private Button previewButton;
    @FXML private Button printButton;
    @FXML private Button cancelButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each unit radio button carries its Unit as user data, which the unit listener and
        // getUnit cast back, so this must happen before any toggle changes.
        mmRadioButton.setUserData(Unit.MM);
        inRadioButton.setUserData(Unit.IN);
        // Both spinners accept 1 to 10000 in steps of 1, in whichever unit is selected; the
        // defaults are 100 wide and 50 high.
        widthSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, 10000, 100, 1));
        heightSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, 10000, 50, 1));
        // The size is kept when the unit changes, e.g. 101.6 mm become 4 in.
        unitToggleGroup.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
            // A null old toggle (first selection) or null new toggle (deselection) gives no pair
            // of units, so the sizes are left unchanged.
            if (oldToggle != null && newToggle != null) {
                Unit from = (Unit) oldToggle.getUserData();
                Unit to = (Unit) newToggle.getUserData();
                widthSpinner.getValueFactory().setValue(convert(widthSpinner.getValue(), from, to));
                heightSpinner.getValueFactory().setValue(convert(heightSpinner.getValue(), from, to));
            }
        });
        orientationComboBox.setItems(FXCollections.observableArrayList(PageOrientation.values()));
        orientationComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(PageOrientation orientation) {
                // Shows what m_ gives for the constant name, and empty text for null.
                return orientation == null ? "" : m_(orientation.name());
            }

            @Override
            public PageOrientation fromString(String string) {
                // Only the display is converted; text is never parsed back into an orientation.
                return null;
            }
        });
        printerComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Printer printer) {
                return printer == null ? "" : printer.getName();
            }

            @Override
            public Printer fromString(String string) {
                return null;
            }
        });
        // Print stays disabled while no printer is chosen, so a print fired from this button
        // always finds a selected printer.
        printButton.disableProperty().bind(printerComboBox.valueProperty().isNull());
        // Cancel only hides the window that holds the button; the other actions are attached
        // through the setOn methods.
        cancelButton.setOnAction(e -> cancelButton.getScene().getWindow().hide());
    }

    private static double convert(double value, Unit from, Unit to) {
        // Millimetres are rounded half-to-even to whole numbers and inches to two decimals, e.g.
        // 100 mm becomes 3.94 in and back 100.076 mm, which rounds to 100.
        return MathUtil.roundHalfToEven(new Measure(value, from).toUnit(to).getAmount(), Unit.MM.equals(to) ? 0 : 2);
    }

    public void init(ObservableSet<Printer> printers) {
        // The set is copied into a list in its iteration order, so later changes to the set do not
        // reach the combo box.
        printerComboBox.setItems(FXCollections.observableArrayList(printers));
    }

    public Printer getSelectedPrinter() {
        return printerComboBox.getValue();
    }

    public void setSelectedPrinter(Printer printer) {
        printerComboBox.setValue(printer);
    }

    public PageOrientation getOrientation() {
        return orientationComboBox.getValue();
    }

    public void setOrientation(PageOrientation orientation) {
        orientationComboBox.setValue(orientation);
    }

    public Unit getUnit() {
        // Needs a selected unit toggle, otherwise getSelectedToggle is null and this throws.
        return (Unit) unitToggleGroup.getSelectedToggle().getUserData();
    }

    public double getWidth() {
        // The value is in the unit returned by getUnit.
        return widthSpinner.getValue();
    }

    public void setWidth(double width) {
        widthSpinner.getValueFactory().setValue(width);
    }

    public double getHeight() {
        return heightSpinner.getValue();
    }

    public void setHeight(double height) {
        heightSpinner.getValueFactory().setValue(height);
    }

    public void setOnSwitchToSystemDialogue(EventHandler<ActionEvent> handler) {
        systemDialogueButton.setOnAction(handler);
    }

    public void setOnPreview(EventHandler<ActionEvent> handler) {
        previewButton.setOnAction(handler);
    }

    public void setOnPrint(EventHandler<ActionEvent> handler) {
        printButton.setOnAction(handler);
    }
}
