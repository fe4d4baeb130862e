package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;

/**
 * Root of the preferences window (layout/PreferencesWindow.fxml): the page menu and the pages. The
 * menu item of the configuration page waits while the machines are being refreshed.
 */
public class PreferencesPanel extends BorderPane {
    /**
     * The item is looked up by an FX id equal to the configuration page's simple class name, so
     * renaming that class changes the selector.
     */
    private static final String CONFIGURATION_ITEM = "#" + ConfigurationPreferencesPage.class.getSimpleName();

    /**
     * Puts an arrow before the title of a section.
     */
    public static void addTitleArrow(Labeled title) {
        title.setGraphic(Icon.CHEVRON_RIGHT.load());
        title.setContentDisplay(ContentDisplay.LEFT);
    }

    public static void addTitleArrow(FormComponent form) {
        addTitleArrow(form.getTitleLabel());
    }

    private Labeled getConfigurationItem() {
        Node item = lookup(CONFIGURATION_ITEM);
        // No node with that id, or one that is not Labeled, gives null, and both callers then
        // leave the menu unchanged.
        return item instanceof Labeled ? (Labeled) item : null;
    }

    /**
     * Disables the configuration item and shows a progress indicator on it.
     */
    public void putConfigurationItemOnWait() {
        Labeled item = getConfigurationItem();
        if (item != null) {
            ProgressIndicator indicator = new ProgressIndicator();
            // Kept at 16 x 16 so the spinner fits beside the item's text.
            indicator.setMaxSize(16, 16);
            item.setGraphic(indicator);
            item.setContentDisplay(ContentDisplay.RIGHT);
            item.setDisable(true);
        }
    }

    public void resetConfigurationItem() {
        Labeled item = getConfigurationItem();
        if (item != null) {
            // Dropping the graphic removes the indicator that putConfigurationItemOnWait added.
            item.setGraphic(null);
            item.setDisable(false);
        }
    }
}
