package com.pelviria.roastingintelligence.ui.list;

import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.collections.ObservableMap;
import javafx.css.Styleable;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface for ListCells that allow drag and drop.
 * 
 * @param <T> The entity class
 * @param <C> The cell class
 */
public interface DraggableListCell<T, C extends ListCell<T>> extends Styleable{

	String FINALIZE_DRAG_DROPPED_RUNNABLE = "finalize-drag-dropped-runnable";

	String STYLE_DRAGGED_LIST_CELL = "dragged-list-cell";
	String STYLE_DRAG_OVER_LIST_CELL = "drag-over-list-cell";
	String STYLE_DRAG_ABOVE_LIST_CELL = "drag-above-list-cell";
	String STYLE_DRAG_BELOW_LIST_CELL = "drag-below-list-cell";

	/**
	 * Get currently "shown" Item
	 * 
	 * @return The current Item
	 */
	T getItem();

	/**
	 * @return the current ListView
	 */
	ListView<T> getListView();

	/**
	 * @return the implementing ListCell
	 */
	C getCell();

	/**
	 * @return the index of this cell
	 */
	int getIndex();

	/**
	 * Finalize the requested change in the underlying Entity
	 *
	 * @param draggedItem The dragged Item
	 * @param before If the Item was dropped above the current Item
	 */
	void finalizeDragDropped(T draggedItem, boolean before);

	/**
	 * Initialize all of the drag and drop related things.
	 * Should be called initialize method of an implementing ListCell.
	 * 
	 * @param dataFormat The dataformat used. 
	 *  See {@link #itemForId(java.lang.String) } and {@link #idForItem(java.lang.Object) }.
	 */
	default void initDragAndDrop(final DataFormat dataFormat, final C cell){
		Node dragHandle = getDragHandle();
		dragHandle.setOnDragDetected(e -> onDragDetected(e, dataFormat, cell, dragHandle));

		// Drag and drop behavior on our drag handle
		dragHandle.setOnMouseEntered(e -> dragHandle.setCursor(Cursor.OPEN_HAND));
		dragHandle.setOnMouseExited(e -> dragHandle.setCursor(Cursor.DEFAULT));

		// Modify the Cursor while it is pressed
		dragHandle.setOnMousePressed(e -> dragHandle.setCursor(Cursor.CLOSED_HAND));
		dragHandle.setOnMouseReleased(e -> {
			final Bounds bounds = dragHandle.localToScene(dragHandle.getBoundsInLocal());
			final boolean insideDragHandle = bounds.contains(e.getSceneX(), e.getSceneY());
			dragHandle.setCursor(insideDragHandle ? Cursor.OPEN_HAND : Cursor.DEFAULT);
		});

		// the drag and drop target
		Node dropTarget = getDropTarget();

		dropTarget.setOnDragOver(e -> onDragOver(e, dataFormat));
		dropTarget.setOnDragEntered(e -> onDragEntered(e, dataFormat));
		dropTarget.setOnDragExited(e -> onDragExited(e, dataFormat));
		dropTarget.setOnDragDropped(e -> onDragDropped(e, dataFormat));
		dropTarget.setOnDragDone(e -> onDragDone(e));

	}

	/**
	 * Create a String ID for the given (List) item
	 *
	 * @param item The Item for which to create an ID
	 * @return String representation of the ID for given Item
	 */
	String idForItem(final T item);

