/*
 * Builds corner toast popups and stacks, shifts and removes them on screen. A caller configures a
 * ToastNotification through its chained setters, then calls show or one of the typed show
 * variants. That request goes through JavaFxUtil.callOnFXThreadAndWait to the single
 * NotificationPopupHandler. The handler measures the owner window or screen, puts a
 * NotificationRegion in a new Popup and anchors it at the chosen corner. It keeps a popup list for
 * each corner and slides the other toasts out of the way. Auto-hiding toasts run a progress
 * countdown, then a fade, then removal and re-stacking. The handler's bounds fields and the static
 * firstShow flag are shared by all toasts.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.controlsfx.tools.Utils;

/**
 * Instances are one-shot builders: each show call makes a new Popup from the builder's current
 * fields, so a builder may be shown more than once.
 */
public final class ToastNotification {

  /**
   * Resolved once, at class initialisation, with a separate sheet on macOS; if the resource is
   * missing, toExternalForm is called on null and class initialisation fails.
   */
  public static final String NOTIFICATIONS_STYLE_SHEET =
      ToastNotification.class
          .getResource(
              SystemUtils.IS_OS_MAC_OSX
                  ? "toast-notification-mac.css"
                  : "toast-notification.css")
          .toExternalForm();

  /**
   * Length of the opacity fade that NotificationRegion.doAnimationTransition runs when a region
   * shows, and its fallback when a running fade has no elapsed time to reuse.
   */
  private static final Duration TRANSITION_DURATION = new Duration(350);

  /**
   * Static and shared by every toast: it is true until the first show finishes, and afterwards
   * computeAnchorX and computeAnchorY add border offsets to each anchor.
   */
  private static boolean firstShow = true;

  /**
   * Callers add to this live list directly, as the typed show methods do; its classes are copied
   * onto the region when the toast is shown.
   */
  private final List<String> styleClass = new ArrayList<>();

  private Action action = null;
  private Node graphic = null;
  private Duration hideAfter = null;
  private Window owner = null;
  /**
   * Only the four corners are accepted, and position enforces this; the default puts toasts at the
   * top right.
   */
  private Pos position = Pos.TOP_RIGHT;
  private Screen screen = null;
  private String tag = null;
  private String text = null;
  private String title = null;

  private ToastNotification() {}

  public static ToastNotification create() {
    return new ToastNotification();
  }

  /**
   * Hides every open toast whose tag equals the given one; a null tag matches nothing. popupsFor
   * returns a newly collected list, so removing popups from the handler's lists during forEach
   * leaves the iteration intact.
   */
  public static void hide(String tag) {
    NotificationPopupHandler.getInstance()
        .popupsFor(tag)
        .forEach(ToastNotification::hide);
  }

  /**
   * Does nothing for null or empty popups, or for popups whose first content node is not a
   * NotificationRegion. Otherwise the popup is closed at once, without a fade, and its corner is
   * re-stacked.
   */
  public static void hide(Popup toast) {
    if (toast == null) {
      return;
    }
    if (toast.getContent().isEmpty()) {
      return;
    }
    NotificationPopupHandler.NotificationRegion region = regionFromPopup(toast);
    if (region != null) {
      NotificationPopupHandler.getInstance().hide(toast, region.notificationPosition);
    }
  }

  /**
   * Only the first content node is inspected, because the handler puts exactly one
   * NotificationRegion into each popup it builds.
   */
  private static NotificationPopupHandler.NotificationRegion regionFromPopup(Popup popup) {
    final Node node = popup.getContent().get(0);
    if (node instanceof NotificationPopupHandler.NotificationRegion) {
      return ((NotificationPopupHandler.NotificationRegion) node);
    }
    return null;
  }

  public ToastNotification action(Action action) {
    this.action = action;
    return this;
  }

  public List<String> getStyleClass() {
    return styleClass;
  }

  public ToastNotification graphic(final Node graphic) {
    this.graphic = graphic;
    return this;
  }

  /**
   * Shorthand for an 8 second auto-hide; it only takes effect when no action is set (see the check
   * in the handler's show).
   */
  public ToastNotification hideAfter() {
    return hideAfter(Duration.seconds(8));
  }

  public ToastNotification hideAfter(final Duration duration) {
    hideAfter = duration;
    return this;
  }

  /**
   * A Screen selects the area to use when no owner window is set. Anything else is resolved to a
   * window with Utils.getWindow. Both can be set by separate calls, and a non-null owner window
   * then takes precedence, because the handler ignores screen in that case.
   */
  public ToastNotification owner(final Object owner) {
    if (owner instanceof Screen) {
      screen = (Screen) owner;
    } else {
      this.owner = Utils.getWindow(owner);
    }
    return this;
  }

