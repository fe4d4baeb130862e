/*
 * Renders one entry of the production list, used for both finished and scheduled roasts. Each init
 * method first clears every label, then fills those that apply, so one instance can be reused for
 * different items. The five detail labels show only while their static show flag is true and their
 * text is not empty. Those flags are shared by every entry. customizeInformation writes the flags
 * from checkboxes in a pop-over and refreshes the list view. The selected property drives a CSS
 * pseudo-class, so styling follows the flag.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Production list entry of a roast or of a scheduled roast. Which optional information all entries
 * show is chosen once for the whole list (see {@link #customizeInformation(ListView, Button)}).
 */
public class ProductionLabel extends VBox {

    /**
     * CSS pseudo-class toggled by the selected property, letting style sheets target selected
     * entries.
     */
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    /**
     * The show flags are static, so one change affects every entry of every list; all start as
     * true.
     */
    private static final BooleanProperty SHOW_ROAST_NOTES = new SimpleBooleanProperty(true);

    private static final BooleanProperty SHOW_GREEN_INVENTORY = new SimpleBooleanProperty(true);

    private static final BooleanProperty SHOW_BLEND_CONTRIBUTIONS = new SimpleBooleanProperty(true);

    private static final BooleanProperty SHOW_ROAST_GOALS = new SimpleBooleanProperty(true);

    private static final BooleanProperty SHOW_ROAST_TECHNICIAN = new SimpleBooleanProperty(true);

    /**
     * Title, name and values labels are not bound to any flag; an empty one still takes its place
     * in the layout.
     */
    private final Label titleLabel = new Label();

    private final Label nameLabel = new Label();

    private final Label valuesLabel = new Label();

    private final Label greenInventoryLabel = createLabel(SHOW_GREEN_INVENTORY);

    private final Label blendContributionsLabel = createLabel(SHOW_BLEND_CONTRIBUTIONS);

    private final Label goalsLabel = createLabel(SHOW_ROAST_GOALS);

    private final Label technicianLabel = createLabel(SHOW_ROAST_TECHNICIAN);

    private final Label notesLabel = createLabel(SHOW_ROAST_NOTES);

    private final Button editButton = new Button();

    private final Button menuButton = new Button();

    /**
     * invalidated runs on each change of the value, so the pseudo-class always matches the flag,
     * whether it was set directly or through a binding.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected") {
        @Override
        protected void invalidated() {
            pseudoClassStateChanged(SELECTED, get());
        }
    };

    /**
     * Both handlers are passed in by the caller; the buttons' managed state is bound to their
     * visibility so hiding them for scheduled roasts frees their space in the header.
     */
    public ProductionLabel(EventHandler<ActionEvent> onMenu, EventHandler<ActionEvent> onEdit) {
        super(2);
        getStyleClass().add("production-label");
        titleLabel.getStyleClass().add("production-label__title");
        nameLabel.getStyleClass().add("production-label__name");
        editButton.setGraphic(Icon.EDIT.load());
        editButton.getStyleClass().add("button--plain");
        editButton.setOnAction(onEdit);
        editButton.managedProperty().bind(editButton.visibleProperty());
        menuButton.setGraphic(Icon.SEE_MORE.load());
        menuButton.getStyleClass().add("button--plain");
        menuButton.setOnAction(onMenu);
        menuButton.managedProperty().bind(menuButton.visibleProperty());
        // Letting the title grow with no width limit pushes the edit and menu buttons to the right
        // end of the header.
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        HBox header = new HBox(4, titleLabel, editButton, menuButton);
        header.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(header, nameLabel, valuesLabel, greenInventoryLabel, blendContributionsLabel, goalsLabel,
                technicianLabel, notesLabel);
    }

    private static Label createLabel(BooleanProperty shown) {
        Label label = new Label();
        label.setWrapText(true);
        label.getStyleClass().add("production-label__detail");
        // A null text counts as empty in JavaFX string bindings, so setting a label's text to null
        // or "" hides it as well as an unset flag does.
        label.visibleProperty().bind(shown.and(label.textProperty().isNotEmpty()));
        label.managedProperty().bind(label.visibleProperty());
        return label;
    }

    /** Shows a finished roast with its goal check results (-1: no check) and the blends using it. */
    public void init(Roast roast, int goalCount, int errorCount, AppModel appModel, List<Lot> blends) {
        // Clearing first matters because instances are reused: without it, text or icons from the
        // previous item would remain in labels this roast leaves empty.
        resetLabels();
        // Drops any binding put on selected by earlier use, because a bound property cannot be set
        // and set(false) would throw.
        selected.unbind();
        selected.set(false);
        editButton.setVisible(true);
        menuButton.setVisible(true);
        Lot lot = roast.getLot();
        titleLabel.setText(lot != null ? lot.getIdTag() : null);
        nameLabel.setText(lot != null ? lot.getName() : null);
        // Each source is looked up by its lot id in the loaded data; ids not found are skipped and
        // the names are joined with ", ". With no sources the text is empty and the label hides.
        if (lot != null && appModel.getData() != null) {
            greenInventoryLabel.setText(lot.getSources().stream()
                    .map(t -> appModel.getData().getLots().get(t.getLot()))
                    .filter(Objects::nonNull).map(Lot::getName).collect(Collectors.joining(", ")));
        }
        blendContributionsLabel.setText(blends.stream().map(Lot::getName).collect(Collectors.joining(", ")));
        // A goal count of -1 leaves the label empty and hidden; e.g. 5 goals with 2 errors shows
        // "Goals: 3/5" with the warning icon, and 0 errors shows "5/5" with the success icon.
        if (goalCount >= 0) {
            goalsLabel.setText(Messages.m_("Goals") + ": " + (goalCount - errorCount) + "/" + goalCount);
            goalsLabel.setGraphic(errorCount > 0 ? Icon.WARNING.load("icon--warning") : Icon.SUCCESS.load("icon--success"));
        }
        technicianLabel.setText(roast.getWorker());
        updateRoastData(roast);
    }