	/**
	 * Find the Item with the given (String) id
	 *
	 * @param id The (String) ID
	 * @return The corresponding Item or null if no currently shown Item has the given ID
	 */
	default T itemForId(final String id) {
		return getListView().getItems()
				.stream()
				.filter(item -> StringUtils.equals(idForItem(item), id))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Get the drag image for this list cell
	 * @return snapshot
	 */
	default WritableImage getDragImage() {
		SnapshotParameters params = new SnapshotParameters();
		Node dragNode = getDragNode();
		Bounds dragNodeBounds = dragNode.getBoundsInLocal();
		WritableImage dragImage = new WritableImage((int) dragNodeBounds.getWidth(),
				(int) dragNodeBounds.getHeight());
		WritableImage snapshot = dragNode.snapshot(params, dragImage);
		return snapshot;
	}

	/**
	 * @return A Node used while dragging this ListCell.
	 */
	Node getDragNode();

	/**
	 * @return A Node that is used as a handle for this ListCell. It does <b>NOT</b> have to be a child node.
	 */
	Node getDragHandle();

	/**
	 * @return The Node on which we would drop our dragged list cell.
	 */
	Node getDropTarget();

	/**
	 * @param item The item to check
	 * @return The index of the given Item (by first checking if the item is the current Item and falling back on {@link ListView#getItems()#indexOf} 
	 */
	default int getIndex(final T item) {
		if(item == null || getListView() == null) {
			return -1;
		}

		return getItem() == item
				? getIndex()
				: getListView().getItems().indexOf(item);
	}

	/**
	 * Starts a MOVE-only drag carrying the item's string ID, not the item itself; drop targets
	 * resolve it back through itemForId, so idForItem must give distinct IDs within the list.
	 */
	default void onDragDetected(final MouseEvent e, final DataFormat dataFormat, final C cell, final Node dragHandle) {
		T item = cell.getItem();

		ClipboardContent content = new ClipboardContent();
		content.put(dataFormat, idForItem(item));

		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.TRANSPARENT);

		Node dragNode = getDragNode();

		WritableImage snapshot = dragNode.snapshot(snapshotParameters, getDragImage());

		Bounds localBounds = cell.getBoundsInLocal();
		Bounds sceneBounds = cell.localToScene(localBounds);

		// Offset that keeps the grab point under the cursor: a 200 px wide cell grabbed at x=30
		// from its left edge gives 100 - 30 = 70.
		double offsetX = localBounds.getCenterX() - (e.getSceneX() - sceneBounds.getMinX());
		double offsetY = localBounds.getCenterY() - (e.getSceneY() - sceneBounds.getMinY());

		Dragboard dragBoard = dragNode.startDragAndDrop(TransferMode.MOVE);
		dragBoard.setContent(content);
		dragBoard.setDragView(snapshot, offsetX, offsetY);

		dragNode.getStyleClass().add(STYLE_DRAGGED_LIST_CELL);
		// Records the dragged item in the ListView properties so other cells can see it;
		// onDragDone puts null back under this key.
		getListView().getProperties().put(STYLE_DRAGGED_LIST_CELL, item);

		e.consume();

		// Modify the Cursor while it is dragged
		dragHandle.setCursor(Cursor.CLOSED_HAND);
	}

	default void onDragDone(final DragEvent dragEvent) {
		ObservableMap<Object, Object> properties = getListView().getProperties();
		((AutoscrollHelper) properties.computeIfAbsent(AutoscrollHelper.class, k -> new AutoscrollHelper()))
				.stopAutoScrollIfNeeded();

		Node dragNode = getDragNode();

		dragNode.getStyleClass().remove(STYLE_DRAGGED_LIST_CELL);
		properties.put(STYLE_DRAGGED_LIST_CELL, null);

		if (dragEvent.getTransferMode() == TransferMode.MOVE) {
			// Only a completed MOVE clears the dragboard; a cancelled drag leaves its content
			// untouched.
			dragEvent.getDragboard().clear();
		}
		dragEvent.consume();

		// Execute a pending finalize drag dropped runnable later on the FX thread
		Runnable finalizeRunnable  = (Runnable) properties.getOrDefault(FINALIZE_DRAG_DROPPED_RUNNABLE, null);
		if (finalizeRunnable != null){
			// Deferred with runLater so the list is changed after this event's handling returns,
			// and the entry is nulled so it runs once only.
			Platform.runLater(finalizeRunnable);
			properties.put(FINALIZE_DRAG_DROPPED_RUNNABLE, null);
		}
	}

