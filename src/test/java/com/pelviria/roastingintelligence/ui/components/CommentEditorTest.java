/*
 * Tests CommentEditor with the German number format, where the decimal separator is a comma. Each
 * test adds a comment to a RoastingModel with a demo bean channel, then inits the editor and
 * confirms it on the FX thread without changes. The comment must come back unchanged: a
 * first-crack comment keeps its time, and a gas value keeps its comma text.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.pelviria.roastingintelligence.AppHarness.fx;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.RoastingComment;

class CommentEditorTest {

    @BeforeAll
    static void startWithGermanNumbers() {
        AppHarness.start();
        // the editor takes the number format once, when it is first used
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
    }

    @Test
    void confirmingAnUnchangedWholeTemperatureKeepsTheCommentAtItsTime() {
        AppHarness.start();
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        RoastingModel roast = new RoastingModel(new Preferences(), new Data(), List.of(bean), List.of());
        Date start = roast.getInitialDate();
        roast.setStartDate(start);
        // first crack at 1:00, where the bean temperature reads 200 (sampled at 0:59.8); the user opens it and confirms as it is
        RoastingComment firstCrack = new RoastingComment(60_000L, "firstCrack", null);
        List<Long> times = fx(() -> {
            // The samples at 59.8 s and 60.8 s give the comment time a whole temperature of 200.
            // In German format, 200 has no decimal part to be misread.
            roast.put(bean, new Date(start.getTime() + 59_800), 200.0);
            roast.put(bean, new Date(start.getTime() + 60_800), 201.0);
            roast.addComment(firstCrack);
            CommentEditor editor = new CommentEditor();
            // The editor receives the temperature the roast reports at the comment's time, as the
            // comment popup would show it.
            editor.init(roast, firstCrack, roast.getTempAtTime(firstCrack.getTime()));
            editor.updateAndGetComment();
            return roast.getComments().stream().map(RoastingComment::getTime).toList();
        });
        // The roast must still hold exactly one comment, at 60 000 ms: the comment has not moved
        // and has not been duplicated.
        assertEquals(List.of(60_000L), times);
    }

    @Test
    void confirmingAGasValueKeepsItInTheLocaleFormat() {
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        RoastingModel roast = new RoastingModel(new Preferences(), new Data(), List.of(bean), List.of());
        // a gas comment as the comment popup writes it with German numbers
        RoastingComment gas = new RoastingComment(30_000L, "gas", "12,5");
        String text = fx(() -> {
            roast.addComment(gas);
            CommentEditor editor = new CommentEditor();
            // A gas comment has no temperature, hence null.
            editor.init(roast, gas, null);
            return editor.updateAndGetComment().getText();
        });
        // The text must stay "12,5", not come back rewritten with a point.
        assertEquals("12,5", text);
    }
}
