/*
 * Keeps two observable lists, one of live goals and one of active goals, in step with a
 * LiveGoalService for the JavaFX views, and builds the popover where live goals are picked and
 * reordered. initializeLiveGoalSystem loads goals from local storage, or else from the server. It
 * reconciles them with the service's defaults and loads them into the service. Then it copies the
 * service's state and registers this controller as its change listener. Service events are applied
 * to the lists by index on the FX thread. initActiveGoalsView must run before
 * showConfigurationPopup, because it sets the popover height binding and the AppModel that the
 * grid cells read.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.ActiveGoalsChangeEvent;
import com.pelviria.roastingintelligence.listener.ActiveGoalsChangeListener;
import com.pelviria.roastingintelligence.listener.LiveGoalsChangeEvent;
import com.pelviria.roastingintelligence.listener.LiveGoalsChangeListener;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.LiveGoalService.ActiveGoal;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.LiveGoalServiceImpl;
import com.pelviria.roastingintelligence.ui.components.ActiveGoalLabel;
import com.pelviria.roastingintelligence.ui.components.LiveGoalLabel;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.SearchableListView;
import com.pelviria.roastingintelligence.ui.list.DraggableListCell;
import com.pelviria.roastingintelligence.ui.list.EmptyStateGrid;
import com.pelviria.roastingintelligence.ui.list.GridCell;
import com.pelviria.roastingintelligence.ui.list.GridView;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the service for changes to both goal lists and to display modes, and applies each
 * change to the matching observable list.
 */
public class LiveGoalController implements ActiveGoalsChangeListener, LiveGoalsChangeListener {

