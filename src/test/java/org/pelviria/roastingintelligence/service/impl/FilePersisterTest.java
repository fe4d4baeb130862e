/*
 * Checks reading roasts back. One test saves a fully filled roast with FilePersister and loads it
 * again; the other parses server-style JSON with JsonReader. The persister works with an outbox
 * and a sent folder, so both are created inside the temporary directory first. Loading uses a new
 * persister instance, so the round trip depends only on the written file.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;

class FilePersisterTest {

    @TempDir
    File dir;

    @Test
    void roastReadsBackAsSaved() throws Exception {
        File outbox = new File(dir, "outbox");
        File sent = new File(dir, "sent");
        outbox.mkdirs();
        sent.mkdirs();

        Roast roast = new Roast();
        Lot lot = new Lot(42L, "Colombia");
        lot.setIdTag("PR-0042");
        lot.getSources().add(new LotTransaction(3L, new Measure(6d, Unit.KG)));
        roast.setLot(lot);
        // The dates end in 123 ms, so the comparisons also check that milliseconds survive the
        // round trip; start and end are 600000 ms apart.
        roast.setStartDate(new Date(1_700_000_000_123L));
        roast.setEndDate(new Date(1_700_000_600_123L));
        roast.setStartWeight(new Measure(6d, Unit.KG));
        roast.setEndWeight(new Measure(5.1d, Unit.KG));
        roast.setMachine(7L);
        roast.setProfile(9L);
        roast.setWorker("jane@example.com");
        roast.getMeasures().put("roastValue", new Measure(83d, Unit.AGTRON_COMMERCIAL));
        // The comment named firstCrack at 480000 ms is expected back as the firstCrack event time.
        roast.addComment(new RoastingComment(480000L, "firstCrack", null));
        roast.addCurveValue("beanTemperature", 0L, 180.5d, Unit.CELSIUS);
        roast.addCurveValue("beanTemperature", 1000L, 179.0d, Unit.CELSIUS);

        File file = new FilePersister(new Version("5.20"), outbox, sent).saveNew(roast);
        Roast read = new FilePersister(new Version("5.20"), outbox, sent).load(file);

        assertEquals(roast.getLot().getIdTag(), read.getLot().getIdTag());
        assertEquals(roast.getLot().getSources().size(), read.getLot().getSources().size());
        assertEquals(roast.getStartDate(), read.getStartDate());
        assertEquals(roast.getDuration(), read.getDuration());
        assertEquals(roast.getEndWeight(), read.getEndWeight());
        assertEquals(7L, read.getMachine());
        assertEquals(9L, read.getProfile());
        assertEquals(roast.getMeasures(), read.getMeasures());
        assertEquals(480000L, read.getEventTimes().get("firstCrack"));
        assertEquals(roast.getCurves().get("beanTemperature"), read.getCurves().get("beanTemperature"));
    }

    @Test
    void roastFromTheServerWithReferencesAndLegacyMeasures() throws Exception {
        // In this older format the lot is only an id, the machine is an object with an id and a
        // name, the profile is a plain number, and roastValue sits outside measures as a string.
        String json = "{\"version\":\"4.0\",\"lot\":{\"id\":42},\"startDate\":1700000000000,"
                + "\"machine\":{\"id\":7,\"name\":\"Probatone\"},\"profile\":9,"
                + "\"measures\":{\"endTemperature\":{\"amount\":210,\"unit\":\"CELSIUS\"}},\"roastValue\":\"83\"}";
        Roast roast = new JsonReader().read(new StringReader(json));

        assertEquals(7L, roast.getMachine());
        assertEquals(9L, roast.getProfile());
        // The top-level roastValue is expected to be added after the measures already present, as
        // an Agtron commercial value of 83.
        assertEquals(List.of("endTemperature", "roastValue"), List.copyOf(roast.getMeasures().keySet()));
        assertEquals(new Measure(83d, Unit.AGTRON_COMMERCIAL), roast.getMeasures().get("roastValue"));
    }
}
