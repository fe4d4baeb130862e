/*
 * Drives the running application through AppHarness. It waits for machine 1 and the goals keyed 21
 * to load, then switches the "developmentTime" live goal to range display through the
 * configuration window's toggle buttons. It then attaches a roast with one demo-sourced bean
 * channel on profile 21 in the roasting phase, and expects an active range goal of 60 s to 120 s.
 * Last, it asks the roasting manager for a first-crack prediction on a synthetic bean curve and
 * expects three increasing times.
 */
package com.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.service.LiveGoalService.ActiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.LiveGoalController;
import com.pelviria.util.model.Unit;

import java.util.List;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The smart goal from the server (GET /processing/goal) shows as a range goal during the roast once the live
 * goal configuration shows "development time" as a range; the smart predictions come from the prediction service.
 */
class LiveGoalServiceImplTest {

    @Test
    void serverGoalBecomesActiveRangeGoalAndPredictionsComeFromTheService() {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        LiveGoalController goals = AppHarness.field(controller, "liveGoalController");
        // The 30 s limits allow the machines and goals to arrive asynchronously before the test
        // goes on.
        waitFor("machines", () -> appModel.getData().getMachines().containsKey(1L), 30_000);
        fx(() -> {
            appModel.getPreferences().setSelectedMachineId(1L);
            AppHarness.invoke(controller, "syncAll");
        });
        waitFor("goals of the profile", () -> appModel.getData().getGoals().containsKey(21L), 30_000);
        fx(() -> AppHarness.mainPanel().getPreparationPanel().getProfileSelect().setValue(appModel.getData().getProfiles().get(21L)));

        // live goal configuration: "development time" shown as a range
        fx(() -> AppHarness.mainPanel().getLiveGoalConfigurationButton().fire());
        // Searches every open window that has a scene for toggle buttons whose user data is RANGE
        // and whose enclosing list cell holds the "developmentTime" goal. orElseThrow fails the
        // test if no such button exists.
        fx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".toggle-button").stream())
                .filter(b -> b.getUserData() == LiveGoalDisplayMode.RANGE && "developmentTime".equals(liveGoalOf(b)))
                .map(ToggleButton.class::cast).findFirst().orElseThrow().fire());
        waitFor("range display", () -> fx(() -> goals.getLiveGoals().stream()
                .anyMatch(lg -> "developmentTime".equals(lg.getId()) && lg.isRange())), 5000);

        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        RoastingModel roast = new RoastingModel(appModel.getPreferences(), appModel.getData(), List.of(bean), List.of());
        roast.getRoast().setProfile(21L);
        roast.setStartDate(roast.getInitialDate());
        try {
            // The finally block detaches the roast and sets the goal back to TARGET display even
            // when an assertion fails, so the range setting does not carry over.
            fx(() -> goals.getLiveGoalService().attach(roast, RoastingPhase.ROASTING));
            waitFor("active smart goal", () -> fx(() -> goals.getActiveGoals().stream()
                    .anyMatch(g -> "developmentTime".equals(g.getLiveGoal().getId()))), 5000);
            ActiveGoal goal = fx(() -> goals.getActiveGoals().stream()
                    .filter(g -> "developmentTime".equals(g.getLiveGoal().getId())).findFirst().orElseThrow());
            assertEquals(new Measure(60, Unit.SECOND), goal.getGoal().getLowerBound());
            assertEquals(new Measure(120, Unit.SECOND), goal.getGoal().getUpperBound());
        } finally {
            fx(() -> {
                goals.getLiveGoalService().detach();
                goals.getLiveGoals().stream().filter(lg -> "developmentTime".equals(lg.getId())).findFirst().ifPresent(lg ->
                        goals.getLiveGoalService().replaceLiveGoals(LiveGoal.builder(lg).withDisplayMode(LiveGoalDisplayMode.TARGET).build()));
            });
        }

        // smart predictions, as the prediction listeners ask for them
        TreeMap<Long, Double> beanCurve = new TreeMap<>();
        for (long t = 0; t <= 120_000; t += 10_000) {
            // Thirteen points, every 10 000 ms from 0 to 120 000. The temperature rises by t/2000,
            // e.g. 90.0 at 0, 95.0 at 10 000 and 150.0 at 120 000.
            beanCurve.put(t, 90.0 + t / 2000.0);
        }
        long[] firstCrack = AppHarness.roastingManager().predictFirstCrack(appModel.getData().getMachines().get(1L),
                new Measure(12, Unit.KG), Unit.CELSIUS, beanCurve);
        assertEquals(3, firstCrack.length);
        assertTrue(firstCrack[0] < firstCrack[1] && firstCrack[1] < firstCrack[2]);
    }

    /**
     * Walks up from the node through its parents to the first ListCell holding a LiveGoal and
     * returns that goal's id. It returns null when no such ancestor exists, so the toggle filter
     * skips buttons outside live goal cells.
     */
    private static String liveGoalOf(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof ListCell<?> cell && cell.getItem() instanceof LiveGoal lg) {
                return lg.getId();
            }
        }
        return null;
    }
}
