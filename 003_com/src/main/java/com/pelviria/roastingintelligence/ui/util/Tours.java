/*
 * Builds a tour as an ordered list of steps, each holding a CSS selector, a title, a text and an
 * arrow side, and shows them one bubble at a time. show() looks up each step's node in the given
 * root only when that step is reached and skips steps whose node is not showing. The Next button
 * of each bubble opens the following step, so visibility is checked again at every step.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Guided tours through the user interface: a sequence of bubbles, each pointing at a part of the
 * window with a short explanation.
 */
public final class Tours {

    private Tours() {
    }

    /** One bubble of a tour: the node (found by CSS selector) it points at and its text */
    private record Step(String selector, String title, String text, PopOver.ArrowLocation arrowLocation) {
    }

    /** A tour started with {@link #show(Node)} */
    public static final class Tour {

        /**
         * Steps are shown in the order they were added.
         */
        private final List<Step> steps = new ArrayList<>();

        private Tour step(String selector, String title, String text, PopOver.ArrowLocation arrowLocation) {
            steps.add(new Step(selector, title, text, arrowLocation));
            return this;
        }

        /** Starts the tour in the given window content. */
        public void show(Node root) {
            show(root, 0);
        }

        private void show(Node root, int index) {
            // steps whose node is not shown (e.g. a hidden sidebar button) are skipped
            while (index < steps.size() && !isShowing(root.lookup(steps.get(index).selector()))) {
                // For example, with steps A, B and C where B is hidden, starting at B moves on to
                // C.
                index++;
            }
            if (index >= steps.size()) {
                // No showing step remains, so nothing is displayed and the tour ends quietly.
                return;
            }
            Step step = steps.get(index);
            int next = index + 1;
            // A step is last when no later step is showing now, which turns its button into Close.
            boolean last = steps.stream().skip(next).noneMatch(s -> isShowing(root.lookup(s.selector())));
            Button nextButton = new Button(last ? Messages.m_("Close") : Messages.m_("Next"));
            List<Step> shown = steps.stream().filter(s -> isShowing(root.lookup(s.selector()))).toList();
            // The numbers count only steps showing now: with six steps and the second hidden, the
            // third step reads 2/5.
            Label progress = new Label((shown.indexOf(step) + 1) + "/" + shown.size());
            HBox footer = new HBox(8, progress, nextButton);
            footer.setAlignment(Pos.CENTER_RIGHT);
            PopOverBubble bubble = PopOverBubble.builder()
                    .withoutDetachable()
                    .closable(true)
                    .maximumWidth(320)
                    .windowId("TOUR_WINDOW_ID")
                    .withHeader(step.title(), Icon.TIP.load("icon--muted"))
                    .withContent(step.text())
                    .withFooter(footer)
                    .build();
            // The next step opens only after this bubble is hidden, so two tour bubbles never
            // appear together. On the last step the button just hides the bubble.
            nextButton.setOnAction(e -> {
                bubble.hide();
                if (!last) {
                    show(root, next);
                }
            });
            // The node is looked up again here; the loop above has already made sure it is
            // showing.
            bubble.showAt(root.lookup(step.selector()), step.arrowLocation());
        }

        private static boolean isShowing(Node node) {
            // A node counts as shown when it exists, its own visible flag is set and it is
            // attached to a scene.
            return node != null && node.isVisible() && node.getScene() != null;
        }
    }

    /** The tour of the main window for new users; steps of features switched off are left out. */
    public static Tour onboardingTour(Preferences preferences) {
        // The four base steps are always added. The comments and replay steps follow only when
        // their preference is on, and the preferences step always comes last, giving five to seven
        // steps.
        Tour tour = new Tour()
                .step("#preparationPanel", Messages.m_("Prepare your roast"),
                        Messages.m_("Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved."),
                        PopOver.ArrowLocation.LEFT_TOP)
                .step("#primaryButton", Messages.m_("Start"), Messages.m_("Start roasting (twice to force start)"),
                        PopOver.ArrowLocation.BOTTOM_CENTER)
                .step("#productionSidebarButton", Messages.m_("Production"),
                        Messages.m_("Once batches are roasted, edit their information, print their roast labels, mark them as reference and more."),
                        PopOver.ArrowLocation.LEFT_CENTER)
                .step("#tasksSidebarButton", Messages.m_("Tasks"), Messages.m_("Tasks"), PopOver.ArrowLocation.LEFT_CENTER);
        if (preferences.isBetweenBatchProtocolEnabled()) {
            tour.step("#commentsSidebarButton", Messages.m_("Comments"),
                    Messages.m_("Comments to show and to be added (by reference and current roast)"), PopOver.ArrowLocation.LEFT_CENTER);
        }
        if (preferences.isReplayEnabled()) {
            tour.step("#replaySwitch", Messages.m_("Replay"), Messages.m_("Toggle assistant"), PopOver.ArrowLocation.BOTTOM_CENTER);
        }
        return tour.step("#preferencesButton", Messages.m_("Preferences"), Messages.m_("Open the application preferences"),
                PopOver.ArrowLocation.LEFT_BOTTOM);
    }
}
