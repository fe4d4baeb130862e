/*
 * Shows two switchable lists: a production list that mixes scheduled and roasted items, and a list
 * of blend lots. The constructor loads the FXML, and initialize wires the cell factories,
 * selection listeners and visibility bindings. setProductionViewItems and setBlendViewItems supply
 * the data and the counter texts, while init and initActions supply the model, connection,
 * callbacks and the Action objects used by menus and cells. Cells and the selection listeners read
 * these action fields, so initActions has to run before cells are created or selections change.
 * Selection handling keeps a multi-selection to roasts only, or to the active scheduled item only.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.BlendLabel;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.list.EmptyStateList;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Child elements nested inside this component in FXML are assigned to the toggleButtons property.
 */
@DefaultProperty(value = "toggleButtons")
public class ProductionSidebar extends DetachableSidebar implements Initializable {

    private static final String EMPTY_STATE_MESSAGE = Messages.m_("No roasts to display");
    private static final String SELECT_ALL_TEXT = Messages.m_("Select all");
    private static final String UNSELECT_ALL_TEXT = Messages.m_("Unselect all");
    /**
     * The {0} placeholder is filled with a count when the pattern is passed to Messages.m_
     * together with a number, giving for example "3 selected".
     */
    private static final String SELECTED_TEXT = "{0} selected";
    /**
     * Selection size at which the list gets the per-roast context menu instead of the batch menu.
     */
    private static final int SINGLE_SELECTION_SIZE = 1;

    @FXML
    private Region separatorSpacer;
    @FXML
    private HBox toggleButtonBar;
    @FXML
    private KeyCodeCombinationLabel doubleClickKeyCodeCombinationLabel;
    @FXML
    private KeyCodeCombinationLabel clickKeyCodeCombinationLabel;
    @FXML
    private EmptyStateList<Object> productionEmptyStateList;
    @FXML
    private Pane bulkActionBar;
    @FXML
    private Button batchSelectButton;
    @FXML
    private Button batchMoreButton;
    @FXML
    private Button blendSelectButton;
    @FXML
    private Button blendMoreButton;
    @FXML
    private ToggleButton filterButtonAll;
    @FXML
    private ToggleButton filterButtonRoasted;
    @FXML
    private ToggleButton filterButtonScheduled;
    @FXML
    private ToggleButton toggleButtonBatches;
    @FXML
    private ToggleButton toggleButtonBlends;
    @FXML
    private VBox productionListBox;
    @FXML
    private EmptyStateList<Lot> blendEmptyStateList;
    @FXML
    private Circle customizedIndicator;

    /**
     * True while the blends list is shown. showBatches and showBlends switch it, and the bulk
     * action bar binding reads it.
     */
    private final BooleanProperty blendsSelected = new SimpleBooleanProperty(false);
    /**
     * Starts as the zero-count text and is rewritten by handleRoastSelectionChanged on every
     * production selection change; numBlendSelected is kept the same way by the blend selection
     * listener.
     */
    private final StringProperty numBatchSelected = new SimpleStringProperty(Messages.m_(SELECTED_TEXT, 0));
    private final StringProperty numBlendSelected = new SimpleStringProperty(Messages.m_(SELECTED_TEXT, 0));
    /**
     * One editor shared by all production cells, so only one roast can be under edit at a time; a
     * cell starting an edit first resets it if another roast left it dirty.
     */
    private final ProductionEditor editor = new ProductionEditor();
    /**
     * Both filtered lists wrap the same source from setProductionViewItems. The filter buttons
     * change only the first one's predicate, while roastList always holds the roasts.
     */
    private FilteredList<Object> filteredProductionList;
    private FilteredList<Object> roastList;
    private ListView<Object> productionView;
    private ListView<Lot> blendView;
    private AppModel appModel;
    private JavaFxApplicationState state;
    private CsarConnection connection;
    private Consumer<Roast> finalValuesUpdater;
    private Consumer<Roast> roastInfoUpdater;

    private Action editRoastAction;
    private Action blendManuallyAction;
    private Action blendWithProfileAction;
    private Action markRoastAsReferenceAction;
    private Action printRoastLabelAction;
    private Action printSelectedRoastLabelsAction;
    private Action printSelectedBlendLabelsAction;
    private Action openRoastOnlineAction;
    private Action showRoastInfoAction;
    private Action openBlendOnlineAction;
    private Action printBlendLabelAction;

    /**
     * Set from outside and possibly never set, which is why the bulk print actions check for null
     * before running them.
     */
    private Runnable printSelectedRoastLabelsConsumer;
    private Runnable printSelectedBlendLabelsConsumer;

