/*
 * Validates, stores and applies the settings entered in the preferences window, and builds the
 * main menu bar and a few roast-time helpers for the JavaFX front end. savePreferences checks
 * chart ranges, the gas reset delay and channel uniqueness, re-runs setup on measurement sources
 * whose channels need it, and records their parameters. If the selected machine changed, it runs
 * an upload-and-sync task on the roasting manager's executor before updateAppModel copies the
 * pages into the preferences and closePreferences hides the window. Otherwise it does those two
 * steps at once. Menu items are enabled or disabled through bindings to the shared application
 * state.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;
import jakarta.ws.rs.WebApplicationException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
        RoastingListener, RoastingAnalyzerListener, SettingsListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    /**
     * Holds the current phase and the roast-in-progress flag, which the menu bindings observe so
     * that items enable or disable themselves as these values change.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;

    /**
     * Marked volatile so that a model assigned on one thread is visible to others reading it, such
     * as commentForMeasure.
     */
    private volatile RoastingModel roastingModel;

    /**
     * Both this field and the controller below are used without null checks, so they must be set
     * before savePreferences or closePreferences runs.
     */
    private Stage preferencesWindow;
    private PreferencesWindowController preferencesController;

    /**
     * Checks run in a fixed order, and the first failure shows an error alert and returns with
     * nothing saved. The window is closed only by the success paths, either directly or from the
     * sync task.
     */
    private void savePreferences() {
        appModel.setRestartRequired(isRestartRequired());
        final ConfigurationPreferencesPage configurationPage =
                preferencesController.getPage(ConfigurationPreferencesPage.class);
        final SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
        final ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

        final int minTemp = chartPage.getChartYAxisMin();
        final int maxTemp = chartPage.getChartYAxisMax();
        // Equal bounds are rejected as well, because the check uses >=, so a minimum of 200 and a
        // maximum of 200 fails.
        if (minTemp >= maxTemp) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                    Messages.m_("Minimum temperature has to be less than maximum temperature!"));
            return;
        }

        final int minRiseRate = chartPage.getChartRorMin();
        final int maxRiseRate = chartPage.getChartRorMax();
        if (minRiseRate >= maxRiseRate) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                    Messages.m_("Minimum rise rate has to be less than maximum rise rate!"));
            return;
        }

        // The delay is in seconds, so exactly 600 is accepted and 601 is rejected.
        if (smartPage.getResetGasThreshold() > 600) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                    Messages.m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
            return;
        }

        // Captured before any change so the outer catch can restore the machine if anything below
        // throws.
        final Machine selectedMachine = appModel.getSelectedMachine();

        try {

            // Check for duplicate channels
            final Set<Integer> hashCodes = new HashSet<>();
            final Set<String> channelOrder = new LinkedHashSet<>();
            // Channels without a source factory are skipped, and so are channels whose factory
            // reports zero channels, so only real device channels are checked for clashes.
            for (Channel channel : configurationPage.getChannels()) {
                channelOrder.add(channel.getName());

                if (channel.getSourceFactory() == null) {
                    continue;
                }
                final MeasurementSourceFactory sourceFactory =
                        RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                if (sourceFactory.getChannelCount() == 0) {
                    continue;
                }

                // Combines the channel index and the factory's hash into one int. For index 2 this
                // gives 31 * (31 * 1 + 2) + h = 1023 + h. A later channel that produces a value
                // already in the set is reported as a duplicate.
                final int prime = 31;
                int result = 1;
                result = prime * result + channel.getIndex();
                result = prime * result + channel.getSourceFactory().hashCode();
                if (hashCodes.contains(result)) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            Messages.m_("Error saving preferences"),
                            Messages.m_("{0}: Duplicate use of channel {1} of {2}!",
                                    Messages.m_(channel.getName()), channel.getIndex(),
                                    Messages.m_(channel.getSourceFactory().getSimpleName())));
                    return;
                }
                hashCodes.add(result);
            }

            // Reconnect to Roaster and fetch channel settings
            final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            for (Channel channel : configurationPage.getChannels()) {

                if (channel.getSourceFactory() == null) {
                    continue;
                }
                final MeasurementSourceFactory sourceFactory =
                        RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

                final Channel previousChannel = appModel.getChannel(channel.getName());
                // Setup runs only for channels whose configuration differs enough from the stored
                // one to need a restart, so unchanged devices are not reconnected.
                if (isRestartRequired(channel, previousChannel)) {
                    try {
                        sourceFactory.setup(configurationPage.getDeviceParameters(sourceFactory.getClass()));
                    } catch (LinkageError e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), e);
                        return;
                    } catch (UnknownHostException e) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
                        return;
                    } catch (Exception ex) {
                        JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
                        return;
                    }
                }

                // Keyed by the factory's simple class name, so several channels on one factory
                // write the same entry. The LinkedHashMap keeps the order in which factories first
                // appear.
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
                        configurationPage.getDeviceParameters(sourceFactory.getClass()));
            }

            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

            if (configurationPage.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                        Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
                return;
            }

            // A different machine id means roasts must be uploaded and data synchronised for the
            // new machine before the window can close, so this work runs as a background task.
            if (!configurationPage.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                final Machine oldMachine = appModel.getSelectedMachine();
                // The new machine is set before syncing so the sync works against it. The cancel
                // and failure paths put the old one back.
                appModel.setSelectedMachine(configurationPage.getMachine());
                final ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage()) {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        log.info("Sync done");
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
                        try {

                            get();
                            log.info("Sync done");

                        } catch (CancellationException e) {
                            log.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            appModel.setSelectedMachine(oldMachine);

                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }

                            Throwable cause = ex;
                            // Walks to the innermost cause, because the useful exception is
                            // usually wrapped by the task and the REST client.
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }

                            if (cause instanceof IOException) {
                                // Find the direct subclass of IOException to tell network errors from others
                                Class<?> clazz = cause.getClass();
                                // Climbs until a java.net class or the class directly below
                                // IOException is reached, e.g. SocketTimeoutException extends
                                // InterruptedIOException extends IOException, so the loop stops at
                                // SocketTimeoutException; a plain IOException stops immediately.
                                while (!clazz.equals(IOException.class)
                                        && !clazz.getPackage().equals(SocketTimeoutException.class.getPackage())
                                        && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }

                                // A cause whose climbed class sits in the java.net package counts
                                // as missing connectivity, while any other IOException is reported
                                // as an unreadable roast file.
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    // Alerts are posted with runLater so they are shown on the
                                    // JavaFX application thread.
                                    Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("An active internet connection is required to change the machine preferences.")));
                                } else {
                                    Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("A corrupted roast file cannot be read!")));
                                }
                                return;
                            }

                            if (cause instanceof WebApplicationException) {
                                final WebApplicationException wae = (WebApplicationException) cause;
                                // Only HTTP 403 gets its own message. Any other status falls
                                // through to the generic alert below.
                                switch (wae.getResponse().getStatus()) {
                                    case 403:
                                        Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                                Messages.m_("Access to group denied! Missing or invalid permissions.")));
                                        return;
                                    default:
                                        //do nothing: go with default message
                                }
                            }

                            Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                    Messages.m_("Unexpected error occurred! Contact support for help.")));
                        }
                    }
                };
                // Runs on the roasting manager's executor, so saving returns at once while the
                // progress task works.
                roastingManager.getExecutor().execute(syncTask);
            } else {
                updateAppModel();
                closePreferences(appModel.isRestartRequired());
            }
        } catch (Exception ex) {
            // Restores the machine that was selected on entry, undoing the change made at 185 if a
            // later step threw synchronously.
            appModel.setSelectedMachine(selectedMachine);
            log.error("Error saving preferences", ex);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
        }
    }

    /**
     * Copies the pages' values into the JSON preferences and saves them. While the phase is
     * ROASTING, only the chart axis limits are applied, so units, channels and other settings
     * cannot change during a roast.
     */
    private void updateAppModel() {
        final Preferences jsonPreferences = appModel.getPreferences();
        final ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            final UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
            // A change of temperature unit resets the sync time to 0, which forces the next
            // synchronisation to start from the beginning.
            if (!unitsPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }

            final ConfigurationPreferencesPage configurationPage =
                    preferencesController.getPage(ConfigurationPreferencesPage.class);
            // Merges the channel order from the configuration page into the app model.
            appModel.mergeChannelOrder(configurationPage.getChannelOrder());

            final GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
            final Locale locale = generalPage.getLocale();
            jsonPreferences.setLocale(locale);
            // The locale is kept both in the JSON preferences and in the separate preferences
            // store. A null locale removes the key from the store.
            if (locale != null) {
                preferences.getPreferences().put("locale", locale.toString());
            } else {
                preferences.getPreferences().remove("locale");
            }

            // The same setter is called for both the temperature and the pressure unit, so it must
            // store each unit under its own kind.
            jsonPreferences.setPreferredUnit(unitsPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitsPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitsPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitsPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitsPage.getRoastValue2Unit());

            final InterfacePreferencesPage interfacePage =
                    preferencesController.getPage(InterfacePreferencesPage.class);
            final RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
            final SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);

            // General
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setSoundAlarmOnEventsEnabled(interfacePage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());

            // Smart
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());

            // RoR
            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());

            // AI
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());

            // Chart
            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());
            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
            jsonPreferences.setNumCommentsSidebar(chartPage.getNumCommentsSidebar());

            // Configuration
            jsonPreferences.setTimeLapseEnabled(configurationPage.getTimeLapseEnabled());
            jsonPreferences.setChannels(configurationPage.getChannels());

            // Labels
            final LabelsPreferencesPage labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
            jsonPreferences.setPrintFontSize(labelsPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(labelsPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(labelsPage.getPrintLabelStyle());
            jsonPreferences.setPrintLabelMapping(labelsPage.getPrintLabelMapping());
        }

        // Axis limits are applied in every phase, including ROASTING. savePreferences has already
        // checked that each minimum is below its maximum.
        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

        try {
            log.info("Saving preferences");
            final StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);
            // Roasts are uploaded only after the preferences were stored. An IOException here is
            // logged and skips the upload, but the window still closes.
            storageService.savePreferences(appModel.getPreferences());
            syncService.uploadRoasts();
        } catch (IOException ex) {
            log.error("Error storing preferences", ex);
        }
    }

    /**
     * Must be called on the JavaFX application thread, which the assertion checks when assertions
     * are enabled.
     */
    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();

        if (restartRequired) {
            // When a restart is needed, the timeline is stopped and the user is warned before the
            // window is hidden and the application closes. Settings listeners are not notified in
            // that case.
            stopTimeline();

            JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Restart required"),
                    Messages.m_("Some of the changes will only be applied after a restart of the Roasting " +
                            "intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            // Settings listeners are told about the change only after the window is hidden.
            appModel.fireSettingsChanged();
        }
    }

    // GUI layout
    private MenuBar createMenuBar() {
        final MenuBar menuBar = new MenuBar();

        // On macOS the menus go into the system menu bar instead of the window.
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account
        final Menu menuAccount = new Menu(Messages.m_("_Account"));

        // Synchronize
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, this::syncFromMenu)
                .disableProperty().bind(state.roastInProgressProperty());

        // Preferences
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, this::showPreferences);

        // Logout
        addMenuItem(menuAccount, Messages.m_("_Logout"), this::logoutFromMenu);

        // Exit
        if (!SystemUtils.IS_OS_MAC) { // On Mac quit isn't handled here
            addMenuItem(menuAccount, Messages.m_("_Exit"), this::closeFromMenu);
        }

        menuBar.getMenus().addAll(menuAccount);

        // Links need host services to open a browser, so the menu is left out when none are
        // available.
        if (application.getHostServices() != null) {
            // Links
            final Menu menuLinks = new Menu(Messages.m_("_Links"));
            // LINK_URLS and LINK_LABELS are read with the same index, so the labels array must be
            // at least as long as the URL array. Each URL is resolved against the app model's base
            // URI.
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                final URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                // The resolved URI is a fresh final variable in each pass, so each menu item opens
                // its own link.
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> openUri(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help
        final Menu menuHelp = new Menu(Messages.m_("_Help"));

        // Keyboard shortcuts
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA,
                this::showKeyboardShortcuts);

        // Export log files
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, this::exportFromMenu);

        // Online help
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, this::openHelp);

        // Interface Tour
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));

        // What's new?
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));

        // Release notes
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), this::openReleaseNotes);

        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }

    private Optional<RoastingComment> commentForMeasure(String measure) {
        // Returns empty when the measure has no channel or the channel has no curve. Otherwise it
        // builds a comment at the current roast duration, holding the curve's value at that time
        // formatted with the comment popup's number format.
        final Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            final CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                final long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure,
                        CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        // Uses an event filter, not a handler, so key presses reach the roasting shortcuts during
        // the capturing phase, before any focused control can consume them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> handleRoastingShortcuts(event));
    }
}