    /**
     * Window id of the configuration popover; updateSmartGoals uses it to find and hide the
     * popover while it is open.
     */
    public static final String CONFIGURATOR_POPOVER_WINDOW_ID = "CONFIGURATOR_POPOVER_WINDOW_ID";

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveGoalController.class);
    /**
     * Pixels taken off the active-goals grid height to get the popover list's minimum height.
     */
    private static final int SAFE_AREA_PADDING = 24;
    /**
     * Drag-and-drop data format for live goal cells, keyed by the cell class's simple name.
     */
    private static final DataFormat LIVE_GOAL_LIST_CELL_DATA_FORMAT = new DataFormat(LiveGoalListCell.class.getSimpleName());

    /**
     * Mirror of the service's active goals, filled by synchronizeLiveGoals and then changed by
     * index in activeGoalsChanged.
     */
    private final ObservableList<ActiveGoal> activeGoals = FXCollections.observableArrayList();
    private AppModel appModel;
    /**
     * Mirror of the service's live goals in service order; the configuration list filters over it,
     * and drops reorder it through the service.
     */
    private final ObservableList<LiveGoal> liveGoals = FXCollections.observableArrayList();
    private final LiveGoalService liveGoalService = new LiveGoalServiceImpl();
    /**
     * Stays null until initActiveGoalsView runs; showConfigurationPopup reads it directly.
     */
    private DoubleBinding popoverContentHeightProperty;
    /**
     * When false, the configurator lists only goals that support TARGET mode, and cells are
     * initialised without smart options.
     */
    private boolean smartGoalsEnabled;

    /**
     * Loads a list of live goals from the server
     * <p>
     * @param connection
     * @return a list of live goals, or null if unable to load or non available on the server
     */
    private static List<LiveGoal> loadLiveGoalsFromServer(CsarConnection connection) {
        // Stays null when the connection throws, returns null, or the JSON can't be parsed, so the
        // caller can't tell these cases apart.
        List<LiveGoal> liveGoals = null;
        String json = null;
        try {
            json = connection.loadLiveGoalPreferences();
        } catch (Exception ex) {
            LOGGER.error("Error loading live goals from server", ex);
        }
        if (json != null) {
            JsonReader jsonReader = new JsonReader();
            try {
                liveGoals = jsonReader.readLiveGoals(new StringReader(json));
                LOGGER.info("Live goals loaded from server");
            } catch (IOException ex) {
                LOGGER.error("Error reading live goals from server", ex);
            }
        } else {
            LOGGER.info("No live goals found on server");
        }
        return liveGoals;
    }

    @Override
    public void liveGoalsChanged(LiveGoalsChangeEvent event) {
        // Index positions come from the service, so they are applied to the list on the FX thread
        // in the order the events arrive.
        Platform.runLater(() -> {
            List<LiveGoal> changedLiveGoals = event.getChangedLiveGoals();
            List<Integer> changedLiveGoalsIndexes = event.getChangedLiveGoalsIndexes();
            switch (event.getChangeType()) {
                case ADD:
                    // Inserts in ascending order, so each index is a position in the list as it
                    // stands after the earlier inserts of the same event.
                    for (int i = 0; i < changedLiveGoals.size(); i++) {
                        liveGoals.add(changedLiveGoalsIndexes.get(i), changedLiveGoals.get(i));
                    }
                    break;
                case REMOVE:
                    // Removes in reverse order so earlier indexes stay valid: removing [1,3] from
                    // five items takes index 3 first, then 1. Going forward, the item that was at
                    // 3 would have moved to 2.
                    for (int i = changedLiveGoals.size() - 1; i >= 0; i--) {
                        // intValue() makes Java pick remove(int) by position rather than
                        // remove(Object).
                        liveGoals.remove(changedLiveGoalsIndexes.get(i).intValue());
                    }
                    break;
                case CLEAR:
                    liveGoals.clear();
                    break;
                default:
                    // Any change type not listed above, including an update, throws on the FX
                    // thread, and the list is left unchanged.
                    throw new IllegalStateException("Unknown LiveGoalsChangeEvent.ChangeType: " + event.getChangeType());
            }
        });
    }

    @Override
    public void activeGoalsChanged(ActiveGoalsChangeEvent event) {
        Platform.runLater(() -> {
            List<ActiveGoal> changedActiveGoals = event.getChangedActiveGoals();
            List<Integer> changedActiveGoalsIndexes = event.getChangedActiveGoalsIndexes();
            switch (event.getChangeType()) {
                case ADD:
                    for (int i = 0; i < changedActiveGoals.size(); i++) {
                        activeGoals.add(changedActiveGoalsIndexes.get(i), changedActiveGoals.get(i));
                    }
                    break;
                case REMOVE:
                    for (int i = changedActiveGoals.size() - 1; i >= 0; i--) {
                        activeGoals.remove(changedActiveGoalsIndexes.get(i).intValue());
                    }
                    break;
                case UPDATE:
                    // Replaces items in place, so an update doesn't change the list's size or
                    // order.
                    for (int i = 0; i < changedActiveGoals.size(); i++) {
                        activeGoals.set(changedActiveGoalsIndexes.get(i), changedActiveGoals.get(i));
                    }
                    break;
                case CLEAR:
                    activeGoals.clear();
                    break;
                default:
                    throw new IllegalStateException("Unknown ActiveGoalsChangeEvent.ChangeType: " + event.getChangeType());
            }
        });
    }

    public void initializeLiveGoalSystem(SyncService syncService, CsarConnection connection) {
        final StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);
        // Returning here means no listeners are registered and both mirrored lists stay empty.
        if (storageService == null) {
            LOGGER.error("StorageService not available");
            return;
        }
        // When the service turns dirty, it saves to storage and then uploads. The upload runs even
        // if the save failed and an error alert was shown.
        liveGoalService.addPropertyChangeListener("dirty", e -> {
            boolean saveNeeded = (Boolean)e.getNewValue();
            if (saveNeeded) {
                try {
                    storageService.saveLiveGoals(liveGoalService.exportTo());
                } catch(IOException ioex) {
                    LOGGER.error("Unable to write live goals file", ioex);
                    WindowUtil.showAlert(Alert.AlertType.ERROR, null,
                            Messages.m_("Error saving live goals"),
                            Messages.m_("The live goals file could not be written."));
                }
                syncService.uploadLiveGoals();
            }
        });
        // upload the local live goals before loading them from storage
        syncService.uploadLiveGoals();
        // Turned off so that adding the loaded goals doesn't fire a save of goals that were just
        // read.
        liveGoalService.setDirtyNotificationEnabled(false);
        LOGGER.info("Initializing live goals");
        List<LiveGoal> lGoals = storageService.loadLiveGoals();
        if (lGoals == null) {
            // try with the server storage
            lGoals = loadLiveGoalsFromServer(connection);
            if (lGoals == null) {
                // play defaults
                lGoals = List.of();
            }
        }
        // be sure that liveGoals contains ALL default live goals and nothing more (remove live goals not in the default ones and with different type from the default ones)
        final List<LiveGoal> finalLiveGoals = checkAgainstDefaultLiveGoals(lGoals);
        if (!finalLiveGoals.isEmpty()) {
            liveGoalService.addLiveGoals(finalLiveGoals);
        }
        // The second argument is true only when storage and the server gave nothing or an empty
        // list, so the defaults just added get saved and uploaded.
        liveGoalService.setDirtyNotificationEnabled(true, lGoals.isEmpty()); // emit dirty only if we had no live goals
        // keep the snapshot of the live goals and the listener registration atomic
        synchronized(liveGoalService) {
            // setAll replaces the contents of both lists in one change each, so indexes in later
            // events match the service's order.
            synchronizeLiveGoals();
            liveGoalService.addLiveGoalsChangeListener(this);
            liveGoalService.addActiveGoalsChangeListener(this);
        }
        // Called only once the lists are in step and this controller receives change events.
        liveGoalService.resume();
    }

    /**
     * Reconciles loaded goals with the default set and returns goals in loaded order, followed by
     * any missing defaults. Example: loaded [A, Z, B with wrong type] and defaults [A, B, C] give
     * [loaded A, default B, default C], with Z dropped and a warning logged. Collectors.toMap
     * throws if two defaults share an id. A loaded id that appears twice is kept twice.
     */
    private List<LiveGoal> checkAgainstDefaultLiveGoals(List<LiveGoal> liveGoals) {
        final List<LiveGoal> finalLiveGoals = new ArrayList<>();
        final List<LiveGoal> defaultLiveGoals = liveGoalService.createDefaultLiveGoals();
        final Map<String, LiveGoal> defaultLiveGoalsMap = defaultLiveGoals.stream().collect(Collectors.toMap(LiveGoal::getId, lg -> lg));
        liveGoals.forEach(lg -> {
            String id = lg.getId();
            LiveGoal defaultLiveGoal = defaultLiveGoalsMap.get(id);
            if (defaultLiveGoal == null) {
                LOGGER.warn("Live goal '{}' is not recognized and will be ignored", id);
            } else if (lg.getType() != defaultLiveGoal.getType()) {
                LOGGER.warn("Live goal '{}' has a wrong type '{}' and will be replaced with the default one", id, lg.getType());
                finalLiveGoals.add(defaultLiveGoal);
            } else {
                finalLiveGoals.add(lg);
            }
        });
        // now add also default live goals not present to have all possible ones
        defaultLiveGoals.stream().filter(defaultLiveGoal -> finalLiveGoals.stream().noneMatch(lg -> lg.getId().equals(defaultLiveGoal.getId()))).forEach(finalLiveGoals::add);
        return finalLiveGoals;
    }

    public void initActiveGoalsView(EmptyStateGrid<ActiveGoal> liveGoalEmptyStateGrid, AppModel appModel) {
        this.appModel = appModel;
        GridView<ActiveGoal> gridView = liveGoalEmptyStateGrid.getGridView();
        gridView.setCellFactory(gv -> new ActiveGoalGridCell());
        liveGoalEmptyStateGrid.setListViewItems(activeGoals);
        // A live binding of grid height minus the padding; for a 500 px grid it gives 476.
        popoverContentHeightProperty = liveGoalEmptyStateGrid.heightProperty().subtract(SAFE_AREA_PADDING);
    }

    public ObservableList<ActiveGoal> getActiveGoals() {
        return activeGoals;
    }

    public ObservableList<LiveGoal> getLiveGoals() {
        return liveGoals;
    }

    /**
     * Copies the service's current state wholesale; initializeLiveGoalSystem calls it while
     * holding the service's lock, before registering for change events.
     */
    private void synchronizeLiveGoals() {
        liveGoals.setAll(liveGoalService.getLiveGoals());
        activeGoals.setAll(liveGoalService.getActiveGoals());
    }

    public LiveGoalService getLiveGoalService() {
        return liveGoalService;
    }

    public void showConfigurationPopup(Button liveGoalConfigurationButton) {
        ObservableList<LiveGoal> properLiveGoals = liveGoals;
        // Without smart goals, only goals whose supported modes include TARGET are shown; a goal
        // with no entry in the map is hidden.
        if (!smartGoalsEnabled) {
            Map<String, Set<LiveGoalDisplayMode>> sdm = liveGoalService.getSupportedDisplayModes();
            FilteredList<LiveGoal> reducedLiveGoals = new FilteredList<>(properLiveGoals);
            reducedLiveGoals.setPredicate(lg -> {
                String id = lg.getId();
                return sdm.getOrDefault(id, Set.of()).contains(LiveGoalDisplayMode.TARGET);
            });
            properLiveGoals = reducedLiveGoals;
        }
        // A second filter over the first one, so the search narrows whatever the smart-goal filter
        // already lets through.
        FilteredList<LiveGoal> filteredLiveGoals = new FilteredList<>(properLiveGoals);
        SearchableListView<LiveGoal> searchableListView = new SearchableListView<>(filteredLiveGoals);
        searchableListView.getStyleClass().add("live-goals-searchable-list-view");
        searchableListView.setCellFactory(lv -> new LiveGoalController.LiveGoalListCell(searchableListView.getSearchTextField().textProperty()));
        // Matches the localized name, or the id when no localized name exists, ignoring case;
        // empty search text shows every goal.
        searchableListView.getSearchTextField().textProperty().addListener((observable, oldValue, newValue) -> filteredLiveGoals.setPredicate(lg -> StringUtils.isEmpty(newValue) || StringUtils.containsIgnoreCase(liveGoalService.getLocalizedNames().getOrDefault(lg.getId(), lg.getId()), newValue)));
        // get() reads the height once, so the minimum is not bound and won't follow later resizes
        // of the grid.
        searchableListView.setMinHeight(popoverContentHeightProperty.get());
        ListView<LiveGoal> listView = searchableListView.getListView();
        listView.getStyleClass().removeAll("selectable-list-view", "bordered-list");
        listView.getStyleClass().addAll("transparent-list", "live-goals-list-view");
        Label descriptionLabel = new Label("Select and reorder the information to observe across your profiles, if they have data to compare against.");
        descriptionLabel.setWrapText(true);
        BorderPane.setMargin(descriptionLabel, new Insets(0, 0, 8,0));
        BorderPane container = new BorderPane(searchableListView);
        container.setTop(descriptionLabel);
        PopOverBubble popover = PopOverBubble.builder()
                .arrowLocation(PopOver.ArrowLocation.RIGHT_TOP)
                .closable(true)
                .maximumWidth(320)
                .minimumWidth(320)
                .onClose(() -> liveGoalConfigurationButton.setDisable(false))
                .windowId(CONFIGURATOR_POPOVER_WINDOW_ID)
                .withHeader(Messages.m_("Customize"), Icon.DRAG_AND_DROP.load())
                .withContent(container)
                .withDarkBackground()
                .build();
        // Anchored to the button's grandparent node, not the button itself.
        popover.showAt(liveGoalConfigurationButton.getParent().getParent());
        // The button stays disabled until the popover's onClose handler enables it again, so only
        // one configurator opens at a time.
        liveGoalConfigurationButton.setDisable(true);
    }

    public void updateSmartGoals(boolean smartGoalsEnabled) {
        // Any open configurator is hidden first, since its cells were initialised with the old
        // flag.
        WindowManager.get().getWindow(CONFIGURATOR_POPOVER_WINDOW_ID).ifPresent(Window::hide);
        this.smartGoalsEnabled = smartGoalsEnabled;
        // Turning smart goals on changes no modes; turning them off moves every goal that is in
        // neither HIDDEN nor TARGET mode.
        if (!smartGoalsEnabled) {
            Map<String, Set<LiveGoalDisplayMode>> supportedDisplayModes = liveGoalService.getSupportedDisplayModes();
            final List<LiveGoal> toBeReplacedList = liveGoals.stream().filter(lg -> lg.getDisplayMode() != LiveGoalDisplayMode.HIDDEN).filter(lg -> lg.getDisplayMode() != LiveGoalDisplayMode.TARGET).toList();
            // Each such goal becomes TARGET if it supports that mode, or HIDDEN otherwise, in a
            // separate replace call.
            toBeReplacedList.forEach(lg -> liveGoalService.replaceLiveGoals(LiveGoal.builder(lg).withDisplayMode(supportedDisplayModes.getOrDefault(lg.getId(), Set.of()).contains(LiveGoalDisplayMode.TARGET) ? LiveGoalDisplayMode.TARGET : LiveGoalDisplayMode.HIDDEN).build()));
        }
    }

    /**
     * Grid cell for an active goal that reuses one ActiveGoalLabel and re-initialises it for each
     * item.
     */
    private class ActiveGoalGridCell extends GridCell<ActiveGoal> {

        private final ActiveGoalLabel viewer;

        ActiveGoalGridCell() {
            viewer = new ActiveGoalLabel(liveGoalService.getLocalizedNames());
            this.setPrefWidth(0.0);
        }

        @Override
        protected void initViewer(ActiveGoal activeGoal) {
            // Reads the hide-current-value preference each time an item is shown, so appModel must
            // already be set.
            viewer.init(activeGoal, appModel.getPreferences().isHideLiveGoalCurrentValueEnabled());
            this.setGraphic(viewer);
        }
    }

    private class LiveGoalListCell extends AbstractListCell<LiveGoal> implements DraggableListCell<LiveGoal, LiveGoalListCell> {

        /**
         * Sends only real mode changes for a non-null item to the service; choosing the mode the
         * goal already has causes no replace.
         */
        private final ChangeListener<LiveGoalDisplayMode> modeChangedListener = (observable, oldMode, newMode) -> {
            LiveGoal item = getItem();
            if (item != null && newMode != null) {
                if (newMode != item.getDisplayMode()) {
                    LiveGoal updatedLiveGoal = LiveGoal.builder(item).withDisplayMode(newMode).build();
                    liveGoalService.replaceLiveGoals(updatedLiveGoal);
                }
            }
        };

        private final LiveGoalLabel viewer;

        LiveGoalListCell(ReadOnlyStringProperty searchTextProperty) {
            // The label gets the search text so it can react to what is typed, along with the
            // supported modes and localized names.
            viewer = new LiveGoalLabel(searchTextProperty, liveGoalService.getSupportedDisplayModes(), liveGoalService.getLocalizedNames());
            initDragAndDrop(LIVE_GOAL_LIST_CELL_DATA_FORMAT, this);
        }

        @Override
        public void finalizeDragDropped(LiveGoal draggedItem, boolean before) {
            // A drop on nothing, or on the cell's own item (compared by identity), does nothing.
            if (draggedItem == null || getItem() == draggedItem) {
                return;
            }
            String did = draggedItem.getId();
            String id = getItem().getId();
            // The service moves the dragged goal by id, and the list is then updated through
            // liveGoalsChanged.
            if (before) {
                liveGoalService.moveLiveGoalBefore(did, id);
            } else {
                liveGoalService.moveLiveGoalAfter(did, id);
            }
        }

        @Override
        public LiveGoalListCell getCell() {
            return this;
        }

        @Override
        public Node getDragHandle() {
            return viewer.getDragLabel();
        }

        @Override
        public Node getDragNode() {
            return this;
        }

        @Override
        public Node getDropTarget() {
            return this;
        }

        @Override
        public String idForItem(LiveGoal liveGoal) {
            return liveGoal.getId();
        }

        @Override
        protected void initViewer(LiveGoal item) {
            // The listener is detached while the viewer is re-initialised and attached again
            // afterwards. This keeps init from reaching the service, and stops a reused cell from
            // building up duplicate listeners.
            viewer.selectedDisplayModeProperty().removeListener(modeChangedListener);
            // Cells are reused, so the drag style is cleared first and added back only when this
            // item is the same object stored under the list view's "dragged-list-cell" property.
            getStyleClass().remove("dragged-list-cell");
            if (item != null) {
                viewer.init(item, smartGoalsEnabled);
                viewer.selectedDisplayModeProperty().addListener(modeChangedListener);
                setGraphic(viewer);
                // Display modes are changed through the label's own controls, not the cell's edit
                // mode.
                setEditable(false);
                if (item == getListView().getProperties().get("dragged-list-cell")) {
                    getStyleClass().add("dragged-list-cell");
                }
            }
        }

        @Override
        protected void initEditor(LiveGoal item) {
            // nothing to do
        }
    }

}
