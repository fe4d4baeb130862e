/*
 * Lists a roast's fields as rows in a two-column grid, titles left and values right. init clears
 * the grid, then asks each RoastLabel component for its value with the default date format. It
 * adds a row only when that value is not blank. The first column fits the titles and the second
 * takes the remaining width. The lot id tag of the roast is kept for getIdTag.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.components.RoastLabel.RoastLabelComponent;

import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Batch information of a roast: every roast field that has a value, as title and value rows.
 */
public class RoastInfoPanel extends GridPane {

    private String idTag;

    public RoastInfoPanel() {
        getStyleClass().add("roast-info-panel");
        setHgap(16);
        setVgap(4);
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        getColumnConstraints().addAll(new ColumnConstraints(), values);
    }

    public void init(Data data, Roast roast) {
        // Null when the roast has no lot.
        idTag = roast.getLot() != null ? roast.getLot().getIdTag() : null;
        getChildren().clear();
        // The row index advances only for rows actually added, so skipped fields leave no empty
        // grid rows.
        int row = 0;
        for (RoastLabelComponent component : RoastLabel.getComponents()) {
            // A null date pattern selects the locale's short date format.
            String value = component.valueOf(data, roast, null);
            if (StringUtils.isNotBlank(value)) {
                Label title = new Label(component.getName());
                title.getStyleClass().add("roast-info-panel__title");
                Label text = new Label(value);
                text.setWrapText(true);
                addRow(row++, title, text);
            }
        }
    }

    /** The lot id tag of the roast shown */
    public String getIdTag() {
        return idTag;
    }
}
