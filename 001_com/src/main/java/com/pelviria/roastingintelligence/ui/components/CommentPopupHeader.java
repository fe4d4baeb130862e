/*
 * A header for the comment popup holding a time editor and a temperature editor, with exactly one
 * of them shown at a time. The content component reaches both editors through the getters and
 * decides from the temperature editor's visibility which one sets the comment time. initTempInput
 * chooses between them: a non-null unit shows the temperature editor, and null falls back to the
 * time editor.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentPopupHeader extends VBox implements Initializable {

	@FXML
	private TimeEditor timeInput;

	@FXML
	private MeasureEditor tempInput;

	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private CommentValueProvider commentValueProvider;

	public CommentPopupHeader() {
		JavaFxUtil.loadComponent(this);

		// Time visibility is bound to the negation of temperature visibility, and managed follows
		// visible, so the hidden editor takes no space.
		timeInput.visibleProperty().bind(tempInput.visibleProperty().not());
		timeInput.managedProperty().bind(timeInput.visibleProperty());
		tempInput.managedProperty().bind(tempInput.visibleProperty());
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Lets both inputs stretch to fill the header's width.
		HBox.setHgrow(timeInput.getInput(), Priority.ALWAYS);
		HBox.setHgrow(tempInput.getInput(), Priority.ALWAYS);
	}

	public void initTempInput(Unit unit) {
		tempInput.setVisible(unit != null);
		tempInput.setUnit(unit);
	}

	/**
	 * Stores the provider and immediately requests the gas and airflow values.
	 */
	public void setCommentValueProvider(CommentValueProvider commentValueProvider) {
		this.commentValueProvider = commentValueProvider;
		updateCommentsPanel("gas");
		updateCommentsPanel("airflow");
	}

	public TimeEditor getTimeInput() {
		return timeInput;
	}

	public MeasureEditor getTempInput() {
		return tempInput;
	}

	/**
	 * Returns at once without a provider; the fetched text is parsed, and a parse failure leaves d
	 * null.
	 */
	public void updateCommentsPanel(String event) {
		if (commentValueProvider == null) {
			return;
		}

		Double d = null;
		RoastingComment comment = commentValueProvider.nextValue(event);
		if (comment != null) {
			try {
				d = numberFormat.parse(comment.getText()).doubleValue();
			} catch (ParseException ignored) {
				// do nothing, just initialize d with null
			}
		}
	}

	/**
	 * Hook for querying other components, e.g. for pre-filling their input
	 */
	public interface CommentValueProvider {
		RoastingComment nextValue(String event);
	}

}