  /**
   * Switching on a null Pos throws NullPointerException; centre and edge positions are rejected,
   * because the anchor calculations handle only corners.
   */
  public ToastNotification position(final Pos position) {
    switch (position) {
      case TOP_LEFT:
      case TOP_RIGHT:
      case BOTTOM_LEFT:
      case BOTTOM_RIGHT:
        {
          this.position = position;
          return this;
        }
      default:
        throw new IllegalArgumentException("Unsupported position: " + position);
    }
  }

  /**
   * The handler changes shared layout state and creates JavaFX windows, so the call goes through
   * JavaFxUtil.callOnFXThreadAndWait, and the created Popup is returned to the caller.
   */
  public Popup show() {
    return JavaFxUtil.callOnFXThreadAndWait(
        () -> NotificationPopupHandler.getInstance().show(this));
  }

  /**
   * Each typed variant changes this builder before showing: it replaces the graphic and appends a
   * style class, so calling it twice adds that class twice.
   */
  public Popup showError() {
    graphic(Icon.ERROR.load("icon--error", 1.5)).getStyleClass().add("error");
    return show();
  }

  public Popup showInfo() {
    graphic(Icon.INFO.load("icon--info", 1.5)).getStyleClass().add("info");
    return show();
  }

  public Popup showSuccess() {
    graphic(Icon.SUCCESS.load("icon--success", 1.5)).getStyleClass().add("success");
    return show();
  }

  public Popup showWarning() {
    graphic(Icon.WARNING.load("icon--warning", 1.5)).getStyleClass().add("warning");
    return show();
  }

  /**
   * Validate.notBlank rejects null with NullPointerException, and empty or whitespace-only tags
   * with IllegalArgumentException, before the field changes.
   */
  public ToastNotification tag(final String tag) {
    Validate.notBlank(tag, "Null, empty or blank 'tag' parameter.");
    this.tag = tag;
    return this;
  }

  public ToastNotification text(final String text) {
    this.text = text;
    return this;
  }

  public ToastNotification title(final String title) {
    this.title = title;
    return this;
  }

  /**
   * Package-private accessors for handler-side code; they return the raw fields, which may be
   * null.
   */
  Action getAction() {
    return action;
  }

  Duration getHideAfter() {
    return hideAfter;
  }

  /**
   * Process-wide singleton that owns every live toast. Its bounds fields are rewritten by each
   * show and are also read later, by close animations and region queries.
   */
  static final class NotificationPopupHandler {

    /**
     * Key in each Popup's properties map under which the anchor Y that the popup is moving toward
     * is stored, so a new animation can start from the destination even if an earlier slide was
     * stopped midway.
     */
    private static final String FINAL_ANCHOR_Y = "finalAnchorY";

    /**
     * Created eagerly with the class; getInstance always returns this object.
     */
    private static final NotificationPopupHandler INSTANCE = new NotificationPopupHandler();

    /**
     * Pixel offsets for placement: borders and padding make adjacent toasts overlap. Each stacking
     * step moves by popupHeight + SPACING - TOP_BORDER - BOTTOM_BORDER, that is height minus 28.
     */
    private static final double PADDING = 8;
    private static final double SPACING = 8;
    private static final double TOP_BORDER = 12;
    private static final double BOTTOM_BORDER = 24;
    private static final double LEFT_BORDER = 18;
    private static final double RIGHT_BORDER = 18;
    private static final double BORDER_THICKNESS = 2.4;

    /**
     * One flag for the whole handler, not for each toast: show sets it to true and any region's
     * hide sets it to false, and every region reads it through isShowing.
     */
    private boolean isShowing = false;

    /**
     * Open popups for each corner, in the order they were shown; the last entry is the newest, and
     * the stacking loops walk from the end so newer toasts sit nearest the incoming or corner
     * position.
     */
    private final Map<Pos, List<Popup>> popupsMap = new HashMap<>();

    /**
     * Size and origin of the area toasts are placed in: the screen's visual bounds or the owner
     * window's frame, whichever the most recent show used.
     */
    private double screenHeight;
    private double screenWidth;

    private double startX;
    private double startY;

    /**
     * A single transition is shared by all corners, so starting a re-stack for one corner stops
     * any slide still running in another.
     */
    private final ParallelTransition parallelTransition = new ParallelTransition();

    static NotificationPopupHandler getInstance() {
      return INSTANCE;
    }

