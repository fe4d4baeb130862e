/*
 * Collects the settings of one action through chained calls that each return the builder, and
 * build() then creates a ControlsFX Action from them. The static helpers turn an action into a
 * menu item or button through ActionUtils. Settings left unset reach the action as null or false.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

/**
 * Fluent builder of ControlsFX actions and of the controls that show them.
 */
public class ActionBuilder {

    private final String text;

    private final Consumer<ActionEvent> handler;

    private Node graphic;

    private String longText;

    private KeyCombination accelerator;

    private boolean disabled;

    private boolean disableOnCallback;

    public ActionBuilder(Consumer<ActionEvent> handler) {
        this(null, handler);
    }

    public ActionBuilder(String text, Runnable callback) {
        // Adapts a callback that ignores the event to the event handler form.
        this(text, e -> callback.run());
    }

    public ActionBuilder(String text, Consumer<ActionEvent> handler) {
        this.text = text;
        this.handler = handler;
    }

    public ActionBuilder graphics(Node graphic) {
        this.graphic = graphic;
        return this;
    }

    public ActionBuilder longText(String longText) {
        this.longText = longText;
        return this;
    }

    public ActionBuilder accelerator(KeyCombination accelerator) {
        this.accelerator = accelerator;
        return this;
    }

    public ActionBuilder disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /** The built action disables itself when it runs, so it cannot be triggered twice. */
    public ActionBuilder disableOnCallback(boolean disableOnCallback) {
        this.disableOnCallback = disableOnCallback;
        return this;
    }

    public Action build() {
        // The flag is copied at build time, so a later call to disableOnCallback only affects
        // actions built afterwards.
        boolean disableAfterRun = disableOnCallback;
        // The handler must reach its own action, which does not exist yet while the constructor
        // argument is written. A one-element array therefore holds it and is filled right after
        // construction.
        Action[] self = new Action[1];
        Action action = new Action(text, e -> {
            if (disableAfterRun) {
                // The action is disabled before the handler runs, so a handler that re-enables it
                // has the last word.
                self[0].setDisabled(true);
            }
            handler.accept(e);
        });
        self[0] = action;
        action.setGraphic(graphic);
        action.setLongText(longText);
        action.setAccelerator(accelerator);
        action.setDisabled(disabled);
        return action;
    }

    public static MenuItem menuItemFrom(Action action) {
        return ActionUtils.createMenuItem(action);
    }

    public static Button from(Action action, ActionUtils.ActionTextBehavior textBehavior) {
        return ActionUtils.createButton(action, textBehavior);
    }

    public static ButtonBase configureButton(Action action, ButtonBase button, ActionUtils.ActionTextBehavior textBehavior) {
        return ActionUtils.configureButton(action, button, textBehavior);
    }
}
