/*
 * Manages alarms in a detachable sidebar that has two views, switched by a pair of radio toggle
 * buttons. The manage view lists the alarms, filtered to the enabled ones unless the All button is
 * selected, and offers an add button; the log view lists triggered alarms and offers a clear
 * button. The owner hands in both item lists and three callbacks (replace, remove, clear), which
 * the list cells call from their check boxes and buttons. An alarm row is edited in place: the
 * cell swaps its viewer for an editor, and OK commits a newly built alarm that keeps the edited
 * alarm's id and enabled state.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.ui.AlarmController.TriggeredAlarmHolder;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.RadioToggleButton;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.list.EmptyStateList;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Sidebar to manage the alarms (list, add, enable, edit, remove) and to view the log of triggered
 * alarms. AlarmController fills it and handles its actions.
 */
public class AlarmsSidebar extends DetachableSidebar {
    @FXML private RadioToggleButton toggleButtonAlarmsManage;
    @FXML private RadioToggleButton toggleButtonAlarmsLog;
    @FXML private ToggleButton filterButtonAll;
    @FXML private ToggleButton filterButtonEnabled;
    @FXML private EmptyStateList<Alarm> alarmEmptyStateList;
    @FXML private EmptyStateList<TriggeredAlarmHolder> triggeredAlarmEmptyStateList;
    @FXML private Button addButton;
    @FXML private Button clearButton;
    @FXML private Label footerLabel;

    /**
     * Starts as an empty list so applyFilter can run before setAlarmViewItems is called; that
     * setter replaces this reference with the owner's list.
     */
    private ObservableList<Alarm> alarms = FXCollections.observableArrayList();
    /**
     * The three callbacks default to doing nothing, so a cell button pressed before the owner
     * installs its callbacks has no effect.
     */
    private Consumer<TriggeredAlarmHolder> triggeredAlarmCleaner = h -> { };
    private Consumer<Collection<Alarm>> alarmRemover = a -> { };
    private Consumer<Collection<Alarm>> alarmReplacer = a -> { };
    /**
     * Used only when an alarm being edited leaves the measure editor without a unit; see
     * startEdit.
     */
    private Unit temperatureUnit = Unit.CELSIUS;

    public AlarmsSidebar() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // The manage view shows the alarms with their buttons, the log view the triggered alarms.
        alarmEmptyStateList.visibleProperty().bind(manageSelectedProperty());
        addButton.visibleProperty().bind(manageSelectedProperty());
        // The filter buttons are hidden through their parent container, so the whole filter row
        // disappears in the log view.
        filterButtonAll.getParent().visibleProperty().bind(manageSelectedProperty());
        triggeredAlarmEmptyStateList.visibleProperty().bind(manageSelectedProperty().not());
        clearButton.visibleProperty().bind(manageSelectedProperty().not());
        // The filter predicate reads the All button when the filtered list evaluates its items, so
        // a change of the button needs a new filtered list.
        filterButtonAll.selectedProperty().addListener((o, ov, nv) -> applyFilter());