    /**
     * Synchronized so that the bounds fields written here and read by the private show are not
     * interleaved by concurrent callers. Without an owner, the area is the visual bounds of the
     * chosen or looked-up screen; with an owner, it is the owner window's own position and size.
     */
    public synchronized Popup show(ToastNotification notification) {
      final Window window;
      if (notification.owner == null) {
        window = Utils.getWindow(null);
        final Screen screen =
            notification.screen != null ? notification.screen : JavaFxUtil.screenFor(window);
        final Rectangle2D screenBounds = screen.getVisualBounds();
        startX = screenBounds.getMinX();
        startY = screenBounds.getMinY();
        screenWidth = screenBounds.getWidth();
        screenHeight = screenBounds.getHeight();
      } else {
        window = notification.owner;
        startX = notification.owner.getX();
        startY = notification.owner.getY();
        screenWidth = notification.owner.getWidth();
        screenHeight = notification.owner.getHeight();
      }
      return show(window, notification);
    }

    /**
     * doAnimation runs before the new popup is appended, so it repositions only the toasts already
     * at that corner around the newcomer; the list is created on first use, so doAnimation then
     * sees an empty list and plays nothing.
     */
    private void addPopupToMap(final Pos p, final Popup popup) {
      final List<Popup> popups;
      if (!popupsMap.containsKey(p)) {
        popups = new LinkedList<>();
        popupsMap.put(p, popups);
      } else {
        popups = popupsMap.get(p);
      }
      doAnimation(p, popup);
      popups.add(popup);
    }

    /**
     * Fades the region from fully opaque to transparent over 500 ms, then closes and unregisters
     * the popup through hide, which also re-stacks the corner.
     */
    private Timeline createHideTimeline(
        final Popup popup, final NotificationRegion region, final Pos p) {
      final KeyValue fadeOutBegin = new KeyValue(region.opacityProperty(), 1.0);
      final KeyValue fadeOutEnd = new KeyValue(region.opacityProperty(), 0.0);

      final KeyFrame kfBegin = new KeyFrame(Duration.ZERO, fadeOutBegin);
      final KeyFrame kfEnd = new KeyFrame(Duration.millis(500), fadeOutEnd);

      final Timeline timeline = new Timeline(kfBegin, kfEnd);

      timeline.setOnFinished(event -> hide(popup, p));

      return timeline;
    }

    /**
     * Counts the region's progress bar down from 1 to 0 over the auto-hide duration; it needs the
     * progress bar that the region builds only for auto-hiding toasts.
     */
    private Timeline createProgressTimeline(final NotificationRegion region, Duration duration) {
      final KeyValue progressBegin = new KeyValue(region.progressProperty(), 1.0);
      final KeyValue progressEnd = new KeyValue(region.progressProperty(), 0.0);

      final KeyFrame kfBegin = new KeyFrame(Duration.ZERO, progressBegin);
      final KeyFrame kfEnd = new KeyFrame(duration, progressEnd);

      final Timeline timeline = new Timeline(kfBegin, kfEnd);
      return timeline;
    }

    /**
     * Repositions existing toasts around a newly shown one. For top corners they go below it: with
     * a new final Y of -4 and a height of 120, the start is -4 + 120 + 8 - 24 - 7.2 = 92.8, and
     * each next target adds height - 28. For bottom corners they go above it: from 896 with height
     * 120, the target is 896 - 92 = 804.
     */
    private void doAnimation(Pos p, Popup changedPopup) {
      List<Popup> popups = popupsMap.get(p);
      if (popups == null || changedPopup == null) {
        return;
      }
      parallelTransition.stop();
      parallelTransition.getChildren().clear();

      boolean added = isShowFromTop(p);
      double sum =
          added
              ? getFinalAnchorY(changedPopup)
                  + changedPopup.getHeight()
                  + SPACING
                  - BOTTOM_BORDER
                  - BORDER_THICKNESS * 3
              : getFinalAnchorY(changedPopup);
      // Targets are computed first and animated in a second pass, so each transition knows its
      // destination before the shared transition restarts.
      double[] targetAnchors = new double[popups.size()];
      for (int i = popups.size() - 1; i >= 0; i--) {
        Popup popup = popups.get(i);
        double popupHeight = popup.getHeight();
        if (added) {
          popup.setAnchorY(sum);
          targetAnchors[i] = sum;
          // Top stacking grows downward: the next older toast starts where this one ends,
          // overlapping by the 28 pixels of border.
          sum += popupHeight + SPACING - TOP_BORDER - BOTTOM_BORDER;
        } else {
          // Bottom stacking grows upward: the target is the popup's top edge, and the anchor set
          // now is its bottom edge.
          sum = sum - (popupHeight + SPACING - TOP_BORDER - BOTTOM_BORDER);
          targetAnchors[i] = sum;
          popup.setAnchorY(sum + popupHeight);
        }
      }

      // Each slide starts from the last recorded destination, not from the current on-screen Y,
      // and records its own target before it plays, so an interrupted animation does not leave
      // stale state behind.
      for (int i = popups.size() - 1; i >= 0; i--) {
        Popup popup = popups.get(i);
        popup.setAnchorX(changedPopup.getAnchorX());

        double anchorYTarget = targetAnchors[i];
        // Toasts whose target is above the area's top, at a negative Y, are hidden but stay in the
        // corner list.
        if (anchorYTarget < 0) {
          popup.hide();
        }
        double oldAnchorY = getFinalAnchorY(popup);
        double distance = anchorYTarget - oldAnchorY;
        setFinalAnchorY(popup, oldAnchorY + distance);
        final Transition t = new CustomTransition(popup, oldAnchorY, distance);
        t.setCycleCount(1);
        parallelTransition.getChildren().add(t);
      }
      parallelTransition.play();
    }