    public ProductionSidebar() {
        super();
        // Loads this component's FXML with this object, which injects the @FXML fields that
        // initialize relies on.
        JavaFxUtil.loadComponent(this);
    }

    @FXML
    public void filterAll() {
        // A null predicate makes the FilteredList pass every item, so scheduled and roasted
        // entries both show.
        updateProductionListFilter(null, Messages.m_("Your production is up to date"));
    }

    @FXML
    public void filterScheduled() {
        // Shows only scheduled entries by keeping items that are Scheduled instances.
        updateProductionListFilter(Scheduled.class::isInstance, EMPTY_STATE_MESSAGE);
    }

    @FXML
    public void filterRoasted() {
        updateProductionListFilter(Roast.class::isInstance, EMPTY_STATE_MESSAGE);
    }

    @FXML
    public void showBatches() {
        setBlendsSelected(false);
    }

    @FXML
    public void showBlends() {
        setBlendsSelected(true);
    }

    @FXML
    public void showBatchMoreMenu(ActionEvent ae) {
        // The menu is anchored to whichever button fired the event and opens directly below it.
        Node owner = (Node) ae.getSource();
        ContextMenu contextMenu = createBatchContextMenu(owner);
        contextMenu.show(owner, Side.BOTTOM, 0d, 0d);
    }

