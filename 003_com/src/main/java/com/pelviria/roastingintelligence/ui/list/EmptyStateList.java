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
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A list view element showing a message string if there is no data in the view.
 */
public class EmptyStateList<T> extends StackPane implements Initializable {

	@FXML private VBox infoBox;
	@FXML private Label emptyStateLabel, emptyStateNote;
	@FXML private RandomShortcutPane randomShortcutPane;
	@FXML private ScrollPane listViewScroller;
	@FXML private ListView<T> listView;
	
	/*
	 * These lets us listen to changes in the list view contents
	 */
	private final ListChangeListener<T> listChangeListener = e -> infoBox.setVisible(listView.getItems().isEmpty());

	private final BooleanProperty showRandomShortcuts = new SimpleBooleanProperty(true);
	
	public EmptyStateList() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		
		JavaFxUtil.setDefaultLineSpacing(this);
		
		if(listView.getItems() != null) listView.getItems().addListener(listChangeListener);
		
		listView.getStyleClass().add("transparent-list");
		
		// The shortcut pane is refreshed only when the empty state turns visible.
		infoBox.visibleProperty().addListener((v, o, n) -> {
			
			if(n) randomShortcutPane.update();
			
		});
		
		// In initialize a null item list leaves the info box hidden; setListViewItems(null)
		// instead shows it.
		infoBox.setVisible(listView.getItems() != null && listView.getItems().isEmpty());
		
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

	public ListView<T> getListView(){
		return listView;
	}
	
	/**
	 * Set up the items in the current ListView, and track their state
	 *
	 * @param items Items for ListView
	 */
	public void setListViewItems(final ObservableList<T> items){
		
		// Remove all tracking from current items, we don't want to listen to them
		ObservableList<T> oldItems = listView.getItems();
		// Removes the listener from the previous list before swapping so only the current list
		// drives the empty state.
		if(oldItems != null) oldItems.removeListener(listChangeListener);
		
		listView.setItems(items);

		// Reads back from the ListView rather than using the argument, so the listener sits on
		// whatever list the view actually holds.
		ObservableList<T> newItems = listView.getItems();
		if(newItems != null){
			
			// Add listeners to new items
			newItems.addListener(listChangeListener);
			infoBox.setVisible(newItems.isEmpty()); 
			
		}else{
			
			// No list at all is shown as the empty state.
			infoBox.setVisible(true);
			
		}
		
	}

	public ScrollPane getListViewScroller(){
		return listViewScroller;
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
		// Reflects the info box visibility; changing it elsewhere would make this report the wrong
		// state.
		return infoBox.visibleProperty();
	}
	
	public boolean isListEmpty(){
		return infoBox.isVisible();
	}
	
}
