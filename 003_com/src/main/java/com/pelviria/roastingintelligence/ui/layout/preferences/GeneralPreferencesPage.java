/*
 * Lets the user choose the language from a fixed list, with null standing for the system language,
 * and offers a button to reset hints. setLocale stores the current language as a baseline, and a
 * listener shows the restart notice whenever the selection differs from that baseline.
 * resetChangeLabel hides the notice again, and the reset-hints action comes from the caller.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Preferences page for the language of the program (applied at the next start) and resetting the
 * hints.
 */
public class GeneralPreferencesPage extends GridPane implements Initializable {
    /** Languages with a translation; null stands for the language of the system. */
    private static final Locale[] LOCALES = { null, Locale.ENGLISH, new Locale("cs"), Locale.GERMAN, new Locale("es"),
            Locale.FRENCH, Locale.ITALIAN, Locale.JAPANESE, Locale.KOREAN, new Locale("pt"), new Locale("ru"),
            Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE };

    /**
     * Holds the LOCALES list, with the null entry first.
     */
    @FXML private ComboBox<Locale> localeComboBox;
    @FXML private Label localeChangedLabel;
    @FXML private Button resetHintsButton;

    /**
     * Baseline for the change notice; it is null until setLocale, and null also means the system
     * language.
     */
    private Locale initialLocale;

    public GeneralPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        localeComboBox.setItems(FXCollections.observableArrayList(LOCALES));
        localeComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Locale locale) {
                // Each language is named in its own language, e.g. Locale.GERMAN shows "Deutsch";
                // null shows the m_ text for the system default.
                return locale == null ? m_("System default") : locale.getDisplayName(locale);
            }

            @Override
            public Locale fromString(String string) {
                return null;
            }
        });
        localeChangedLabel.managedProperty().bind(localeChangedLabel.visibleProperty());
        // A changed language needs a restart, which the label tells.
        localeComboBox.valueProperty().addListener((o, ov, nv) -> localeChangedLabel.setVisible(!Objects.equals(nv, initialLocale)));
        // The notice starts hidden, before any language has been chosen.
        resetChangeLabel();
    }

    public Locale getLocale() {
        return localeComboBox.getValue();
    }

    public void setLocale(Locale locale) {
        // The baseline is set before the value, so the listener compares with the new baseline and
        // keeps the notice hidden.
        initialLocale = locale;
        localeComboBox.setValue(locale);
    }

    public void resetChangeLabel() {
        // Hides the notice even when the selection still differs from the baseline.
        localeChangedLabel.setVisible(false);
    }

    public void setResetHintsHandler(EventHandler<ActionEvent> handler) {
        resetHintsButton.setOnAction(handler);
    }
}
