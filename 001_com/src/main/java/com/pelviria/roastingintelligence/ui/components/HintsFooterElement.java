/*
 * A footer hint row with two labels, a description and an element, each with text and an optional
 * graphic. The accessors return the labels' own properties, so binding or setting them acts
 * directly on what is displayed.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * A custom component to encapsulate functionality in a separate FXML
 */
public class HintsFooterElement extends GridPane {

	@FXML
	private Label descriptionLabel;

	@FXML
	private Label elementLabel;

	public HintsFooterElement() {
		JavaFxUtil.loadComponent(this);
	}

	/**
	 * Convenience form without graphics; both graphics are set to null.
	 */
	public HintsFooterElement(String description, String element) {
		this(description, null, element, null);
	}

	public HintsFooterElement(String description, Node descriptionGraphic, String element, Node elementGraphic) {
		// Loads the FXML first so both labels exist before the setters use them.
		this();
		setDescription(description);
		setDescriptionGraphic(descriptionGraphic);
		setElement(element);
		setElementGraphic(elementGraphic);
	}

	public StringProperty descriptionProperty() {
		return this.descriptionLabel.textProperty();
	}

	public String getDescription() {
		return this.descriptionLabel.getText();
	}

	public void setDescription(String description) {
		this.descriptionLabel.setText(description);
	}

	public ObjectProperty<Node> descriptionGraphicProperty() {
		return this.descriptionLabel.graphicProperty();
	}

	public Node getDescriptionGraphic() {
		return this.descriptionLabel.getGraphic();
	}

	public void setDescriptionGraphic(Node graphic) {
		this.descriptionLabel.setGraphic(graphic);
	}

	public ObjectProperty<Node> elementGraphicProperty() {
		return this.elementLabel.graphicProperty();
	}

	public Node getElementGraphic() {
		return this.elementLabel.getGraphic();
	}

	public void setElementGraphic(Node graphic) {
		this.elementLabel.setGraphic(graphic);
	}

	public StringProperty elementProperty() {
		return this.elementLabel.textProperty();
	}

	public String getElement() {
		return this.elementLabel.getText();
	}

	public void setElement(String element) {
		this.elementLabel.setText(element);
	}
}
