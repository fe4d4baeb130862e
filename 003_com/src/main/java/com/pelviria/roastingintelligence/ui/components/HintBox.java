/*
 * Shows a titled hint as a JavaFX row whose layout comes from JavaFxUtil.loadComponent; the titled
 * constructor fills the injected label and wrapper with one wrapped Text per paragraph.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

public class HintBox extends HBox
{
	@FXML
	private Label titleLabel;

	@FXML
	private VBox textWrapper;

	public HintBox()
	{
		JavaFxUtil.loadComponent(this);
	}

	public HintBox(String title, String... textParagraphs)
	{
		// Runs the loader first so the @FXML fields are injected before they are used below.
		this();
		this.titleLabel.setText(title);
		// Drops any children the loaded layout put in the wrapper, so only the given paragraphs
		// show.
		this.textWrapper.getChildren().clear();
		// A null array leaves the wrapper empty.
		if (textParagraphs != null) {
			for (String p : textParagraphs) {
				Text paragraphText = new Text(p);
				paragraphText.setStrokeType(StrokeType.OUTSIDE);
				paragraphText.setStrokeWidth(0);
				paragraphText.setWrappingWidth(350);
				paragraphText.getStyleClass().add("productivity-tip__text");
				this.textWrapper.getChildren().add(paragraphText);
			}
		}
	}

}
