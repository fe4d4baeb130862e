/*
 * A popup grid for recording roast events on the given Commentable: gas and airflow percentages,
 * color change, first and second crack, and free-text notes, each stored as a RoastingComment. The
 * time of each comment comes from the header. If the header's temperature editor is visible and
 * filled, the Commentable converts that temperature to a time; otherwise the header's time editor
 * is used. updateEventButtons decides which rows appear and re-stacks them.
 * setCommentValueProvider turns on pre-filling of the gas and airflow editors, and
 * RoastingModelValueProvider feeds them successive values from the current reference roast. Every
 * add action hides the popup's window, so the component must already sit in a shown scene.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentPopupContent extends GridPane implements Initializable {

	/**
	 * Uses the default locale, so gas and airflow values written into comments and the text parsed
	 * back in updateCommentsPanel follow the same format.
	 */
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

	@FXML
	private VBox buttonBox;

	@FXML
	private MeasureEditor gasEditor;

	@FXML
	private MeasureEditor airEditor;

	@FXML
	private Button gasButton;

	@FXML
	private Button airButton;

	@FXML
	private Button colorChangeButton;

	@FXML
	private Button firstCrackButton;

	@FXML
	private Button secondCrackButton;

	@FXML
	private Button textCommentButton;

	@FXML
	private TextArea noteInput;

	private Preferences preferences;

	private final Commentable commentable;
	private CommentValueProvider commentValueProvider;
	private final CommentPopupHeader header;

	@SuppressWarnings("ConstantConditions")
	public CommentPopupContent(Preferences preferences, Commentable commentable, CommentPopupHeader header) {
		// The @FXML fields are dereferenced right below, so the component must be loaded before
		// anything else runs here.
		JavaFxUtil.loadComponent(this);
		this.header = Objects.requireNonNull(header);
		this.preferences = preferences;
		this.commentable = commentable;
		Locale.getDefault(Locale.Category.FORMAT);
		// Binding managed to visible makes hidden rows give up their space in the layout instead
		// of leaving gaps.
		gasEditor.getParent().managedProperty().bind(gasEditor.getParent().visibleProperty());
		airEditor.getParent().managedProperty().bind(airEditor.getParent().visibleProperty());
		colorChangeButton.managedProperty().bind(colorChangeButton.visibleProperty());
		firstCrackButton.managedProperty().bind(firstCrackButton.visibleProperty());
		secondCrackButton.managedProperty().bind(secondCrackButton.visibleProperty());
		// Enter in the gas field fires the button, and a disabled button ignores fire(), so an
		// empty field never produces a gas comment.
		gasButton.disableProperty().bind(gasEditor.getInput().textProperty().isEmpty());
		gasEditor.setUnit(Unit.PERCENT);
		gasEditor.getInput().setOnAction(event -> {
			event.consume();
			gasButton.fire();
		});
		airButton.disableProperty().bind(airEditor.getInput().textProperty().isEmpty());
		airEditor.setUnit(Unit.PERCENT);
		airEditor.getInput().setOnAction(event -> {
			event.consume();
			airButton.fire();
		});
		textCommentButton.disableProperty().bind(noteInput.textProperty().isEmpty());
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {}

	public void initTempInput(Unit unit) {
		this.header.initTempInput(unit);
	}

	public void setCommentValueProvider(CommentValueProvider commentValueProvider) {
		this.commentValueProvider = commentValueProvider;
		updateCommentsPanel("gas");
		updateCommentsPanel("airflow");
	}

	public TimeEditor getTimeInput() {
		return this.header.getTimeInput();
	}

	public MeasureEditor getTempInput() {
		return this.header.getTempInput();
	}

	public TextField getGasEditor() {
		return gasEditor.getInput();
	}

	public TextField getAirEditor() {
		return airEditor.getInput();
	}

	public TextArea getNoteInput() {
		return noteInput;
	}

	/**
	 * Temperature takes precedence over the time editor whenever the temperature editor is visible
	 * and holds a value; otherwise the time editor's value is returned, which may be null.
	 */
	private Long getTime() {
		if (this.header.getTempInput().isVisible() && this.header.getTempInput().getValue() != null) {
			return commentable.getTimeForTemp(this.header.getTempInput().getValue().doubleValue());
		}
		return this.header.getTimeInput().getValue();
	}

	/**
	 * A blank note becomes null through trimToNull. The note is cleared only after the comment has
	 * been added, and then the popup closes.
	 */
	private void addComment(String event) {
		RoastingComment comment = new RoastingComment(getTime(), event, StringUtils.trimToNull(noteInput.getText()));
		commentable.addComment(comment);
		noteInput.setText(null);
		closePopup();
	}

	@FXML
	protected void addGasComment(ActionEvent event) {
		// The button is enabled only while the field has text, so a value is expected here; it is
		// formatted with NUMBER_FORMAT, e.g. 42.5 becomes "42.5" in an English locale.
		Number value = gasEditor.getValue();
		commentable.addComment(new RoastingComment(getTime(), "gas", NUMBER_FORMAT.format(value)));
		// clear the input and load the next value after a short delay
		new Timeline(new KeyFrame(Duration.millis(200), e -> {
			gasEditor.getInput().setText(null);
			updateCommentsPanel("gas");
		})).play();
		// The popup hides at once, while the delayed clear and reload run afterwards, so the
		// editor holds the next value when the popup reopens.
		closePopup();
	}

	@FXML
	protected void addAirComment(ActionEvent event) {
		Number value = airEditor.getValue();
		commentable.addComment(new RoastingComment(getTime(), "airflow", NUMBER_FORMAT.format(value)));
		// clear the input and load the next value after a short delay
		new Timeline(new KeyFrame(Duration.millis(200), e -> {
			airEditor.getInput().setText(null);
			updateCommentsPanel("airflow");
		})).play();
		closePopup();
	}

	@FXML
	void addColorChange() {
		addComment("colorChange");
	}

	@FXML
	void addFirstCrack() {
		addComment("firstCrack");
	}

	@FXML
	void addSecondCrack() {
		addComment("secondCrack");
	}

	@FXML
	void addTextComment() {
		// A null event marks a comment that carries only the note text.
		addComment(null);
	}

	/**
	 * Sorts the caller's array in place, which binarySearch requires. Rows are numbered from 0 in
	 * a fixed order, skipping hidden parts. For example, with gas and firstCrack present, gas
	 * takes row 0 and first crack takes row 1 spanning both columns. The note then goes to row 2
	 * and its button to row 3.
	 */
	public void updateEventButtons(String... events) {
		Arrays.sort(events);

		int row = 0;
		{
			boolean visible = Arrays.binarySearch(events, "gas") >= 0;
			gasEditor.setVisible(visible);
			gasButton.setVisible(visible);
			if (visible) {
				GridPane.setRowIndex(gasEditor, row);
				GridPane.setRowIndex(gasButton, row);
				row++;
			}
		}

		{
			boolean visible = Arrays.binarySearch(events, "airflow") >= 0;
			airEditor.setVisible(visible);
			airButton.setVisible(visible);
			if (visible) {
				GridPane.setRowIndex(airEditor, row);
				GridPane.setRowIndex(airButton, row);
				row++;
			}
		}

		{
			boolean visible = Arrays.binarySearch(events, "colorChange") >= 0;
			colorChangeButton.setVisible(visible);
			if (visible) {
				GridPane.setRowIndex(colorChangeButton, row);
				row++;
			}
		}

		{
			boolean firstCrack = Arrays.binarySearch(events, "firstCrack") >= 0;
			firstCrackButton.setVisible(firstCrack);
			boolean secondCrack = Arrays.binarySearch(events, "secondCrack") >= 0;
			secondCrackButton.setVisible(secondCrack);

			// When both cracks are shown they share one row in separate columns; a single crack
			// button spans both columns.
			if (firstCrack || secondCrack) {
				GridPane.setRowIndex(firstCrackButton, row);
				GridPane.setRowIndex(secondCrackButton, row);
				row++;

				if (firstCrack && secondCrack) {
					GridPane.setColumnIndex(firstCrackButton, 0);
					GridPane.setColumnSpan(firstCrackButton, 1);
					GridPane.setColumnIndex(secondCrackButton, 1);
					GridPane.setColumnSpan(secondCrackButton, 1);
				} else if (firstCrack) {
					GridPane.setColumnIndex(firstCrackButton, 0);
					GridPane.setColumnSpan(firstCrackButton, 2);
				} else {
					GridPane.setColumnIndex(secondCrackButton, 0);
					GridPane.setColumnSpan(secondCrackButton, 2);
				}
			}
		}

		// the noteInput & textCommentButton always go last
		GridPane.setRowIndex(noteInput, row);
		row++;
		GridPane.setRowIndex(textCommentButton, row);
	}

	/**
	 * Does nothing until a provider is set. A missing or unparseable value yields null, which is
	 * still passed to the editor. The editor is only touched when pre-fill is enabled for that
	 * event, and any event other than gas or airflow is ignored.
	 */
	public void updateCommentsPanel(String event) {
		if (commentValueProvider == null) {
			return;
		}

		Double d = null;
		RoastingComment comment = commentValueProvider.nextValue(event);
		if (comment != null) {
			try {
				d = NUMBER_FORMAT.parse(comment.getText()).doubleValue();
			} catch (ParseException ignored) {
				// do nothing, just initialize d with null
			}
		}
		if ("gas".equals(event) && preferences.isPreFillEnabled("gas")) {
			gasEditor.setValue(d);
		} else {
			if ("airflow".equals(event) && preferences.isPreFillEnabled("airflow")) {
				airEditor.setValue(d);
			}
		}
	}

	public Button getColorChangeButton() {
		return colorChangeButton;
	}

	public Button getFirstCrackButton() {
		return firstCrackButton;
	}

	public Button getSecondCrackButton() {
		return secondCrackButton;
	}

	private void closePopup() {
		getScene().getWindow().hide();
	}

	public interface CommentValueProvider {
		RoastingComment nextValue(String event);
	}

	/**
	 * Remembers, per event, the time of the last comment it handed out, starting at -1 so that a
	 * comment at time 0 still qualifies. Each call returns the earliest-listed comment in the
	 * reference roast with non-blank text and a later time. For example, with gas comments at 30
	 * and 90, successive gas calls return 30, then 90, then null.
	 */
	public static class RoastingModelValueProvider implements CommentValueProvider {

		private final RoastingModel roastingModel;
		private final Map<String, Long> lastComments = new HashMap<>();

		public RoastingModelValueProvider(RoastingModel roastingModel) {
			this.roastingModel = roastingModel;
			this.lastComments.clear();
			this.lastComments.put("gas", -1L);
			this.lastComments.put("airflow", -1L);
		}

		@Override
		public RoastingComment nextValue(String event) {
			// If pre-fill is off for both gas and airflow, nothing is returned and the stored
			// times do not advance.
			if (!roastingModel.getPreferences().isPreFillEnabled("gas")
					&& !roastingModel.getPreferences().isPreFillEnabled("airflow")) {
				return null;
			}
			Roast reference = roastingModel.getCurrentReference();
			RoastingComment comment = null;
			if (reference != null) {
				comment = reference.getComments()
						.stream()
						.filter(c -> event.equals(c.getEvent()))
						.filter(c -> StringUtils.isNotBlank(c.getText()))
						.filter(c -> c.getTime() > lastComments.get(c.getEvent()))
						.findFirst()
						.orElse(null);
				if (comment != null) {
					lastComments.put(comment.getEvent(), comment.getTime());
				}
			}
			return comment;
		}

	}
}
