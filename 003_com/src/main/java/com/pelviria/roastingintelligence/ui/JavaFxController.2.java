package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.WebApplicationException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements
        ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
        SettingsListener, AutoStartListener {

    private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;

    private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
    private MeasurementHub measurementHub;
    private Stage preferencesWindow;
    private PreferencesWindowController preferencesController;

    private void showMachinePreferences() {
        // The measurement page is offered only when a machine is selected and RI permission is
        // granted for it; otherwise the configuration page opens so a machine can be chosen.
        if (appModel.getSelectedMachine() != null && PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel)) {

            preferencesController.selectPage(MeasurementPreferencesPage.class);

        } else {
            closeMachineInvalidToast();
            preferencesController.selectPage(ConfigurationPreferencesPage.class);
        }
        showPreferences();
    }

    /**
     * Checks, if the restart of RI is required or not.
     * @return true when a restart is required
     */
    private boolean isRestartRequired() {
        UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
        appModel.getPreferences();
        boolean unitsChanged = appModel.getPreferences().getTemperatureUnit() != unitPage.getTemperatureUnit() ||
                appModel.getPreferences().getPressureUnit() != unitPage.getPressureUnit() ||
                appModel.getPreferences().getWeightUnit() != unitPage.getWeightUnit();
        Long machineId = preferencesController.getMachine() != null ? preferencesController.getMachine().getId() : null;
        boolean machineChanged = !Objects.equals(machineId, appModel.getPreferences().getSelectedMachineId());
        // Channels without a source factory are left out, so clearing a channel's source alone
        // does not force a restart.
        boolean channelsChanged = preferencesController.getChannels().stream()
                .filter(c -> Objects.nonNull(c.getSourceFactory()))
                .anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));
        // A restart is needed when some enabled control state is not supported by any currently
        // running measurement source.
        boolean statesChanged = !preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled)
                .allMatch(csc -> measurementHub.getMeasurementSources().stream()
                        .map(MeasurementSource::getFactory)
                        .anyMatch(f -> List.of(f.getSupportedStates(f.getParameters())).contains(csc.getState()))
                );
        return unitsChanged || machineChanged || channelsChanged || statesChanged;
    }

    /**
     * Returns true when the channel, its source type or its device parameters differ from the
     * running setup, or when time lapse was toggled.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        if (channel.getSourceFactory() != null) {
            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            // Time lapse is global, so toggling it makes every channel with a source report a
            // required restart.
            if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.isTimeLapseEnabled()) {
                /* When time lapse has been turned on/off, restart is needed */
                return true;
            }
            // previousChannel is null when the model has no channel of this name, which is a newly
            // configured channel.
            if (previousChannel == null) {
                /* New configured channel needs restart */
                return true;
            }
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                /* Another type of a measurement source factory needs restart */
                return true;
            }
            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
                /* The device configuration changed and requires restart */
                return true;
            }
        }
        return false;
    }

    /**
     * Copy the current preferences and save them.
     */
    private void savePreferences() {
        // Computed before anything is applied, because the comparison uses the current model
        // against the page values and the steps below change both.
        appModel.setRestartRequired(isRestartRequired());

        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            Set<Integer> hashCodes = new HashSet<>();
            Set<String> channelOrder = new LinkedHashSet<>();

            /* validate settings */
            for (Channel channel : preferencesController.getChannels()) {
                channelOrder.add(channel.getName());
                if (channel.getSourceFactory() != null) {
                    /* skip sources without channels */
                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                    // Sources with no channels have no indices that can clash, so they are left
                    // out of the duplicate check.
                    if (sourceFactory.getChannelCount() == 0) {
                        continue;
                    }
                    // Combines channel index and factory class into one key so two channels mapped
                    // to the same index of the same source are rejected. Example: index 2 gives 31
                    // * 33 + factory hash = 1023 + factory hash. Distinct pairs can collide on
                    // this int, so a false duplicate is possible.
                    int hashCode = 31 * (31 + channel.getIndex()) + channel.getSourceFactory().hashCode();
                    if (hashCodes.contains(hashCode)) {
                        WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                Messages.m_("{0}: Duplicate use of channel {1} of {2}!", Messages.m_(channel.getName()),
                                        Integer.valueOf(channel.getIndex()), Messages.m_(channel.getSourceFactory().getSimpleName())));
                        // Nothing has been applied yet at this point, so returning leaves devices
                        // and preferences unchanged.
                        return;
                    }
                    hashCodes.add(hashCode);
                }
            }
            // Tracks factories set up from the channel loop so the control-state loop below does
            // not set up the same factory twice.
            Set<MeasurementSourceFactory> alreadySetup = new HashSet<>();
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            /* change settings on devices/api */
            for (Channel channel : preferencesController.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                Channel previousChannel = appModel.getChannel(channel.getName());
                // Only factories whose channel changed are set up; unchanged sources keep running
                // without a new setup call.
                if (isRestartRequired(channel, previousChannel)) {
                    /* setup device only when changes */
                    if (!setup(sourceFactory)) {
                        // A failed setup has already shown its alert; returning stops further
                        // changes, but factories set up earlier in this loop stay set up.
                        return;
                    }
                    alreadySetup.add(sourceFactory);
                }
                // Keyed by the factory's simple class name, so channels sharing a factory
                // overwrite one entry with the same parameters.
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }
            // Control states may use factories without any configured channel; these are set up
            // every time unless already done above.
            for (ControlStateConfiguration stateConfiguration : preferencesController.getStates()) {
                ControlState controlState = stateConfiguration.getState();
                if (controlState.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(controlState.getSourceFactory());
                if (alreadySetup.contains(sourceFactory)) {
                    continue;
                }
                if (!setup(sourceFactory)) {
                    return;
                }
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }

            // Stored before the machine check below, so the source configurations are kept even
            // when saving then stops for lack of a machine.
            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);
            // Warnings are published only for factories that were set up in this save.
            if (!alreadySetup.isEmpty()) {
                publishConfigurationWarningsFromPreferences(alreadySetup);
            }
            if (preferencesController.getMachine() == null) {
                WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
                return;

            }

            // A changed machine needs uploading pending roasts and a full data sync before the new
            // settings apply; this path ends asynchronously and closes the window only from
            // succeeded().
            if (!preferencesController.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                Machine oldMachine = appModel.getSelectedMachine();
                appModel.setSelectedMachine(preferencesController.getMachine());
                // Runs on the roasting manager's executor; succeeded(), cancelled() and failed()
                // are JavaFX Task callbacks on the FX thread, which closePreferences asserts.
                ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage()) {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        logger.info("Sync done");
                        updateAppModel();
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        logger.info("Syncing data cancelled");
                    }

                    @Override
                    protected void failed() {
                        // failed() runs only after the task ended with an exception; calling get()
                        // rethrows it so the catch blocks below can sort it by type.
                        try {
                            get();
                            logger.info("Sync done");
                        } catch (CancellationException ex) {
                            logger.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            // The machine was switched before the sync started; on failure the
                            // previous selection is put back so the model does not keep a machine
                            // whose data never synced.
                            appModel.setSelectedMachine(oldMachine);
                            if (logger.isInfoEnabled()) {
                                logger.info("Error syncing data: {}", ex.getMessage());
                            } else if (logger.isDebugEnabled()) {
                                logger.debug("Error syncing data", ex);
                            }
                            Throwable cause = ex;
                            // Unwraps to the innermost cause, so the IOException and
                            // WebApplicationException checks below see the root error rather than
                            // the task's wrapping exception.
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }
                            if (cause instanceof IOException) {
                                Class<?> clazz = cause.getClass();
                                // Walks up from the cause's class until it reaches IOException
                                // itself or a direct subclass of it; the loop ends because cause
                                // is known to be an IOException.
                                while (!clazz.equals(IOException.class) && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }
                                // Compares packages, not classes: any network-side IOException
                                // family in java.net (timeouts, unknown host, connection errors)
                                // is reported as a connectivity problem, while any other package
                                // gets the roast-file message.
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                            application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("An active internet connection is required to change the machine preferences.")));
                                } else {
                                    Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                            application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("A corrupted roast file cannot be read!")));
                                }
                                return;
                            }
                            if (cause instanceof WebApplicationException) {
                                switch (((WebApplicationException) cause).getResponse().getStatus()) {
                                    case HttpURLConnection.HTTP_FORBIDDEN -> {
                                        Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                                application.getStage(), Messages.m_("Error saving preferences"),
                                                Messages.m_("Access to group denied! Missing or invalid permissions."))
                                        );
                                        return;
                                    }
                                    default -> {
                                        /* do nothing */
                                    }
                                }
                            }
                            Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                    application.getStage(), Messages.m_("Error saving preferences"),
                                    Messages.m_("Unexpected error occurred! Contact support for help."))
                            );
                        }
                    }
                };
                roastingManager.getExecutor().execute(syncTask);
                // Returns without closing the window: closing happens only once the sync succeeds,
                // and on failure the window stays open.
                return;
            }
            updateAppModel();
            closePreferences(appModel.isRestartRequired());
        } catch (Exception ex) {
            // Restores the machine selected when the save began, in case the exception came after
            // it was switched.
            appModel.setSelectedMachine(selectedMachine);
            logger.error("Error saving preferences", ex);
            WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
        }
    }

    /**
     * Calls the setup method of a measurement source factory.
     *
     * @param sourceFactory the measurement source factory
     * @return true in case of success
     */
    private boolean setup(MeasurementSourceFactory sourceFactory) {
        try {
            sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
            return true;
        } catch (LinkageError e) {
            WindowUtil.showSetupAlert(application.getStage(), e);
        } catch (UnknownHostException e) {
            WindowUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
        } catch (Exception ex) {
            WindowUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
        }
        return false;
    }

    private void publishConfigurationWarningsFromPreferences(Set<MeasurementSourceFactory> sourceFactories) {
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            // Skips null entries so a missing factory does not stop warnings for the rest.
            if (sourceFactory == null) {
                continue;
            }
            Set<Channel> factoryChannels = preferencesController.getChannels().stream()
                    .filter(c -> sourceFactory.getClass().equals(c.getSourceFactory()))
                    .collect(Collectors.toSet());
            RoastingIntelligenceApp.publishConfigurationWarnings(notificationBusService, sourceFactory.getConfigurationWarnings(factoryChannels));
        }
    }

    /**
     * Copies some settings from preferences page(s) to the Preferences object.
     */
    private void updateAppModel() {
        Preferences jsonPreferences = appModel.getPreferences();

        ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

        /* cannot change the preferences when roasting */
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

            // Resetting the sync time to 0 makes the next sync fetch everything again, as the
            // temperature unit changed.
            if (!unitPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }

            appModel.getUnconnectedConnectors().clear();
            appModel.getUnconnectedConnectors().addAll(preferencesController.getUnconnectedConnectors());

            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
            appModel.mergeChannelOrder(preferencesController.getChannelOrder());

            GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
            Locale locale = generalPage.getLocale();
            jsonPreferences.setLocale(locale);
            // A null locale removes the stored key instead of saving the text "null".
            if (locale != null) {
                preferences.getPreferences().put("locale", locale.toString());
            } else {
                preferences.getPreferences().remove("locale");
            }

            jsonPreferences.setPreferredUnit(unitPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitPage.getRoastValue2Unit());

            InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
            RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
            SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
            jsonPreferences.setSliderControlButtonsOnTop(interfacePage.isSliderControlButtonsOnTop());
            jsonPreferences.setCondensedChannelStatus(interfacePage.isCondensedChannelStatus());
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
            jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
            jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
            // Pushed to the sound manager right away so new alarm settings apply without a
            // restart.
            SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
            SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
            jsonPreferences.setAutomaticallyReplaceLotEnabled(interfacePage.isAutomaticallyReplaceLotEnabled());
            jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());

            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());

            jsonPreferences.setSmartGoalsAndReferencesEnabled(smartPage.isSmartGoalsAndReferencesEnabled());
            jsonPreferences.setHideLiveGoalCurrentValueEnabled(smartPage.isHideLiveGoalCurrentValueEnabled());
            jsonPreferences.setHideGoalStatisticsEnabled(smartPage.isHideGoalStatisticsEnabled());
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());

            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());

            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            // Called after the auto-start flags and thresholds are set, so the mode is updated
            // from the new values.
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());

            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));

            jsonPreferences.setTimeLapseEnabled(configurationPage.isTimeLapseEnabled());
            jsonPreferences.setChannels(preferencesController.getChannels());
            // Only enabled control states are saved; disabled ones are dropped.
            jsonPreferences.setStates(preferencesController.getStates().stream()
                    .filter(ControlStateConfiguration::isEnabled).toList());

            PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
            jsonPreferences.setPrintFontSize(printPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(printPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(printPage.getPrintLabelStyle());
            jsonPreferences.setPrintTitleVisible(printPage.isPrintTitleVisible());
            jsonPreferences.setPrintDateFormatter(printPage.getPrintDateFormatter());
            jsonPreferences.setPrintLabelMapping(printPage.getPrintLabelMapping());
        }
        // Chart axis limits are applied even during a roast, outside the phase check above.
        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

        try {
            logger.info("Saving preferences");
            StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);
            storageService.savePreferences(appModel.getPreferences());
            syncService.uploadRoasts();
        } catch (IOException ex) {
            logger.error("Error storing preferences", ex);
        }
    }

    /**
     * If a restart is required, an information will be displayed and the app is closed.
     * Otherwise the settings change event is fired to notify all listeners.
     *
     * @param restartRequired true in case of a required restart
     */
    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();
        // On restart the timeline is stopped before the blocking warning, and the app closes
        // instead of firing a settings change.
        if (restartRequired) {
            stopTimeline();
            WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Restart application"),
                    Messages.m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }
}