    /** Shows a scheduled roast. */
    public void init(Scheduled scheduled, AppModel appModel) {
        // A scheduled roast has no edit or menu action, so both buttons are hidden and their space
        // is released.
        resetLabels();
        editButton.setVisible(false);
        menuButton.setVisible(false);
        // The title is the name of the scheduled profile, or nothing if no data is loaded or the
        // id is unknown.
        Profile profile = appModel.getData() != null ? appModel.getData().getProfiles().get(scheduled.getProfileId()) : null;
        titleLabel.setText(profile != null ? profile.getName() : null);
        titleLabel.setGraphic(Icon.SCHEDULE.load("icon--muted"));
        valuesLabel.setText(scheduled.getWeight() != null ? scheduled.getWeight().toString() : null);
        technicianLabel.setText(scheduled.getRoastingPerson());
        notesLabel.setText(scheduled.getNotes());
    }

    /** Shows the values of the roast that can be edited again (weights, roast values, notes). */
    public void updateRoastData(Roast roast) {
        // Parts are joined with a separator only between present parts, e.g. an end date plus
        // weights 10 and 8.5 gives "date · 10 → 8.5", and with no end date the line starts with
        // the weights.
        StringBuilder values = new StringBuilder();
        if (roast.getEndDate() != null) {
            values.append(JavaFxUtil.formatDateTime(roast.getEndDate()));
        }
        if (roast.getStartWeight() != null && roast.getEndWeight() != null) {
            values.append(values.length() > 0 ? " \u00b7 " : "").append(roast.getStartWeight()).append(" \u2192 ").append(roast.getEndWeight());
        }
        // The measure keys also serve as message keys for their captions; a roast lacking a key
        // simply adds nothing for it.
        for (String measure : new String[] { "roastValue", "roastValue2" }) {
            if (roast.getMeasures().get(measure) != null) {
                values.append(values.length() > 0 ? " \u00b7 " : "").append(Messages.m_(measure)).append(' ')
                        .append(roast.getMeasures().get(measure));
            }
        }
        valuesLabel.setText(values.toString());
        // Notes that are blank become null, so a whitespace-only note hides the notes label.
        notesLabel.setText(StringUtils.trimToNull(roast.getNotes()));
    }

    /**
     * Clears the text and graphic of all eight labels, which also removes the goal and schedule
     * icons left by an earlier init call.
     */
    public void resetLabels() {
        for (Label label : List.of(titleLabel, nameLabel, valuesLabel, greenInventoryLabel, blendContributionsLabel, goalsLabel,
                technicianLabel, notesLabel)) {
            label.setText(null);
            label.setGraphic(null);
        }
    }

    public Button getEditButton() {
        return editButton;
    }

    public Button getMenuButton() {
        return menuButton;
    }

    /** Marks the entry, e.g. the scheduled roast that is currently prepared */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    /**
     * The show-flag accessors return the shared static properties, so a listener or binding on one
     * of them follows the choice for the whole list.
     */
    public static BooleanProperty showRoastNotesProperty() {
        return SHOW_ROAST_NOTES;
    }

    public static BooleanProperty showGreenInventoryProperty() {
        return SHOW_GREEN_INVENTORY;
    }

    public static BooleanProperty showBlendContributionsProperty() {
        return SHOW_BLEND_CONTRIBUTIONS;
    }

    public static BooleanProperty showRoastGoalsProperty() {
        return SHOW_ROAST_GOALS;
    }

    public static BooleanProperty showRoastTechnicianProperty() {
        return SHOW_ROAST_TECHNICIAN;
    }

    /** Lets the user choose the optional information of the entries in a pop-over at the button. */
    public static void customizeInformation(ListView<Object> listView, Button owner) {
        // Each call builds a new pop-over whose checkboxes start from the current flag values.
        VBox options = new VBox(6);
        addOption(options, Messages.m_("Roast notes"), SHOW_ROAST_NOTES, listView);
        addOption(options, Messages.m_("Green inventory"), SHOW_GREEN_INVENTORY, listView);
        addOption(options, Messages.m_("Blend contributions"), SHOW_BLEND_CONTRIBUTIONS, listView);
        addOption(options, Messages.m_("Roast goals"), SHOW_ROAST_GOALS, listView);
        addOption(options, Messages.m_("Roast technician"), SHOW_ROAST_TECHNICIAN, listView);
        PopOverBubble.builder()
                .closable(true)
                .withoutDetachable()
                .withHeader(Messages.m_("Customize"), Icon.CUSTOMIZE.load("icon--muted"))
                .withContent(options)
                .build()
                .showAt(owner, PopOver.ArrowLocation.TOP_CENTER);
    }

    private static void addOption(VBox options, String text, BooleanProperty shown, ListView<Object> listView) {
        CheckBox checkBox = new CheckBox(text);
        checkBox.setSelected(shown.get());
        // Writes the flag back and refreshes the list so its cells are laid out again with the
        // changed visibility; the checkbox does not follow later changes made to the flag
        // elsewhere.
        checkBox.selectedProperty().addListener((s, o, n) -> {
            shown.set(n);
            listView.refresh();
        });
        options.getChildren().add(checkBox);
    }
}
