package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.util.model.Unit;
import java.awt.Toolkit;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);

	private final PrettyTime prettyTime = new PrettyTime();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private BetweenBatchManager betweenBatchManager;

	private final AlarmController alarmController = new AlarmController();

	private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();

	private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private FinishPanel finishPanel;

	private Stage preferencesWindow;
	private ButtonBarWindow keyboardShortcutsWindow;

	/**
	 * Scales the group so its height fills the scene. The new scale is applied only if the
	 * resulting width still fits the scene; otherwise the previous scale is kept. It has a
	 * listener-style signature, so it can be bound as a change listener.
	 */
	private static void scaleToSceneHeight(Scene scene, Group group, double aspectRatio, double pageWidth, double pageHeight, ObservableValue observable, Number oldValue, Number newValue) {
		double sh = scene.getHeight();
		double gw = group.getBoundsInLocal().getWidth();
		double sx = sh * aspectRatio / pageWidth;
		if (gw * sx <= scene.getWidth()) {
			group.setScaleX(sx);
			group.setScaleY(sh / pageHeight);
		}
	}

	/**
	 * Mirror of scaleToSceneHeight: scales so the width fills the scene. The new scale is applied
	 * only if the resulting height still fits.
	 */
	private static void scaleToSceneWidth(Scene scene, Group group, double aspectRatio, double pageHeight, double pageWidth, ObservableValue observable, Number oldValue, Number newValue) {
		double sw = scene.getWidth();
		double gh = group.getBoundsInLocal().getHeight();
		double sy = sw / aspectRatio / pageHeight;
		if (gh * sy <= scene.getHeight()) {
			group.setScaleX(sw / pageWidth);
			group.setScaleY(sy);
		}
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

	/**
	 * Central key handler. It does nothing until permission is granted. Roast-phase shortcuts are
	 * checked first, then sound or chart shortcuts, then full screen and gas. Several of these
	 * checks run for the same event, so consuming an event does not stop the later checks in this
	 * method.
	 */
	private void handleKeyboardShortcut(KeyEvent e) {
		if (!permissionNotificationController.riPermissionGrantedProperty().get()) {
			return;
		}

		if (state.getRoastInProgress()) {
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					// start from detecting
					forceStart();
					e.consume();
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
					// stop manually
					mainPanelController.getPrimaryButton().fire();
					e.consume();
				} else if (KeyboardShortcut.CTRL_1.match(e)) {
					// FC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
				} else if (KeyboardShortcut.CTRL_2.match(e)) {
					// SC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
				} else if (KeyboardShortcut.CTRL_3.match(e)) {
					// CC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
				} else if (KeyboardShortcut.CTRL_4.match(e)) {
					// Gas
					commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				} else if (KeyboardShortcut.CTRL_5.match(e)) {
					// Airflow
					commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
					// save / complete
					mainPanelController.getPrimaryButton().requestFocus();
					// Focus is moved to the primary button first, so the focused control has left
					// the input field before finishing.
					finishRoasting();
					e.consume();
				}
			}

			if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
				// toggle replay
				mainPanelController.getReplaySwitch().toggle();
				e.consume();
			}
		} else if (KeyboardShortcut.CTRL_ENTER.match(e)) {
			if (state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
				mainPanelController.getPrimaryButton().requestFocus();
				mainPanelController.getPrimaryButton().fire();
				e.consume();
			}
		}

		// Esc is consumed only while a sound is playing. With no sound playing it passes through
		// to other handlers.
		if (KeyboardShortcut.ESC.match(e)) {
			if (SoundManager.get().isPlaying()) {
				String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
				SoundManager.get().stop();

				if (soundId != null) {
					// clear visual feedback of the alarm that played the sound
					alarmController.getTriggeredAlarms().stream()
						.filter(holder -> soundId.equals(holder.getIdentifier()))
						.findFirst()
						.ifPresent(holder -> holder.clearVisualFeedback());
				}

				// stop alarm sound
				e.consume();
			}
		} else {
			if (KeyboardShortcut.CTRL_P.match(e)) {
				// Passes a null event, so the print action must not read its event.
				mainPanelController.getProductionPanel().getPrintSelectedRoastLabelsAction().handle(null);
			} else if (KeyboardShortcut.CTRL_R.match(e)) {
				resetChartAxes();
				e.consume();
			} else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
				mainPanelController.getControlToggleBar().togglePrevious();
				e.consume();
			} else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
				mainPanelController.getControlToggleBar().toggleNext();
				e.consume();
			}
		}

		// && binds tighter than ||. This means F11 applies off Mac and Ctrl+F11 on Mac.
		if (!SystemUtils.IS_OS_MAC && KeyboardShortcut.F11.match(e) || SystemUtils.IS_OS_MAC && KeyboardShortcut.CTRL_F11.match(e)) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}

		// manual gas increase/decrease only while the gas control is visible
		if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.ADD.match(e) || KeyboardShortcut.ARROW_UP.match(e))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Increasing gas manually by shortcut {}", e.getCode());
			}

			// Consumed before changing gas, so the arrow keys do not also move focus or scroll.
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.SUBTRACT.match(e) || KeyboardShortcut.ARROW_DOWN.match(e))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Decreasing gas manually by shortcut {}", e.getCode());
			}

			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private void showReleaseNotes(ActionEvent e) {
		application.getHostServices().showDocument("https://www.vendor.example/product-updates/ri-release-notes/");
	}

	private void showHelp(ActionEvent e) {
		application.getHostServices().showDocument("https://help.vendor.example");
	}

	private void onExportFiles(ActionEvent e) {
		exportFiles();
	}

	private void openDocument(URI uri, ActionEvent e) {
		application.getHostServices().showDocument(uri.toString());
	}

	private void onClose(ActionEvent e) {
		close();
	}

	private void onLogout(ActionEvent e) {
		logout();
	}

	private void onShowPreferences(ActionEvent e) {
		showPreferences(e);
	}

	private void onSyncAll(ActionEvent e) {
		syncAll();
	}

	private void hidePreferences(ActionEvent ce) {
		preferencesWindow.hide();
	}

	private void onSavePreferences(ActionEvent se) {
		savePreferences();
	}

	private void onClearHints(ActionEvent re) {
		appModel.getHints().clear();
	}

	private void onStopRoastingPrimary(ActionEvent e) {
		stopRoasting();
	}

	private void onStopRoastingSecondary(ActionEvent e) {
		stopRoasting();
	}

	/**
	 * Periodic status refresh. It publishes the sync time and ambient temperature, updates the
	 * status panels, timers, upcoming-comment sidebar and auto marks, and hides past reference
	 * comments.
	 */
	private void refreshStatus(ActionEvent e) {
		// update synchronized at
		String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
		notificationBusService.publish(
			Notification.of(Messages.m_("Last synced: {0}", lastSynced)),
			"system-status-synchronization-date"
		);

		// update ambient temperature
		final Measure ambientTemperature = measurementHub.getAmbientTemperature();

		// Without an ambient reading nothing is published, so the last published value stays
		// visible.
		if (ambientTemperature != null) {
			Measure measure = ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
			String value = String.format("%s %.1f%s", Messages.m_("Ambient temperature: "), measure.getAmount(), Messages.m_(measure.getUnit()));
			notificationBusService.publish(
				Notification.of(value),
				"system-status-ambient-temperature"
			);
		}

		// A model with no end date is a running roast. Otherwise the raw hub values are shown.
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			// make use of cached measures
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			// probably idle or finishing, make use of raw measurement hub
			mainPanelController.updateStatusPanels(measurementHub);
		}

		betweenBatchManager.updateBetweenBatchTime();

		// update timer
		if (roastingModel != null) {
			final long duration;
			// After stop, the duration comes from the finish panel's trimmed start and end.
			// Example: start 5000 and end 605000 give 600000 ms.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);

			// update comments panel if reference exists
			Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				// we got a reference and BT curve exists on chart
				mainPanelController.getCommentsPanel().setVisible(true);

				// get all comments of the reference that have control defined
				Collection<RoastingComment> comments = reference.getCommentsWithControl();

				// only upcoming comments enabled in sidebars
				final List<RoastingComment> upcomingComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() >= duration)
					.collect(Collectors.toList());

				// Index 0 of the panel is the last past comment and indices 1..n are upcoming
				// ones. For example, 2 upcoming comments give 3 labels.
				final int expectedMaxComments = upcomingComments.size() + 1; // + 1 in order to also get last comment
				initUpcomingCommentsPanel(expectedMaxComments); // Number of comments may start at 0 and then change
				final VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();

				// current bean temperature
				final Measure currentTemp = roastingModel.getTempAtTime(duration);

				// set last comment
				final CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);

				// Picks the latest comment before the current duration, using reverse time order
				// and taking the first.
				comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() < duration)
					.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
					.limit(1)
					.findFirst()
					.ifPresentOrElse(c -> {
					Measure commentTemperature1 = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
						.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
						.orElse(null);
					pastCL.init(c, commentTemperature1, roastingModel, duration, state);
				}, () -> pastCL.reset());

				// The loop runs from the highest index down, so removing a label does not shift
				// the indices still to be visited.
				for (int i = expectedMaxComments - 1; i >= 1; i--) {
					CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);

					// Label i shows upcoming comment i-1. Upcoming comments keep the collection's
					// order and are not sorted here.
					if (i <= upcomingComments.size()) {
						// some upcoming comment available
						RoastingComment comment = upcomingComments.get(i - 1);

						Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime()))
							.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
							.orElse(null);
						cLabel.init(comment, commentTemperature, roastingModel, duration, state);
					} else if (i == 1 && upcomingComments.isEmpty()) {
						// there are no upcoming comments anymore
						cLabel.reset();
					} else {
						// nothing to set -> remove label
						commentsPanel.getChildren().remove(i);
					}
				}

				// check if we need to add an auto comment
				if (appModel.getPreferences().isEventAutoMarking()) {
					// Only the first reference comment that passes every filter is handled on each
					// refresh. Later ones wait for the following refreshes.
					for (RoastingComment comment : reference.getComments()) {
						// skip comments without event
						if (comment.getEvent() == null ||
							// only auto mark the same event once
							state.getAutoMarkedEvents().contains(comment.getEvent()) ||
							// skip if not a known event / phase
							Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0 ||
							// skip if comment is not enabled in chart
							!appModel.isCommentEnabledInChart(comment) ||
							// skip if event / phase has already been marked in the current roast
							roastingModel.getEventTime(comment.getEvent()) != null) {
							continue;
						}

						// After the turning point, marking is triggered by temperature: the
						// current bean temperature reaching the reference temperature at the
						// comment time. Before it, marking is triggered by time.
						if (roastingModel.getTurningPoint() != null) {
							Measure commentTemp = reference.getTempAtTime(comment.getTime());

							// currentTemp is dereferenced without a null check here, unlike in the
							// history-hiding branch below.
							if (commentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
								MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
										roastingModel.getChannel("beanTemperature").getSourceFactory()
								);
								// With sampling slower than one second, the time is interpolated
								// from the temperature curve, so the mark lands where the
								// temperature was crossed. Otherwise the current duration is close
								// enough. A null result falls back to the duration.
								Long commentTime = sourceFactory.getSamplingInterval() > 1000 ? roastingModel.getTimeForTemp(commentTemp.getAmount()) : duration;

								addAutoComment(new RoastingComment(commentTime != null ? commentTime : duration, comment.getEvent(), comment.getText()));
							}
						} else if (duration >= comment.getTime()) {
							addAutoComment(comment.clone());
						}

						// only the first candidate is handled per update
						break;
					}
				}

				// Hide reference comments now in chart if they are already in the past
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						// skip known events
						if (comment.getEvent() != null && Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0) {
							continue;
						}

						// Temperature comparison applies only when both the roast and the comment
						// are past the reference turning point. Otherwise comparison is by time.
						if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
							// past turning point -> compare temperatures
							Measure commentTemp = reference.getTempAtTime(comment.getTime());

							if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
								roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
							}
						} else if (duration > comment.getTime()) {
							// we are currently behind that comment -> remove from chart
							roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
						}
					}
				}
			} else {
				mainPanelController.getCommentsPanel().setVisible(false);
			}

			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;

				Long firstCrackTime = roastingModel.getEventTime("firstCrack");

				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);

				if (firstCrackTime != null) {
					text = Messages.m_("Development");

					// Time since first crack. When stopped, the duration is end minus start, so
					// adding the start gives end minus first crack. Example: start 5000, end
					// 605000, FC 400000 gives 600000 - 400000 + 5000 = 205000.
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}

					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100);
					}
				} else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");

					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
							time += finishPanel.getStartTime();
						}
					}
				}

				// hide timer if there is no time
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}

				// update modulation stages (only in modulation roasting)
				if (AppModel.TimerType.MODULATION.equals(timerType)) {
					updateModulationStages();
				}
			}
		} else {
			mainPanelController.getCommentsPanel().setVisible(false);
		}
	}

	/**
	 * Sets the touch-screen flag on the first touch and then removes itself, so later touches cost
	 * nothing.
	 */
	private class TouchScreenDetector implements EventHandler<TouchEvent> {
		private final Scene scene;

		TouchScreenDetector(Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			// there is no need to continue scanning for touch events, deregister
			scene.removeEventFilter(TouchEvent.ANY, this);
		}
	}

	/**
	 * Two-step stop. The first click fixes the end date and starts a 3-second countdown. A second
	 * click within the countdown applies that fixed date and runs the delegate. When the countdown
	 * ends, the button resets and the next click starts again.
	 */
	private class ConfirmStopHandler implements EventHandler<ActionEvent> {
		private final EventHandler<ActionEvent> delegate;
		private Animation animation;
		private String text;
		private Date stopDate;

		ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
			this.delegate = delegate;
		}

		/**
		 * Does nothing when no countdown is active. It restores the text captured on the first
		 * click and clears the warning style.
		 */
		public void reset(Button button) {
			if (animation != null) {
				animation.stop();
				animation = null;
				setButtonText(button, text);
				button.setStyle(null);
			}
		}

		@Override
		public void handle(ActionEvent event) {
			Button button = (Button) event.getSource();

			if (animation == null) {
				// fix time of stop action
				stopDate = roastingManager.getCurrentEndDate(roastingModel);

				text = button.getText();
				button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
				// Frames: "Confirm in 3" at once, then 2 and 1 at one-second steps, then a reset
				// after one more second.
				animation = new SequentialTransition(
					new Timeline(new KeyFrame(Duration.ONE, e -> setButtonText(button, Messages.m_("Confirm in {0}", 3)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> setButtonText(button, Messages.m_("Confirm in {0}", 2)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> setButtonText(button, Messages.m_("Confirm in {0}", 1)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> reset(button)))
				);
				animation.play();
			} else {
				// reset button text
				reset(button);

				// apply the fixed end date
				roastingModel.setEndDate(stopDate);
				delegate.handle(event);
			}
		}

		/**
		 * A bound text property would throw on set, so the text is left unchanged while it is
		 * bound.
		 */
		private void setButtonText(Button button, String text) {
			if (!button.textProperty().isBound()) {
				button.setText(text);
			}
		}
	}

	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			logger.error("Error updating tasks", getException());
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}
}
