/*
 * Applies the values entered on the preference pages to the application model and to storage.
 * savePreferences first checks the chart axis ranges, the gas reset delay and duplicate channel
 * use. It then sets up every measurement source whose configuration changed and records the source
 * configurations. When a different machine was picked, it uploads and syncs on the roasting
 * manager's executor before updateAppModel and closePreferences run; otherwise it calls them at
 * once. updateAppModel copies page values into the preferences (only chart axes while roasting)
 * and stores them, and closePreferences either hides the window or closes the application for a
 * restart.
 */
package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;
import jakarta.ws.rs.WebApplicationException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;

/**
 * Besides the listener roles, this controller keeps the preferences window and its page
 * controller, which every save step below reads.
 */
@SuppressWarnings("restriction")
public class JavaFxController implements ApplicationController, MeasurementListener,
		CsarDataListener, RoastingListener, RoastingAnalyzerListener,
		SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {
	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	/**
	 * Holds the UI phase, read by updateAppModel to limit what changes during a roast, and the
	 * tracking-support flag set by savePreferences.
	 */
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private final SyncService syncService;

	private Stage preferencesWindow;
	/**
	 * Gives access to the individual preference pages; it must be set before savePreferences or
	 * updateAppModel run, since both read pages from it without a null check.
	 */
	private PreferencesWindowController preferencesController;

	/**
	 * Compares what the pages now hold for one channel with the current model; only channels with
	 * a source factory can need a restart. The time-lapse check comes first, so toggling
	 * time-lapse makes every channel with a factory report true even if its device settings are
	 * unchanged.
	 */
	private boolean isRestartRequired(final Channel channel, final Channel previousChannel) {
		if (channel.getSourceFactory() != null) {
			final ConfigurationPreferencesPage configurationPage = preferencesController
					.getPage(ConfigurationPreferencesPage.class);
			final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
					.retrieveSingleton(channel.getSourceFactory());
			if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage
					.getTimeLapseEnabled()) {
				return true;
			}
			// when the source factory has changed
			if (previousChannel == null) {
				return true;
			}
			// getSourceFactory returns a Class, so this is an identity comparison of the factory
			// classes.
			if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
				return true;
			}
			// Compares the device parameters entered on the page for this factory with those the
			// factory currently holds.
			if (!configurationPage.getDeviceParameters(channel.getSourceFactory())
					.equals(sourceFactory.getParameters())) {
				return true;
			}
		}
		return false;
	}

	private void savePreferences() {
		// The restart flag is stored on the model first; closePreferences later reads it back
		// through appModel.isRestartRequired().
		appModel.setRestartRequired(isRestartRequired());
		final ConfigurationPreferencesPage configurationPage = preferencesController
				.getPage(ConfigurationPreferencesPage.class);
		final SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
		final ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
		// min should be less than max
		final int minTemp = chartPage.getChartYAxisMin();
		final int maxTemp = chartPage.getChartYAxisMax();
		// Equal values are rejected too, so min 200 and max 200 shows this alert and nothing is
		// saved.
		if (minTemp >= maxTemp) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
					m_("Minimum temperature has to be less than maximum temperature!"));
			return;
		}
		final int minRiseRate = chartPage.getChartRorMin();
		final int maxRiseRate = chartPage.getChartRorMax();
		if (minRiseRate >= maxRiseRate) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
					m_("Minimum rise rate has to be less than maximum rise rate!"));
			return;
		}
		// The limit is in seconds: 600 is accepted, 601 is rejected.
		if (smartPage.getResetGasThreshold() > 600) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
					m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
			return;
		}
		// Kept so the outer catch can put back the previous machine if anything below throws.
		final Machine selectedMachine = appModel.getSelectedMachine();
		try {
			final Set<Integer> hashCodes = new HashSet<>();
			final Set<String> channelOrder = new LinkedHashSet<>();
			for (final Channel channel : configurationPage.getChannels()) {
				channelOrder.add(channel.getName());
				// Channels without a source, or whose source reports zero channels, take no part
				// in the duplicate check.
				if (channel.getSourceFactory() == null) {
					continue;
				}
				final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
						.retrieveSingleton(channel.getSourceFactory());
				if (sourceFactory.getChannelCount() == 0) {
					continue;
				}
				// Builds a key from channel index and source class, as 31 * (31 + index) +
				// classHash; index 2 gives 1023 + classHash. Two channels on the same index of the
				// same source produce the same key.
				final int prime = 31;
				int result = 1;
				result = prime * result + channel.getIndex();
				result = prime * result + channel.getSourceFactory().hashCode();
				// The second channel that maps to a key already seen triggers the alert, which
				// names that channel, the index and the source.
				if (hashCodes.contains(result)) {
					JavaFxUtil.showAlert(
							AlertType.ERROR,
							application.getStage(),
							m_("Error saving preferences"),
							m_("{0}: Duplicate use of channel {1} of {2}!",
									m_(channel.getName()),
									channel.getIndex(),
									m_(channel.getSourceFactory().getSimpleName())));
					return;
				}
				hashCodes.add(result);
			}
			// Keyed by the factory's simple class name in channel order; channels that share a
			// factory write one entry with the same parameters.
			final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
			for (final Channel channel : configurationPage.getChannels()) {
				if (channel.getSourceFactory() == null) {
					continue;
				}
				final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
						.retrieveSingleton(channel.getSourceFactory());

				final Channel previousChannel = appModel.getChannel(channel.getName());
				// A source is set up again only when isRestartRequired says its settings changed;
				// any setup failure shows an alert and ends the save before the source
				// configurations are written.
				if (isRestartRequired(channel, previousChannel)) {
					try {
						sourceFactory.setup(configurationPage.getDeviceParameters(sourceFactory
								.getClass()));
					} catch (final LinkageError e) {
						JavaFxUtil.showSetupAlert(application.getStage(), e);
						return;
					} catch (final UnknownHostException e) {
						JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
						return;
					} catch (final Exception e) {
						JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
						return;
					}
				}

				sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
						configurationPage.getDeviceParameters(sourceFactory.getClass()));
			}
			// Written to the preferences object here, before the machine check, so they stay in
			// place even if that check ends the save.
			appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

			state.setTrackingSupported(smartPage.isTrackingSupported());

			if (configurationPage.getMachine() == null) {
				JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error saving preferences"),
						m_("Please select a machine!"));
				return;
			}
			// Machines are compared by id against the id stored in the preferences.
			if (!configurationPage.getMachine().getId()
					.equals(appModel.getPreferences().getSelectedMachineId())) {
				// new machine: sync data first
				final Machine oldMachine = appModel.getSelectedMachine();
				// The new machine is selected in the model before syncing; cancel and failure
				// paths put the old one back.
				appModel.setSelectedMachine(configurationPage.getMachine());
				final ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage()) {
					@Override
					protected Void call() throws Exception {
						// Local roasts are uploaded before data for the new machine is synced, and
						// both calls block the task's own thread.
						syncService.uploadRoastsBlocking();
						syncService.syncDataBlocking();
						return null;
					}

					@Override
					protected void succeeded() {
						log.info("Sync done");
						// Only a successful sync applies the page values and closes the window; on
						// cancel or failure the window stays open.
						updateAppModel();
						closePreferences(appModel.isRestartRequired());
					}

					@Override
					protected void cancelled() {
						log.info("Syncing data cancelled");
						appModel.setSelectedMachine(oldMachine);
					}

					@Override
					protected void failed() {
						// get() rethrows the task's failure so it can be sorted below; a
						// cancellation only logs.
						try {
							get();
							log.info("Sync done");
						} catch (final CancellationException e) {
							log.info("Syncing data cancelled");
						} catch (final Exception e) {
							appModel.setSelectedMachine(oldMachine);
							if (log.isInfoEnabled()) {
								log.info("Error syncing data: " + e.getMessage());
							} else if (log.isDebugEnabled()) {
								log.debug("Error syncing data", e);
							}
							// Follows the cause chain down to the innermost exception, which
							// carries the network or server error.
							Throwable cause = e;
							while (Objects.nonNull(cause.getCause())) {
								cause = cause.getCause();
							}
							if (cause instanceof IOException) {
								// Climbs the class tree to the class directly below IOException.
								// For SocketTimeoutException the chain is InterruptedIOException,
								// then IOException, so the family lands in java.io, which is why
								// the check below names SocketTimeoutException explicitly.
								// UnknownHostException extends IOException directly and stays in
								// java.net.
								Class<?> clazz = cause.getClass();
								while (!clazz.equals(IOException.class)
										&& !clazz.getSuperclass().equals(IOException.class)) {
									clazz = clazz.getSuperclass();
								}
								// An exception whose family lives in java.net, or a
								// SocketTimeoutException, is treated as a lost connection. Every
								// other IOException family, such as one from java.io, is reported
								// as an unreadable roast file.
								if (cause instanceof SocketTimeoutException
										|| clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
									// Alerts are posted with Platform.runLater so they are shown
									// on the JavaFX thread.
									Platform.runLater(() -> {
										JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(),
												m_("Error saving preferences"),
												m_("An active internet connection is required to change the machine preferences."));
									});
								} else {
									Platform.runLater(() -> {
										JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(),
												m_("Error saving preferences"),
												m_("A corrupted roast file cannot be read!"));
									});
								}
								return;
							} else if (cause instanceof WebApplicationException) {
								// Only a 403 status has its own message; every other status falls
								// through to the generic alert below.
								switch (((WebApplicationException) cause).getResponse().getStatus()) {
									case 403:
										Platform.runLater(() -> {
											JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(),
													m_("Error saving preferences"),
													m_("Access to group denied! Missing or invalid permissions."));
										});
										return;
								}
							}
							Platform.runLater(() -> {
								JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(),
										m_("Error saving preferences"),
										m_("Unexpected error occurred! Contact support for help."));
							});
						}
					}
				};
				// The method returns right away; applying and closing happen in the task's
				// succeeded callback.
				roastingManager.getExecutor().execute(syncTask);
				return;
			}
			// Same machine as before: apply the values and close without syncing.
			updateAppModel();
			closePreferences(appModel.isRestartRequired());
		} catch (final Exception e) {
			// Restores the machine that was selected when the save began and reports the localized
			// message.
			appModel.setSelectedMachine(selectedMachine);
			log.error("Error saving preferences", e);
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"),
					m_("Error saving preferences") + ": " + e.getLocalizedMessage());
		}
	}

	/**
	 * Copies the page values into the model's preferences object and stores it; callers run this
	 * only after savePreferences has validated the chart ranges.
	 */
	private void updateAppModel() {
		final Preferences jsonPreferences = appModel.getPreferences();

		final ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

		// While a roast runs, only the chart axis ranges below are applied; every other page value
		// is left as it was.
		if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
			final UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
			// A change of temperature unit against the stored one (Celsius when none is stored)
			// resets the sync time to 0.
			if (!unitsPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
				appModel.setSyncTime(0L);
			}

			final ConfigurationPreferencesPage configurationPage = preferencesController
					.getPage(ConfigurationPreferencesPage.class);

			appModel.mergeChannelOrder(configurationPage.getChannelOrder());

			final GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
			final Locale locale = generalPage.getLocale();
			jsonPreferences.setLocale(locale);
			// The locale is also kept in the separate preferences store under the key "locale";
			// choosing none removes that key.
			if (locale != null) {
				preferences.getPreferences().put("locale", locale.toString());
			} else {
				preferences.getPreferences().remove("locale");
			}
			jsonPreferences.setPreferredUnit(unitsPage.getTemperatureUnit());
			jsonPreferences.setPreferredUnit(unitsPage.getPressureUnit());
			jsonPreferences.setWeightUnit(unitsPage.getWeightUnit());
			jsonPreferences.setRoastValueUnit(unitsPage.getRoastValueUnit());
			jsonPreferences.setRoastValue2Unit(unitsPage.getRoastValue2Unit());

			final InterfacePreferencesPage interfacePage = preferencesController
					.getPage(InterfacePreferencesPage.class);

			final RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);

			final SmartPreferencesPage smartPage = preferencesController
					.getPage(SmartPreferencesPage.class);

			jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
			jsonPreferences.setTimerType(interfacePage.getTimerType());
			jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage
					.isStopRoastingConfirmationEnabled());
			jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
			jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
			jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
			jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
			jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
			jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
			jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
			// The sound manager gets the values read back from the preferences just set, so it
			// matches what is stored.
			SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
			SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
			jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage
					.isBetweenBatchProtocolEnabled());
			jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
			jsonPreferences.setRor(rorPage.getRor());
			jsonPreferences.setTrackingEnabled(smartPage.isTrackingEnabled());
			jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
			jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
			jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());
			jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
			jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
			jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
			jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
			// Called after the auto-start flag and both thresholds are set, so it works with the
			// new values.
			appModel.updateAutoStartMode();

			jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
			jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
			jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
			jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
			jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
			// Each pre-fill key is stored as true or false depending on whether the page's set
			// contains it.
			jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
			jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
			jsonPreferences.setNumCommentsSidebar(chartPage.getNumCommentsSidebar());
			jsonPreferences.setTimeLapseEnabled(configurationPage.getTimeLapseEnabled());
			jsonPreferences.setChannels(configurationPage.getChannels());

			final LabelsPreferencesPage labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
			jsonPreferences.setPrintFontSize(labelsPage.getPrintFontSize());
			jsonPreferences.setPrintQrCodePosition(labelsPage.getPrintLabelQrCodePosition());
			jsonPreferences.setPrintLabelStyle(labelsPage.getPrintLabelStyle());
			jsonPreferences.setPrintLabelMapping(labelsPage.getPrintLabelMapping());
		}

		// Axis ranges are applied in every phase, including during a roast.
		jsonPreferences.setTime(chartPage.getChartXAxis());
		jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
		jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
		jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
		jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

		// A storage failure is only logged, so the window still closes; the roast upload runs only
		// if the save did not throw.
		try {
			log.info("Saving preferences");
			final StorageService storageService = RoastingIntelligenceApp
					.retrieveSingleton(StorageService.class);
			storageService.savePreferences(appModel.getPreferences());
			syncService.uploadRoasts();
		} catch (final IOException e) {
			log.error("Error storing preferences", e);
		}
	}

	private void closePreferences(final boolean restartRequired) {
		// Checked only when assertions are enabled; the method hides a window and shows alerts,
		// which belong on the JavaFX thread.
		assert Platform.isFxApplicationThread();
		if (restartRequired) {
			// The timeline is stopped before the warning, then the window is hidden and the
			// application closed.
			stopTimeline();
			JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(),
					m_("Restart required"),
					m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
			preferencesWindow.hide();
			close();
		} else {
			preferencesWindow.hide();
			// Without a restart, listeners are told the settings changed so they pick up the new
			// values.
			appModel.fireSettingsChanged();
		}
	}

}
