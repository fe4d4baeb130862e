/*
 * Lays an observable list out in a GridPane, row by row, in a set number of columns, with one
 * GridCell per item made by the cell factory. The children list keeps the same order as the items,
 * and child i sits at column i % columns and row i / columns. List changes are handled one
 * sub-change at a time: permutations, updates, replacements, removals and additions each reuse or
 * create cells and then reassign grid positions from the first affected index on. Changing the
 * cell factory rebuilds every cell. Changing the column count rebuilds the column and row
 * constraints and moves cells to their new positions. refresh goes through the properties map and
 * rebuilds all cells by clearing and re-adding the items.
 */
package com.pelviria.roastingintelligence.ui.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

public final class GridView<T> extends GridPane {

    private static final int DEFAULT_NUMBER_OF_COLUMNS = 2;
    private static final String DEFAULT_STYLE_CLASS = "grid-view";

    private final ListChangeListener<T> itemsListChangeListener = this::onItemsListChanged;
    /**
     * Cells are cached by item using equals and hashCode, so an item keeps its cell while it stays
     * in the list.
     */
    private final Map<T, GridCell<T>> itemToCellMap = new HashMap<>();

    /**
     * The fallback cell shows the item's toString in a single label, which it reuses on every
     * update.
     */
    private static class DefaultGridCell<T> extends GridCell<T> {
        private static final class DefaultGridCellLabel<W> extends Label {
            public void init(W item) {
                setText(item.toString());
                getStyleClass().add("debug-border");
                setMaxHeight(Double.MAX_VALUE);
                setMaxWidth(Double.MAX_VALUE);
                setAlignment(Pos.CENTER);
            }
        }

        private final DefaultGridCellLabel<T> viewer;

        DefaultGridCell() {
            viewer = new DefaultGridCellLabel<>();
        }

        @Override
        protected void initViewer(T item) {
            if (item != null) {
                viewer.init(item);
                setGraphic(viewer);
            }
        }
    }

    /**
     * Reacts only when the recreate key is added, so removing the key inside recreate does not
     * start a second rebuild.
     */
    private MapChangeListener<Object, Object> propertiesMapListener = c -> {
        if (!c.wasAdded()) {
            return;
        }
        if ("recreateKey".equals(c.getKey())) {
            recreate();
        }
    };
    private ObjectProperty<Callback<GridView<T>, GridCell<T>>> cellFactory;
    private IntegerProperty columns;
    private ObjectProperty<ObservableList<T>> items;

    public GridView() {
        this(DEFAULT_NUMBER_OF_COLUMNS);
    }

    public GridView(int numberOfColumns) {
        this(FXCollections.observableArrayList(), numberOfColumns);
    }

    public GridView(ObservableList<T> items) {
        this(items, DEFAULT_NUMBER_OF_COLUMNS);
    }

    public GridView(ObservableList<T> items, int numberOfColumns) {
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);

        // The columns are set first so the constraints exist before any cells are placed. Until
        // the factory is set, createChildren makes no cells, so the cells are first built by the
        // cell factory listener when setCellFactory runs.
        setColumns(numberOfColumns);
        setItems(items);
        setCellFactory(gv -> new DefaultGridCell<>());

