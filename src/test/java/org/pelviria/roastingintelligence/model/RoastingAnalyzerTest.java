/*
 * Checks that the analyzer, listening to a bean temperature curve fed one sample per second,
 * reports charge, turning point and drop at the expected times. Each sample is put into the curve
 * and then announced with fireCurveChanged, so the analyzer sees the curve grow as it would during
 * a roast. The found map keeps the last time reported for each event, and it must hold exactly the
 * three expected entries.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

class RoastingAnalyzerTest {

    @Test
    void findsStartTurningPointAndEnd() {
        RoastingModel roastingModel = new RoastingModel(new Roast()) {
        };
        Map<String, Long> found = new LinkedHashMap<>();
        RoastingAnalyzer analyzer = new RoastingAnalyzer(roastingModel, new RoastingAnalyzerListener() {
            @Override
            public void startDetected(RoastingModel model, Date date) {
                found.put("start", date.getTime());
            }

            @Override
            public void truningPointDetected(RoastingModel model, Date date) {
                found.put("turningPoint", date.getTime());
            }

            @Override
            public void endDetected(RoastingModel model, Date date) {
                found.put("end", date.getTime());
            }
        });
        // the bean probe as RoastingManager.startRoasting listens to it: preheated and slowly
        // rising, charged at 30 s (falls 2 C/s), lowest at 85 s, rising 0.2 C/s, dropped at 600 s
        StandardCurveModel root = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        root.addListener(analyzer);
        // The pieces join without jumps: 198 at 30 s, 198 - 110 = 88 at 85 s, 88 + 103 = 191 at
        // 600 s, then falling 3 C/s until 610 s.
        for (long s = 0; s <= 610; s++) {
            double value = s <= 30 ? 195 + 0.1 * s : s <= 85 ? 198 - 2 * (s - 30) : s <= 600 ? 88 + 0.2 * (s - 85)
                    : 191 - 3 * (s - 600);
            root.getValues().put(s * 1000, value);
            root.fireCurveChanged(s * 1000);
        }

        assertEquals(Map.of("start", 30000L, "turningPoint", 85000L, "end", 600000L), found);
    }
}
