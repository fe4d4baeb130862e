/*
 * Tests the handlers that carry control values to UI components, on an FX toolkit started once for
 * the class. HandlerChainManager passes a propagated value to a status label, a control slider, or
 * the Giesen status handler. The tests check what each component shows, and whether a manual
 * slider change reaches the simulator source, while measured values are not written back. A last
 * test checks that a ControlSwitch falls back to the state the source reads when it gets no
 * confirmation. Work on components runs through onFx; waits on the source poll with deadlines.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlSwitch;
import com.pelviria.util.model.Unit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Measure;

class HandlerChainManagerTest {

    /**
     * The channel name matches the label map key and the slider's source key, so both receive the
     * propagated value.
     */
    private static final Channel GAS_CONTROL = new Channel("gasControl");

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException once the toolkit is running, and the catch
        // accepts that.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Runs the action on the FX thread and hands back its result or its exception through the
     * future. The 10 s limit makes a stuck FX thread fail the test with a TimeoutException instead
     * of hanging it.
     */
    private static <T> T onFx(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Gas values are percent measures with no second part.
     */
    private static CombinedMeasure gas(double amount) {
        return new CombinedMeasure(new Measure(amount, Unit.PERCENT), null);
    }

    @Test
    void measuredValueMovesSliderAndLabelAndManualChangeIsWrittenToSource() throws Exception {
        MeasurementReaderWriter source = (MeasurementReaderWriter) new DeviceSimulatorSourceFactory().getMeasurementSources(List.of())[0];
        ChannelStatusLabel label = onFx(() -> new ChannelStatusLabel(false));
        ControlSlider slider = onFx(() -> {
            ControlSlider s = new ControlSlider();
            s.setSource(source, "gasControl", Unit.PERCENT);
            return s;
        });
        HandlerChainManager manager = onFx(() -> new HandlerChainManager(new ChannelStatusHandler(Map.of("gasControl", label)),
                List.of(new ControlHandlerBase(slider)), List.of(), List.of()));

        onFx(() -> {
            manager.propagateValues(GAS_CONTROL, gas(40));
            return null;
        });
        assertEquals(40.0, slider.getSlider().getValue());
        assertEquals(40.0, label.getValue().getAmount());
        // The source starts with no gasControl value, so null proves that propagation alone does
        // not write to it.
        assertNull(source.getValue("gasControl"), "a measured value is not written back");

        // the user moves the slider: while the write is pending, older device values don't move it back
        onFx(() -> {
            slider.getSlider().setValue(55);
            // The device value 40 arrives after the user's 55 and before the write is done; the
            // slider must keep 55.
            manager.propagateValues(GAS_CONTROL, gas(40));
            return null;
        });
        assertEquals(55.0, slider.getSlider().getValue());
        // The write reaches the source asynchronously, so the test polls every 50 ms for up to 5
        // s.
        long deadline = System.currentTimeMillis() + 5000;
        while (source.getValue("gasControl") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(55.0, source.getValue("gasControl"));
    }

    @Test
    void giesenGasAutoModeShowsAutoInsteadOfMinusOne() throws Exception {
        ChannelStatusLabel label = onFx(() -> new ChannelStatusLabel(false));
        Map<String, ChannelStatusLabel> labels = Map.of("gasControl", label);
        HandlerChainManager manager = new HandlerChainManager(new ChannelStatusHandler(labels), List.of(),
                List.of(new ChannelStatusHandlerGiesen(labels)), List.of());

        String text = onFx(() -> {
            // -1 from a Giesen gas control means auto mode. The label is left without a value, and
            // its text reads "Auto".
            manager.propagateValues(GAS_CONTROL, gas(-1));
            return ((Label) label.lookup("#valueLabel")).getText();
        });
        assertNull(label.getValue());
        assertEquals("Auto", text);

        onFx(() -> {
            manager.propagateValues(GAS_CONTROL, gas(30));
            return null;
        });
        // An ordinary value afterwards is shown as a number again.
        assertEquals(30.0, label.getValue().getAmount());
    }

    @Test
    void switchShowsTheStateTheDeviceReadsBackWhenNoConfirmationCame() throws Exception {
        ControlStateSource source = (ControlStateSource) new DeviceSimulatorSourceFactory().getMeasurementSources(List.of())[0];
        ControlState state = source.getStates().keySet().iterator().next();
        ControlSwitch controlSwitch = onFx(() -> new ControlSwitch(new ControlStateConfiguration(state, true), source));
        ToggleButton toggle = (ToggleButton) controlSwitch.lookup("#stateSwitch");

        // the user switches it on; the machine turns it off again before any confirmation
        onFx(() -> {
            toggle.fire();
            return null;
        });
        long deadline = System.currentTimeMillis() + 5000;
        // The test waits until the switch's write has reached the source, then turns the state off
        // as the machine would, without any confirmation.
        while (!source.getState(state) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        source.setState(state, false);

        // after the five-second wait the switch reads the state back
        deadline = System.currentTimeMillis() + 10000;
        while (onFx(toggle::isDisabled) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(onFx(toggle::isSelected));
    }
}
