/*
 * VBox that shows one blend lot. A header row holds the growing title and two plain icon buttons
 * whose handlers come from the caller; the name, detail and source lines sit below it. init fills
 * the labels from a Lot and the list of production items. resetLabels clears only the texts, so
 * the buttons and their handlers stay for the next blend.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Blends list entry: the blend lot, its weight and the roasts it was blended from, with buttons
 * to print its label and to open it in the browser.
 */
public class BlendLabel extends VBox {

    private final Label titleLabel = new Label();

    private final Label nameLabel = new Label();

    private final Label detailLabel = new Label();

    private final Label sourcesLabel = new Label();

    public BlendLabel(EventHandler<ActionEvent> onPrint, EventHandler<ActionEvent> onOpenInBrowser) {
        // Vertical spacing of 2 between the header and the three lines.
        super(2);
        getStyleClass().add("blend-label");
        titleLabel.getStyleClass().add("blend-label__title");
        // An unbounded maximum width plus ALWAYS grow let the title take the spare header width,
        // which pushes both buttons to the right edge.
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        nameLabel.getStyleClass().add("blend-label__name");
        // Wraps because the joined list of source roasts can be longer than the entry is wide.
        sourcesLabel.setWrapText(true);
        sourcesLabel.getStyleClass().add("blend-label__detail");
        detailLabel.getStyleClass().add("blend-label__detail");
        HBox header = new HBox(4, titleLabel, createButton(Icon.PRINT, onPrint), createButton(Icon.OPEN_OUT, onOpenInBrowser));
        header.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(header, nameLabel, detailLabel, sourcesLabel);
    }

    private static Button createButton(Icon icon, EventHandler<ActionEvent> handler) {
        // An icon-only button: null text, the loaded icon as its graphic.
        Button button = new Button(null, icon.load());
        button.getStyleClass().add("button--plain");
        button.setOnAction(handler);
        return button;
    }

    /** Shows the blend; its source roasts are looked up in the given production items. */
    public void init(Lot blend, List<Object> roasts) {
        titleLabel.setText(blend.getIdTag());
        nameLabel.setText(blend.getName());
        // A missing weight becomes an empty string, so it never appears as "null".
        String weight = blend.getWeight() != null ? blend.getWeight().toString() : "";
        // With a creation date the line reads date, a middle dot and the weight, even when the
        // weight is empty; without a date it is just the weight, possibly empty.
        detailLabel.setText(blend.getCreationDate() != null ? JavaFxUtil.formatDateTime(blend.getCreationDate()) + " \u00b7 " + weight : weight);
        // Each source is matched to the first Roast in the items whose lot id equals the source's
        // lot. Entries that are not roasts are ignored, and sources without a match are dropped.
        // Two sources where only one matches show just that roast's lot id tag. Every source scans
        // the whole list.
        sourcesLabel.setText(blend.getSources().stream()
                .map(t -> roasts.stream().filter(Roast.class::isInstance).map(Roast.class::cast)
                        .filter(r -> r.getLot() != null && Objects.equals(r.getLot().getId(), t.getLot()))
                        .map(r -> r.getLot().getIdTag()).findFirst().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.joining(", ")));
    }

    public void resetLabels() {
        titleLabel.setText(null);
        nameLabel.setText(null);
        detailLabel.setText(null);
        sourcesLabel.setText(null);
    }
}