    /**
     * Re-stacks a corner after a toast leaves, starting from that corner's base anchor for a
     * zero-height toast, so the remaining toasts close the gap. It uses the bounds from the most
     * recent show, which may belong to a different owner or screen than the toasts being moved.
     */
    private void doCloseAnimation(final Pos p) {
      final List<Popup> popups = popupsMap.get(p);
      if (popups == null) {
        return;
      }
      parallelTransition.stop();
      parallelTransition.getChildren().clear();
      final boolean added = isShowFromTop(p);
      final double anchorY = computeAnchorY(p, 0);
      // Bottom example, after the first show, with startY 0 and height 1000: the base is 1016, so
      // the stack starts at 1016 - 24 - 2.4 = 989.6 and moves up by height - 28 for each toast.
      double sum = added ? anchorY + BORDER_THICKNESS : anchorY - BOTTOM_BORDER - BORDER_THICKNESS;
      final double[] targetAnchors = new double[popups.size()];
      for (int i = popups.size() - 1; i >= 0; i--) {
        final Popup popup = popups.get(i);
        final double popupHeight = popup.getHeight();
        if (added) {
          popup.setAnchorY(sum);
          targetAnchors[i] = sum;
          sum += popupHeight + SPACING - TOP_BORDER - BOTTOM_BORDER;
        } else {
          sum = sum - (popupHeight + SPACING - TOP_BORDER - BOTTOM_BORDER);
          targetAnchors[i] = sum;
          popup.setAnchorY(sum + popupHeight);
        }
      }

      for (int i = popups.size() - 1; i >= 0; i--) {
        final Popup popup = popups.get(i);
        final double anchorYTarget = targetAnchors[i];
        // Only bottom stacks can reach negative targets here, so the hiding check is limited to
        // them.
        if (!added && anchorYTarget < 0) {
          popup.hide();
        }
        final double oldAnchorY = getFinalAnchorY(popup);
        final double distance = anchorYTarget - oldAnchorY;
        setFinalAnchorY(popup, oldAnchorY + distance);
        final Transition t = new CustomTransition(popup, oldAnchorY, distance);
        t.setCycleCount(1);
        parallelTransition.getChildren().add(t);
      }
      parallelTransition.play();
    }

    /**
     * Unboxes the stored Double; every popup in popupsMap had the value set in show before it was
     * added, and calling this on a popup that lacks it throws NullPointerException.
     */
    private double getFinalAnchorY(Popup popup) {
      return (double) popup.getProperties().get(FINAL_ANCHOR_Y);
    }

    /**
     * Closes immediately, without the fade; callers that want the fade first go through
     * createHideTimeline, which ends here.
     */
    public void hide(Popup popup, Pos p) {
      popup.hide();
      removePopupFromMap(p, popup);
      doCloseAnimation(p);
    }

    /**
     * True only for the two top corners; every other Pos counts as bottom.
     */
    private boolean isShowFromTop(final Pos p) {
      boolean top;
      switch (p) {
        case TOP_LEFT:
        case TOP_RIGHT:
          top = true;
          break;
        default:
          {
            top = false;
            break;
          }
      }
      return top;
    }

    /**
     * Collects into a new list so callers can hide popups while iterating. Each popup in the map
     * is assumed to hold a NotificationRegion, as the handler's show guarantees.
     */
    private List<Popup> popupsFor(String tag) {
      return tag == null
          ? List.of()
          : popupsMap.values().stream()
              .flatMap(Collection::stream)
              .filter(p -> tag.equals(ToastNotification.regionFromPopup(p).getTag()))
              .collect(Collectors.toList());
    }

