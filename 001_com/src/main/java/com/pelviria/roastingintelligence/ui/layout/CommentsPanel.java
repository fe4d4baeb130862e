/*
 * A detachable sidebar that lists a Commentable's roasting comments in an editable ListView, and
 * shows an info box instead while the list is empty. init fills the observable comments list and
 * registers the panel as a CommentListener. From then on the list changes only through
 * commentAdded, which re-sorts by time, and commentRemoved. Each row is a CommentListCell that
 * shows a CommentLabel normally and a CommentEditor while editing. The cell sends deletes and
 * edits to the commentable rather than to the list.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.CommentEditor;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.Tooltip;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsPanel extends DetachableSidebar implements CommentListener, Initializable
{
	@FXML
	private HintLabel commentsListHintsLabel;
	@FXML
	private ListView<RoastingComment> listView;
	@FXML
	private VBox infoBox;
	@FXML
	private RandomShortcutPane randomShortcutPane;
	/**
	 * Backing list for listView; it is re-sorted by time on every addition.
	 */
	private final ObservableList<RoastingComment> comments = FXCollections.observableArrayList();

	public CommentsPanel()
	{
		JavaFxUtil.loadComponent(this);
	}

	/**
	 * Fill the panel with comments from the given commentable.
	 */
	public void init(Commentable commentable)
	{
		// Each cell created by the factory holds the commentable, which it uses for temperatures,
		// deletes and updates.
		listView.setCellFactory(v -> new CommentListCell(commentable));
		listView.setItems(comments);
		listView.setEditable(true);
		// setAll replaces any previous contents, keeping the order the commentable returns.
		comments.setAll(commentable.getComments());
		commentable.addCommentListener(this);

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		super.initialize(location, resources);

		// Two bullet lines of hints, kept visible for 30 seconds instead of the default show
		// duration.
		Tooltip tooltip = new Tooltip(String.format("\u2022 %s\n", Messages.m_("Click anywhere on the chart to add a comment.")) + String.format("\u2022 %s", Messages.m_("Hover on comments below to edit or delete.")));

		tooltip.setShowDuration(Duration.seconds(30));
		commentsListHintsLabel.setTooltip(tooltip);

		// Managed follows visible, so a hidden box takes no layout space; the same is done for the
		// list below.
		infoBox.managedProperty().bind(infoBox.visibleProperty());
		// The box is visible exactly while comments is empty, and listView is bound to the
		// opposite, so exactly one of the two is shown.
		infoBox.visibleProperty().bind(Bindings.createBooleanBinding(() -> comments.isEmpty(), comments));

		// The shortcut pane refreshes whenever the info box appears or disappears, and again
		// whenever the panel itself becomes visible.
		infoBox.visibleProperty().addListener((s, o, n) -> randomShortcutPane.update());
		listView.managedProperty().bind(listView.visibleProperty());
		listView.visibleProperty().bind(infoBox.visibleProperty().not());

		this.visibleProperty().addListener((s, o, n) -> {
			if (n)
			{
				randomShortcutPane.update();
			}
		});
		JavaFxUtil.setDefaultLineSpacing(this);
	}


	@Override
	public void commentAdded(RoastingComment comment)
	{
		comments.add(comment);
		// Sorting after each add keeps the list in time order even when comments arrive out of
		// order.
		FXCollections.sort(comments, new RoastingComment.TimeComparator());
	}

	@Override
	public void commentUpdated(RoastingComment comment)
	{
	}

	@Override
	public void commentRemoved(RoastingComment comment)
	{
		// Removes the first element equal to the given comment.
		comments.remove(comment);
	}

	public RandomShortcutPane getRandomShortcutPane()
	{
		return randomShortcutPane;
	}

	/**
	 * Cell that reuses one viewer and one lazily built editor, switching its graphic between them
	 * as editing starts, ends or the item changes.
	 */
	public static class CommentListCell extends ListCell<RoastingComment>
	{
		private final Commentable commentable;
		private final CommentLabel viewer;
		private CommentEditor editor;

		public CommentListCell(Commentable commentable)
		{
			this.commentable = commentable;
			viewer = new CommentLabel(this);
			// don't allow the ListView to resize the cell width
			setPrefWidth(0.0d);
		}

		/**
		 * Returns the commentable's temperature at the comment's time, or null while the cell
		 * holds no item.
		 */
		private Measure getTemp(RoastingComment item)
		{
			if (getItem() != null)
			{
				return commentable.getTempAtTime(item.getTime());
			}
			return null;
		}

		private void initViewer(RoastingComment item)
		{
			viewer.init(item, getTemp(item));
			setGraphic(viewer);
		}

		private void initEditor(RoastingComment item)
		{
			// The editor and its button handlers are built once per cell. Update commits the
			// comment returned by updateAndGetComment, and cancel goes back to the viewer.
			if (editor == null)
			{
				editor = new CommentEditor();
				editor.getUpdateButton().setOnAction(e -> commitEdit(editor.updateAndGetComment()));
				editor.getCancelButton().setOnAction(e -> cancelEdit());
			}
			editor.init(commentable, item, getTemp(item));
			setGraphic(editor);
		}

		@Override
		public void startEdit()
		{
			// Editing needs both the cell and its ListView to be editable.
			if (!isEditable() || !getListView().isEditable())
			{
				return;
			}

			super.startEdit();

			// super.startEdit may leave the cell not editing, in which case the editor is not
			// shown.
			if (isEditing())
			{
				initEditor(getItem());
				setText(null);
			}
		}

		@Override
		public void cancelEdit()
		{
			super.cancelEdit();
			initViewer(getItem());
			setText(null);
		}

		@Override
		public void commitEdit(RoastingComment newValue)
		{
			super.commitEdit(newValue);
		}

		@Override
		protected void updateItem(RoastingComment item, boolean empty)
		{
			super.updateItem(item, empty);

			// Cells are recycled, so each update rebuilds the graphic for the editing state rather
			// than keeping the last one.
			if (empty || item == null)
			{
				setGraphic(null);
			}
			else
			{
				if (isEditing())
				{
					initEditor(item);
				}
				else
				{
					initViewer(item);
				}
			}
			// avoid default text content
			setText(null);
		}

		public void delete()
		{
			// Removal goes through the commentable; the row disappears once commentRemoved removes
			// it from the list.
			commentable.removeComment(getItem());
		}

		public void updateComment(RoastingComment comment)
		{
			super.commitEdit(comment);
			// After committing, the commentable is asked to notify its listeners of the changed
			// comment.
			commentable.fireCommentUpdated(comment);
		}

		public void updateCommentTime(Long time, RoastingComment comment)
		{
			super.commitEdit(comment);
			commentable.removeComment(comment);
			// A time change replaces the comment with a new one holding the same event and text;
			// when the commentable reports the add, commentAdded re-sorts the list by the new
			// time.
			commentable.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
		}
	}
}
