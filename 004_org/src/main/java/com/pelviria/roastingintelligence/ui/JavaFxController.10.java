/*
 * Connects the roasting engine, the remote data connection and the settings to the JavaFX user
 * interface, reacting to lifecycle callbacks (start, force, stop, abort) and to incoming
 * schedules, workers, tasks and uploads. Callbacks that touch controls either assert they run on
 * the FX application thread or defer their work through Platform.runLater. Shared state is the
 * volatile roasting model, the application state's phase and progress flags, and a single stop
 * timer that is re-armed with the remaining allowed time whenever a roast is forced or settings
 * change, and cancelled when a roast stops or aborts. A separate path packs configuration, logs,
 * crash dumps and recent sent roasts into a zip archive, used both for a user export and for a
 * support ticket upload.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * One instance is the target of all these listener interfaces, so events from measurement,
 * analysis, tracking, auto start, settings and the connection all end up updating the same state
 * and main panel.
 */
public class JavaFxController
    implements
        ApplicationController,
        MeasurementListener,
        CsarDataListener,
        RoastingListener,
        RoastingAnalyzerListener,
        SettingsListener,
        AutoStartListener,
        TrackingListener,
        ConnectionListener
{
    private final Log log = LogFactory.getLog( JavaFxController.class );
    /**
     * A copy-on-write set can be iterated by roastingStarted while other threads add to it; the
     * futures are cancelled with cancel(false), so a task that is already running is allowed to
     * finish.
     */
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final AlarmController alarmController = new AlarmController();

    /**
     * Volatile so a model written on one thread is seen by callbacks arriving on another, such as
     * the null check in autoStop.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;

    /**
     * One-shot timer that calls onRoastDurationExceeded when the allowed roasting time runs out;
     * startStopRoastingTimer stops any previous one first, so at most one is live.
     */
    private Timeline stopRoastingTimer;

    /**
     * Recomputed from the active bean and exhaust temperature channels each time settings change.
     */
    private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();


    /**
     * Draws up to three phase bands, each keyed by the event that ends it and carrying the
     * reference curve's length for that phase. Example: colorChange 300000, firstCrack 540000 and
     * duration 660000 give drying 0 to 300000, maillard 300000 to 540000 and development 540000 to
     * 660000, all in the units of getDuration.
     */
    public void updateModulationStages()
    {
        Long colorChangeTime = roastingModel.getEventTime( "colorChange" );
        Long firstCrackTime = roastingModel.getEventTime( "firstCrack" );

        // With no reference curve the empty map makes every phase lookup below return null, so the
        // bands are drawn without a reference length.
        Map<String, Long> modulationPhases = Collections.emptyMap();
        if( roastingModel.getCurrentReference() != null )
        {
            modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
        }

        // Before either event is marked, a single drying band grows up to the current duration;
        // returning here keeps the maillard and development bands from being drawn.
        if( colorChangeTime == null && firstCrackTime == null )
        {
            Long referenceTime = modulationPhases.get( "drying" );

            updateAnnotation( "colorChange", 0L, roastingModel.getDuration(), referenceTime, Messages.m_( "Drying" ), Defaults.COLOR_DRYING );
            return;
        }

        // DRYING
        if( colorChangeTime != null )
        {
            Long referenceTime = modulationPhases.get( "drying" );

            updateAnnotation( "colorChange", 0L, colorChangeTime, referenceTime, Messages.m_( "Drying" ), Defaults.COLOR_DRYING );
        }
        else
        {
            // When first crack is marked without a colour change, drying stretches to first crack
            // and no maillard band is drawn, because maillard below requires a colour change.
            if( firstCrackTime != null )
            {
                Long referenceTime = modulationPhases.get( "drying" );

                updateAnnotation( "colorChange", 0L, firstCrackTime, referenceTime, Messages.m_( "Drying" ), Defaults.COLOR_DRYING );
            }
        }

        // MAILLARD
        if( colorChangeTime != null )
        {
            if( firstCrackTime != null )
            {
                Long referenceTime = modulationPhases.get( "maillard" );

                updateAnnotation( "firstCrack", colorChangeTime, firstCrackTime, referenceTime, Messages.m_( "Maillard" ), Defaults.COLOR_MAILLARD );
            }
            else
            {
                // Maillard is still open, so its band ends at the current duration and grows as
                // the roast continues.
                Long referenceTime = modulationPhases.get( "maillard" );

                updateAnnotation(
                    "firstCrack",
                    colorChangeTime,
                    roastingModel.getDuration(),
                    referenceTime,
                    Messages.m_( "Maillard" ),
                    Defaults.COLOR_MAILLARD
                );
            }
        }

        // DEVELOPMENT
        if( firstCrackTime != null )
        {
            // Development runs from first crack to the current duration, whether or not a colour
            // change was marked.
            Long referenceTime = modulationPhases.get( "development" );

            updateAnnotation( "end", firstCrackTime, roastingModel.getDuration(), referenceTime, Messages.m_( "Development" ), Defaults.COLOR_DEVELOPMENT );
        }
    }

    /**
     * Collects the files into an ordered map from source file to zip entry, then streams each one
     * into the archive at zipFile, overwriting it.
     */
    public void packFiles( File zipFile ) throws IOException
    {
        /*
         * add fixed files
         */
        String[] fileNames = { "logging.properties", "machine.json", "preferences.json", "cache", "log", "outbox" };
        // Keyed by File, so adding the same file twice keeps a single entry in its first position;
        // the insertion order is the order of the archive.
        Map<File, ZipEntry> files = new LinkedHashMap<>();

        for( String fileName : fileNames )
        {
            File file = new File( appModel.getDataDirectory(), fileName );

            if( !file.exists() )
            {
                log.warn( file.getAbsolutePath() + " not found" );
            }
            else if( file.isDirectory() )
            {
                // Directories are read one level deep: only regular files are taken, stored as
                // "dirname/childname", and subdirectories are skipped.
                for( File child : file.listFiles() )
                {
                    if( child.isFile() )
                    {
                        files.put( child, new ZipEntry( file.getName() + "/" + child.getName() ) );
                    }
                }
            }
            else
            {
                files.put( file, new ZipEntry( file.getName() ) );
            }
        }

        /*
         * add crash report files
         */
        List<File> logDirectories = new ArrayList<>();

        // JVM crash dumps (hs_err_pid*) and replay files (replay_pid*) are searched in the working
        // directory and, when the property is set and not blank, in the temp directory.
        logDirectories.add( new File( "." ) );
        if( System.getProperty( "java.io.tmpdir" ) != null && !StringUtils.isBlank( System.getProperty( "java.io.tmpdir" ) ) )
        {
            logDirectories.add( new File( System.getProperty( "java.io.tmpdir" ) ) );
        }

        for( File logDirectory : logDirectories )
        {
            File[] crashFiles = logDirectory.listFiles( f -> f.getName().startsWith( "hs_err_pid" ) || f.getName().startsWith( "replay_pid" ) );

            // listFiles returns null when the path is not a readable directory; that location is
            // logged and skipped instead of failing the whole archive.
            if( crashFiles == null )
            {
                log.warn( "Could not resolve working directory " + logDirectory.getAbsolutePath() );
                continue;
            }

            for( File file : crashFiles )
            {
                files.put( file, new ZipEntry( file.getName() ) );
            }
        }

        /*
         * add the most recent sent files
         */
        File sentDirectory = new File( appModel.getDataDirectory(), "sent" );

        if( sentDirectory.exists() && sentDirectory.isDirectory() )
        {
            File[] sentFiles = sentDirectory.listFiles( RoastFilters.FILE_FILTER );
            // Files are ordered by the reverse of FileComparator's order, and the loop below takes
            // at most the first five of them.
            Arrays.sort( sentFiles, Collections.reverseOrder( new FileComparator() ) );

            for( int i = 0; i < sentFiles.length && i < 5; i++ )
            {
                files.put( sentFiles[i], new ZipEntry( "sent/" + sentFiles[i].getName() ) );
            }
        }

        /*
         * write zip file
         */
        byte[] buffer = new byte[1024];
        int n;
        FileInputStream inStream = null;
        ZipOutputStream zipStream = null;

        try
        {
            zipStream = new ZipOutputStream( new FileOutputStream( zipFile ) );

            for( Map.Entry<File, ZipEntry> entry : files.entrySet() )
            {
                File file = entry.getKey();

                // Don't zip lock files
                if( file.getName().endsWith( ".lck" ) )
                {
                    continue;
                }

                // putNextEntry throws ZipException for an entry name already written, for example
                // an hs_err_pid file with the same name in both the working and the temp
                // directory, which map to different File keys but the same entry name; the
                // duplicate is logged and skipped.
                try
                {
                    zipStream.putNextEntry( entry.getValue() );
                }
                catch( java.util.zip.ZipException ex )
                {
                    log.error( "Error adding file to archive", ex );
                    continue;
                }

                // The stream is reassigned for each file and closed at the end of each pass, so
                // the finally block only has an open stream to close when a copy was interrupted
                // by an exception.
                inStream = new FileInputStream( file );
                while( ( n = inStream.read( buffer ) ) > 0 )
                {
                    zipStream.write( buffer, 0, n );
                }

                inStream.close();
                zipStream.closeEntry();
            }
        }
        finally
        {
            // closeQuietly accepts null, which covers failures before either stream was opened.
            IOUtils.closeQuietly( inStream );
            IOUtils.closeQuietly( zipStream );
        }
    }

    /**
     * Asks for a target file in the user's home directory; a cancelled dialog returns null and
     * nothing is written. Any failure is logged and reported to the user as a critical message.
     */
    public void exportFiles()
    {
        try
        {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory( FileUtils.getUserDirectory() );
            fileChooser.setInitialFileName( "ri.log.zip" );
            fileChooser.setSelectedExtensionFilter( new FileChooser.ExtensionFilter( Messages.m_( "ZIP files (.zip)" ), "zip" ) );

            File zipFile = fileChooser.showSaveDialog( application.getStage() );

            if( zipFile != null )
            {
                packFiles( zipFile );
            }
        }
        catch( Exception ex )
        {
            log.error( "Error zipping files", ex );
            publishMessage( MessageListener.MessageType.CRITICAL, Messages.m_( "Error packing files" ) );
        }
    }

    /**
     * Packs the diagnostics into a temp file and uploads it with the ticket. Only a non-null
     * ticket URL counts as success; a null URL or any exception falls through to the critical
     * failure message at the end.
     */
    public void createSupportTicket( String subject, String description )
    {
        try
        {
            File tempZipFile = File.createTempFile( "ri.log.", ".zip" );

            packFiles( tempZipFile );
            URL ticketUrl = connection.createSupportTicket( subject, description, tempZipFile );

            if( ticketUrl != null )
            {
                log.info( String.format( "Support ticket created: %s", ticketUrl ) );

                String ticketId = "?";

                // The ticket number is the trailing run of digits after the last slash, so a URL
                // ending in "/tickets/4711" yields "4711"; if the URL does not end that way, the
                // message shows "?".
                Matcher matcher = Pattern.compile( ".+/(\\d+)" ).matcher( ticketUrl.toString() );
                if( matcher.matches() )
                {
                    ticketId = matcher.group( 1 );
                }

                publishMessage(
                    MessageListener.MessageType.INFO,
                    Messages.m_(
                        "A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.",
                        ticketId, appModel.getUserName() )
                );

                mainPanelController.getSupportSlidingPanel().reset();
                // Returning here skips the failure message below.
                return;
            }
        }
        catch( Exception ex )
        {
            log.error( "Error creating support ticket", ex );
        }

        publishMessage(
            MessageListener.MessageType.CRITICAL,
            Messages.m_( "The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com." )
        );
    }

    @Override
    public void settingsChanged( AppModel appModel )
    {
        // Set on the calling thread, before the UI updates queued below run.
        machineConfigurationSupportsTracking.set( machineConfigurationSupportsTracking() );

        Platform.runLater( () -> {

            if( !state.getRoastInProgress() )
            {
            }

            state.setReplayEnabled( appModel.getPreferences().isReplayEnabled() );
            state.setTrackingEnabled( appModel.getPreferences().isTrackingEnabled() );

            if( Objects.nonNull( roastingModel ) )
            {
                // Re-arms the stop timer with the remaining allowed time, e.g. a maximum of 900000
                // ms and a duration of 300000 ms leave 600000 ms.
                startStopRoastingTimer( appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue() );
            }

            updateRoastChart();

            AlarmService alarmService = alarmController.getAlarmService();
            Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
            AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();

            // The alarms preference both hides the sidebar button and suspends the alarm service,
            // so disabling it silences alarms as well as hiding their controls.
            boolean alarmsEnabled = appModel.getPreferences().isSoundAlarmOnEventsEnabled();
            alarmsSidebarButton.setVisible( alarmsEnabled );
            if( alarmsEnabled )
            {
                alarmService.resume();
            }
            else
            {
                alarmService.suspend();
            }

            alarmController.setToastNotificationEnabled( appModel.getPreferences().isAlarmsToastNotificationEnabled() );
            // The toast action opens the alarms log with manage mode off; the button is fired only
            // when the panel is hidden, so a visible panel is not toggled closed.
            alarmController.setToastNotificationAction(
                new ActionBuilder( Messages.m_( "Show alerts log" ), event -> {

                    alarmsSlidingPanel.setManageSelected( false );

                    if( !alarmsSlidingPanel.isVisible() )
                    {
                        alarmsSidebarButton.fire();
                    }
                } ).build()
            );

            // Unbinding first keeps exactly one binding after repeated settings changes; toasts
            // are suspended while the alarms panel is visible, since the property follows its
            // visible property.
            alarmController.toastNotificationSuspendedProperty().unbind();
            alarmController.toastNotificationSuspendedProperty().bind( alarmsSlidingPanel.visibleProperty() );

            // The border handler for alarms is attached to the between-batch chart only when a
            // between-batch model exists and the protocol is enabled.
            if( appModel.getBetweenBatchModel() != null && appModel.getPreferences().isBetweenBatchProtocolEnabled() )
            {
                AlarmsUtil.addAlarmsBorderHandler( mainPanelController.getBetweenBatchPanel().getChartWrapper().getChartViewer(), alarmController );
            }
        } );
    }

    @Override
    public void tasksReceived( Collection<WorkerTask> tasks )
    {
        // The count is logged on the calling thread; the panel is filled later on the FX thread.
        log.info( MessageFormat.format( "{0} tasks received", tasks.size() ) );

        Platform.runLater( () -> mainPanelController.populateTasksPanel( tasks ) );
    }

    @Override
    public void dataReceived( Data data )
    {
        Platform.runLater( () -> {

            // When no roasting person is selected in the model, the worker list falls back to the
            // current-user entry.
            mainPanelController.getPreparationPanel().getUserPanel()
                .populateWorkerSelection( data.getWorkers(), appModel.getSelectedRoastingPerson() != null
                    ? appModel.getSelectedRoastingPerson() : UserPanel.CURRENT_USER_SELECTION );

            // The current schedule is looked up before the production panel is repopulated, so the
            // selection can be restored afterwards.
            Long lastScheduleId = appModel.getCurrentScheduleId();
            Scheduled lastSchedule = (Scheduled) appModel.getScheduledRoasts().get( lastScheduleId );

            boolean scheduledSelected = false;
            // A selected schedule is cleared before repopulating and reselected afterwards from
            // lastSchedule, so the list never keeps a stale item selected.
            if( mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled )
            {
                scheduledSelected = true;
                mainPanelController.getProductionList().getSelectionModel().clearSelection();
            }

            mainPanelController.populateProductionPanel( appModel.getScheduledRoasts().values(), state );
            // Lots and profiles are reset only while no roast is running; the selected lot ids are
            // kept by position, nulls included, so [lot 12, empty] becomes [12, null] and is
            // passed to resetLots to restore the same choices.
            if( !state.getRoastInProgress() )
            {
                int i = 0;
                Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
                for( Lot lot : mainPanelController.getPreparationPanel().getSelectedLots() )
                {
                    lotIds[i++] = lot != null ? lot.getId() : null;
                }

                resetProfiles();
                mainPanelController.getPreparationPanel().resetLots( appModel, lotIds );
            }

            if( lastSchedule != null )
            {
                if( scheduledSelected )
                {
                    mainPanelController.getProductionList().getSelectionModel().select( lastSchedule );
                }

                // The schedule is applied to the form even when it was not selected in the list.
                selectSchedule( lastSchedule );
            }
            else if( lastScheduleId != null )
            {
                /*
                 * Selected schedule (lastSchedule) is not within the dataset anymore, so we reset /
                 * empty the fields.
                 */
                resetSchedule();

                if( !state.getRoastInProgress() )
                {
                    mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
                }
            }
            mainPanelController.getProductionList().refresh();
        } );
    }

    @Override
    public void roastsUploaded( int count )
    {
        Platform.runLater( () -> {
            // A negative count marks a failed sync; zero or more marks success.
            mainPanelController.getProductionPanel().setSyncSuccessful( count >= 0 );
            mainPanelController.populateProductionPanel( appModel.getRecentRoasts() );
        } );

        // Runs on the calling thread right after the UI update is queued, not after it has run.
        syncTasks();
    }

    /**
     * The delay is in milliseconds, as taken by the Duration constructor.
     */
    private void startStopRoastingTimer( int delay )
    {
        stopStopRoastingTimer();
        stopRoastingTimer = new Timeline(
            new KeyFrame(
                new Duration( delay ),
                event -> onRoastDurationExceeded( (ActionEvent) event ),
                new KeyValue[] {}
            )
        );
        stopRoastingTimer.play();
    }

    private void stopStopRoastingTimer()
    {
        if( stopRoastingTimer != null )
        {
            stopRoastingTimer.stop();
            stopRoastingTimer = null;
        }
    }

    @Override
    public void roastingStarted( RoastingModel roastingModel )
    {
        /*
         * Set a time frame for automatic stopping of roasting.
         */
        startStopRoastingTimer(
            appModel.getPreferences().getMaxRoastingTime() + ( AppModel.AutoStartMode.AUTO_DETECTION.equals( appModel.getAutoStartMode() ) ? 60000 : 0 )
        );

        // Pending control tasks are cancelled without interrupting running ones, and the set is
        // emptied so later cancellations do not see them again.
        controlFutures.stream().forEach( f -> f.cancel( false ) );
        controlFutures.clear();
    }

    @Override
    public void roastingForced( RoastingModel roastingModel )
    {
        assert Platform.isFxApplicationThread();

        /*
         * adjust stopping timer by the duration already elapsed
         */
        startStopRoastingTimer( appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue() );

        // The primary button becomes the stop action, with icon, label, handler and the
        // Shift+Enter tooltip changed together.
        mainPanelController.getPrimaryButton().setGraphic( Icon.STOP.load() );
        mainPanelController.getPrimaryButton().setText( Messages.m_( "Stop" ) );
        mainPanelController.getPrimaryButton().setOnAction( createStopHandler() );
        mainPanelController.getPrimaryButton().setTooltip( new Tooltip( Messages.m_( "Stop" ), KeyboardShortcut.SHIFT_ENTER ) );

        roastChartWrapper.getChart().setStartMarker( roastingModel.getStartOffset() );

        state.setPhase( JavaFxApplicationState.Phase.ROASTING );

        // Called after the phase is set to ROASTING.
        finishBetweenBatchModel();
    }

    @Override
    public void roastingAborted( RoastingModel roastingModel )
    {
        stopStopRoastingTimer();
    }

    @Override
    public void roastingStopped( RoastingModel roastingModel )
    {
        assert Platform.isFxApplicationThread();

        stopStopRoastingTimer();

        roastChartWrapper.getChart().setEndMarker( roastingModel.getDuration() );

        state.setPhase( JavaFxApplicationState.Phase.STOPPED );

        // The between-batch view needs at least 240 s after the end: a 720000 ms roast gives 720 +
        // 240 = 960 s, and the axis is only widened, never narrowed.
        if( appModel.getPreferences().isBetweenBatchProtocolEnabled() )
        {
            long minBetweenBatchUpperBound = ( roastingModel.getDuration() / 1000 + 240 );

            if( roastChartWrapper.getChart().getTimeRangeUpperBound() < minBetweenBatchUpperBound )
            {
                roastChartWrapper.getChart().setTimeRangeUpperBound( minBetweenBatchUpperBound );
            }

            // The annotation spans 15 minutes (900000 ms) after the end of the roast, in the same
            // millisecond units as the duration.
            roastChartWrapper.getChart().setBetweenBatchAnnotation( roastingModel.getDuration(), roastingModel.getDuration() + 15 * 60000 );
        }

        // Bean, first crack and flick predictions are all switched off once the roast has stopped.
        PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
        predictionPanel.beanPredictionOnProperty().set( false );
        predictionPanel.firstCrackPredictionOnProperty().set( false );
        predictionPanel.flickPredictionOnProperty().set( false );
    }

    @Override
    public void roastingFinalized( RoastingModel roastingModel )
    {}

    @Override
    public void startDetected( RoastingModel model, Date startDate )
    {
        // A detected start is handed to the roasting manager, which forces the roast with the
        // detected start date.
        roastingManager.forceStart( model, startDate );
    }

    @Override
    public void truningPointDetected( RoastingModel model, Date turningPointDate )
    {
        // The model is updated on the calling thread; the offset from the roast start is computed
        // there too, so the lambda only captures a plain number.
        model.setTurningPoint( turningPointDate );

        long time = turningPointDate.getTime() - model.getStartDate().getTime();

        Platform.runLater( () -> {
            roastChartWrapper.getChart().addTimeMarker( time, Messages.m_( "Turning point" ) );
        } );
    }

    @Override
    public void endDetected( RoastingModel model, Date endDate )
    {
        Platform.runLater( () -> {

            // The user confirms before anything happens; only YES sets the detected end date and
            // stops the roast, while NO or closing the dialog leaves the roast running.
            Alert alert = JavaFxUtil.createAlert(
                Alert.AlertType.WARNING,
                Messages.m_( "Curve analyzer" ),
                Messages.m_( "End of roast detected! Do you want to stop roasting?" ),
                "button--warning",
                ButtonType.YES,
                ButtonType.NO
            );

            alert.resultProperty().addListener( e -> {
                if( ButtonType.YES.equals( alert.getResult() ) )
                {
                    model.setEndDate( endDate );
                    stopRoasting();
                }
            } );

            // show() does not block, so the callback returns at once and the decision is handled
            // by the result listener.
            JavaFxUtil.center( application.getStage(), alert ).show();
        } );
    }

    @Override
    public void autoStart()
    {
        // Auto start is ignored until the main panel reports it is ready, and the detection is
        // logged only after that check passes.
        if( !mainPanelController.getAutoStartReady() )
        {
            return;
        }

        log.info( "Roast Auto Start detected" );

        // A second start signal during a roast is ignored.
        if( state.getRoastInProgress() )
        {
            return;
        }

        Platform.runLater( () -> {
            startRoasting();
        } );
    }

    @Override
    public void autoStop()
    {
        if( !mainPanelController.getAutoStartReady() )
        {
            return;
        }

        log.info( "Roast Auto End detected" );

        // Stopping needs a model and the ROASTING phase, so a stop signal during preparation or
        // after stopping does nothing.
        if( roastingModel != null && JavaFxApplicationState.Phase.ROASTING.equals( state.getPhase() ) )
        {
            Platform.runLater( () -> {
                stopRoasting();
            } );

            return;
        }
    }

    boolean machineConfigurationSupportsTracking()
    {
        // Tracking needs both the bean and the exhaust temperature channels to be active.
        return appModel.isChannelActive( "beanTemperature" ) && appModel.isChannelActive( "exhaustTemperature" );
    }

    public void showConnectionLostNotification()
    {
        ToastNotification
            .create()
            .title( "Internet connection lost" )
            .text( "Some services are limited or disabled as our servers could not be reached." )
            .position( Pos.TOP_RIGHT )
            .showWarning();
    }

    public void showConnectionRecoveredNotification()
    {
        ToastNotification
            .create()
            .title( "Internet connection recovered" )
            .text( "Any services limited or disabled due to connection issues are now restored." )
            .position( Pos.TOP_RIGHT )
            .showSuccess();
    }

    private Popup trackingProfileInvalidPopOver;

    public void showProfileWithoutReferenceNotification()
    {
        // Holds the popup from the most recent warning; each call replaces the previous reference.
        this.trackingProfileInvalidPopOver = ToastNotification
            .create()
            .title( "Profile without reference curve" )
            .text( "The Tracking Assist is now disabled and the roast will continue in manual mode because the selected profile has no reference curve." )
            .position( Pos.TOP_RIGHT )
            .showWarning();
    }
}