    private void removePopupFromMap(final Pos p, final Popup popup) {
      if (popupsMap.containsKey(p)) {
        final List<Popup> popups = popupsMap.get(p);
        popups.remove(popup);
      }
    }

    /**
     * Stored boxed in the JavaFX properties map, which getFinalAnchorY later unboxes.
     */
    private void setFinalAnchorY(Popup popup, double anchorY) {
      popup.getProperties().put(FINAL_ANCHOR_Y, anchorY);
    }

    /**
     * Builds, measures, places and registers one toast. Style sheets go on the scene of the first
     * window above any chain of popup owners, because a PopupWindow's own scene is not the
     * application scene.
     */
    private Popup show(Window owner, ToastNotification notification) {
      Window ownerWindow = owner;
      while (ownerWindow instanceof PopupWindow) {
        ownerWindow = ((PopupWindow) ownerWindow).getOwnerWindow();
      }
      final Scene ownerScene = ownerWindow == null ? null : ownerWindow.getScene();
      if (ownerScene != null) {
        ownerScene
            .getStylesheets()
            .addAll(JavaFxController.STYLE_SHEET, ToastNotification.NOTIFICATIONS_STYLE_SHEET);
      }

      Popup popup = new Popup();
      // Disabling auto-fix keeps JavaFX from moving the popup to fit on screen, which would
      // conflict with the computed anchors and the slide animations.
      popup.setAutoFix(false);
      // Esc hides the toast and still reaches the window's own shortcuts (Esc silences an alarm).
      popup.setConsumeAutoHidingEvents(false);
      final Pos p = notification.position;

      final NotificationRegion notificationRegion =
          new NotificationRegion(notification, popup, p);
      notificationRegion.getStyleClass().addAll(notification.getStyleClass());

      popup.getContent().add(notificationRegion);
      // Makes the popup's root transparent, so only the styled region shows and not a rectangle
      // behind it.
      popup.getScene().getRoot().setStyle("-fx-background-color: transparent;");

      // The first show has no position, so that the popup is laid out and has a real width and
      // height; those values are needed to compute the corner anchors below.
      popup.show(owner);
      double height = popup.getHeight();
      double width = popup.getWidth();
      double anchorX = computeAnchorX(p, width);
      double anchorY = computeAnchorY(p, height);

      // Recorded before the popup joins the corner list, so that later stacking animations can
      // read it.
      setFinalAnchorY(popup, anchorY);

      popup.show(owner, anchorX, anchorY);

      // Set before doShow, so that the region's transition takes the fade-in branch.
      isShowing = true;

      notificationRegion.doShow();
      // Registering triggers the slide of the corner's existing toasts around this one.
      addPopupToMap(p, popup);

      // Only toasts without an action and with a positive hideAfter hide themselves. The progress
      // bar that progressProperty relies on is built only when hideAfter is positive.
      if (notification.hideAfter != null
          && notification.hideAfter.toMillis() > 0
          && notification.action == null) {
        final Timeline hideTimeline =
            NotificationPopupHandler.this.createHideTimeline(popup, notificationRegion, p);
        final Timeline progressTimeline =
            NotificationPopupHandler.this.createProgressTimeline(
                notificationRegion, notification.hideAfter);
        // The fade, and with it removal, starts only when the countdown completes; hovering pauses
        // the countdown, but once the fade has begun it runs to the end.
        progressTimeline.setOnFinished(event -> hideTimeline.play());

        progressTimeline.play();

        notificationRegion
            .getPane()
            .setOnMouseEntered(event -> progressTimeline.pause());
        notificationRegion
            .getPane()
            .setOnMouseExited(event -> progressTimeline.play());
      }
      // From now on, anchor calculations for all toasts include the extra border offsets.
      firstShow = false;

      return popup;
    }

    /**
     * Height is the popup's own height, or 0 for the close-animation base. Bottom example with
     * startY 0, screenHeight 1000 and height 120: 1000 - 120 - 8 - 24 + 12 = 860 on the first
     * show, or 896 after it. Top corners sit at startY - 4 no matter the height.
     */
    private double computeAnchorY(Pos p, final double height) {
      double anchorY;
      switch (p) {
        case BOTTOM_LEFT:
        case BOTTOM_RIGHT:
          {
            anchorY = startY + screenHeight - height - PADDING - BOTTOM_BORDER + TOP_BORDER;
            if (!firstShow) {
              anchorY += BOTTOM_BORDER + TOP_BORDER;
            }
            break;
          }
        case TOP_LEFT:
        case TOP_RIGHT:
          {
            anchorY = startY - PADDING / 2;
            break;
          }
        default:
          throw new IllegalStateException("Unexpected value: " + p);
      }
      return anchorY;
    }

