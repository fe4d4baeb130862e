/*
 * Connects the JavaFX window to the roasting model. It prints and previews roast labels, routes
 * key presses to actions that depend on the current roasting phase, and forwards menu and dialog
 * actions. Its timeline tick redraws the status panels, timers, sidebar comments and chart
 * reference comments. The shortcut handler and the tick both read the shared `state` phase flags,
 * the `roastingModel` (null when no roast is loaded) and `mainPanelController`. The tick checks
 * `roastingModel` for null before using it.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.awt.Toolkit;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * The suppressed restriction warnings come from using the internal
 * `com.sun.javafx.print.PrintHelper` to build a custom paper size.
 */
@SuppressWarnings("restriction")
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {
	/**
	 * The stylesheet is chosen once, when the class loads, from the operating system. It is
	 * applied to every print label scene so that printed labels use the same styles.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css"
			: "/main.css";
	/**
	 * Curve name used to remove reference comments from the chart. It comes from localized text,
	 * so it is fixed from the locale active when the class initializes.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();

	private final RoastingIntelligenceApp application;
	/**
	 * Holds the phase, the roast-in-progress, replay and tracking flags, the between-batch flag
	 * and the set of auto-marked events. Both the shortcut handler and the tick read it.
	 */
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	/**
	 * Its triggered alarms are searched when ESC silences a playing sound, so that the matching
	 * alarm's visual feedback can be cleared.
	 */
	private final AlarmController alarmController = new AlarmController();
	private MeasurementHub measurementHub;
	/**
	 * Declared volatile so reads see the latest assigned model across threads. The tick checks for
	 * null before using it.
	 */
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private FinishPanel finishPanel;
	private Stage preferencesWindow;
	private Stage printWindow;
	private PrintWindowController printWindowController;
	private ButtonBarWindow keyboardShortcutsWindow;

	/**
	 * Builds one print job on the printer chosen in the print window, with a custom paper size and
	 * zero margins. It lays out one label per roast, saves the chosen printer and page settings to
	 * preferences, and then prints all labels together. `roasts` must hold at least one element,
	 * because the job name reads `roasts[0]`.
	 */
	private void printCustomLabelJob(Roast[] roasts, AppModel model, ActionEvent e) {
		printWindow.hide();
		Printer printer = printWindowController.getSelectedPrinter();
		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

		// For three roasts whose first lot tag is A12, the job name becomes "Roast A12 + 2", with
		// "Roast" localized.
		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1)
			jobName += " + " + (roasts.length - 1);
		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		// Setting Paper Size and Orientation
		Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(),
				JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
		// Zero margins are requested on all four sides, so the printable size depends only on the
		// paper and orientation that the printer accepts.
		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
		printerJob.getJobSettings().setPageLayout(pageLayout);

		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));

		// Creating a (temporary) Region for the print layout
		// This reflects the real printed layout

		List<RoastLabel> labels = new ArrayList<>();
		for (Roast roast : roasts) {
			RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
					new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, 0.25));
			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
			Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
			scene.getStylesheets().add(STYLE_SHEET);
			// Setting the font size on the root node scales all label text to the print font size
			// preference.
			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
			Stage stage = new Stage(); // shown and hidden once so the label gets styled and laid out
			stage.setScene(scene);
			stage.show();
			stage.hide();
			// The label has been laid out through its temporary stage and is kept so it can be
			// printed after the stage is hidden.
			labels.add(roastLabel);
		}

		// The width and height are saved as entered in the print window, in the unit selected
		// there, not converted to printer units.
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

		// Regions are passed in the same order as `roasts`.
		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent e) {
		// Only the first roast is previewed, even when several are selected.
		previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());

	}

	private void hideWindowAndPrint(AppModel model, Roast[] roasts, ActionEvent e) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private void closeShortcutsWindow(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

	/**
	 * Handles keys in three stages: a phase-dependent block, then a chain of general shortcuts,
	 * then the full-screen and gas checks. Calling `consume()` does not return, so each later
	 * block still tests the same event.
	 */
	private void handleKeyboardShortcut(KeyEvent e) {
		if (state.getRoastInProgress()) {
			// Ctrl+Esc aborts the roast in any phase, so it is checked before any phase-specific
			// shortcut.
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			}
			else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					forceStart();
					e.consume();
				}
			}
			else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				// In the ROASTING phase, Shift+Enter fires the primary button. Ctrl+1 to Ctrl+3
				// add a fixed event comment at the current roast duration. Ctrl+4 and Ctrl+5 add a
				// gas or airflow comment when `commentForMeasure` returns one and beep otherwise.
				// The comment branches do not consume the event.
				if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
					mainPanelController.getPrimaryButton().fire();
					e.consume();
				}
				// Shortcuts for comments
				else if (KeyboardShortcut.CTRL_1.match(e))
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));

				else if (KeyboardShortcut.CTRL_2.match(e))
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));

				else if (KeyboardShortcut.CTRL_3.match(e))
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));

				else if (KeyboardShortcut.CTRL_4.match(e))
					commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);

				else if (KeyboardShortcut.CTRL_5.match(e))
					commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
			}
			else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
					finishRoasting();
					e.consume();
				}
			}

			// The replay toggle is checked for every in-progress phase, after the phase-specific
			// checks.
			if (state.isReplayStarted()) {
				if (KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
					mainPanelController.getReplaySwitch().toggle();
					e.consume();
				}
			}
		}
		else if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
			// Outside a roast, Ctrl+Enter in the SETUP phase fires the same primary button that
			// Shift+Enter fires while roasting.
			mainPanelController.getPrimaryButton().fire();
			e.consume();
		}

		// ESC acts only while a sound is playing. The identifier is read before stopping, and only
		// the first triggered alarm with that identifier has its visual feedback cleared.
		if (KeyboardShortcut.ESC.match(e) && SoundManager.get().isPlaying()) {
			String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
			SoundManager.get().stop();

			if (soundId != null) {
				alarmController.getTriggeredAlarms().stream()
				.filter(holder -> soundId.equals(holder.getIdentifier()))
				.findFirst().ifPresent(holder -> holder.clearVisualFeedback());
			}
			e.consume();
		}
		else if (KeyboardShortcut.CTRL_P.match(e)) {
			// Ctrl+P is forwarded to the bulk print button and is not consumed.
			mainPanelController.getProductionPanel().getBulkPrintButton().fire();
		}
		else if (KeyboardShortcut.CTRL_R.match(e)) {
			resetChartAxes();
			e.consume();
		}
		else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
			// Ctrl+Left cycles the control view from Show all to Gas to Hide all and back to Show
			// all. When none of these is selected it goes to Show all.
			if (mainPanelController.getControlToggleBar().getToggleButtonShowAll().isSelected())
				mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
			else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected())
				mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
			else
				mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
			e.consume();
		}
		else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
			// Ctrl+Right cycles the other way, from Hide all to Gas to Show all and back to Hide
			// all. When none is selected it goes to Hide all.
			if (mainPanelController.getControlToggleBar().getToggleButtonHideAll().isSelected())
				mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
			else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected())
				mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
			else
				mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
			e.consume();
		}

		// Full screen toggles on F11, or on Ctrl+F11 on macOS. The event is not consumed.
		if ((!SystemUtils.IS_OS_MAC && KeyboardShortcut.F11.match(e)) ||
				(SystemUtils.IS_OS_MAC && KeyboardShortcut.CTRL_F11.match(e)))
			application.getStage().setFullScreen(!application.getStage().isFullScreen());

		// Changes gas only while the gas control is visible. The plus and minus keys work in any
		// phase, but the up and down arrows only in ROASTING. The event is consumed before the gas
		// is changed.
		if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.ADD.match(e)
				|| (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(e)))) {
			if (log.isDebugEnabled())
				log.debug(String.format("Increasing gas manually by shortcut %s" , e.getCode()));
			e.consume();
			mainPanelController.getGasControl().inc();
		}
		else if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.SUBTRACT.match(e)
				|| (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN.match(e)))) {
			if (log.isDebugEnabled())
				log.debug(String.format("Decreasing gas manually by shortcut %s" , e.getCode()));
			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private void openReleaseNotes(ActionEvent e) {
		// Opens a fixed web page through the platform host services.
		application.getHostServices().showDocument("https://download.vendor.example/releasenotes.html");
	}

	private void openHelp(ActionEvent e) {
		application.getHostServices().showDocument("https://help.vendor.example");
	}

	private void exportFromMenu(ActionEvent e) {
		exportFiles();
	}

	private void openDocument(URI uri, ActionEvent e) {
		application.getHostServices().showDocument(uri.toString());
	}

	private void closeFromMenu(ActionEvent e) {
		close();
	}

	private void logoutFromMenu(ActionEvent e) {
		logout();
	}

	private void showPreferencesFromMenu(ActionEvent e) {
		showPreferences(e);
	}

	private void syncAllFromMenu(ActionEvent e) {
		syncAll();
	}

	private void hidePreferencesWindow(ActionEvent ce) {
		preferencesWindow.hide();
	}

	private void savePreferencesFromDialog(ActionEvent se) {
		savePreferences();
	}

	private void clearHintsFromDialog(ActionEvent re) {
		appModel.getHints().clear();
	}

	private void stopRoastingFromButton(ActionEvent e) {
		stopRoasting();
	}

	private void stopRoastingFromHandler(ActionEvent e) {
		stopRoasting();
	}

	/**
	 * Runs on every timeline tick and reads the current state, so it does not depend on earlier
	 * ticks. It refreshes, in order: the sync text, the ambient temperature, the status panels,
	 * the between-batch timer, the roast timer, the sidebar comments, event auto-marking,
	 * reference comment pruning and the secondary timer.
	 */
	private void onTimelineTick(ActionEvent e) {
		// Status Panel ==========================================

		String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime()))
				: Messages.m_("Never");
		// A sync time of 0 or less shows "Never". Any other value is shown as a relative phrase
		// from PrettyTime.
		state.setLastSynced(Messages.m_("Last synced: {0}", lastSynced));

		// The ambient value is converted to the preferred unit, with Celsius as the default. When
		// it is null the previous value stays on screen.
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null)
			mainPanelController.setSourceStatusValue(
					ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));

		// A loaded roast with no end date drives the status panels. Otherwise the live hub values
		// are shown.
		if (roastingModel != null && roastingModel.getEndDate() == null)
			mainPanelController.updateStatusPanels(roastingModel);
		else
			mainPanelController.updateStatusPanels(measurementHub);

		// Timers ===============================================

		if (appModel.getBetweenBatchModel() != null && !state.isBetweenBatchStopped()) {
			// Elapsed time is hub time minus the batch start. A negative value, from a start later
			// than the hub clock, is shown as 0.
			long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
			mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0L);

			// 15 * 60 * 1000 is 900000, that is 15 minutes in milliseconds. Once this is exceeded
			// the between-batch log is stopped and a notification is sent. After that,
			// `isBetweenBatchStopped` skips this whole block on later ticks.
			if (betweenBatchTime > 15 * 60 * 1000L && !state.isBetweenBatchStopped()) {
				stopBetweenBatchLogAndNotify();
			}
		}

		if (roastingModel == null)
			mainPanelController.getCommentsPanel().setVisible(false);
		else {
			long duration;
			// After the roast has stopped, the duration is fixed from the finish panel's start and
			// end times instead of the running model duration.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase()))
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			else
				duration = roastingModel.getDuration();
			mainPanelController.getTimerLabel().setTime(duration);

			// The reference roast is looked up by the current roast's profile. With no reference,
			// or no bean temperature curve, the comments panel is hidden.
			Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast()
					.getProfile());

			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				mainPanelController.getCommentsPanel().setVisible(true);

				// ensure there are enough comments labels in the sidebar

				int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
				initUpcomingCommentsPanel(expectedMaxComments);
				VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();

				Measure currentTemp = roastingModel.getTempAtTime(duration);

				// alternative comments source for roast replay with tracking
				Collection<RoastingComment> comments = state.isReplaying() && state.isTracking()
						? reference.getComments()
								: reference.getCommentsWithControl();

							// Display past comment ================================

							CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
							// The past comment is the latest sidebar-enabled reference comment
							// whose time is strictly before the duration. When none exists, label
							// 0 is reset.
							comments.stream()
							.filter(c -> appModel.isCommentEnabledInSidebar(c))
							.filter(c -> c.getTime() < duration)
							.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
							.limit(1)
							.findFirst()
							.ifPresentOrElse(c -> {
								// The temperature shown is the reference curve's value at the
								// comment's time, in the preferred unit, or null where the curve
								// has no value.
								Measure commentTemperature = Optional
										.ofNullable(reference.getTempAtTime(c.getTime()))
										.map(m -> m.toUnit(appModel.getPreferences().getUnit(
												Unit.CELSIUS))).orElse(null);

										pastCL.init(c, commentTemperature, roastingModel, duration, state);
							},
							() -> {
								pastCL.reset();
							});

							// ensure upcoming comments

							List<RoastingComment> upcomingComments = comments.stream()
									.filter(c -> appModel.isCommentEnabledInSidebar(c))
									.filter(c -> c.getTime() >= duration)
									.limit(appModel.getPreferences().getNumCommentsSidebar())
									.collect(Collectors.toList());

									// The loop runs from the highest index down, so removing label
									// i does not shift indices still to be visited. With N = 3 and
									// one upcoming comment, labels 3 and 2 are removed and label 1
									// is filled. With none, labels 3 and 2 are removed and label 1
									// is reset.
									for (int i = expectedMaxComments - 1; i >= 1; i -- ) {

										CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);

										if (i <= upcomingComments.size()) {
											RoastingComment comment = upcomingComments.get(i - 1);
											Measure commentTemperature = Optional
													.ofNullable(reference.getTempAtTime(comment.getTime()))
													.map(m -> m.toUnit(appModel.getPreferences().getUnit(
															Unit.CELSIUS))).orElse(null);
											cLabel.init(comment, commentTemperature, roastingModel, duration, state);
										}
										else if (i == 1 && upcomingComments.isEmpty())
											cLabel.reset();
										// Remove labels that are no longer needed
										else {
											commentsPanel.getChildren().remove(i);
										}
									}

									// Event auto marking

									auto_mark: {
										// The labeled block lets the preference check skip all
										// auto-marking with one break.
										if (!appModel.getPreferences().isEventAutoMarking())
											break auto_mark;
										// A reference comment is a candidate when it has an event,
										// has not yet been auto-marked, appears in
										// `Defaults.EVENTS_AUTO_MARK`, is enabled in the chart and
										// is not yet marked in the current roast. `binarySearch`
										// requires that array to be sorted.
										for (RoastingComment comment : reference.getComments()) {
											if (comment.getEvent() == null)
												continue;
											if (state.getAutoMarkedEvents().contains(comment.getEvent()))
												continue;
											if (Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK,
													comment.getEvent()) < 0)
												continue;
											if (!appModel.isCommentEnabledInChart(comment))
												continue;
											if (roastingModel.getEventTime(comment.getEvent()) != null)
												continue;

											// After the turning point, marking is based on
											// temperature. For example, if the reference has first
											// crack at 196 degrees, the mark is added at the first
											// tick where the current temperature is at least 196,
											// using the current duration. Before the turning
											// point, the reference comment is cloned with its own
											// time once the duration reaches that time.
											if (roastingModel.getTurningPoint() != null) {
												Measure commentTemp = reference.getTempAtTime(comment
														.getTime());
												// currentTemp can be null here, as in the
												// history-clearing block below.
												if (commentTemp != null && currentTemp != null
														&& currentTemp.getAmount() >= commentTemp.getAmount()) {
													addAutoComment(new RoastingComment(duration, comment.getEvent(),
															comment.getText()));
												}
											}
											else if (duration >= comment.getTime()) {
												addAutoComment(comment.clone());
											}
											// only the first unmarked event is considered
											break;
										}
									}

									// Clear reference comment history

									if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
										// Reference comments drop off the chart as the roast
										// passes them, except event markers listed in
										// `Defaults.EVENTS`, which must be sorted for
										// `binarySearch`. Removal is attempted again on every
										// tick.
										Long tpTime = reference.getEventTimes().get("turningPoint");
										for (RoastingComment comment : reference.getComments()) {
											// do not delete event markers
											if (comment.getEvent() != null
													&& Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0)
												continue;
											// With commenting by temperature, once both the roast
											// and the comment are past the reference turning
											// point, a comment is removed only when the current
											// temperature is strictly above the reference
											// temperature at that comment. Auto-marking uses
											// at-or-above instead.
											if (appModel.getPreferences().isCommentingByTemp()
													&& tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
												Measure commentTemp = reference.getTempAtTime(comment.getTime());
												if (commentTemp != null && currentTemp != null
														&& currentTemp.getAmount() > commentTemp.getAmount()) {
													roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
												}
											}
											else if (duration > comment.getTime())
												roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
										}
									}
			}
			else
				mainPanelController.getCommentsPanel().setVisible(false);

			// The secondary timer shows development time from first crack when it is marked.
			// Otherwise, in MODULATION mode, it shows Maillard time from color change. When
			// neither applies, `time` stays null and the label is hidden.
			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;
				Long firstCrackTime = roastingModel.getEventTime("firstCrack");
				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
				if (firstCrackTime != null) {
					text = Messages.m_("Development");
					time = duration - firstCrackTime;
					// In the STOPPED phase the finish panel's start time is added to the elapsed
					// time.
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase()))
						time += finishPanel.getStartTime();

					// The model's ratio is a percentage amount. For example, 20 becomes 0.2 for
					// the label.
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null)
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
				}
				else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");
					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase()))
							time += finishPanel.getStartTime();
					}
				}
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}
				// In MODULATION mode the modulation stages are updated on every tick, even when no
				// event is marked.
				if (AppModel.TimerType.MODULATION.equals(timerType))
					updateModulationStages();
			}
		}
	}
}
