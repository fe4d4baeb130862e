/*
 * Builds a detachable sidebar that lists a worker's tasks in a ListView and swaps to an info box
 * with a shortcut pane when there are none. The constructor builds the layout and visibility
 * bindings, and setTaskViewItems supplies the tasks and keeps the list's visibility in step with
 * their count. Each row is a TaskListCell showing a TaskLabel whose button opens one context menu
 * shared by all cells. Menu actions and the TaskEditor change the task, mark it unsynced and
 * report the change through a ListView edit-commit event. initialize adds the toggle button bar to
 * the header, and callers fill it through getToggleButtons.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.model.WorkerTask.TaskStatus.DONE;
import static org.pelviria.roastingintelligence.model.WorkerTask.TaskStatus.NOT_DONE;
import static org.pelviria.roastingintelligence.model.WorkerTask.TaskStatus.TO_DO;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.components.TaskLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * A sidebar to display a Worker's tasks
 */
@DefaultProperty("toggleButtons")
public class TasksSidebar extends DetachableSidebar implements Initializable {
    private final HBox toggleButtonBar = new HBox();
    private final ListView<WorkerTask> listView = new ListView<>();
    private final ContextMenu contextMenu = new ContextMenu();
    private final MenuItem markDoneButton;
    private final MenuItem markWontDoButton;
    private final MenuItem editButton;
    private final TaskEditor editor = new TaskEditor();
    private final VBox infoBox = new VBox();
    private final RandomShortcutPane randomShortcutPane = new RandomShortcutPane();

