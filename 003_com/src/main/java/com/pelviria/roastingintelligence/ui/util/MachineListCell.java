package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.model.Machine;

/**
 * List cell showing a machine by its name, with its location when it has one.
 */
public class MachineListCell extends ListCell<Machine> {

    @Override
    protected void updateItem(Machine item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else if (item.getLocation() != null && item.getLocation().getName() != null) {
            setText(item.getName() + " (" + item.getLocation().getName() + ")");
        } else {
            setText(item.getName());
        }
    }
}