    /**
     * Left corners sit at startX - 10. Right example with startX 0, screenWidth 1920 and a width
     * of 400: 1920 - 400 - 8 - 18 = 1494 on the first show, or 1530 after it.
     */
    private double computeAnchorX(Pos p, double width) {
      double anchorX;
      switch (p) {
        case TOP_LEFT:
        case BOTTOM_LEFT:
          {
            anchorX = startX - (LEFT_BORDER - PADDING);
            break;
          }
        case TOP_RIGHT:
        case BOTTOM_RIGHT:
          {
            anchorX = startX + screenWidth - width - PADDING - RIGHT_BORDER;
            if (!firstShow) {
              anchorX += RIGHT_BORDER + LEFT_BORDER;
            }
            break;
          }
        default:
          throw new IllegalStateException("Unexpected value: " + p);
      }
      return anchorX;
    }

    /**
     * Slides one popup vertically over 350 ms. Example: with an old Y of 804 and a distance of
     * -100, fraction 0.5 gives 754.
     */
    static class CustomTransition extends Transition {

      private final double distance;
      private final double oldAnchorY;
      /**
       * A weak reference, so a pending transition does not keep a popup alive; once the popup is
       * collected, interpolate does nothing.
       */
      private final WeakReference<Popup> popupWeakReference;

      CustomTransition(final Popup popup, final double oldAnchorY, final double distance) {
        this.popupWeakReference = new WeakReference<>(popup);
        this.oldAnchorY = oldAnchorY;
        this.distance = distance;
        setCycleDuration(Duration.millis(350));
      }

      @Override
      protected void interpolate(double fraction) {
        final Popup popup = popupWeakReference.get();
        if (popup != null) {
          popup.setAnchorY(oldAnchorY + distance * fraction);
        }
      }
    }

    /**
     * Inner class: it reads the handler's shared isShowing flag and the bounds fields directly, so
     * its results depend on the handler's most recent show.
     */
    class NotificationRegion extends Region {
      /**
       * The skin's width is fixed at 375 (its minimum and maximum are equal), and its height is at
       * least 88.
       */
      private static final double MIN_HEIGHT = 88.0;
      private static final double MIN_WIDTH = 375.0;

      private final VBox centralPane = new VBox();
      private final Button closeButton = new Button();
      private final Label iconLabel = new Label();
      private final Label messageLabel = new Label();

      private final Pos notificationPosition;

      private final ToastNotification notificationToShow;

      private final HBox pane = new HBox();
      private final Popup popup;
      private final Label titleLabel = new Label();

      /**
       * The fade-in or fade-out currently running; doAnimationTransition replaces it and can
       * resume from its progress.
       */
      private Timeline timeline;

      /**
       * Drives the opacity of the icon, title, message and action button from 0 to 1 on show, and
       * each change forces a fresh layout.
       */
      private final DoubleProperty transition =
          new SimpleDoubleProperty() {
            @Override
            protected void invalidated() {
              layoutChildren();
            }
          };

      private Button actionButoon;
      private ProgressBar progressBar;

      /**
       * The transition value the next fade starts from: 0 for a fresh show, or the current value
       * when a running fade is replaced.
       */
      private double transitionStartValue;

