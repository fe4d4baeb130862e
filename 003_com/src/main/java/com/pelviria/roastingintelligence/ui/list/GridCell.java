/*
 * Keeps one indexed grid cell in step with the GridView it belongs to and with that view's item
 * list. When the view is set, the cell moves its listeners from the old view's items and items
 * property to the new ones. Item edits, a replaced list and index changes all end in the private
 * updateItem(int). That method reads the item at the cell's index and passes it to updateItem(T,
 * boolean), which hands non-empty items to the subclass's initViewer or clears the graphic. The
 * views and lists hold only weak wrappers of the listeners, while the cell's own fields keep the
 * listeners themselves alive.
 */
package com.pelviria.roastingintelligence.ui.list;

import com.pelviria.roastingintelligence.ui.list.skin.GridCellSkin;

import java.lang.ref.WeakReference;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Skin;

public abstract class GridCell<T> extends IndexedCell<T> {

    private static final String DEFAULT_STYLE_CLASS = "grid-cell";

    /**
     * For each sub-change, decides whether this cell's slot could now hold a different item. For
     * example, for a cell at index 3 and a removal starting at index 1, the cell's index is at or
     * after the change start and the change is a removal, so the cell refreshes.
     */
    private final ListChangeListener<T> itemsListener = c -> {
        boolean doUpdate = false;
        while (c.next()) {
            int currentIndex = getIndex();
            GridView<T> gv = getGridView();
            List<T> items = gv == null ? null : gv.getItems();
            int itemCount = items == null ? 0 : items.size();
            boolean indexAfterChangeFromIndex = currentIndex >= c.getFrom();
            // An index equal to the item count counts as affected. For example, after a removal
            // leaves 4 items, a cell at index 4 now points past the end and must be emptied.
            boolean indexBeforeChangeToIndex = currentIndex < c.getTo() || currentIndex == itemCount;
            boolean indexInRange = indexAfterChangeFromIndex && indexBeforeChangeToIndex;
            // This is accumulated over all passes, so any sub-change can decide. A removal or
            // addition before this index shifts its item even when the index is outside the
            // changed range.
            doUpdate = doUpdate || indexInRange || indexAfterChangeFromIndex && !c.wasReplaced() && (c.wasRemoved() || c.wasAdded());
        }

        if (doUpdate) {
            // Passing -1 can never match a valid index, so when the index is valid updateItem(int)
            // always pushes the current item.
            updateItem(-1);
        }
    };
    /**
     * Runs when the view's items property gets a new list. It moves the item listener from the
     * list it last saw, which it holds only weakly, to the new list, then refreshes the cell.
     */
    private final InvalidationListener itemsPropertyListener = new InvalidationListener() {
        private WeakReference<ObservableList<T>> weakItemsRef = new WeakReference<>(null);
        @Override
        public void invalidated(Observable observable) {
            ObservableList<T> oldItems = weakItemsRef.get();
            if (oldItems != null) {
                oldItems.removeListener(weakItemsListener);
            }
            GridView<T> gv = getGridView();
            ObservableList<T> items = gv == null ? null : gv.getItems();

            weakItemsRef = new WeakReference<>(items);
            if (items != null) {
                items.addListener(weakItemsListener);
            }
            updateItem(-1);
        }
    };
    /**
     * The lists hold only these weak wrappers, while the strong listeners live in this cell's
     * fields, so a list never keeps the cell reachable by itself.
     */
    private final WeakListChangeListener<T> weakItemsListener = new WeakListChangeListener<>(itemsListener);
    private final WeakInvalidationListener weakItemsPropertyListener = new WeakInvalidationListener(itemsPropertyListener);

    /**
     * Forces the first update at an invalid index to call updateItem(null, true) even though the
     * cell already reports empty, so a new cell clears its graphic and text once.
     */
    private boolean firstRun = true;

    /**
     * Setting the view rewires both item listeners from the previous view to the new one. The
     * previous view is held weakly so the cell does not keep it alive.
     */
    private final ReadOnlyObjectWrapper<GridView<T>> gridView = new ReadOnlyObjectWrapper<>(this, "gridView") {
        private WeakReference<GridView<T>> weakGridViewRef = new WeakReference<>(null);

        @Override
        protected void invalidated() {
            GridView<T> currentGridView = get();
            GridView<T> oldGridView = weakGridViewRef.get();

            // Setting the same view again changes nothing, so no listener is added twice.
            if (currentGridView == oldGridView) {
                return;
            }

            if (oldGridView != null) {
                ObservableList<T> items = oldGridView.getItems();
                if (items != null) {
                    items.removeListener(weakItemsListener);
                }
                oldGridView.itemsProperty().removeListener(weakItemsPropertyListener);
            }

            if (currentGridView != null) {
                ObservableList<T> items = currentGridView.getItems();
                if (items != null) {
                    items.addListener(weakItemsListener);
                }
                currentGridView.itemsProperty().addListener(weakItemsPropertyListener);
            }
            // The current view is remembered even when null, so a view set again after clearing
            // is rewired.
            weakGridViewRef = new WeakReference<>(currentGridView);

            updateItem(-1);
            requestLayout();
        }
    };

    public GridCell() {
        setAlignment(Pos.CENTER);
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().addAll(DEFAULT_STYLE_CLASS);
        // Passes the old index on so updateItem(int) can see that the slot changed and push the
        // item at the new index.
        indexProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                int oldIndex = oldValue.intValue();
                if (!isEditing() || newValue == null || newValue.intValue() != oldIndex) {
                    updateItem(oldIndex);
                }
            }
        });

        setEditable(false);

        editableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue) {
                throw new UnsupportedOperationException("Editing is not supported in GridCell");
            }
        });
    }

    public final GridView<T> getGridView() {
        return gridView.get();
    }
    public final ReadOnlyObjectProperty<GridView<T>> gridViewProperty() {
        return gridView.getReadOnlyProperty();
    }
    private void setGridView(GridView<T> view) {
        gridView.set(view);
    }

    /**
     * The public way to attach the view. GridView calls it right after the cell factory creates a
     * cell.
     */
    public final void updateGridView(GridView<T> gridView) {
        setGridView(gridView);
    }

    protected Skin<?> createDefaultSkin() {
        return new GridCellSkin<T>(this);
    }

    /**
     * Called only with a non-null, non-empty item and is expected to set the graphic. Any text is
     * cleared right after this returns.
     */
    protected abstract void initViewer(T item);

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // Only show graphic when item is not empty
        if (!empty && item != null) {
            // Rebuilds the graphic on every non-empty update, including when GridView.updateCell
            // refreshes an unchanged item.
            initViewer(item);
        } else {
            setGraphic(null);
        }
        setText(null);
    }

    /**
     * With no view or no list, itemCount is -1, so no index is valid. For example, with 3 items a
     * cell at index 2 gets items.get(2) if its index moved or the item changed, while a cell at
     * index 3 is emptied unless it is already empty.
     */
    private void updateItem(int oldIndex) {
        GridView<T> gv = getGridView();
        List<T> items = gv == null ? null : gv.getItems();
        int index = getIndex();
        int itemCount = items == null ? -1 : items.size();
        boolean valid = items != null && index >= 0 && index < itemCount;

        T oldValue = getItem();
        boolean isEmpty = isEmpty();

        if (valid) {
            T newValue = items.get(index);
            if (oldIndex != index || isItemChanged(oldValue, newValue)) {
                updateItem(newValue, false);
            }
        } else if (!isEmpty || firstRun) {
            updateItem(null, true);
            firstRun = false;
        }
    }

}