        getProperties().addListener(propertiesMapListener);
    }

    public ObservableList<T> getItems() {
        return items == null ? null : items.get();
    }
    /**
     * The property is created on first use. setItems writes to it through a cast because the value
     * is exposed only as read-only.
     */
    public ReadOnlyObjectProperty<ObservableList<T>> itemsProperty() {
        if (items == null) {
            items = new SimpleObjectProperty<>(this, "items");
        }
        return items;
    }
    /**
     * Detaches from the old list and drops its cells and cache entries before building cells for
     * the new list. The listener is added only after the cells exist, so building them fires no
     * list events.
     */
    public void setItems(ObservableList<T> items) {
        ObservableList<T> oldList = getItems();
        if (oldList != null) {
            oldList.removeListener(itemsListChangeListener);
            getChildren().clear();
            oldList.stream().filter(itemToCellMap::containsKey).forEach(itemToCellMap::remove);
        }

        ((SimpleObjectProperty<ObservableList<T>>) itemsProperty()).set(items);

        ObservableList<T> newList = getItems();
        if (newList != null) {
            createChildren(newList);
            newList.addListener(itemsListChangeListener);
        }
    }

    public Callback<GridView<T>, GridCell<T>> getCellFactory() {
        return cellFactory == null ? null : cellFactory.get();
    }
    public ObjectProperty<Callback<GridView<T>, GridCell<T>>> cellFactoryProperty() {
        if (cellFactory == null) {
            cellFactory = new SimpleObjectProperty<>(this, "cellFactory");
            cellFactory.addListener(this::onCellFactoryChanged);
        }
        return cellFactory;
    }
    public void setCellFactory(Callback<GridView<T>, GridCell<T>> factory) {
        cellFactoryProperty().set(factory);
    }

    /**
     * Returns the default without creating the property, so reading the column count never builds
     * constraints.
     */
    public int getColumns() {
        return columns == null ? DEFAULT_NUMBER_OF_COLUMNS : columns.get();
    }
    /**
     * The listener fires only on later changes, so on first creation onColumnsChanged is called
     * directly to build the constraints for the starting value.
     */
    public IntegerProperty columnsProperty() {
        if (columns == null) {
            columns = new SimpleIntegerProperty(this, "numberOfColumns", DEFAULT_NUMBER_OF_COLUMNS);
            columns.addListener((observable, oldValue, newValue) -> onColumnsChanged(observable, oldValue, newValue));
            onColumnsChanged(columns, null, columns.get());
        }
        return columns;
    }
    public void setColumns(int numberOfColumns) {
        columnsProperty().set(numberOfColumns);
    }

    /**
     * A value that is already in the map may not count as an addition, so recreate removes the key
     * afterwards and the next refresh fires again.
     */
    public void refresh() {
        getProperties().put("recreateKey", Boolean.TRUE);
    }

    /**
     * Clearing fires a removal that drops every cell from the cache, and re-adding fires an
     * addition that asks the factory for a fresh cell for each item.
     */
    private void recreate() {
        ObservableList<T> itemsList = getItems();
        List<T> itemsInGrid = new ArrayList<>(itemsList);
        itemsList.clear();
        itemsList.addAll(itemsInGrid);

        getProperties().remove("recreateKey");
    }

    /**
     * Every old cell was made by the previous factory, so the cache and children are cleared and
     * all cells are rebuilt.
     */
    private void onCellFactoryChanged(ObservableValue<? extends Callback<GridView<T>, GridCell<T>>> source,
                                      Callback<GridView<T>, GridCell<T>> oldCellFactory,
                                      Callback<GridView<T>, GridCell<T>> newCellFactory)
    {
        itemToCellMap.clear();
        getChildren().clear();
        ObservableList<T> itemsList = getItems();
        if (itemsList == null) {
            return;
        }
        createChildren(itemsList);
    }

    /**
     * Removing and then adding a cell moves any existing child to the end, so after the loop the
     * children follow the list order. Removing a node that is not a child changes nothing.
     */
    private void createChildren(ObservableList<T> itemsList) {
        Callback<GridView<T>, GridCell<T>> cf = getCellFactory();
        if (cf == null) {
            itemToCellMap.clear();
            return;
        }
        int columnCount = getColumns();
        for(int i = 0; i < itemsList.size(); i++) {
            T item = itemsList.get(i);
            GridCell<T> cell = getGridCell(item, cf, i, columnCount);
            getChildren().remove(cell);
            getChildren().add(cell);
        }
    }

    /**
     * The factory is called only for items without a cached cell. A new cell gets this view and
     * its item before it is positioned. updateIndex runs only when the index differs, because it
     * triggers the cell's own refresh.
     */
    private GridCell<T> getGridCell(T item, Callback<GridView<T>, GridCell<T>> cf, int i, int columnCount) {
        GridCell<T> cell = itemToCellMap.computeIfAbsent(item, t -> {
            GridCell<T> c = cf.call(this);
            c.updateGridView(this);
            c.setItem(item);
            return c;
        });

        if (cell.getIndex() != i) {
            cell.updateIndex(i);
        }

        updateColumnIndex(i, columnCount, cell);
        updateRowIndex(i, columnCount, cell);
        return cell;
    }

    /**
     * For example, with 3 columns, index 7 goes to row 7 / 3 = 2, and the column method puts it at
     * column 7 % 3 = 1.
     */
    private void updateRowIndex(int i, int columnCount, Node cell) {
        int newRow = i / columnCount;
        Integer rowIndex = getRowIndex(cell);
        if (rowIndex == null || rowIndex != newRow) {
            setRowIndex(cell, newRow);
        }
    }

    private void updateColumnIndex(int i, int columnCount, Node cell) {
        int newColumn = i % columnCount;
        Integer columnIndex = getColumnIndex(cell);
        if (columnIndex == null || columnIndex != newColumn) {
            setColumnIndex(cell, newColumn);
        }
    }

    /**
     * Without a factory no cells can exist, so the cache is emptied and the change is ignored. The
     * branches run in this order because a replacement reports both a removal and an addition.
     */
    private void onItemsListChanged(ListChangeListener.Change<? extends T> change) {
        Callback<GridView<T>, GridCell<T>> cf = getCellFactory();
        if (cf == null) {
            itemToCellMap.clear();
            return;
        }
        int columnCount = getColumns();
        while (change.next()) {
            if (change.wasPermutated()) {
                // A permutation keeps the same cells, so they are reordered and their grid
                // positions from the changed point onwards are reassigned.
                permuteChildren(change);
                updateChildrenColumnAndRowIndexes(change.getFrom(), columnCount);
            } else if (change.wasUpdated()) {
                onItemsUpdated(change);
            } else if (change.wasReplaced()) {
                onItemsReplaced(change, cf, columnCount);
            } else if (change.wasRemoved()){
                onItemsRemoved(change, columnCount);
            } else if (change.wasAdded()) {
                onItemsAdded(change, cf, columnCount);
            }
        }
    }

    /**
     * Uses each child's new position from the permutation. For example, with from 0 and to 3, if
     * getPermutation(0) is 2, then the first child moves to slot 2. The range is then swapped out
     * in one removal and one insertion.
     */
    private void permuteChildren(ListChangeListener.Change<? extends T> change) {
        int from = change.getFrom();
        Node[] permuted = new Node[change.getTo() - from];
        for(int i = from; i < change.getTo(); i++) {
            permuted[change.getPermutation(i) - from] = getChildren().get(i);
        }
        getChildren().remove(from, change.getTo());
        getChildren().addAll(from, List.of(permuted));
    }

    private void onItemsUpdated(ListChangeListener.Change<? extends T> change) {
        for(int i = change.getFrom(); i < change.getTo(); i++) {
            updateCell(change.getList().get(i));
        }
    }

    /**
     * For example, if the items removed at index 4 are [a, b, c] and the added ones are [x, y],
     * there are 2 pairs. Slots 4 and 5 get the cells for x and y, the cell for c is removed from
     * slot 6, and cells from slot 6 onwards are repositioned because the sizes differ.
     */
    private void onItemsReplaced(ListChangeListener.Change<? extends T> change,
                                 Callback<GridView<T>, GridCell<T>> cf,
                                 int columnCount)
    {
        List<? extends T> removedList = change.getRemoved();
        List<? extends T> addedList = change.getAddedSubList();

        // The removed and added slices are paired one to one up to the shorter size. An
        // equal pair keeps its cell and only refreshes its content.
        int pairs = Math.min(change.getRemovedSize(), change.getAddedSize());
        for(int i = 0; i < pairs; i++) {
            T removedItem = removedList.get(i);
            T addedItem = addedList.get(i);
            if (removedItem.equals(addedItem)) {
                updateCell(addedItem);
                continue;
            }
            itemToCellMap.remove(removedItem);
            int replaceIndex = change.getFrom() + i;
            GridCell<T> cell = getGridCell(addedItem, cf, replaceIndex, columnCount);
            getChildren().set(replaceIndex, cell);
        }
        if (change.getRemovedSize() > pairs) {
            for(int i = pairs; i < change.getRemovedSize(); i++) {
                itemToCellMap.remove(removedList.get(i));
            }
            // The range end is exclusive, so this removes exactly the unpaired removed cells.
            getChildren().remove(change.getFrom() + pairs, change.getFrom() + change.getRemovedSize());
        }
        for(int i = pairs; i < change.getAddedSize(); i++) {
            int addIndex = change.getFrom() + i;
            getChildren().add(addIndex, getGridCell(addedList.get(i), cf, addIndex, columnCount));
        }
        if (change.getRemovedSize() != change.getAddedSize()) {
            updateChildrenColumnAndRowIndexes(change.getFrom() + pairs, columnCount);
        }
    }

    private void onItemsRemoved(ListChangeListener.Change<? extends T> change,
                                int columnCount)
    {
        // Cells are found through the cache by item rather than by position. Each cache entry is
        // removed as its cell leaves the children.
        for(T removedItem : change.getRemoved()) {
            GridCell<T> cell = itemToCellMap.remove(removedItem);
            getChildren().remove(cell);
        }

        updateChildrenColumnAndRowIndexes(change.getFrom(), columnCount);
    }

    private void onItemsAdded(ListChangeListener.Change<? extends T> change,
                              Callback<GridView<T>, GridCell<T>> cf,
                              int columnCount)
    {
        List<? extends T> addedList = change.getAddedSubList();
        for(int i = 0; i < change.getAddedSize(); i++) {
            T addedItem = addedList.get(i);
            int addIndex = change.getFrom() + i;
            GridCell<T> cell = getGridCell(addedItem, cf, addIndex, columnCount);
            getChildren().add(addIndex, cell);
        }

        // The new cells were already positioned in getGridCell, so only the cells after the
        // inserted range need new indexes.
        updateChildrenColumnAndRowIndexes(change.getTo(), columnCount);
    }

    /**
     * Re-runs the cached cell's item update, which calls initViewer again. Null items and items
     * without a cell are ignored.
     */
    public void updateCell(T item) {
        if (item == null) {
            return;
        }

        GridCell<T> cell = itemToCellMap.get(item);

        if (cell != null) {
            cell.updateItem(item, false);
        }
    }

    /**
     * Assumes every child is a GridCell and that child order matches item order. Each cell gets
     * its index, column and row from its position in the children.
     */
    private void updateChildrenColumnAndRowIndexes(int fromIndex, int columnCount) {
        for(int i = fromIndex; i < getChildren().size(); i++) {
            Node cell = getChildren().get(i);
            ((GridCell<?>) cell).updateIndex(i);
            updateColumnIndex(i, columnCount, cell);
            updateRowIndex(i, columnCount, cell);
        }
    }

    private void onColumnsChanged(ObservableValue<? extends Number> source,
                                  Number oldColumns,
                                  Number newColumns)
    {
        // create or remove column constraints
        ObservableList<T> itemList = getItems();
        int itemCount = itemList == null ? 0 : itemList.size();
        int newColumnCount = newColumns == null ? DEFAULT_NUMBER_OF_COLUMNS : newColumns.intValue();
        updateColumnConstraints(newColumnCount);
        // For example, 5 items in 2 columns need ceil(2.5) = 3 rows, and an empty list needs none.
        int newRowCount = itemCount == 0 ? 0 : (int) Math.ceil((double) itemCount / newColumnCount);
        updateRowConstraints(newRowCount);
        updateCells(newColumnCount, newRowCount, itemCount, itemList);
    }

    /**
     * Percent widths are set again only when the count changes. For example, 4 columns each get
     * 100 / 4 = 25 percent.
     */
    private void updateColumnConstraints(int newColumnCount) {
        if (newColumnCount < getColumnConstraints().size()) {
            for(int c = getColumnConstraints().size() - 1; c >= newColumnCount; c--) {
                getColumnConstraints().remove(c);
            }
            updateColumnConstraintsPercentWidth(100.0 / newColumnCount);
        }
        else if (newColumnCount > getColumnConstraints().size()) {
            for(int c = getColumnConstraints().size(); c < newColumnCount; c++) {
                getColumnConstraints().add(createColumnConstraints());
            }
            updateColumnConstraintsPercentWidth(100.0 / newColumnCount);
        }
    }

    private ColumnConstraints createColumnConstraints() {
        ColumnConstraints cc = new ColumnConstraints();
        cc.setHalignment(HPos.CENTER);
        cc.setHgrow(Priority.ALWAYS);
        return cc;
    }

    private void updateColumnConstraintsPercentWidth(double percentWidth) {
        getColumnConstraints().forEach(cc -> cc.setPercentWidth(percentWidth));
    }

    private void updateRowConstraints(int newRowCount) {
        if (newRowCount < getRowConstraints().size()) {
            for(int r = getRowConstraints().size() - 1; r >= newRowCount; r--) {
                getRowConstraints().remove(r);
            }
        }
        else if (newRowCount > getRowConstraints().size()) {
            for(int r = getRowConstraints().size(); r < newRowCount; r++) {
                getRowConstraints().add(createRowConstraints());
            }
        }
    }

    private RowConstraints createRowConstraints() {
        RowConstraints rc = new RowConstraints();
        rc.setValignment(VPos.CENTER);
        rc.setVgrow(Priority.ALWAYS);
        return rc;
    }

    /**
     * Walks the grid in row-major order, which gives the same positions as i % columns and i /
     * columns. Items without a cached cell are skipped.
     */
    private void updateCells(int newColumnCount, int newRowCount, int itemCount, ObservableList<T> itemList) {
        int i = 0;
        for(int r = 0; r < newRowCount; r++) {
            for(int c = 0; c < newColumnCount && i < itemCount; i++, c++) {
                T item = itemList.get(i);
                GridCell<T> cell = itemToCellMap.get(item);
                if (cell != null) {
                    setColumnIndex(cell, c);
                    setRowIndex(cell, r);
                }
            }
        }
        requestLayout();
    }
}
