/*
 * Extends the generic chart wrapper with controls for between-batch recording. After the base
 * setup, it puts a hints popover button on the right of the toolbar and a "more" button on the
 * left. The "more" button opens a menu holding the stop and restart items. No actions are attached
 * to those items here: the getters expose the button and items so other code can wire their
 * handlers.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.components.HintsButton;
import com.pelviria.roastingintelligence.ui.components.HintsFooterElement;
import com.pelviria.roastingintelligence.ui.components.LineBreak;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

public class BetweenBatchChartWrapper extends ChartWrapper {

    /**
     * These controls are created with the wrapper but reach the toolbar only when init runs.
     */
    private final HintsButton hintsButton = new HintsButton();
    private final Button moreButton = new Button(null, Icon.SEE_MORE.load());
    private final MenuItem restartMenuItem = new MenuItem(
        Messages.m_("Restart recording"), Icon.RESET.load());
    private final MenuItem stopMenuItem = new MenuItem(
        Messages.m_("Stop recording"), Icon.STOP.load());

    /**
     * Each call appends the hint texts and adds both buttons to the toolbars again, so it is meant
     * to run once per wrapper.
     */
    @Override
    public void init(CurveChart curveChart) {
        // The base setup with the chart runs before any toolbar controls are added here.
        super.init(curveChart);

        final Label footerTitle = new Label(Messages.m_("Actions, usage and keyboard shortcuts"));
        footerTitle.getStyleClass().add("hints-footer-title");

        // Places the popover arrow at the left top.
        hintsButton.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
        hintsButton.getContent().addAll(new Node[]{new Text(Messages.m_("Use the available actions to control the " +
                "recording of your protocol in preparation for the following roast.")),
            new LineBreak(), new LineBreak(),
            new Text(Messages.m_("Since only up to {0} minutes of between batch data can be " +
                "saved, you can restart the recording from scratch at any time.",
                Long.valueOf(15L)))});
        hintsButton.getFooter().addAll(new Node[]{footerTitle,
            new HintsFooterElement(Messages.m_("%More actions (button)"), null, null, Icon.SEE_MORE
                .load("icon--link"))});

        addToRightToolbarSide(hintsButton);

        moreButton.getStyleClass().add("button--small-more");
        // The menu lists stop before restart.
        moreButton.setContextMenu(new ContextMenu(stopMenuItem, restartMenuItem));
        // A ContextMenu set on a control normally opens only on a secondary click; this handler
        // also opens it on a primary click.
        moreButton.setOnAction(event -> showContextMenu(event));
        addToLeftToolbarSide(moreButton);
    }

    private void showContextMenu(ActionEvent e) {
        // Opens the menu directly below the button with no offset; the event argument is not used.
        moreButton.getContextMenu().show(moreButton, Side.BOTTOM, 0, 0);
    }

    public HintsButton getHintsButton() {
        return hintsButton;
    }

    public Button getMoreButton() {
        return moreButton;
    }

    /**
     * Exposed without a handler, so the caller decides what restarting does.
     */
    public MenuItem getRestartMenuItem() {
        return restartMenuItem;
    }

    public MenuItem getStopMenuItem() {
        return stopMenuItem;
    }

}
