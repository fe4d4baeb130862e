/*
 * Shows one on/off control state as a toggle and keeps it in step with a ControlStateSource. A
 * user click reaches writeToDevice through the selection listener, which disables the toggle,
 * writes the value off the FX thread and then starts a five-second read-back timer. Device
 * readings arrive through setStateWithoutDeviceWrite, which either confirms the pending write or
 * mirrors the device without writing back. The isUserInput flag lets programmatic selection
 * changes pass the selection listener without a device write. While disabled, the toggle shows an
 * animated wait border, except in no-connection mode.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.AnimatedBorders;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSwitch extends BorderPane implements Initializable {

  private static final Log log = LogFactory.getLog(ControlSwitch.class);

  @FXML private ToggleButton stateSwitch;

  @FXML private Label stateCaption;

  /**
   * False only while a programmatic setSelected is running, which tells writeToDevice to skip the
   * write that the selection listener would otherwise start.
   */
  private final AtomicBoolean isUserInput = new AtomicBoolean(true);

  /**
   * Fallback used when no confirming reading arrives within five seconds of a write; its finish
   * handler reads the state back itself.
   */
  private final PauseTransition waitingReadback = new PauseTransition(Duration.seconds(5));
  /**
   * True from the start of a write until a matching reading or the timer ends it; while it is set,
   * readings that differ from the shown state are ignored.
   */
  private final AtomicBoolean isWaitingReadback = new AtomicBoolean(false);

  private final ControlStateSource source;
  private final ControlStateConfiguration stateConfiguration;

  /**
   * When true, the toggle is disabled and the disabled listener adds no wait animation.
   */
  private final BooleanProperty showNoConnectionProperty = new SimpleBooleanProperty(false);

  public ControlSwitch(
      ControlStateConfiguration stateConfiguration, ControlStateSource source) {
    Objects.requireNonNull(
        stateConfiguration, "Null `stateConfiguration` parameter");
    Objects.requireNonNull(source, "Null `source` parameter");
    JavaFxUtil.loadComponent(this);
    this.stateConfiguration = stateConfiguration;
    this.source = source;

    this.stateCaption.setText(Messages.m_(stateConfiguration.getState().getName()));

    String demoSource = getDemoSourceName();
    // A non-null name means the state comes from the simulator source factory; its cleaned name is
    // appended after the caption in brackets as a styled graphic.
    if (demoSource != null) {
      Label graphicContent = new Label(" [" + demoSource + "]");
      graphicContent.getStyleClass().add("control-switch--demo-source");
      this.stateCaption.setGraphic(graphicContent);
    }
  }

  private String getDemoSourceName() {
    String demoSource = null;
    if (stateConfiguration != null
        && DeviceSimulatorSourceFactory.class.equals(
            stateConfiguration.getState().getSourceFactory())) {
      demoSource = Messages.m_(DeviceSimulatorSourceFactory.class.getSimpleName());
      // - Remove anything between parentheses
      demoSource = demoSource.replaceAll("\\((.*?)\\)", "");
      // - Double space replaced with single space, if any
      demoSource = demoSource.replace("  ", " ");
    }
    // Example: "Device simulator (demo)" becomes "Device simulator " after the regex and "Device
    // simulator" after trim; the non-greedy group removes each parenthesized part separately, so
    // "A (x) B (y)" becomes "A  B ", then "A B ", then "A B".
    return demoSource != null ? demoSource.trim() : null;
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Binding managed to visible means a hidden switch takes no space in its parent's layout.
    managedProperty().bind(visibleProperty());

    waitingReadback.setOnFinished(
        event -> {
          // Re-enabling here also clears the wait border through the disabled listener, even when
          // the device never confirmed the write.
          stateSwitch.setDisable(false);
          if (source == null) {
            log.error("Cannot read as source is not set for " + getStateName());
            return;
          }

          // Reads the state back and shows it with no device write; isWaitingReadback is cleared
          // first, so a state other than the one shown moves the toggle.
          isWaitingReadback.set(false);
          setStateWithoutDeviceWrite(source.getState(getControlState()));
        });

    stateSwitch
        .disabledProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // In no-connection mode the border is left alone, because the
              // showNoConnectionProperty listener has already removed any animation before
              // disabling.
              if (!showNoConnectionProperty.get()) {
                if (newValue) {
                  AnimatedBorders.setAnimatedBorder(
                      stateSwitch,
                      AnimatedBorders.WAIT_SEGMENT_COLOR,
                      new CornerRadii(20),
                      AnimatedBorders.DEFAULT_BORDER_WIDTHS);
                } else {
                  AnimatedBorders.stopAnRestoreOriginalBorder(stateSwitch);
                }
              }
            });

    // Every selection change comes here, programmatic ones included; writeToDevice filters those
    // out through isUserInput.
    stateSwitch
        .selectedProperty()
        .addListener((observable, oldValue, newValue) -> writeToDevice(newValue));

    showNoConnectionProperty.addListener(
        (observable, oldValue, newValue) -> {
          if (newValue) {
            // The animation is stopped before disabling because the disabled listener skips border
            // changes once no-connection mode is on.
            if (AnimatedBorders.isAnimatedBorderSet(stateSwitch)) {
              AnimatedBorders.stopAnRestoreOriginalBorder(stateSwitch);
            }
            stateSwitch.setDisable(true);
          } else {
            // Enabling passes through the disabled listener, which now restores the original
            // border.
            stateSwitch.setDisable(false);
          }
        });
  }

  public ControlState getControlState() {
    return this.stateConfiguration.getState();
  }

  public ControlStateConfiguration getStateConfiguration() {
    return stateConfiguration;
  }

  public String getStateName() {
    return getControlState().getName();
  }

  public void writeToDevice(boolean switchOn) {
    // getAndSet both reads and resets the flag: a false value means setStateWithoutDeviceWrite is
    // changing the selection, so nothing is written, and the flag is already true again for the
    // next event.
    if (!isUserInput.getAndSet(true)) { // -- Make true until value is set
      return;
    }
    if (source == null) {
      log.error("Cannot write as source is not set for " + getStateName());
      return;
    }

    // When the call comes from the selection listener, the selection already equals switchOn, so
    // only direct callers passing a different value change the toggle here.
    boolean oldState = stateSwitch.isSelected();
    stateSwitch.setDisable(true);
    // This runs before isWaitingReadback is set, so setStateWithoutDeviceWrite takes its mirroring
    // branch rather than treating switchOn as a confirmation.
    if (switchOn != oldState) {
      setStateWithoutDeviceWrite(switchOn);
    }

    // - Fire the read-back event after some time ...
    this.isWaitingReadback.set(true);
    PlatformScheduler.executeBackgroundTask(
        () -> {
          // The device write runs off the FX thread; the fallback timer starts on the FX thread
          // only once setState returns.
          this.source.setState(getControlState(), switchOn);
          Platform.runLater(this.waitingReadback::playFromStart);
        });
  }

  public void setStateWithoutDeviceWrite(boolean value) {
    // While a write is pending, only a reading equal to the shown selection counts: it stops the
    // timer and re-enables the toggle. A differing reading is dropped, and the timer's own
    // read-back decides.
    if (isWaitingReadback.get()) {
      if (value == stateSwitch.isSelected()) { // -- We got a readback confirmation ...
        waitingReadback.stop();
        stateSwitch.setDisable(false);
        isWaitingReadback.set(false);
      }
    } else if (stateSwitch.isSelected() != value) { // -- Make sure we don't write the device!
      // Clearing isUserInput around setSelected makes the listener's writeToDevice call return
      // without writing; for example, a device reading of true while the toggle shows false
      // selects it and sends nothing.
      isUserInput.set(false);
      stateSwitch.setSelected(value);
      isUserInput.set(true);
    }
  }

  public BooleanProperty showNoConnectionPropertyProperty() {
    return showNoConnectionProperty;
  }

  public boolean isShowNoConnection() {
    return showNoConnectionProperty.get();
  }

  public void setShowNoConnection(boolean show) {
    showNoConnectionProperty.set(show);
  }
}
