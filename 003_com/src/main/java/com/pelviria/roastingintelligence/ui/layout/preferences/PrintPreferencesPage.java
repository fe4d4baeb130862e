/*
 * Extends the label preferences page with two print settings, a title checkbox and a date pattern
 * picker. The FXML-injected controls hold the state, and the getters and setters read and write
 * them directly.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

/**
 * Preferences page for printed roast labels: the label page (LabelsPreferencesPage) plus the
 * title and the date pattern of the label.
 */
public class PrintPreferencesPage extends LabelsPreferencesPage {
    /**
     * These patterns are offered in the picker, and the chosen string is returned as is.
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "dd.MM.yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd HH:mm" };

    @FXML private CheckBox printTitleCheckbox;
    @FXML private ComboBox<String> printDateFormatterComboBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The parent page is initialized first, so its own controls are ready before the picker is
        // filled.
        super.initialize(location, resources);
        printDateFormatterComboBox.setItems(FXCollections.observableArrayList(DATE_PATTERNS));
        printDateFormatterComboBox.setPromptText(m_("Default"));
    }

    public boolean isPrintTitleVisible() {
        return printTitleCheckbox.isSelected();
    }

    public void setPrintTitleVisible(boolean visible) {
        printTitleCheckbox.setSelected(visible);
    }

    /**
     * The date pattern, or null for the default format.
     */
    public String getPrintDateFormatter() {
        String pattern = printDateFormatterComboBox.getValue();
        // A blank choice such as "  " is treated like no choice, so callers need only one null
        // check to fall back to the default format.
        return pattern == null || pattern.isBlank() ? null : pattern;
    }

    public void setPrintDateFormatter(String pattern) {
        printDateFormatterComboBox.setValue(pattern);
    }
}
