/*
 * Puts two finished roasts and the between-batch log between them in the outbox, synchronizes
 * through the Account menu, and checks that the outbox empties and the server holds the roast and
 * the log. A third roast then checks that Ctrl+S on the scene root synchronizes too. Sent roasts
 * are found in the sent directory by a file name built from the start date.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.util.Date;
import java.util.List;

import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;
import org.pelviria.roastingintelligence.util.RoastFilters;

/** The main window after login; synchronize by menu and Ctrl+S, uploading roasts and between-batch logs. */
class SyncTest {

    @Test
    void synchronizeUploadsTheOutbox() throws Exception {
        AppModel model = AppHarness.appModel();
        // after login: the main window, with the machines loaded by the automatic sync (selectMachine waits for them)
        AppHarness.selectMachine();

        // two finished roasts and the between-batch log between them wait in the outbox
        RoastPersister persister = model.getRoastPersister();
        long now = System.currentTimeMillis();
        Roast previous = finishedRoast(now - 1_800_000);
        // The starts are 30 and 15 minutes before now, and each roast lasts 10 minutes, so
        // previous ends 20 minutes ago, before next starts.
        Roast next = finishedRoast(now - 900_000);
        persister.saveNew(previous);
        persister.saveNew(next);
        // The log is created with the previous roast's start date, then spans from that roast's
        // end to the next roast's start.
        UnsavedBetweenBatchLog log = new UnsavedBetweenBatchLog(previous.getStartDate());
        log.setStartDate(previous.getEndDate());
        log.setNextBatchDate(next.getStartDate());
        persister.saveBetweenBatchLog(log);

        AppHarness.fx(() -> AppHarness.menuItem("Account", "Synchronize").fire());
        // Only roast and between-batch files count, so the outbox empties only once both kinds
        // have been uploaded.
        AppHarness.waitFor("outbox upload", () -> outbox(model).length == 0, 30_000);
        Roast sent = persister.load(new File(model.getDirectories().sentDirectory(), name(next)));
        assertNotNull(sent.getLot().getId());
        // The sent file's start weight must equal the server record's start weight for the
        // assigned lot id.
        assertEquals(sent.getStartWeight(), AppHarness.connection()
                .getProcessingRecord(sent.getLot().getId(), Unit.CELSIUS).getStartWeight());
        // Exactly one between-batch log must be found for the next roast's lot.
        assertEquals(1, AppHarness.connection().getBetweenBatchLogs(List.of(sent.getLot().getId())).size());

        // Ctrl+S synchronizes as well
        Roast third = finishedRoast(now - 60_000);
        persister.saveNew(third);
        // The boolean arguments are shift, control, alt and meta, so only control is down, which
        // makes this Ctrl+S.
        AppHarness.fx(() -> Event.fireEvent(AppHarness.stage().getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, false, false)));
        AppHarness.waitFor("upload by Ctrl+S", () -> outbox(model).length == 0, 30_000);
        assertTrue(new File(model.getDirectories().sentDirectory(), name(third)).exists());
    }

    private static File[] outbox(AppModel model) {
        return model.getDirectories().outboxDirectory().listFiles(f -> RoastFilters.FILE_FILTER.accept(f)
                || BetweenBatchLogFilters.FILE_FILTER.accept(f));
    }

    private static String name(Roast roast) {
        // The name is the start date as year, month, day, an underscore, hours, minutes, seconds,
        // another underscore and milliseconds, ending in .json, so roasts need distinct start
        // milliseconds to get distinct files.
        return String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate());
    }

    private static Roast finishedRoast(long start) {
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.setMachine(AppHarness.appModel().getSelectedMachine().getId());
        roast.setWorker(AppHarness.appModel().getWorker());
        roast.setStartDate(new Date(start));
        // Each roast lasts 600 seconds and loses 2 kg, from 12.5 to 10.5.
        roast.setEndDate(new Date(start + 600_000));
        roast.setStartWeight(new Measure(12.5, Unit.KG));
        roast.setEndWeight(new Measure(10.5, Unit.KG));
        return roast;
    }
}
