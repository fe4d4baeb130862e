/*
 * Stacks a clearable search field above a ListView that takes the remaining height. It forwards
 * the usual ListView properties to the inner list: items, placeholder, selection model, cell
 * factory, fixed cell size, scroll handling and refresh. No filtering is wired in this class; the
 * search field is only created, given a prompt and exposed through getSearchTextField.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ScrollToEvent;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.textfield.TextFields;
import org.pelviria.roastingintelligence.util.Messages;

public class SearchableListView<T> extends VBox {

	/**
	 * Style classes added to every inner list at construction.
	 */
	public static final String[] DEFAULT_LIST_STYLE_CLASSES = new String[] { "selectable-list-view", "bordered-list" };
	private final ListView<T> listView;
	private final TextField searchTextField;

	public SearchableListView() {
		searchTextField = TextFields.createClearableTextField();
		searchTextField.setPromptText(Messages.m_("Select or type to search"));
		this.getChildren().add(searchTextField);
		listView = new ListView<>();
		listView.getStyleClass().addAll(DEFAULT_LIST_STYLE_CLASSES);
		listView.setEditable(false);
		// Keeps the inner list read-only. Setting editable to true throws
		// UnsupportedOperationException from the listener, after the property has already changed.
		listView.editableProperty().addListener((ObservableValue<? extends Boolean> s, Boolean o, Boolean n) -> {
			if (n != null && n) {
				throw new UnsupportedOperationException("The inner ListView cannot be editable");
			}
		});
		// ALWAYS lets the list absorb extra height, while the search field keeps its preferred
		// height.
		VBox.setVgrow(listView, Priority.ALWAYS);
		this.getChildren().add(listView);
	}

	public SearchableListView(ObservableList<T> items) {
		// Builds the field and list first, then hands the given list to the ListView, which uses
		// it directly.
		this();
		listView.setItems(items);
	}

	/**
	 * Exposes the inner list itself; the editable guard still applies to it.
	 */
	public ListView<T> getListView() {
		return listView;
	}

	public TextField getSearchTextField() {
		return searchTextField;
	}

	public ObjectProperty<ObservableList<T>> itemsProperty() {
		return listView.itemsProperty();
	}

	public ObservableList<T> getItems() {
		return listView.getItems();
	}

	public void setItems(ObservableList<T> value) {
		listView.setItems(value);
	}

	public ObjectProperty<Node> placeholderProperty() {
		return listView.placeholderProperty();
	}

	public Node getPlaceholder() {
		return listView.getPlaceholder();
	}

	public void setPlaceholder(Node value) {
		listView.setPlaceholder(value);
	}

	public ObjectProperty<MultipleSelectionModel<T>> selectionModelProperty() {
		return listView.selectionModelProperty();
	}

	public MultipleSelectionModel<T> getSelectionModel() {
		return listView.getSelectionModel();
	}

	/**
	 * Replaces the inner list's selection model, so listeners on the old model stop receiving
	 * changes.
	 */
	public void setSelectionModel(MultipleSelectionModel<T> value) {
		listView.setSelectionModel(value);
	}

	public ObjectProperty<Callback<ListView<T>, ListCell<T>>> cellFactoryProperty() {
		return listView.cellFactoryProperty();
	}

	public Callback<ListView<T>, ListCell<T>> getCellFactory() {
		return listView.getCellFactory();
	}

	public void setCellFactory(Callback<ListView<T>, ListCell<T>> value) {
		listView.setCellFactory(value);
	}

	public final DoubleProperty fixedCellSizeProperty() {
		return listView.fixedCellSizeProperty();
	}

	public final double getFixedCellSize() {
		return listView.getFixedCellSize();
	}

	public final void setFixedCellSize(double value) {
		listView.setFixedCellSize(value);
	}

	public void scrollTo(int index) {
		listView.scrollTo(index);
	}

	public void scrollTo(T object) {
		listView.scrollTo(object);
	}

	public ObjectProperty<EventHandler<ScrollToEvent<Integer>>> onScrollToProperty() {
		return listView.onScrollToProperty();
	}

	public EventHandler<ScrollToEvent<Integer>> getOnScrollTo() {
		return listView.getOnScrollTo();
	}

	public void setOnScrollTo(EventHandler<ScrollToEvent<Integer>> value) {
		listView.setOnScrollTo(value);
	}

	public void refresh() {
		listView.refresh();
	}
}