    /**
     * Used both for the batch "more" button and as the list's own context menu whenever a
     * multi-selection holds only roasts.
     */
    private ContextMenu createBatchContextMenu(Node owner) {
        ContextMenu contextMenu = JavaFxUtil.createContextMenu(owner);
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(printSelectedRoastLabelsAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(blendManuallyAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(blendWithProfileAction));
        return contextMenu;
    }

    /**
     * Single-roast menu. Its actions act on the selection model's selected item, so callers make
     * sure exactly one roast is selected first.
     */
    private ContextMenu createProductionListCellContextMenu(Node owner) {
        ContextMenu contextMenu = JavaFxUtil.createContextMenu(owner);
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(markRoastAsReferenceAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(printRoastLabelAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(openRoastOnlineAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(showRoastInfoAction));
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(editRoastAction));
        return contextMenu;
    }

    /**
     * Only the bulk blend print entry is offered here.
     */
    @FXML
    public void showBlendMoreMenu(ActionEvent ae) {
        Node owner = (Node) ae.getSource();
        ContextMenu contextMenu = JavaFxUtil.createContextMenu(owner);
        contextMenu.getItems().add(ActionBuilder.menuItemFrom(printSelectedBlendLabelsAction));
        contextMenu.show(owner, Side.BOTTOM, 0d, 0d);
    }

    @FXML
    public void showCustomizeInformation(ActionEvent ae) {
        // The clicked button is passed along, presumably as the anchor for the display-options UI
        // acting on the production view.
        ProductionLabel.customizeInformation(productionView, (Button) ae.getSource());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // These labels show custom text rather than a real key. For Click, the combination's fifth
        // modifier (shortcut) is DOWN while shift, control, alt and meta are UP, so it reads as
        // shortcut plus click.
        doubleClickKeyCodeCombinationLabel.setCustomKeyCode("Double-Click", new KeyCodeCombination(KeyCode.ALL_CANDIDATES));
        clickKeyCodeCombinationLabel.setCustomKeyCode("Click", new KeyCodeCombination(
                KeyCode.ALL_CANDIDATES, KeyCombination.ModifierValue.UP,
                KeyCombination.ModifierValue.UP,
                KeyCombination.ModifierValue.UP,
                KeyCombination.ModifierValue.UP,
                KeyCombination.ModifierValue.DOWN));

        // The spacer takes the toggle bar's place and is visible only while the bar is hidden.
        separatorSpacer.visibleProperty().bind(toggleButtonBar.visibleProperty().not());

        productionView = productionEmptyStateList.getListView();
        // Each cell binds to editRoastAction in its constructor, so cells must not be built before
        // initActions.
        productionView.setCellFactory(lv -> new ProductionListCell());
        // The view must be editable for edit(index) calls from editRoastAction to reach the cells'
        // startEdit.
        productionView.setEditable(true);
        productionView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A bare Escape clears only roast selections and leaves any selected scheduled item.
        // Consuming the event keeps parent handlers from also reacting to it.
        productionView.setOnKeyReleased(e -> {
            if (e.getCode() == KeyCode.ESCAPE
                    && !e.isAltDown() && !e.isControlDown() && !e.isMetaDown()
                    && !e.isShiftDown() && !e.isShortcutDown()) {
                unselectAllRoasts();
                e.consume();
            }
        });

        batchSelectButton.setText(SELECT_ALL_TEXT);
        productionView.getSelectionModel().getSelectedItems().addListener(this::handleRoastSelectionChanged);
        batchSelectButton.setOnAction(e -> {
            // The button's own text carries the state: handleRoastSelectionChanged rewrites it,
            // and this check decides whether to extend or clear the roast selection.
            if (SELECT_ALL_TEXT.equals(batchSelectButton.getText())) {
                extendSelectionToAllRoasts();
            } else {
                unselectAllRoasts();
            }
        });

        blendView = blendEmptyStateList.getListView();
        blendView.setCellFactory(lv -> new BlendListCell());
        blendView.setEditable(true);
        blendView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        blendSelectButton.setText(SELECT_ALL_TEXT);
        // Example: 4 blends with 4 selected gives "4 selected" and "Unselect all", and 0 selected
        // disables the bulk print. An empty list also compares equal (0 of 0), but the button is
        // then disabled by the binding set in setBlendViewItems.
        ListChangeListener<Lot> blendSelectionChanged = c -> {
            int selectionSize = blendView.getSelectionModel().getSelectedIndices().size();
            numBlendSelected.set(Messages.m_(SELECTED_TEXT, selectionSize));
            blendSelectButton.setText(selectionSize != blendView.getItems().size() ? SELECT_ALL_TEXT : UNSELECT_ALL_TEXT);
            printSelectedBlendLabelsAction.setDisabled(selectionSize == 0);
        };
        blendView.getSelectionModel().getSelectedItems().addListener(blendSelectionChanged);
        // Same rule as the text above: anything short of all selected selects all, and a full
        // selection is cleared.
        blendSelectButton.setOnAction(e -> {
            MultipleSelectionModel<Lot> selectionModel = blendView.getSelectionModel();
            if (selectionModel.getSelectedIndices().size() != blendView.getItems().size()) {
                selectionModel.selectAll();
            } else {
                selectionModel.clearSelection();
            }
        });

        // Simplifies to blendsSelected or not Scheduled-filter. The bar shows in blend mode
        // always, and in batch mode unless the Scheduled filter is active, where there are no
        // roasts to act on.
        bulkActionBar.visibleProperty().bind(blendsSelected.not().and(filterButtonScheduled.selectedProperty().not()).or(blendsSelected));

        // The indicator appears as soon as any of the five shared ProductionLabel display switches
        // is off, marking the information display as customized.
        customizedIndicator.visibleProperty().bind(
                ProductionLabel.showRoastNotesProperty().not()
                        .or(ProductionLabel.showGreenInventoryProperty().not())
                        .or(ProductionLabel.showBlendContributionsProperty().not())
                        .or(ProductionLabel.showRoastGoalsProperty().not())
                        .or(ProductionLabel.showRoastTechnicianProperty().not())
        );

        // blend bulk action buttons are kept hidden
        blendSelectButton.visibleProperty().unbind();
        // The binding must be dropped first, because setting a bound JavaFX property throws.
        blendSelectButton.setVisible(false);
        blendMoreButton.visibleProperty().unbind();
        blendMoreButton.setVisible(false);

    }

    /**
     * Normalizes the production selection and then refreshes the dependent UI. A single item gets
     * a context menu matching its type. A mixed multi-selection is reduced to its roasts, an
     * all-scheduled one to the active scheduled item, and an all-roast one gets the batch menu.
     * The reducing branches return early because the deferred reselection fires this listener
     * again, and that later pass updates the counters.
     */
    private void handleRoastSelectionChanged(ListChangeListener.Change<?> change) {
        MultipleSelectionModel<?> selectionModel = productionView.getSelectionModel();
        int selectionSize = selectionModel.getSelectedIndices().size();

        // Roast entries of the current selection, used both for the case checks and for the
        // select-all button text.
        List<?> selectedRoasts = selectionModel.getSelectedItems().stream().filter(Roast.class::isInstance).toList();
        int selectedRoastsSize = selectedRoasts.size();
        if (selectionSize == SINGLE_SELECTION_SIZE) {
            Object selectedItem = selectionModel.getSelectedItem();
            if (selectedItem instanceof Roast) {
                productionView.setContextMenu(createProductionListCellContextMenu(productionView));
            } else {
                // A single scheduled item has no per-item actions, so the list's context menu is
                // removed.
                productionView.setContextMenu(null);
            }
        } else if (selectionSize > 1) {
            // Example: selected indices 2 (scheduled), 4 and 7 (roasts) give roastIndices [4, 7].
            // Index 4 is passed first and [7] as the rest. Running later avoids changing the
            // selection from inside its own change notification.
            if (selectedRoastsSize > 0 && selectedRoastsSize < selectionSize) {
                // mixed selection: keep only the roasts selected
                ObservableList<Object> viewItems = productionView.getItems();
                // indexOf returns the first position of an equal item in the view's current
                // (filtered) items.
                int[] roastIndices = selectedRoasts.stream().mapToInt(viewItems::indexOf).toArray();
                int[] remainingIndices = new int[roastIndices.length - 1];
                System.arraycopy(roastIndices, 1, remainingIndices, 0, remainingIndices.length);
                Platform.runLater(() -> {
                    selectionModel.clearSelection();
                    selectionModel.selectIndices(roastIndices[0], remainingIndices);
                });
                return;
            } else if (selectedRoastsSize == 0) {
                unselectAllRoasts();
                Platform.runLater(this::unselectUnnecessaryScheduled);
                return;
            } else { //all roasts
                productionView.setContextMenu(createBatchContextMenu(productionView));
            }
        }

        // The count covers every selected item, but the button text compares roasts only. Example:
        // 5 roasts in the view, 5 selected gives "Unselect all", and 4 gives "Select all".
        numBatchSelected.set(Messages.m_(SELECTED_TEXT, selectionSize));
        long totalRoastsCount = productionView.getItems().stream().filter(Roast.class::isInstance).count();
        batchSelectButton.setText(selectedRoastsSize != totalRoastsCount ? SELECT_ALL_TEXT : UNSELECT_ALL_TEXT);
        // only synced roasts can be printed
        long printableSize = selectionModel.getSelectedItems().stream()
                .filter(Roast.class::isInstance).map(Roast.class::cast)
                .filter(Roast::isSynced)
                .count();
        // Bulk printing stays enabled while at least one selected roast is synced, even if others
        // are not.
        printSelectedRoastLabelsAction.setDisabled(printableSize == 0);
    }

    /**
     * Adds every unselected roast to the selection and leaves existing selections, scheduled ones
     * included, in place. Example: items [S, R, R, S, R] with index 1 selected gives toBeSelected
     * [2, 4], so it calls selectIndices(2, [4]).
     */
    private void extendSelectionToAllRoasts() {
        MultipleSelectionModel<Object> selectionModel = productionView.getSelectionModel();
        ObservableList<Object> items = productionView.getItems();
        int[] toBeSelected = IntStream.range(0, items.size())
                .filter(i -> items.get(i) instanceof Roast)
                .filter(i -> !selectionModel.isSelected(i))
                .toArray();
        if (toBeSelected.length == 0) { //nothing to do
            return;
        }
        //selectIndices takes the first index separately from the rest
        int[] tbsResidual = new int[toBeSelected.length - 1];
        // Copies all but the first index. For a single index the residual array is empty, which
        // selectIndices accepts.
        System.arraycopy(toBeSelected, 1, tbsResidual, 0, tbsResidual.length);
        selectionModel.selectIndices(toBeSelected[0], tbsResidual);
    }

    /**
     * Clears roasts one index at a time, so each clear fires a selection change and
     * handleRoastSelectionChanged runs once per index.
     */
    private void unselectAllRoasts() {
        MultipleSelectionModel<Object> selectionModel = productionView.getSelectionModel();
        ObservableList<Object> items = productionView.getItems();
        IntStream.range(0, items.size())
                .filter(i -> items.get(i) instanceof Roast)
                .filter(selectionModel::isSelected)
                .forEach(selectionModel::clearSelection);
    }

    /**
     * Runs deferred from handleRoastSelectionChanged. state.getScheduled() is compared with
     * Objects.equals, so a null active id only matches a scheduled item whose id is also null.
     */
    private void unselectUnnecessaryScheduled() {
        MultipleSelectionModel<Object> selectionModel = productionView.getSelectionModel();
        ObservableList<Object> items = productionView.getItems();
        IntStream.range(0, items.size())
                .filter(i -> items.get(i) instanceof Scheduled)
                .filter(selectionModel::isSelected)
                // keep only the currently active scheduled item selected
                .filter(i -> !Objects.equals(state.getScheduled(), ((Scheduled) items.get(i)).getId()))
                .forEach(selectionModel::clearSelection);
    }

    public HBox getToggleButtonBar() {
        return toggleButtonBar;
    }

    public Action getBlendManuallyAction() {
        return blendManuallyAction;
    }

    public Action getBlendWithProfileAction() {
        return blendWithProfileAction;
    }

    public Action getMarkRoastAsReferenceAction() {
        return markRoastAsReferenceAction;
    }

    /**
     * Observable form of the batches/blends switch, which bindings outside this class can follow.
     */
    public BooleanProperty blendsSelectedProperty() {
        return blendsSelected;
    }

    public boolean isBlendsSelected() {
        return blendsSelected.get();
    }

    public void setBlendsSelected(boolean blendsSelected) {
        this.blendsSelected.set(blendsSelected);
    }

    public EmptyStateList<Object> getProductionEmptyStateList() {
        return productionEmptyStateList;
    }

    public ListView<Object> getProductionView() {
        return productionView;
    }

    /**
     * Builds two independent filtered views over the same source. The filter buttons change
     * filteredProductionList's predicate without touching roastList, so counts and the select-all
     * state keep seeing every roast.
     */
    public void setProductionViewItems(ObservableList<Object> items) {
        roastList = new FilteredList<>(items, Roast.class::isInstance);
        filteredProductionList = new FilteredList<>(items);
        productionEmptyStateList.setListViewItems(filteredProductionList);

        // Counts come from the unfiltered source and are recomputed on every change to it, e.g. 12
        // items give "12 Total" whatever filter is active.
        filterButtonAll.textProperty().bind(Bindings.createStringBinding(() -> items.size() + " " + Messages.m_("Total"), items));
        filterButtonRoasted.textProperty()
                .bind(Bindings.createStringBinding(
                        () -> items.stream().filter(Roast.class::isInstance).count() + " " + Messages.m_("Roasted"), items));
        filterButtonScheduled.textProperty()
                .bind(Bindings.createStringBinding(
                        () -> items.stream().filter(Scheduled.class::isInstance).count() + " " + Messages.m_("Remaining"), items));
        // The count is passed to Messages.p_ to choose between the singular and plural word, so 1
        // item reads "1 batch".
        toggleButtonBatches.textProperty()
                .bind(Bindings.createStringBinding(
                        () -> items.size() + " " + Messages.p_("batch", "batches", items.size()), items));
        // Re-evaluates the select-all button when the number of roasts changes or the Scheduled
        // filter is toggled. It does not run once here.
        roastList.addListener((ListChangeListener.Change<? extends Object> c) -> updateBatchSelectButton());
        filterButtonScheduled.selectedProperty().addListener((o, oldValue, newValue) -> updateBatchSelectButton());
    }

    private void updateBatchSelectButton() {
        // Disabled when there are no roasts to select, or when the Scheduled filter hides them
        // all.
        batchSelectButton.setDisable(roastList.isEmpty() || filterButtonScheduled.isSelected());
    }

    public EmptyStateList<Lot> getBlendEmptyStateList() {
        return blendEmptyStateList;
    }

    public ListView<Lot> getBlendView() {
        return blendView;
    }

    /**
     * Hands the lots to the blend list and ties the select-all disable state and the toggle text
     * to the blend count.
     */
    public void setBlendViewItems(ObservableList<Lot> items) {
        blendEmptyStateList.setListViewItems(items);

        // bindings
        blendSelectButton.disableProperty().bind(Bindings.size(blendView.getItems()).isEqualTo(0));
        // Uses the same singular/plural rule as the batches toggle, e.g. 2 lots give "2 blends".
        toggleButtonBlends.textProperty()
                .bind(Bindings.createStringBinding(
                        () -> items.size() + " " + Messages.p_("blend", "blends", items.size()), items));

        // Production cells compute their blend contributions through blendsFor when they render,
        // so a refresh re-runs that lookup.
        items.addListener((ListChangeListener.Change<? extends Lot> c) -> {
            // we need to refresh the production list for blend contributions to update if there are changes in the blend list
            productionView.refresh();
        });
    }

    public ToggleButton getToggleButtonBlends() {
        return toggleButtonBlends;
    }

    public RandomShortcutPane getRandomShortcutPane() {
        return productionEmptyStateList.getRandomShortcutPane();
    }

    public ReadOnlyStringProperty numBatchSelectedProperty() {
        return numBatchSelected;
    }

    public String getNumBatchSelected() {
        return numBatchSelected.get();
    }

    public ReadOnlyStringProperty numBlendSelectedProperty() {
        return numBlendSelected;
    }

    public String getNumBlendSelected() {
        return numBlendSelected.get();
    }

    public Action getPrintSelectedRoastLabelsAction() {
        return printSelectedRoastLabelsAction;
    }

    public void setPrintSelectedRoastLabelsConsumer(Runnable printSelectedRoastLabelsConsumer) {
        this.printSelectedRoastLabelsConsumer = printSelectedRoastLabelsConsumer;
    }

    public Action getPrintSelectedBlendLabelsAction() {
        return printSelectedBlendLabelsAction;
    }

    public void setPrintSelectedBlendLabelsConsumer(Runnable printSelectedBlendLabelsAction) {
        this.printSelectedBlendLabelsConsumer = printSelectedBlendLabelsAction;
    }

    /**
     * The open edit is cancelled first because the editing index refers to a row position that the
     * new predicate can move to another item. The empty-state message is swapped in the same step.
     */
    private void updateProductionListFilter(Predicate<Object> filter, String emptyMessage) {
        cancelEdit();
        productionView.setDisable(true);
        filteredProductionList.setPredicate(filter);
        productionEmptyStateList.setEmptyStateMessage(emptyMessage);
        productionView.setDisable(false);
    }

    private void cancelEdit() {
        // -1 means no row is being edited, and edit(-1) ends any current edit.
        if (productionView.getEditingIndex() != -1) {
            productionView.edit(-1);
        }
    }

    /**
     * Stores the collaborators that cells and actions read lazily. Cells call appModel.getData()
     * and state.getScheduled() while rendering, so this must run before items are shown.
     */
    public void init(AppModel appModel, JavaFxApplicationState state, CsarConnection connection,
            Consumer<Roast> finalValuesUpdater, Consumer<Roast> roastInfoUpdater) {
        this.appModel = appModel;
        this.state = state;
        this.connection = connection;
        this.finalValuesUpdater = finalValuesUpdater;
        this.roastInfoUpdater = roastInfoUpdater;
    }

    /**
     * Builds every Action this sidebar uses. The single-roast actions cast the selection model's
     * selected item to Roast, so they depend on callers having selected exactly one roast, as
     * showMenu and edit do.
     */
    public void initActions(Consumer<Roast> markAsReferenceConsumer, Consumer<Roast> printRoastLabelConsumer,
            Consumer<Roast> openRoastOnlineConsumer, Consumer<Roast> showRoastInfoConsumer,
            Consumer<Lot> printBlendLabelConsumer, Consumer<Lot> openBlendOnlineConsumer) {
        // Created disabled; getMarkRoastAsReferenceAction exposes it so the enabled state can be
        // managed from outside.
        markRoastAsReferenceAction = new ActionBuilder(Messages.m_("Mark as reference"),
                e -> markAsReferenceConsumer.accept((Roast) productionView.getSelectionModel().getSelectedItem()))
                .graphics(Icon.FAVOURITE.load())
                .disabled(true)
                .build();

        // Several actions share the CTRL_P accelerator, so which one answers depends on the menu
        // or control that currently holds it.
        printRoastLabelAction = new ActionBuilder(Messages.m_("Print roast label"),
                e -> printRoastLabelConsumer.accept((Roast) productionView.getSelectionModel().getSelectedItem()))
                .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
                .graphics(Icon.PRINT.load())
                .build();

        openRoastOnlineAction = new ActionBuilder(Messages.m_("Open in browser"),
                e -> openRoastOnlineConsumer.accept((Roast) productionView.getSelectionModel().getSelectedItem()))
                .graphics(Icon.OPEN_OUT.load())
                .build();

        showRoastInfoAction = new ActionBuilder(Messages.m_("Expand batch information"),
                e -> showRoastInfoConsumer.accept((Roast) productionView.getSelectionModel().getSelectedItem()))
                .graphics(Icon.EXPAND.load())
                .build();

        // edit on the selected index triggers startEdit on the cell currently showing that row.
        editRoastAction = new ActionBuilder(Messages.m_("Edit roast"),
                () -> productionView.edit(productionView.getSelectionModel().getSelectedIndex()))
                .graphics(Icon.EDIT.load())
                .build();
        // Disabled when more than one item is selected or any row is already being edited. Cells
        // bind their edit button to this state, and with the menu button binding below that blocks
        // starting a second edit.
        editRoastAction.disabledProperty().bind(Bindings.size(productionView.getSelectionModel().getSelectedItems())
                .greaterThan(1).or(productionView.editingIndexProperty().greaterThanOrEqualTo(0)));

        // Starts disabled until handleRoastSelectionChanged finds a selected synced roast, and it
        // does nothing while no runnable has been set.
        printSelectedRoastLabelsAction = new ActionBuilder(Messages.m_("Print roast label"), () -> {
            if (printSelectedRoastLabelsConsumer != null) {
                printSelectedRoastLabelsConsumer.run();
            }
        })
                .longText(Messages.m_("Print selected roast label"))
                .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
                .graphics(Icon.PRINT.load())
                .disabled(true)
                .build();

        // Only the roasts of the selection are passed to the window. When a blend is created, the
        // callback switches to the blends list by firing its toggle, then selects the new blend
        // and scrolls to it.
        blendManuallyAction = new ActionBuilder(Messages.m_("Blend manually"), e -> {
            ManualBlendPanel.showWindow(
                    this, connection,
                    productionView.getSelectionModel().getSelectedItems().stream()
                            .filter(Roast.class::isInstance).map(Roast.class::cast).toList(),
                    appModel,
                    blend -> {
                        toggleButtonBlends.fire();
                        blendView.getSelectionModel().select(blend);
                        blendView.scrollTo(blend);
                    });
        })
                .graphics(Icon.MERGE.load())
                .disabled(true)
                .build();

        // Same flow as manual blending, but through the profile-based window, with the same
        // callback for the new blend.
        blendWithProfileAction = new ActionBuilder(Messages.m_("Blend with profile"), e -> {
            BlendWithProfilePanel.showWindow(
                    this, connection,
                    productionView.getSelectionModel().getSelectedItems().stream()
                            .filter(Roast.class::isInstance).map(Roast.class::cast).toList(),
                    appModel,
                    blend -> {
                        toggleButtonBlends.fire();
                        blendView.getSelectionModel().select(blend);
                        blendView.scrollTo(blend);
                    });
        })
                .graphics(Icon.MERGE.load())
                .disabled(true)
                .build();

        // Reads the blend selection, which BlendListCell first reduces to its own lot.
        printBlendLabelAction = new ActionBuilder(Messages.m_("Print blend label"),
                e -> printBlendLabelConsumer.accept(blendView.getSelectionModel().getSelectedItem()))
                .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
                .graphics(Icon.PRINT.load())
                .build();

        openBlendOnlineAction = new ActionBuilder(Messages.m_("Open in browser"),
                e -> openBlendOnlineConsumer.accept(blendView.getSelectionModel().getSelectedItem()))
                .graphics(Icon.OPEN_OUT.load())
                .build();

        // Unlike the roast bulk print this starts enabled. The blend selection listener disables
        // it once a selection change leaves nothing selected.
        printSelectedBlendLabelsAction = new ActionBuilder(Messages.m_("Print blend label"), () -> {
            if (printSelectedBlendLabelsConsumer != null) {
                printSelectedBlendLabelsConsumer.run();
            }
        })
                .longText(Messages.m_("Print selected blend label"))
                .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
                .graphics(Icon.PRINT.load())
                .build();
    }

    /**
     * A null lot is rejected with a NullPointerException before the list is touched.
     */
    public void addLotToBlendList(Lot blendLot) {
        Objects.requireNonNull(blendLot, "Null 'blendLot' parameter");
        this.blendView.getItems().add(blendLot);
    }

    public void setLotsToBlendList(Collection<Lot> blendLots) {
        Objects.requireNonNull(blendLots, "Null 'blendLots' parameter");
        // Replaces the whole blend list in one change rather than adding item by item.
        this.blendView.getItems().setAll(blendLots);
    }

    /**
     * Renders a production entry with one ProductionLabel per cell, reused as the cell is recycled
     * across items, and swaps in the shared editor when the cell's row is edited.
     */
    public class ProductionListCell extends AbstractListCell<Object> {

        /**
         * The label's menu and edit buttons call back into showMenu and edit below.
         */
        private final ProductionLabel viewer = new ProductionLabel(this::showMenu, this::edit);

        ProductionListCell() {
            // the cell's buttons are disabled while a roast is being edited
            viewer.getEditButton().disableProperty().bind(editRoastAction.disabledProperty());
            // The menu button stays disabled while any row has an editing index of 0 or more.
            viewer.getMenuButton().disableProperty().bind(productionView.editingIndexProperty().greaterThanOrEqualTo(0));

            // A preferred width of 0 keeps the content's own width from widening the cell beyond
            // the list.
            setPrefWidth(0);
        }

        @Override
        public void startEdit() {
            // The shared editor may still hold unsaved changes for another roast. The list scrolls
            // back to that roast and the editor is reset before this cell takes it over.
            if (editor.isDirty()) {
                productionView.scrollTo(editor.getRoast());
                editor.reset();
            }
            super.startEdit();
        }

        @Override
        public void cancelEdit() {
            // Resetting on cancel leaves the shared editor clean for the next cell that starts an
            // edit.
            editor.reset();
            super.cancelEdit();
        }

        @Override
        protected void initEditor(Object item) {
            // Only synced roasts get the editor, and anything else falls back to the viewer. The
            // last argument tells the editor whether no blend uses this roast's lot.
            if (item instanceof Roast roast && roast.isSynced()) {
                editor.startEditing(roast, appModel, this::updateFinalValues, () -> onSuccessfulEdit(roast), blendsFor(roast).isEmpty());
                // The cancel button is rewired on each edit because the single editor moves
                // between cells.
                editor.getCancelButton().setOnAction(e -> cancelEdit());
                setGraphic(editor);
            } else {
                initViewer(item);
            }
        }

        @Override
        protected void initViewer(Object item) {
            // A cell being switched back to display must leave edit mode first, otherwise the
            // editor would remain its graphic state.
            if (this.isEditing()) {
                cancelEdit();
            }
            // Non-editable by default, so only synced roasts accept edits.
            this.setEditable(false);
            if (item instanceof Roast roast) {
                this.setEditable(roast.isSynced());
                // The error names the data file from the roast's start date formatted as year,
                // month, day, an underscore, hour, minute, second, an underscore and milliseconds,
                // with a .json suffix.
                if (roast.getStartWeight() == null) {
                    // roast data could not be loaded
                    setGraphic(new ProductionErrorLabel(Messages.m_("Error loading file {0}", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
                } else {
                    // Checks are keyed by lot id. Goal and error counts stay -1 when the lot has
                    // no recorded check.
                    LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
                    int goalCount = -1;
                    int errorCount = -1;

                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }

                    viewer.init(roast, goalCount, errorCount, appModel, blendsFor(roast));
                    setGraphic(viewer);
                }

            } else if (item instanceof Scheduled scheduled) {
                // The highlight follows the application state, so the scheduled entry whose id
                // equals the active scheduled id shows as selected, and the binding is rebuilt
                // each time a scheduled item is shown.
                viewer.init(scheduled, appModel);
                viewer.selectedProperty()
                        .bind(Bindings.createBooleanBinding(
                                () -> Objects.equals(state.getScheduled(), scheduled.getId()),
                                state.scheduledProperty()));
                setGraphic(viewer);
            } else {
                // Empty cells clear the reused label so no old item's data is left in it.
                this.viewer.resetLabels();
                setGraphic(null);
            }
        }

        // blends that use the roast's lot as a source
        private List<Lot> blendsFor(Roast roast) {
            // Scans every blend and each of its sources. Example: a roast from lot 5 matches a
            // blend whose sources reference lots 5 and 8.
            Long id = roast.getLot().getId();
            return blendView.getItems().stream()
                    .filter(l -> l.getSources().stream().anyMatch(t -> Objects.equals(t.getLot(), id)))
                    .toList();
        }

        private void showMenu(ActionEvent ae) {
            // Selecting only this cell's item makes the menu actions, which read the selected
            // item, act on it.
            JavaFxUtil.selectItemExclusively(productionView, getItem());
            Node owner = (Node) ae.getSource();
            ContextMenu contextMenu = createProductionListCellContextMenu(owner);
            contextMenu.show(owner, Side.BOTTOM, 0d, 0d);
        }

        private void edit(ActionEvent ae) {
            // Exclusive selection keeps editRoastAction's selected-index lookup on this row.
            JavaFxUtil.selectItemExclusively(productionView, getItem());
            editRoastAction.handle(ae);
        }

        /**
         * Firing the cancel button runs cancelEdit, which resets the editor and leaves edit mode.
         * After that the viewer gets the new data, other rows are refreshed and the roast-info
         * callback runs.
         */
        private void onSuccessfulEdit(Roast roast) {
            // close the editor
            editor.getCancelButton().fire();
            viewer.updateRoastData(roast);
            productionView.refresh();
            updateRoastInfo(roast);
        }

        private void updateFinalValues(Roast roast) {
            // Passes editor updates straight to the consumer supplied through init.
            finalValuesUpdater.accept(roast);
        }

        private void updateRoastInfo(Roast roast) {
            roastInfoUpdater.accept(roast);
        }
    }

    /**
     * Read-only cell showing one blend lot through a reused BlendLabel.
     */
    public class BlendListCell extends AbstractListCell<Lot> {

        /**
         * The label's buttons go through handlers that first reduce the blend selection to this
         * cell's lot.
         */
        private final BlendLabel viewer = new BlendLabel(this::printSelectedBlendLabelsAction, this::openInBrowserAction);

        public BlendListCell() {
            setEditable(false);
            setPrefWidth(0);
        }

        @Override
        protected void initEditor(Lot item) {
            // blends have no editor
        }

        @Override
        protected void initViewer(Lot item) {
            if (item != null) {
                // Gives the label the roasts-only view built in setProductionViewItems along with
                // the lot.
                viewer.init(item, roastList);
                setGraphic(viewer);
            } else {
                viewer.resetLabels();
                setGraphic(null);
            }
        }

        private void openInBrowserAction(ActionEvent ae) {
            // Single-blend actions read the selection model's selected item, so this lot is
            // selected exclusively first.
            JavaFxUtil.selectItemExclusively(blendView, getItem());
            openBlendOnlineAction.handle(ae);
        }

        private void printSelectedBlendLabelsAction(ActionEvent ae) {
            // Same exclusive selection, then the single-blend print action for this lot.
            JavaFxUtil.selectItemExclusively(blendView, getItem());
            printBlendLabelAction.handle(ae);
        }
    }
}