      /**
       * Builds the widget tree: skin, then pane, then icon, a central column with title, message,
       * an optional action button or progress bar, and finally the close button.
       */
      NotificationRegion(
          final ToastNotification notificationToShow, Popup popup, final Pos notificationPosition) {

        this.notificationToShow = notificationToShow;
        this.popup = popup;
        this.notificationPosition = notificationPosition;
        getStyleClass().add("notification-bar");
        // Visibility follows the handler-wide flag as it stands when the region is built, before
        // the handler's show sets it to true; the fade-in's first key frame makes the region
        // visible anyway.
        setVisible(isShowing());

        final HBox skin = new HBox();
        skin.getStyleClass().add("skin");
        skin.setMinHeight(MIN_HEIGHT);
        skin.setMinWidth(MIN_WIDTH);
        skin.setMaxWidth(MIN_WIDTH);

        getChildren().setAll(skin);

        pane.getStyleClass().add("pane");
        pane.setMaxWidth(Double.POSITIVE_INFINITY);
        pane.setMaxHeight(Double.POSITIVE_INFINITY);
        HBox.setHgrow(pane, Priority.ALWAYS);
        skin.getChildren().setAll(pane);

        // iconLabel
        iconLabel.getStyleClass().add("icon");
        // Tying managed to visible makes a hidden label take no layout space; the icon appears
        // only when a graphic was supplied.
        iconLabel.managedProperty().bind(iconLabel.visibleProperty());
        iconLabel.opacityProperty().bind(transition);
        iconLabel.visibleProperty().bind(Bindings.isNotNull(iconLabel.graphicProperty()));
        iconLabel.setGraphic(notificationToShow.graphic);
        HBox.setHgrow(iconLabel, Priority.NEVER);
        pane.getChildren().add(iconLabel);

        // centralPane
        centralPane.getStyleClass().add("central-pane");
        centralPane.setMinWidth(270);
        centralPane.setMaxWidth(Double.POSITIVE_INFINITY);
        HBox.setHgrow(centralPane, Priority.ALWAYS);
        pane.getChildren().add(centralPane);

        // titleLabel
        titleLabel.setId("notification-title");
        titleLabel.getStyleClass().add("title");
        titleLabel.managedProperty().bind(titleLabel.visibleProperty());
        titleLabel.opacityProperty().bind(transition);
        // The binding is installed before setText and tracks textProperty, so a null or blank
        // title leaves the label hidden and taking no space; the message label works the same way.
        titleLabel
            .visibleProperty()
            .bind(
                Bindings.createBooleanBinding(
                    () -> StringUtils.isNotBlank(titleLabel.getText()),
                    titleLabel.textProperty()));
        titleLabel.setText(notificationToShow.title);
        centralPane.getChildren().add(titleLabel);

        // messageLabel
        messageLabel.setId("notification-message");
        messageLabel.getStyleClass().add("message");
        messageLabel.managedProperty().bind(messageLabel.visibleProperty());
        messageLabel.opacityProperty().bind(transition);
        messageLabel
            .visibleProperty()
            .bind(
                Bindings.createBooleanBinding(
                    () -> StringUtils.isNotBlank(messageLabel.getText()),
                    messageLabel.textProperty()));
        messageLabel.setText(notificationToShow.text);
        centralPane.getChildren().add(messageLabel);

        // A toast with an action gets a button and never auto-hides, because both the progress bar
        // and the handler's timers require the action to be null.
        if (notificationToShow.action != null) {
          // actionButton
          actionButoon =
              ActionBuilder.from(notificationToShow.action, ActionUtils.ActionTextBehavior.SHOW);
          actionButoon.setId("action-button");
          actionButoon.getStyleClass().add("button--plain");
          actionButoon.managedProperty().bind(actionButoon.visibleProperty());
          actionButoon.opacityProperty().bind(transition);
          // Runs the caller's action first, then closes through the close button's handler; the
          // close is deferred with Platform.runLater until after the current event handler
          // returns.
          actionButoon.setOnAction(
              event -> {
                notificationToShow.action.handle(event);
                // close the toast once the action has been handled
                Platform.runLater(() -> closeButton.getOnAction().handle(event));
              });
          centralPane.getChildren().add(actionButoon);
        }

        // This must match the handler's auto-hide check exactly, because progressProperty,
        // getProgress and setProgress dereference progressBar.
        if (notificationToShow.action == null
            && notificationToShow.hideAfter != null
            && notificationToShow.hideAfter.toMillis() > 0) {

          progressBar = new ProgressBar();
          progressBar.setId("notification-progress");
          progressBar.getStyleClass().add("progress");
          progressBar.managedProperty().bind(progressBar.visibleProperty());
          progressBar.setMaxWidth(Double.POSITIVE_INFINITY);
          centralPane.getChildren().add(progressBar);
        }

        // closeButton
        closeButton.setId("close-button");
        closeButton.getStyleClass().add("button--small-transparent");
        closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
        // Closing by hand removes the toast at once, without the fade, and re-stacks its corner.
        closeButton.setOnAction(event -> NotificationPopupHandler.getInstance().hide(popup, notificationPosition));
        HBox.setHgrow(iconLabel, Priority.NEVER);
        // A negative left margin of 4 pulls the close button toward the text column.
        HBox.setMargin(closeButton, new Insets(0, 0, 0, -PADDING / 2));
        pane.getChildren().add(closeButton);
      }

      /**
       * Starts the fade-in from zero opacity.
       */
      public void doShow() {
        transitionStartValue = 0;
        doAnimationTransition();
      }

      /**
       * The bottom edge of the placement area, from the handler's most recent show.
       */
      public double getContainerHeight() {
        return startY + screenHeight;
      }