        ListView<Alarm> alarmView = getAlarmView();
        // Editable so that a double click can call ListView.edit; each row gets an AlarmListCell
        // that shows either its viewer or its editor.
        alarmView.setEditable(true);
        alarmView.setCellFactory(v -> new AlarmListCell());
        // A layout pass that gives the editing cell another index cancels its edit while the list
        // still edits that row; that is no user's cancel, and the row's new cell resumes the edit.
        alarmView.addEventFilter(ListView.<Alarm>editCancelEvent(), e -> {
            // A cancel that ends the edit resets the list's editing index to -1 before the event
            // fires, so only cancels where the list still points at a row are swallowed.
            if (alarmView.getEditingIndex() != -1) {
                e.consume();
            }
        });
        triggeredAlarmEmptyStateList.getListView().setCellFactory(v -> new TriggeredAlarmListCell());
    }

    public RadioToggleButton getToggleButtonAlarmsManage() {
        return toggleButtonAlarmsManage;
    }

    public RadioToggleButton getToggleButtonAlarmsLog() {
        return toggleButtonAlarmsLog;
    }

    /**
     * Every view binding depends on this property; the log view shows while it is false.
     */
    public BooleanProperty manageSelectedProperty() {
        return toggleButtonAlarmsManage.selectedProperty();
    }

    public boolean isManageSelected() {
        return toggleButtonAlarmsManage.isSelected();
    }

    /**
     * Passing false selects the log button instead of just clearing the manage button, so the
     * switch goes to the other view.
     */
    public void setManageSelected(boolean manageSelected) {
        (manageSelected ? toggleButtonAlarmsManage : toggleButtonAlarmsLog).setSelected(true);
    }

    /**
     * The owner's list is used directly, not copied; added or removed alarms reach the view
     * through the filtered list built from it.
     */
    public void setAlarmViewItems(ObservableList<Alarm> alarms) {
        this.alarms = alarms;
        applyFilter();
    }

    private void applyFilter() {
        // Example: with All unselected and three alarms of which one is disabled, the list shows
        // two rows; with All selected it shows three.
        FilteredList<Alarm> filtered = alarms.filtered(a -> filterButtonAll.isSelected() || a.isEnabled());
        alarmEmptyStateList.setListViewItems(filtered);
    }

    public ListView<Alarm> getAlarmView() {
        return alarmEmptyStateList.getListView();
    }

    public void setTriggeredAlarmViewItems(ObservableList<TriggeredAlarmHolder> triggeredAlarms) {
        triggeredAlarmEmptyStateList.setListViewItems(triggeredAlarms);
    }

    public EmptyStateList<TriggeredAlarmHolder> getTriggeredAlarmEmptyStateList() {
        return triggeredAlarmEmptyStateList;
    }

    public RandomShortcutPane getAlarmsRandomShortcutPane() {
        return alarmEmptyStateList.getRandomShortcutPane();
    }

    public RandomShortcutPane getTriggeredAlarmsRandomShortcutPane() {
        return triggeredAlarmEmptyStateList.getRandomShortcutPane();
    }

    public Label getFooterLabel() {
        return footerLabel;
    }

    public Button getAddButton() {
        return addButton;
    }

    public ToggleButton getFilterButtonAll() {
        return filterButtonAll;
    }

    public Button getClearButton() {
        return clearButton;
    }

    public void setTriggeredAlarmCleaner(Consumer<TriggeredAlarmHolder> triggeredAlarmCleaner) {
        this.triggeredAlarmCleaner = triggeredAlarmCleaner;
    }

    public void setAlarmRemover(Consumer<Collection<Alarm>> alarmRemover) {
        this.alarmRemover = alarmRemover;
    }

    public void setAlarmReplacer(Consumer<Collection<Alarm>> alarmReplacer) {
        this.alarmReplacer = alarmReplacer;
    }

    /** The unit of a new measure alarm's target, the one the measure curves are shown in. */
    public void setTemperatureUnit(Unit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    // Measure alarms fire on reaching the target from below or above, event alarms before or after the event.
    private static String describe(AlarmTargetDirection direction, boolean measure) {
        // The switch expression names each direction, so a new enum constant needs a case here;
        // the measure flag only picks the wording.
        return switch (direction) {
            case LOWER -> m_(measure ? "From below" : "Before");
            case HIGHER -> m_(measure ? "From above" : "After");
            case ANY -> m_(measure ? "From above and below" : "Before and after");
        };
    }

    /**
     * Shows an alarm with its enabled switch and remove button; editing picks the trigger (an
     * event, a measure or the time), the direction, the target of a measure and the time: the
     * offset from an event, or the roast time of a time alarm.
     */
    private class AlarmListCell extends ListCell<Alarm> {
        /**
         * The viewer row and the editor are built once per cell and swapped as the cell's graphic,
         * so a reused cell keeps its controls and handlers.
         */
        private final CheckBox enabledBox = new CheckBox();
        private final Label label = new Label();
        private final Button removeButton = new Button(m_("Remove"));
        private final HBox viewer = new HBox(enabledBox, label, removeButton);
        /**
         * The box holds trigger keys, not display text: the events come first, then the
         * constructor appends the measures and finally the time trigger.
         */
        private final ComboBox<String> triggerBox = new ComboBox<>(FXCollections.observableArrayList(Alarm.EVENTS));
        private final ComboBox<AlarmTargetDirection> directionBox =
                new ComboBox<>(FXCollections.observableArrayList(AlarmTargetDirection.values()));
        private final MeasureEditor measureEditor = new MeasureEditor();
        private final TimeEditor timeEditor = new TimeEditor();
        private final Button okButton = new Button(m_("OK"));
        private final Button cancelButton = new Button(m_("Cancel"));
        /**
         * The editor has two rows; of measureEditor and timeEditor, only the one that fits the
         * chosen trigger is visible and takes space.
         */
        private final VBox editor = new VBox(new HBox(triggerBox, directionBox),
                new HBox(measureEditor, timeEditor, okButton, cancelButton));

        AlarmListCell() {
            HBox.setHgrow(label, Priority.ALWAYS);
            label.setMaxWidth(Double.MAX_VALUE);
            // Toggling the box builds a copy of the alarm with the new enabled state and hands it
            // to the replacer; the cell's item is not changed here.
            enabledBox.setOnAction(e -> alarmReplacer.accept(List.of(
                    Alarm.builder(getItem(), true).withEnabled(enabledBox.isSelected()).build())));
            // Removal also goes through the owner's callback, as a one-element list.
            removeButton.setOnAction(e -> alarmRemover.accept(List.of(getItem())));
            // Only a double click on the label starts editing, not a click on the check box or the
            // remove button.
            label.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    getListView().edit(getIndex());
                }
            });
            // Shows a trigger key by its translated name; the box is not made editable, so
            // fromString only echoes the text.
            triggerBox.setConverter(new javafx.util.StringConverter<>() {
                @Override
                public String toString(String trigger) {
                    return trigger == null ? "" : Alarm.getTranslatedTriggerVisualName(trigger);
                }

                @Override
                public String fromString(String string) {
                    return string;
                }
            });
            triggerBox.getItems().addAll(Alarm.MEASURES);
            triggerBox.getItems().add(Alarm.TIME_TRIGGER);
            // True when the chosen trigger is a measure; a null trigger, left by an unsupported
            // alarm, counts as not a measure, so the time editor shows.
            BooleanBinding measure = Bindings.createBooleanBinding(
                    () -> triggerBox.getValue() != null && Alarm.MEASURES.contains(triggerBox.getValue()),
                    triggerBox.valueProperty());
            measureEditor.visibleProperty().bind(measure);
            measureEditor.managedProperty().bind(measure);
            timeEditor.visibleProperty().bind(measure.not());
            timeEditor.managedProperty().bind(measure.not());
            // Offsets and roast times entered here are zero or positive.
            timeEditor.setNegativeAllowed(false);
            // Time alarms have no direction, so the box hides for them; with no trigger chosen it
            // stays visible.
            directionBox.visibleProperty().bind(triggerBox.valueProperty().isNotEqualTo(Alarm.TIME_TRIGGER));
            directionBox.setConverter(new javafx.util.StringConverter<>() {
                @Override
                public String toString(AlarmTargetDirection direction) {
                    // The wording depends on whether the current trigger is a measure, and
                    // measure.get() is read each time an item is rendered.
                    return direction == null ? "" : describe(direction, measure.get());
                }

                @Override
                public AlarmTargetDirection fromString(String string) {
                    // The box is not editable, so this is not used for display; valueOf throws on
                    // a name that is not a constant.
                    return AlarmTargetDirection.valueOf(string);
                }
            });
            // the same directions again, so the box shows them in the words for the new trigger
            triggerBox.valueProperty().addListener((o, ov, nv) -> directionBox.getItems().setAll(AlarmTargetDirection.values()));
            okButton.setOnAction(e -> {
                String trigger = triggerBox.getValue();
                // Nothing happens without a trigger, or with a measure trigger whose editor yields
                // no measure; the editor then stays open.
                if (trigger != null && (!measure.get() || measureEditor.getMeasure() != null)) {
                    // Measure triggers build a measure alarm with its target; all others,
                    // including the time trigger, build an event alarm. Both keep the edited
                    // alarm's triggering phase.
                    Alarm.AlarmBuilder builder = measure.get()
                            ? Alarm.measureBasedBuilder(getItem().getTriggeringPhase(), trigger, measureEditor.getMeasure())
                            : Alarm.eventBasedBuilder(getItem().getTriggeringPhase(), trigger);
                    // An empty time editor counts as 0.
                    long time = timeEditor.getValue() != null ? timeEditor.getValue() : 0L;
                    // The time means the roast time for a time alarm and the offset from the event
                    // for an event alarm; measure alarms leave it unset. Example: entering 90
                    // gives a time reference of 90 for the time trigger and a time offset of 90
                    // for an event.
                    if (Alarm.TIME_TRIGGER.equals(trigger)) {
                        builder.withTimeReference(time);
                    } else if (!measure.get()) {
                        builder.withTimeOffset(time);
                    }
                    // Copying the id and enabled state makes the committed alarm stand for the one
                    // being edited rather than a fresh one.
                    commitEdit(builder.withTargetDirection(directionBox.getValue())
                            .withId(getItem().getId()).withEnabled(getItem().isEnabled()).build());
                }
            });
            cancelButton.setOnAction(e -> cancelEdit());
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // super.startEdit can decline, for example for an empty cell or a list that is not
            // editable, so the editor is filled only once editing has really begun.
            if (isEditing()) {
                // AlarmController's commit and cancel handlers act on the selected row
                getListView().getSelectionModel().select(getIndex());
                Alarm alarm = getItem();
                // An unsupported trigger leaves the box empty, so OK does nothing until a
                // supported trigger is picked.
                triggerBox.setValue(Alarm.isSupported(alarm) ? alarm.getTrigger() : null);
                directionBox.setValue(alarm.getTargetDirection());
                measureEditor.setMeasure(alarm.getTargetMeasure());
                // When the alarm's measure gives the editor no unit, the sidebar's temperature
                // unit is used.
                if (measureEditor.getUnit() == null) {
                    measureEditor.setUnit(temperatureUnit);
                }
                // The time editor shows the roast time of a time alarm and the offset of any other
                // alarm.
                timeEditor.setValue(Alarm.TIME_TRIGGER.equals(alarm.getTrigger()) ? alarm.getTimeReference() : alarm.getTimeOffset());
                setGraphic(editor);
            }
        }

        @Override
        public void cancelEdit() {
            // Re-runs updateItem so the row shows its viewer with the alarm's current values again
            // instead of the editor.
            super.cancelEdit();
            updateItem(getItem(), getItem() == null);
        }

        @Override
        protected void updateItem(Alarm item, boolean empty) {
            super.updateItem(item, empty);
            // The cell never uses text; all content is the graphic.
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
            } else if (isEditing()) {
                setGraphic(editor);
            } else {
                enabledBox.setSelected(item.isEnabled());
                label.setText(item.toString());
                setGraphic(viewer);
            }
        }
    }

    /**
     * Shows a triggered alarm with a button to clear it from the log.
     */
    private class TriggeredAlarmListCell extends ListCell<TriggeredAlarmHolder> {
        private final Label label = new Label();
        private final Button clearItemButton = new Button(m_("Clear"));
        private final HBox box = new HBox(label, clearItemButton);

        TriggeredAlarmListCell() {
            HBox.setHgrow(label, Priority.ALWAYS);
            label.setMaxWidth(Double.MAX_VALUE);
            // Clears whichever entry the cell shows at the moment of the click, through the
            // owner's callback.
            clearItemButton.setOnAction(e -> triggeredAlarmCleaner.accept(getItem()));
        }

        @Override
        protected void updateItem(TriggeredAlarmHolder item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
            } else {
                label.setText(item.getAlarm().toString());
                setGraphic(box);
            }
        }
    }
}
