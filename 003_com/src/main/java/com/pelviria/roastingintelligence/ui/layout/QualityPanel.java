/*
 * Shows two optional grids under the profile: the measures of an analysis and the percentage of
 * each blend component. Each setter clears its grid, refills it row by row and hides its box when
 * there is nothing to list. Because managed is bound to visible, a hidden box takes no space in
 * the VBox.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Quality analysis of the reference roast and the blend components of the profile.
 */
public class QualityPanel extends VBox {
    @FXML private VBox analysisBox;
    @FXML private GridPane analysisGrid;
    @FXML private VBox blendBox;
    @FXML private GridPane blendGrid;

    public QualityPanel() {
        // The bindings below use the injected boxes, so they must come after the load.
        JavaFxUtil.loadComponent(this);
        analysisBox.managedProperty().bind(analysisBox.visibleProperty());
        blendBox.managedProperty().bind(blendBox.visibleProperty());
    }

    public void setAnalysis(Analysis analysis, Roast roast) {
        analysisGrid.getChildren().clear();
        // A null analysis, a null measure map or an empty one all hide the box.
        boolean present = analysis != null && analysis.getMeasures() != null && !analysis.getMeasures().isEmpty();
        if (present) {
            int row = 0;
            for (Map.Entry<String, Measure> entry : analysis.getMeasures().entrySet()) {
                Measure m = entry.getValue();
                // One decimal in the default locale plus the unit text, e.g. 12.34 with a unit
                // gives "12.3 " and the unit, or "12,3" where the comma is the separator; without
                // a unit only the number.
                String value = String.format(Locale.getDefault(), "%.1f", m.getAmount())
                        + (m.getUnit() != null ? " " + Messages.m_(m.getUnit()) : "");
                // Rows follow the iteration order of the measures map.
                analysisGrid.addRow(row++, new Label(m_(entry.getKey())), new Label(value));
            }
        }
        analysisBox.setVisible(present);
    }

    /**
     * Lists the blend components; a profile of a single origin has none or one.
     */
    public void setBlendComponents(List<BlendComponent> components, Data data) {
        blendGrid.getChildren().clear();
        // A single component or none is not shown as a blend, so the box is hidden; two or more
        // are listed.
        boolean blend = components != null && components.size() > 1;
        if (blend) {
            int row = 0;
            for (BlendComponent component : components) {
                // stripTrailingZeros with toPlainString gives e.g. "50 %" for 50.00 and "12.5 %"
                // for 12.50, never "5E+1"; a missing percentage shows as empty.
                String percentage = component.getPercentage() != null ? component.getPercentage().stripTrailingZeros().toPlainString() + " %" : "";
                blendGrid.addRow(row++, new Label(component.getName()), new Label(percentage));
            }
        }
        blendBox.setVisible(blend);
    }
}