	default void onDragDropped(final DragEvent dragEvent, final DataFormat dataFormat) {
		ObservableMap<Object, Object> properties = getListView().getProperties();
		((AutoscrollHelper) properties.computeIfAbsent(AutoscrollHelper.class, k -> new AutoscrollHelper()))
				.stopAutoScrollIfNeeded();

		getStyleClass().removeAll(STYLE_DRAG_OVER_LIST_CELL, STYLE_DRAG_ABOVE_LIST_CELL, STYLE_DRAG_BELOW_LIST_CELL);

		boolean success = false;

		Dragboard dragBoard = dragEvent.getDragboard();

		if(dragBoard.hasContent(dataFormat)){

			final T draggedItem = itemForId((String) dragBoard.getContent(dataFormat));
			// True when the dragged item sits below this cell (larger index), so it is inserted
			// above this one; an unknown ID gives -1 and so false.
			final boolean before = getIndex(draggedItem) > getIndex();

			final Runnable finalize = () -> finalizeDragDropped(draggedItem, before);
			// The change is not applied here but stored and run from onDragDone, after the drag
			// gesture has fully ended; a later drop before that replaces it.
			properties.put(FINALIZE_DRAG_DROPPED_RUNNABLE, finalize);

			success = true;

		}

		dragEvent.setDropCompleted(success);
		dragEvent.consume();

	}

	default void onDragEntered(final DragEvent dragEvent, final DataFormat dataFormat) {
		Dragboard dragBoard = dragEvent.getDragboard();

		if(dragEvent.getTransferMode() == TransferMode.MOVE
				&& dragBoard.hasContent(dataFormat)
				&& ! idForItem(getItem()).equals(dragBoard.getContent(dataFormat)) ) {

			getStyleClass().add(STYLE_DRAG_OVER_LIST_CELL);

			// If the dragged row comes from above this row, mark the drop below, otherwise above
			int thisIndex = getIndex();
			int thatIndex = getIndex(itemForId((String) dragBoard.getContent(dataFormat)));
			// Dragged from above (smaller index) marks the drop below this cell, otherwise above,
			// matching the before flag computed on drop.
			getStyleClass().add(thisIndex > thatIndex ? STYLE_DRAG_BELOW_LIST_CELL : STYLE_DRAG_ABOVE_LIST_CELL);
		}

		dragEvent.consume();
	}

	default void onDragExited(final DragEvent dragEvent, final DataFormat dataFormat) {
		Dragboard dragBoard = dragEvent.getDragboard();

		if(dragEvent.getTransferMode() == TransferMode.MOVE
				&& dragBoard.hasContent(dataFormat)
				&& ! idForItem(getItem()).equals(dragBoard.getContent(dataFormat)) ) {

			// Reset the drag over style if the dragged item is different from
			// the target item of the ListCell
			getStyleClass().removeAll(STYLE_DRAG_OVER_LIST_CELL, STYLE_DRAG_ABOVE_LIST_CELL, STYLE_DRAG_BELOW_LIST_CELL);
		}

		dragEvent.consume();
	}

	default void onDragOver(final DragEvent dragEvent, final DataFormat dataFormat) {

		Dragboard dragBoard = dragEvent.getDragboard();

		if(dragEvent.getTransferMode() == TransferMode.MOVE
				&& dragBoard.hasContent(dataFormat)
				&& ! idForItem(getItem()).equals(dragBoard.getContent(dataFormat)) ) {

			dragEvent.acceptTransferModes(TransferMode.MOVE);

		}

		// Autoscroll runs on every drag-over event, even ones not accepted, so hovering near the
		// edges scrolls past cells that reject the drop.
		ListView<T> listView = getListView();
		((AutoscrollHelper) listView.getProperties().computeIfAbsent(AutoscrollHelper.class, k -> new AutoscrollHelper()))
				.autoscrollIfNeeded(listView, dragEvent);

		dragEvent.consume();

	}

	/**
	 * One instance per ListView, kept in its properties under this class as key, so every cell
	 * shares one scroll task.
	 */
	class AutoscrollHelper {

		private static final double MINIMUM_WIDTH = 1d;
		private static final double PROXIMITY = 24d;
		private static final double TRIGGER_SCROLL_MINIMUM = 0.001;
		private ScrollTask scrollTask;