      private HBox getPane() {
        return pane;
      }

      public Node getGraphic() {
        return notificationToShow.graphic;
      }

      public Pos getNotificationPosition() {
        return notificationPosition;
      }

      /**
       * Only usable on auto-hiding toasts; for other toasts the progress bar is null.
       */
      public DoubleProperty progressProperty() {
        return progressBar.progressProperty();
      }

      public double getProgress() {
        return progressBar.getProgress();
      }

      public void setProgress(double progress) {
        progressBar.setProgress(progress);
      }

      public String getText() {
        return notificationToShow.text;
      }

      public String getTitle() {
        return notificationToShow.title;
      }

      public String getTag() {
        return notificationToShow.tag;
      }

      /**
       * Clears the handler-wide showing flag, so isShowing reports false for every region until
       * the next show, then starts the 500 ms fade that ends in the handler's hide.
       */
      public void hide() {
        isShowing = false;
        NotificationPopupHandler.this.createHideTimeline(popup, this, notificationPosition).play();
      }

      public boolean isShowFromTop() {
        return NotificationPopupHandler.this.isShowFromTop(notificationToShow.position);
      }

      public boolean isShowing() {
        return NotificationPopupHandler.this.isShowing;
      }

      /**
       * Only bottom corners move, to 8 pixels above the given Y; for top corners this does
       * nothing.
       */
      public void relocateInParent(double y) {
        switch (notificationPosition) {
          case BOTTOM_LEFT:
          case BOTTOM_RIGHT:
            {
              popup.setAnchorY(y - PADDING);
              break;
            }
          default:
            break;
        }
      }

      @Override
      protected double computeMinHeight(double width) {
        return MIN_HEIGHT;
      }

      @Override
      protected double computeMinWidth(double height) {
        return MIN_WIDTH;
      }

      /**
       * Height follows the content's normal layout, while width is pinned to 375 by the width
       * overrides.
       */
      @Override
      protected double computePrefHeight(double width) {
        return super.computePrefHeight(width);
      }

      @Override
      protected double computePrefWidth(double height) {
        return MIN_WIDTH;
      }

      ToastNotification getNotificationToShow() {
        return notificationToShow;
      }

      /**
       * Fades the region in or out, depending on the handler-wide showing flag.
       */
      private void doAnimationTransition() {
        Duration duration;
        // A fresh or finished fade uses the full 350 ms.
        if (timeline == null || timeline.getStatus() == Animation.Status.STOPPED) {
          duration = TRANSITION_DURATION;
        } else {
          duration = timeline.getCurrentTime();
          // Only a duration that is the Duration.ZERO instance falls back to the full 350 ms.
          duration = duration == Duration.ZERO ? TRANSITION_DURATION : duration;
          transitionStartValue = transition.get();
          timeline.stop();
        }

        timeline = new Timeline();
        timeline.setCycleCount(1);

        KeyFrame k1;
        KeyFrame k2;

        // Fade-in: the first frame turns on caching, makes the region visible and fires
        // NotificationPane.ON_SHOWING; the end frame reaches 1 with ease-out, turns off caching
        // for the pane and fires ON_SHOWN.
        if (isShowing()) {
          k1 =
              new KeyFrame(
                  Duration.ZERO,
                  event -> {
                    setCache(true);
                    setVisible(true);
                    pane.fireEvent(new Event(NotificationPane.ON_SHOWING));
                  },
                  new KeyValue(transition, transitionStartValue));

          k2 =
              new KeyFrame(
                  duration,
                  event -> {
                    pane.setCache(false);
                    pane.fireEvent(new Event(NotificationPane.ON_SHOWN));
                  },
                  new KeyValue(transition, 1, Interpolator.EASE_OUT));
        } else {

          // Fade-out: the region stays visible until the end frame, which brings opacity to 0 with
          // ease-in, hides the region and fires ON_HIDDEN.
          k1 =
              new KeyFrame(
                  Duration.ZERO,
                  event -> {
                    pane.setCache(true);
                    pane.fireEvent(new Event(NotificationPane.ON_HIDING));
                  },
                  new KeyValue(transition, transitionStartValue));

          k2 =
              new KeyFrame(
                  duration,
                  event -> {
                    setCache(false);
                    setVisible(false);
                    pane.fireEvent(new Event(NotificationPane.ON_HIDDEN));
                  },
                  new KeyValue(transition, 0, Interpolator.EASE_IN));
        }

        // Both frames are set in one call before play, so the timeline always starts with both
        // frames present.
        timeline.getKeyFrames().setAll(k1, k2);
        timeline.play();
      }
    }
  }
}