    public TasksSidebar() {
        JavaFxUtil.loadComponent(this);
        // Every node added to the bar, such as a toggle button added through getToggleButtons, is
        // set to grow horizontally, so the buttons share the bar's width.
        toggleButtonBar.getChildren().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
            }
        });

        listView.getStyleClass().add("transparent-list");
        listView.setEditable(true);
        // The list stays hidden until setTaskViewItems receives at least one task.
        listView.setVisible(false);
        listView.setCellFactory(v -> new TaskListCell());

        listView.visibleProperty().addListener((observable, oldValue, newValue) -> {
            System.out.println("ListView visibility changed: " + newValue);
        });

        Label infoLabel = new Label(m_("No tasks to display"));
        Separator separator = new Separator();
        separator.getStyleClass().add("padding-top");
        infoBox.setAlignment(Pos.TOP_CENTER);
        infoBox.getChildren().addAll(infoLabel, separator, randomShortcutPane);

        final StackPane listViewContainer = new StackPane();
        listViewContainer.getStyleClass().add("padding-top--small");
        listViewContainer.setAlignment(Pos.TOP_LEFT);
        listViewContainer.getChildren().addAll(infoBox, listView);

        setCenter(listViewContainer);
        // Binding managed to visible means a hidden child takes no layout space in the StackPane,
        // so only one of infoBox and listView is laid out at a time.
        listView.managedProperty().bind(listView.visibleProperty());
        infoBox.managedProperty().bind(infoBox.visibleProperty());
        // infoBox is visible exactly when listView is not, so the "No tasks" message appears
        // whenever the list hides.
        infoBox.visibleProperty().bind(listView.visibleProperty().not());

        // The shortcut pane is refreshed each time the info box shows or hides.
        infoBox.visibleProperty().addListener((observable, oldValue, newValue) -> {
            randomShortcutPane.update();
        });

        // The pane is also refreshed when the sidebar itself becomes visible, because the info
        // box's visibility may not have changed then.
        this.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                randomShortcutPane.update();
            }
        });

        // The three menu items are created once; showMenu sets their handlers for the cell that
        // opens the menu.
        markDoneButton = new MenuItem(m_("Mark as done"));
        markDoneButton.setGraphic(Icon.CHECK_MARK.load());
        contextMenu.getItems().add(markDoneButton);

        markWontDoButton = new MenuItem(m_("Mark as Won't do"));
        markWontDoButton.setGraphic(Icon.CLOSE.load());
        contextMenu.getItems().add(markWontDoButton);

        editButton = new MenuItem(m_("Mark with a comment"));
        editButton.setGraphic(Icon.COMMENT.load());
        contextMenu.getItems().add(editButton);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        toggleButtonBar.getStyleClass().add("padding-top");
        // headerBox comes from the parent class and is used only after super.initialize has run.
        headerBox.getChildren().add(toggleButtonBar);
    }

    /**
     * DefaultProperty names this list, so child nodes declared in FXML markup go into the toggle
     * bar.
     */
    public ObservableList<Node> getToggleButtons() {
        return toggleButtonBar.getChildren();
    }

    public void setTaskViewItems(ObservableList<WorkerTask> tasks) {
        listView.setItems(tasks);
        // The list shows while there are tasks, the info box otherwise.
        listView.setVisible(!tasks.isEmpty());
        // Visibility is recomputed on every change; for example, removing the last task hides the
        // list and shows the info box.
        tasks.addListener((ListChangeListener<WorkerTask>) c -> listView.setVisible(!tasks.isEmpty()));
    }

    public ListView<WorkerTask> getTaskView() {
        return listView;
    }

    public class TaskListCell extends AbstractListCell<WorkerTask> {
        /**
         * The label calls showMenu with its action event when its menu button fires.
         */
        private final TaskLabel viewer = new TaskLabel(this::showMenu);

        public TaskListCell() {
            viewer.editableProperty().bind(editableProperty());
            // A preferred width of zero keeps the cell's content from pushing the cell wider than
            // the list.
            setPrefWidth(0);
        }

        /**
         * The task is marked unsynced, then an edit-commit event carries it and its index; indexOf
         * gives -1 if the task is no longer in the items.
         */
        private void fireEditEvent() {
            getItem().setSynced(false);
            listView.fireEvent(new ListView.EditEvent<>(
                    listView, ListView.editCommitEvent(), getItem(),
                    listView.getItems().indexOf(getItem())));
        }

        private void markDone() {
            getItem().setStatus(DONE);
            getItem().setCompletionDate(new Date());
            fireEditEvent();
            // The viewer is re-initialised so the label shows the new status.
            viewer.init(getItem());
        }

        private void markWontDo() {
            getItem().setStatus(NOT_DONE);
            fireEditEvent();
            viewer.init(getItem());
        }

        @Override
        public void commitEdit(WorkerTask newValue) {
            // A committed task is flagged unsynced before the parent's commit handling runs.
            newValue.setSynced(false);
            super.commitEdit(newValue);
        }

        /**
         * Because all cells share one menu, the handlers are rebound each time it opens, so the
         * actions apply to the cell whose label was clicked.
         */
        private void showMenu(ActionEvent ae) {
            markDoneButton.setOnAction(e -> markDone());
            markWontDoButton.setOnAction(e -> markWontDo());
            editButton.setOnAction(e -> startEdit());
            contextMenu.show((Node) ae.getSource(), Side.BOTTOM, 0, 0);
        }

        @Override
        protected void initViewer(WorkerTask item) {
            // A task that is not production-based is always editable. A production-based task is
            // editable only while it is TO_DO or unsynced, so a synced DONE task of that kind is
            // read-only.
            editableProperty().set(!item.getFrequency().isProductionBased()
                    || TO_DO.equals(item.getStatus()) || !item.isSynced());
            viewer.init(item);
            setGraphic(viewer);
        }

        @Override
        protected void initEditor(WorkerTask item) {
            editor.init(item);
            editor.getCancelButton().setOnAction(e -> cancelEdit());
            editor.getSaveButton().setOnAction(e -> {
                item.setStatus(editor.getStatus());
                item.setComment(editor.getComment());
                // The completion date is set only when the saved status is DONE; any other status
                // leaves the existing date unchanged.
                if (item.getStatus().equals(DONE)) {
                    getItem().setCompletionDate(new Date());
                }
                commitEdit(item);
            });
            setGraphic(editor);
        }
    }
}
