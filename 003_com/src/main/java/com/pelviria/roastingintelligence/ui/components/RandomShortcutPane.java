package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.Random;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Tip showing a randomly chosen keyboard shortcut and a link to the list of all shortcuts.
 */
public class RandomShortcutPane extends VBox {

    /**
     * One Random is shared by all panes.
     */
    private static final Random RANDOM = new Random();

    private final Label title = new Label(Messages.m_("Increase your efficiency by learning new shortcuts:"));

    private final Hyperlink moreLink = new Hyperlink(Messages.m_("See more keyboard shortcuts"));

    public RandomShortcutPane() {
        super(8);
        getStyleClass().add("random-shortcut-pane");
        setAlignment(Pos.CENTER);
        title.setWrapText(true);
        title.getStyleClass().add("random-shortcut-pane__title");
        // The link does nothing until setButtonEventHandler is called.
        update();
    }

    /** Shows another randomly chosen shortcut. */
    public void update() {
        KeyboardShortcut[] shortcuts = KeyboardShortcut.values();
        // Title and link nodes are reused and only the shortcut label is new. The same shortcut
        // can come twice in a row. An empty enum would make nextInt throw.
        getChildren().setAll(title, new KeyCodeCombinationLabel(shortcuts[RANDOM.nextInt(shortcuts.length)]), moreLink);
    }

    /** Sets what the "see more" link does. */
    public void setButtonEventHandler(EventHandler<ActionEvent> handler) {
        moreLink.setOnAction(handler);
    }
}
