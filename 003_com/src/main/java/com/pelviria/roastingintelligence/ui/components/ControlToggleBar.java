/*
 * Three toggle buttons in one ToggleGroup choose which machine controls a SlidingPanel shows:
 * sliders (column 0), buttons (column 1) or both (column 2), with no selection hiding the panel.
 * init must run before the toggles are used, since it stores the panel, sidebar and containers and
 * wires the listeners; controlsChanged then reports which kinds of controls exist. Every selection
 * change goes through selectionChanged, which disables the bar, runs the pre-sliding callback,
 * slides the panel and re-enables the bar through slideComplete. While the sidebar is detached
 * into its own window the toggles are hidden, and the earlier selection is saved and restored
 * through the sidebar's parent changes.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.MachineControlSidebar;
import com.pelviria.roastingintelligence.ui.layout.SlidingPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;

public class ControlToggleBar extends VBox implements Initializable {

  @FXML private ToggleGroup controlToggleGroup;
  @FXML private ToggleButton slidersToggleButton;
  @FXML private ToggleButton buttonsToggleButton;
  @FXML private ToggleButton controlsToggleButton;
  @FXML private HBox toggleContainer;
  @FXML private Button slidersButton;
  @FXML private Button buttonsButton;
  @FXML private Button controlsButton;

  /**
   * Column currently shown, with -1 for none; unless the sidebar is detached, its layout button is
   * visible only while this is 0 or 2.
   */
  private final IntegerProperty currentVisibleColumn = new SimpleIntegerProperty(-1);

  private SlidingPanel slidingPanel;
  private MachineControlSidebar detachableSidebar;

  /**
   * Saved when the sidebar loses its parent while embedded: 0 if sliders were selected, otherwise
   * 1, so a saved controls or empty selection comes back as 1.
   */
  private int preDetachedColumn;
  /**
   * Reselected on the next parent loss while detached; detachedControlsChanged clears it when the
   * available controls change.
   */
  private ToggleButton preDetachedButton;

  private ControlSliderToggleBar slidersContainer;
  private VBox buttonsContainer;

  /**
   * Which kinds of controls exist, as last passed to controlsChanged; they gate visibility
   * separately from the selected column.
   */
  private boolean slidersVisible;
  private boolean buttonsVisible;

  /**
   * Optional callbacks run around each slide; either may be null.
   */
  private Runnable onPreSliding;
  private Runnable onPostSliding;

  public ControlToggleBar() {
    JavaFxUtil.loadComponent(this);
  }

  @FXML
  public void bringDetachedWindowOnTop() {
    // Needs init to have stored the sidebar first.
    detachableSidebar.getDetachedWindow().toFront();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // - Set icons and tooltips for toggle buttons
    slidersToggleButton.setGraphic(Icon.CONTROL_SLIDER.load());
    slidersToggleButton.setTooltip(new Tooltip(Messages.m_("Show control sliders")));

    buttonsToggleButton.setGraphic(Icon.CONTROL_SWITCH.load());
    buttonsToggleButton.setTooltip(new Tooltip(Messages.m_("Show control buttons")));

    controlsToggleButton.setGraphic(Icon.CONTROL_SLIDER_AND_SWITCH.load());
    controlsToggleButton.setTooltip(new Tooltip(Messages.m_("Show machine controls")));

    // - Set icons and tooltips for the buttons that bring the detached window to front
    slidersButton.setGraphic(Icon.CONTROL_SLIDER.load());
    slidersButton.setTooltip(new Tooltip(Messages.m_("Bring machine control window to front")));

    buttonsButton.setGraphic(Icon.CONTROL_SWITCH.load());
    buttonsButton.setTooltip(new Tooltip(Messages.m_("Bring machine control window to front")));

    controlsButton.setGraphic(Icon.CONTROL_SLIDER_AND_SWITCH.load());
    controlsButton.setTooltip(new Tooltip(Messages.m_("Bring machine control window to front")));

    // - Make ourselves not visible if nothing is visible
    visibleProperty()
        .bind(
            slidersToggleButton.visibleProperty().or(buttonsToggleButton.visibleProperty()));

    JavaFxUtil.configureTooltips(this);
  }

  public void setEnabled(boolean enabled) {
    slidersToggleButton.setDisable(!enabled);
    buttonsToggleButton.setDisable(!enabled);
    controlsToggleButton.setDisable(!enabled);
  }

  public void init(
      SlidingPanel slidingPanel,
      MachineControlSidebar detachableSidebar,
      ControlSliderToggleBar slidersContainer,
      VBox buttonsContainer) {
    this.slidingPanel = slidingPanel;
    this.detachableSidebar = detachableSidebar;
    this.slidersContainer = slidersContainer;
    this.buttonsContainer = buttonsContainer;

    // - Since no button is selected at startup, we need to configure the sliding panel to something
    //   that can be activated and deactivated.
    slidingPanel.switchPanel(detachableSidebar);

    // Selecting a toggle, clearing the group and firing an already selected toggle all arrive
    // here, with the new toggle or null.
    controlToggleGroup
        .selectedToggleProperty()
        .addListener(
            ((observable, oldValue, newValue) -> selectionChanged(newValue)));

    toggleContainer.visibleProperty().bind(detachableSidebar.detachedProperty().not());
    // Each change of detached state puts the sidebar back into the panel later on the FX
    // application thread, after the current listener chain returns.
    detachableSidebar
        .detachedProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                Platform.runLater(() -> slidingPanel.switchPanel(detachableSidebar)));
    detachableSidebar
        .parentProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // Only removal from a parent counts; being added to a new parent does nothing here.
              if (newValue == null) {
                parentChanged();
              }
            });

    detachableSidebar
        .getLayoutButton()
        .setOnAction(
            event -> {
              if (detachableSidebar.isDetached()) {
                // The width bounds are lifted so sizeToScene can change the width after the layout
                // switch, and are then pinned, leaving the window's width fixed at the new size.
                Stage w = detachableSidebar.getDetachedWindow();
                w.setMinWidth(0);
                w.setMaxWidth(Double.MAX_VALUE);
                slidersContainer.switchLayout();
                w.sizeToScene();
                w.setMinWidth(w.getWidth());
                w.setMaxWidth(w.getWidth());
              } else {
                SlidingAnimation.SlidingStatus status = slidingPanel.getSlidingStatus();
                // When embedded, the layout is switched only while the panel is out or sliding
                // out: it slides in, switches, then slides out again with the same toggle. A
                // hidden panel ignores the button.
                if (status == SlidingAnimation.SlidingStatus.OUT
                    || status == SlidingAnimation.SlidingStatus.SLIDING_OUT) {

                  slideStarting();
                  slidingPanel.slideIn(
                      slideEvent -> {
                        performOnPostSliding();
                        slidersContainer.switchLayout();
                        performSlidingOut(controlToggleGroup.getSelectedToggle());
                      });
                }
              }
            });

    // Visible only when more than one slider toggle is visible and sliders are being shown, either
    // in the detached window or in column 0 or 2.
    detachableSidebar
        .getLayoutButton()
        .visibleProperty()
        .bind(
            Bindings.size(slidersContainer.getVisibleToggles())
                .greaterThan(1)
                .and(
                    detachableSidebar
                        .detachedProperty()
                        .or(currentVisibleColumn.isEqualTo(0))
                        .or(currentVisibleColumn.isEqualTo(2))));
  }

  /**
   * Runs only when the sidebar loses its parent, as filtered by the listener in init.
   */
  private void parentChanged() {
    if (detachableSidebar.isDetached()) {
      detachedParentChanged();
    } else {
      embeddedParentChanged();
    }
  }

  private void embeddedParentChanged() {
    // State is saved before clearing the group, because selectToggle(null) below also starts a
    // slide-in through selectionChanged.
    preDetachedButton = getSelectedButton();
    preDetachedColumn = slidersToggleButton.isSelected() ? 0 : 1;
    // Shows every available kind of control at once; with both available this is column 2.
    updateControlsVisibility(getVisibleColumn(slidersVisible, buttonsVisible));
    controlToggleGroup.selectToggle(null);
  }

  private int getVisibleColumn(boolean sv, boolean bv) {
    // Both available gives 2, buttons only gives 1, and anything else gives 0, including when
    // neither is available.
    return sv && bv ? 2 : bv ? 1 : 0;
  }

  private void detachedParentChanged() {
    // The saved column is reused only if its kind still exists, otherwise visibility is left
    // unchanged; reselecting the saved button then runs selectionChanged.
    if (slidersVisible && preDetachedColumn == 0) {
      updateControlsVisibility(0);
    } else if (buttonsVisible && preDetachedColumn == 1) {
      updateControlsVisibility(1);
    }
    if (preDetachedButton != null) {
      preDetachedButton.setSelected(true);
    }
  }

  private void selectionChanged(Toggle toggle) {
    // The bar stays disabled until slideComplete, which every path below reaches either directly
    // or after an animation.
    slideStarting();

    SlidingAnimation.SlidingStatus status = slidingPanel.getSlidingStatus();
    // IN means the panel is hidden, since isSlidingPanelVisible treats every other status as
    // shown; a selection then just slides out, and a null one completes at once.
    if (status == SlidingAnimation.SlidingStatus.IN) {
      performSlidingOut(toggle);
    } else if (status == SlidingAnimation.SlidingStatus.OUT && toggle == null) {
      // - Need to animate sliding the panel in
      slidingPanel.slideIn(
          atEvent -> {
            currentVisibleColumn.set(-1);
            slideComplete();
          });
    } else {
      boolean singleColumnSliders = this.slidersContainer.isSingleColumn();
      int visibleColumn = currentVisibleColumn.get();
      // Example: single-column sliders show column 0 and the user picks buttons, giving 1 - 0 = 1,
      // so the content swaps in place; any other change, such as picking the controls toggle,
      // slides in first and then out with the new toggle.
      if (singleColumnSliders
          && ((visibleColumn == 0 && toggle == buttonsToggleButton)
              || (visibleColumn == 1 && toggle == slidersToggleButton))) {
        // - This means there is no animation to show. We can directly
        //   switch to other column instead
        this.updateControlsVisibility(1 - visibleColumn);
        slideComplete();
      } else {
        slidingPanel.slideIn(
            event -> {
              // The post-sliding callback runs here after the slide-in and again from
              // slideComplete after the slide-out.
              this.performOnPostSliding();
              performSlidingOut(toggle);
            });
      }
    }
  }

  private void slideStarting() {
    setEnabled(false);
    performOnPreSliding();
  }

  private void slideComplete() {
    setEnabled(true);
    performOnPostSliding();
  }

  private void performSlidingOut(Toggle toggle) {
    // A null or unrecognised toggle shows no column and just re-enables the bar.
    if (toggle == slidersToggleButton) {
      slideOut(0);
    } else if (toggle == buttonsToggleButton) {
      slideOut(1);
    } else if (toggle == controlsToggleButton) {
      slideOut(2);
    } else {
      slideComplete();
    }
  }

  private void slideOut(int visibleColumn) {
    // Column content changes first; the bar is re-enabled only in the slide-out's finish handler.
    updateControlsVisibility(visibleColumn);

    // - Give enough time for the column controls to be updated
    PlatformScheduler.schedule(
        () -> slidingPanel.slideOut(event -> slideComplete()), 111, TimeUnit.MILLISECONDS);
  }

  private void updateControlsVisibility(int visibleColumn) {
    // Example: with only sliders available, column 2 hides both containers because allVisible is
    // false and the column is neither 0 nor 1; column -1 also hides both.
    boolean allVisible = slidersVisible && buttonsVisible && visibleColumn == 2;
    slidersContainer.setVisible(
        allVisible || (slidersVisible && visibleColumn == 0));
    buttonsContainer.setVisible(
        allVisible || (buttonsVisible && visibleColumn == 1));
    currentVisibleColumn.set(visibleColumn);
  }

  public ToggleButton getSlidersToggleButton() {
    return slidersToggleButton;
  }

  public ToggleButton getButtonsToggleButton() {
    return buttonsToggleButton;
  }

  public ToggleButton getControlsToggleButton() {
    return controlsToggleButton;
  }

  public void toggleNext() {
    // The bar is disabled for the whole of a slide, so key presses during an animation only beep.
    if (isDisabled()) {
      Toolkit.getDefaultToolkit().beep();

    } else if (slidersVisible && buttonsVisible) {
      // With both kinds available the cycle is none, sliders, buttons, controls, none; firing the
      // selected controls toggle deselects it.
      if (slidersToggleButton.isSelected()) {
        buttonsToggleButton.fire();

      } else if (buttonsToggleButton.isSelected() || controlsToggleButton.isSelected()) {
        controlsToggleButton.fire();

      } else {
        slidersToggleButton.fire();
      }
    } else if (slidersVisible) {
      // With only one kind available, firing its toggle switches it on and off.
      slidersToggleButton.fire();

    } else if (buttonsVisible) {
      buttonsToggleButton.fire();
    }
  }

  public void togglePrevious() {
    if (isDisabled()) {
      Toolkit.getDefaultToolkit().beep();

    } else if (slidersVisible && buttonsVisible) {
      // The reverse cycle is none, controls, buttons, sliders, none, where firing the selected
      // sliders toggle deselects it.
      if (controlsToggleButton.isSelected()) {
        buttonsToggleButton.fire();

      } else if (buttonsToggleButton.isSelected() || slidersToggleButton.isSelected()) {
        slidersToggleButton.fire();

      } else {
        controlsToggleButton.fire();
      }
    } else if (slidersVisible) {
      slidersToggleButton.fire();

    } else if (buttonsVisible) {
      buttonsToggleButton.fire();
    }
  }

  public void toggleNone() {
    if (isDisabled()) {
      Toolkit.getDefaultToolkit().beep();

    } else if (buttonsToggleButton.isSelected()) {
      // Firing the selected toggle deselects it, which clears the group and slides the panel in;
      // with nothing selected, nothing happens.
      buttonsToggleButton.fire();

    } else if (slidersToggleButton.isSelected()) {
      slidersToggleButton.fire();

    } else if (controlsToggleButton.isSelected()) {
      controlsToggleButton.fire();
    }
  }

  public void closeSidebar() {
    if (detachableSidebar.isDetached()) {
      detachableSidebar.hideWindow();
    }
    // The deselect runs 888 ms later against whatever is selected at that moment, and beeps if the
    // bar is disabled then.
    PlatformScheduler.schedule(this::toggleNone, 888, TimeUnit.MILLISECONDS);
  }

  public ToggleButton getSelectedButton() {
    // Null when nothing is selected.
    return (ToggleButton) controlToggleGroup.getSelectedToggle();
  }

  public boolean isSlidingPanelVisible() {
    // IN counts as hidden; both sliding states count as visible.
    return slidingPanel.getSlidingStatus() != SlidingAnimation.SlidingStatus.IN;
  }

  public void controlsChanged(boolean slidersVisible, boolean buttonsVisible) {
    boolean oldSlidersVisible = this.slidersVisible;
    boolean oldButtonsVisible = this.buttonsVisible;
    this.slidersVisible = slidersVisible;
    this.buttonsVisible = buttonsVisible;

    // The controls toggle needs both kinds, so it hides as soon as either one is missing.
    this.slidersToggleButton.setVisible(slidersVisible);
    this.buttonsToggleButton.setVisible(buttonsVisible);
    this.controlsToggleButton.setVisible(slidersVisible && buttonsVisible);

    if (detachableSidebar.isDetached()) {
      detachedControlsChanged(slidersVisible, buttonsVisible, oldSlidersVisible, oldButtonsVisible);
    } else {
      embeddedControlsChanged(slidersVisible, buttonsVisible, oldSlidersVisible, oldButtonsVisible);
    }
  }

  private void embeddedControlsChanged(
      boolean slidersVisible,
      boolean buttonsVisible,
      boolean oldSlidersVisible,
      boolean oldButtonsVisible) {

    SlidingAnimation.SlidingStatus status = slidingPanel.getSlidingStatus();
    // Acts only while the panel is shown or sliding out; a hidden or sliding-in panel keeps its
    // selection.
    if (status == SlidingAnimation.SlidingStatus.OUT
        || status == SlidingAnimation.SlidingStatus.SLIDING_OUT) {

      // Firing the selected toggle deselects it, so the panel slides in rather than showing a
      // column whose controls are gone.
      if (oldButtonsVisible && !buttonsVisible) {
        if (buttonsToggleButton.isSelected()) {
          buttonsToggleButton.fire();

        } else if (controlsToggleButton.isSelected()) {
          controlsToggleButton.fire();
        }

      } else if ((oldSlidersVisible && !slidersVisible)
          || (slidersVisible && !slidersContainer.isSingleColumn())) {

        // Reached when sliders have disappeared or are shown multi-column; the sliders or controls
        // toggle is deselected, while a selected buttons toggle stays.
        if (slidersToggleButton.isSelected()) {
          slidersToggleButton.fire();

        } else if (controlsToggleButton.isSelected()) {
          controlsToggleButton.fire();
        }
      }
    }
  }

  private void detachedControlsChanged(
      boolean slidersVisible,
      boolean buttonsVisible,
      boolean oldSlidersVisible,
      boolean oldButtonsVisible) {

    // Any change in the available kinds, or multi-column sliders, closes the detached window and
    // drops the saved button, so nothing is reselected later; after 222 ms the group is cleared
    // and the bar re-enabled.
    if (oldButtonsVisible != buttonsVisible
        || oldSlidersVisible != slidersVisible
        || (slidersVisible && !slidersContainer.isSingleColumn())) {
      this.preDetachedButton = null;

      this.detachableSidebar.hideWindow();
      PlatformScheduler.schedule(
          () -> {
            controlToggleGroup.selectToggle(null);
            setEnabled(true);
          },
          222,
          TimeUnit.MILLISECONDS);

    } else {
      // Otherwise the window shows every available kind: 0 for sliders only, 1 for buttons only, 2
      // for both and -1 for neither.
      int visibleColumn = slidersVisible ? 0 : -1;
      if (buttonsVisible) {
        visibleColumn = slidersVisible ? 2 : 1;
      }
      updateControlsVisibility(visibleColumn);
    }
  }

  public void setOnPreSliding(Runnable onPreSliding) {
    this.onPreSliding = onPreSliding;
  }

  private void performOnPreSliding() {
    // Both callbacks are optional and are skipped when unset.
    if (onPreSliding != null) {
      onPreSliding.run();
    }
  }

  public void setOnPostSliding(Runnable onPostSliding) {
    this.onPostSliding = onPostSliding;
  }

  private void performOnPostSliding() {
    if (onPostSliding != null) {
      onPostSliding.run();
    }
  }
}
