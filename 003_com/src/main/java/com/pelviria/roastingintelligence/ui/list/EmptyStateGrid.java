package com.pelviria.roastingintelligence.ui.list;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A grid view element showing a message string if there is no data in the view.
 */
public class EmptyStateGrid<T> extends StackPane implements Initializable {

	@FXML private VBox infoBox;
	@FXML private Label emptyStateLabel, emptyStateNote;
	@FXML private RandomShortcutPane randomShortcutPane;
	@FXML private ScrollPane gridViewScroller;
	@FXML private GridView<T> gridView;

	/*
	 * These lets us listen to changes in the grid view contents
	 */
	private final ListChangeListener<T> listChangeListener = e -> infoBox.setVisible(gridView.getItems().isEmpty());

	private final BooleanProperty showRandomShortcuts = new SimpleBooleanProperty(true);
	
	public EmptyStateGrid() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {

		JavaFxUtil.setDefaultLineSpacing(this);

		if(gridView.getItems() != null) gridView.getItems().addListener(listChangeListener);

		gridView.getStyleClass().add("transparent-list");

		// Picks new shortcuts each time the empty state becomes visible, not on every list change.
		infoBox.visibleProperty().addListener((v, o, n) -> {

			if(n) randomShortcutPane.update();
			
		});
		
		// A null item list counts as not empty here, while setListViewItems(null) shows the info
		// box.
		infoBox.setVisible(gridView.getItems() != null && gridView.getItems().isEmpty());

		emptyStateNote.visibleProperty().bind(emptyStateNote.textProperty().isNotEmpty());
		
		randomShortcutPane.visibleProperty().bind(showRandomShortcuts);
		
	}

	/**
	 * Observable message shown when there is no data
	 *
	 * @return property holding observable empty state
	 */
	public StringProperty emptyStateMessageProperty(){
		return emptyStateLabel.textProperty();
	}

	public String getEmptyStateMessage(){
		return emptyStateLabel.getText();
	}

	public void setEmptyStateMessage(final String message){
		emptyStateLabel.setText(message);
	}

	/**
	 * Observable short note displayed underneath the main info message
	 *
	 * @return property holding empty state note
	 */
	public StringProperty emptyStateNoteProperty() {
		return emptyStateNote.textProperty();
	}

	public String getEmptyStateNote() {
		return emptyStateNote.getText();
	}

	public void setEmptyStateNote(final String message) {
		emptyStateNote.setText(message);
	}

	public GridView<T> getGridView(){
		return gridView;
	}

	/**
	 * Set up the items in the current GridView, and track their state
	 *
	 * @param items Items for GridView
	 */
	public void setListViewItems(final ObservableList<T> items){

		// Remove all tracking from current items, we don't want to listen to them
		ObservableList<T> oldItems = gridView.getItems();
		// Detaches from the old list first so a list that was replaced cannot toggle the info box
		// any more.
		if(oldItems != null) oldItems.removeListener(listChangeListener);

		gridView.setItems(items);

		if(items != null){

			// Add listeners to new items
			items.addListener(listChangeListener);
			infoBox.setVisible(items.isEmpty()); 

		}else{
			
			infoBox.setVisible(true);
			
		}

	}

	public ScrollPane getGridViewScroller(){
		return gridViewScroller;
	}

	public RandomShortcutPane getRandomShortcutPane() {
		return randomShortcutPane;
	}

	public BooleanProperty showRandomShortcutsProperty(){
		return showRandomShortcuts;
	}

	public boolean isShowRandomShortcuts() {
		return showRandomShortcuts.get();
	}

	public void setShowRandomShortcuts(final boolean showRandomShortcuts) {
		this.showRandomShortcuts.set(showRandomShortcuts);
	}

	/**
	 * Observe if the list is currently empty or not
	 *
	 * @return property holding current listEmpty state .. keep in mind not to modify this property externally !
	 */
	public ReadOnlyBooleanProperty listEmptyProperty(){
		// Emptiness is tracked by the info box's visibility, so setting that visibility elsewhere
		// changes what this reports.
		return infoBox.visibleProperty();
	}

	public boolean isListEmpty(){
		return infoBox.isVisible();
	}
	
}
