package com.pelviria.roastingintelligence.service.impl;

import static org.pelviria.roastingintelligence.AppHarness.fx;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.LiveGoalController;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;

class LiveGoalServiceImplTest {

    @Test
    void explore() throws Exception {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        LiveGoalController goals = AppHarness.field(controller, "liveGoalController");
        AppHarness.waitFor("machines", () -> appModel.getData().getMachines().containsKey(1L), 30000);
        fx(() -> {
            appModel.getPreferences().setSelectedMachineId(1L);
            AppHarness.invoke(controller, "syncAll");
        });
        AppHarness.waitFor("profiles", () -> appModel.getData().getProfiles().containsKey(21L), 30000);
        System.out.println("GOALS " + appModel.getData().getGoals());
        System.out.println("LIVE " + goals.getLiveGoals());
        fx(() -> AppHarness.mainPanel().getPreparationPanel().getProfileSelect()
                .setValue(appModel.getData().getProfiles().get(21L)));
        Thread.sleep(2000);
        System.out.println("LGS " + fx(() -> goals.getLiveGoals().stream().map(l -> l.getId() + ":" + l.getType() + ":" + l.isVisible()).toList().toString()));
        System.out.println("ACTIVE " + fx(() -> goals.getActiveGoals().toString()));
        org.pelviria.roastingintelligence.model.Channel bean = new org.pelviria.roastingintelligence.model.Channel("beanTemperature");
        bean.setSourceFactory(org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory.class);
        org.pelviria.roastingintelligence.RoastingModel roast = new org.pelviria.roastingintelligence.RoastingModel(appModel.getPreferences(), appModel.getData(), java.util.List.of(bean), java.util.List.of());
        roast.getRoast().setProfile(21L);
        roast.setStartDate(roast.getInitialDate());
        fx(() -> goals.getLiveGoalService().attach(roast, com.pelviria.roastingintelligence.model.RoastingPhase.ROASTING));
        Thread.sleep(1000);
        System.out.println("ACTIVE2 " + fx(() -> goals.getActiveGoals().stream().map(g -> g.getLiveGoal().getId() + " " + g.getGoal()).toList().toString()));
        Object svc = goals.getLiveGoalService();
        System.out.println("SVC " + AppHarness.field(svc, "suspended") + " " + AppHarness.field(svc, "currentProfile") + " " + AppHarness.field(svc, "currentProfileGoals") + " sel=" + appModel.getSelectedProfile());
        System.out.println("PREF smart " + appModel.getPreferences().isSmartGoalsAndReferencesEnabled());
    }
}
