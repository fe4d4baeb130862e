/*
 * Synchronizes so the selected machine's tasks reach the Tasks sidebar, opens the sidebar, and
 * edits the first task. It waits until the editor's Save button lies inside the task list on
 * screen, then marks the task done with a comment and saves. The test ends when the server's task
 * list shows that task as done with the comment.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.layout.TasksSidebar;

import javafx.geometry.Bounds;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.WorkerTask;

/** The Tasks sidebar lists the machine's tasks; a task marked done with a comment is sent to the server. */
class TasksTest {

    @Test
    void markTaskDone() {
        Long machineId = AppHarness.selectMachine().getId();
        TasksSidebar sidebar = AppHarness.mainPanel().getTasksSidebar();
        ListView<WorkerTask> tasks = sidebar.getTaskView();
        // Tasks appear in the list only after a sync, so the menu's Synchronize is fired first.
        AppHarness.fx(() -> AppHarness.menuItem("Account", "Synchronize").fire());
        AppHarness.waitFor("tasks listed", () -> AppHarness.fx(() -> !tasks.getItems().isEmpty()), 30_000);
        AppHarness.waitFor("Tasks sidebar button", () -> AppHarness.fx(() -> AppHarness.mainPanel().getTasksSidebarButton().isVisible()), 10_000);

        SidebarButton button = AppHarness.mainPanel().getTasksSidebarButton();
        AppHarness.fx(() -> {
            // The button is fired only when its panel is hidden, so the panel is opened rather
            // than toggled.
            if (!button.getPanel().isVisible()) {
                button.fire();
            }
            tasks.edit(0);
        });
        TaskEditor editor = AppHarness.field(sidebar, "editor");
        // The id is read on the FX thread so it matches the item being edited.
        Long taskId = AppHarness.fx(() -> tasks.getItems().get(0).getId());
        // "Mark with a comment": the editor's Save button lies within the list as laid out in the main window
        AppHarness.waitFor("Save button within the task list", () -> AppHarness.fx(() -> {
            // Both bounds are in scene coordinates. Width above zero shows that Save has been laid
            // out, and a null scene means the editor is not shown yet.
            Bounds save = editor.getSaveButton().localToScene(editor.getSaveButton().getLayoutBounds());
            return editor.getScene() != null && save.getWidth() > 0 && tasks.localToScene(tasks.getLayoutBounds()).contains(save);
        }), 10_000);
        AppHarness.fx(() -> {
            editor.setStatus(WorkerTask.TaskStatus.DONE);
            editor.setComment("Cleaned");
            // Status and comment are set before save fires, within one FX action.
            editor.getSaveButton().fire();
        });
        // Polls the server until the same task id is reported as done with the comment "Cleaned".
        AppHarness.waitFor("task done with its comment on the server", () -> AppHarness.connection().getTasks(machineId).stream()
                .anyMatch(t -> t.getId().equals(taskId) && t.getStatus() == WorkerTask.TaskStatus.DONE
                        && "Cleaned".equals(t.getComment())), 30_000);
    }
}