		void autoscrollIfNeeded(final ListView<?> listView, final DragEvent dragEvent) {
			Region autoscrollNode = getClippedContainer(listView);
			// Prefers the VirtualFlow's clipped container, whose bounds match the visible rows;
			// falls back to the ListView, and gives up when both are narrower than 1 px.
			if (autoscrollNode == null
					|| autoscrollNode.getBoundsInLocal().getWidth() < MINIMUM_WIDTH) {
				autoscrollNode = listView;
				if (autoscrollNode.getBoundsInLocal().getWidth() < MINIMUM_WIDTH) {
					stopAutoScrollIfNeeded();
					return;
				}
			}

			double yOffset = 0d;
			double localMinYInScene =  autoscrollNode.localToScene(0, 0).getY();
			double localMaxYInScene = localMinYInScene + autoscrollNode.getHeight();
			double mouseMaxYDiff = localMaxYInScene - dragEvent.getSceneY();
			double mouseMinYDiff = dragEvent.getSceneY() - localMinYInScene;

			// Scrolls only within 24 px of an edge, faster the closer the cursor is: 4 px below
			// the top gives 4 - 24 = -20 (upward), 4 px above the bottom gives +20.
			if (mouseMinYDiff > 0 && mouseMinYDiff < PROXIMITY) {
				yOffset = mouseMinYDiff - PROXIMITY;
			} else if (mouseMaxYDiff > 0 && mouseMaxYDiff < PROXIMITY) {
				yOffset = PROXIMITY - mouseMaxYDiff;
			}

			// A near-zero offset, i.e. outside both edge bands, stops any running scroll.
			if (Math.abs(yOffset) > TRIGGER_SCROLL_MINIMUM) {
				autoscroll(listView, yOffset);
			} else {
				stopAutoScrollIfNeeded();
			}
		}

		void stopAutoScrollIfNeeded() {
			synchronized (this) {
				if (scrollTask != null) {
					scrollTask.stopRunning();
				}
			}
		}

		private void autoscroll(final ListView<?> listView, final double yOffset) {
			synchronized (this) {
				// Starts a new background task only when none is running; later calls just update
				// the speed of the current one.
				if (scrollTask == null || !scrollTask.isRunning()) {
					scrollTask = new ScrollTask(listView);
					PlatformScheduler.executeBackgroundTask(scrollTask);
				}
			}
			// Runs outside the lock, on whichever task the block above left in place.
			scrollTask.setDelta(yOffset);
		}

		private Region getClippedContainer(final ListView<?> listView) {
			for (Node child : getVirtualFlow(listView).getChildrenUnmodifiable()) {
				if (child.getStyleClass().contains("clipped-container")) {
					return (Region) child;
				}
			}
			return null;
		}

		private VirtualFlow<?> getVirtualFlow(final ListView<?> listView) {
			return (VirtualFlow<?>) listView.lookup("VirtualFlow");
		}

		private class ScrollTask implements Runnable {

			private final ListView<?> listView;
			private final AtomicBoolean running = new AtomicBoolean(true);
			private final AtomicReference<Double> yOffset = new AtomicReference<>(0d);

			ScrollTask(final ListView<?> listView) {
				this.listView = listView;
			}

			boolean isRunning() {
				return running.get();
			}

			@Override
			public void run() {
				// Waits 300 ms before the first scroll so briefly crossing an edge band does not
				// scroll, then posts a scroll to the FX thread about every 15 ms.
				trySleep(300);
				while (running.get()) {
					Platform.runLater(this::scrollY);
					trySleep(15);
				}
			}

			private void scrollY() {
				// Scrolls two thirds of the offset per tick (-20 gives about -13.3 px); a result
				// of 0 means the list is at its end, which ends the task.
				if (getVirtualFlow(listView).scrollPixels(yOffset.get() * 2.0 / 3.0) == 0.0d) {
					stopRunning();
				}
			}

			public void stopRunning() {
				running.set(false);
			}

			public void setDelta(final double yOffset) {
				this.yOffset.set(yOffset);
			}

			private void trySleep(final long millis) {
				try {
					// An interrupt only cuts the wait short; the loop still ends only through the
					// running flag.
					Thread.sleep(millis);
				} catch (final InterruptedException ignore) {}
			}

		}

	}

}
