package com.pelviria.roastingintelligence.ui.util;

import java.util.ResourceBundle;

import javafx.scene.control.ListCell;

/**
 * List cell showing the bundle's text for its item, or the item itself if the bundle has none.
 */
public class ResourceBundleListCell<T> extends ListCell<T> {

    private final ResourceBundle bundle;

    public ResourceBundleListCell(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            String key = item.toString();
            // The containsKey check avoids the exception getString throws for a missing key. Items
            // without a translation show their toString as is.
            setText(bundle.containsKey(key) ? bundle.getString(key) : key);
        }
    }
}
