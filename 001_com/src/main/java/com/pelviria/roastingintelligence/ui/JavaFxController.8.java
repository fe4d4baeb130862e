/*
 * JavaFX controller that connects the application model, roasting manager, remote connection and
 * sync service to the roast chart and the side panels. Callbacks that may come from any thread are
 * passed to the FX thread with Platform.runLater, while data sync runs as a ProgressTask on a
 * private single-thread executor and task sync runs through futures from the sync service.
 * createChartPanel builds roastingChart, and the comment, reference and annotation methods use
 * that chart, so it must run first. Event area annotations are cached by event name in
 * eventAnnotations, and every comment update or removal clears that cache.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.NotAuthorizedException;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	/**
	 * With a single worker thread, sync tasks run one at a time and a second sync request waits in
	 * the queue until the first one ends.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(
			new RenamingThreadFactory("BlockingSync"));

	private final RoastingIntelligenceApp application;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;

	private MainPanelController mainPanelController;

	private CurveChart roastingChart;
	private ChartCanvas roastingChartCanvas;

	private MouseCoordinatesPane mouseCoordinates;

	/**
	 * Keyed by event name so that updateAnnotation can find and replace the annotation for an
	 * event. Chart creation and comment update or removal clear it, and the next updateAnnotation
	 * call then redraws from scratch.
	 */
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	private Runnable shutdownHook;

	private FlickPredictionPanel flickPredictionPanel;

	private PredictionPanel predictionPanel;

	/**
	 * Watches the future from syncTasks on the roasting manager's executor. It only overrides
	 * failure handling, which logs the exception and shows an error alert on the main stage.
	 */
	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}
		@Override
		public void failed() {
			log.error("Error updating tasks", getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		// Listeners may call this from background threads, so the alert is shown on the FX thread.
		// FATAL is the only type that also calls close(), and any type not listed falls through to
		// an information alert.
		Platform.runLater(() -> {
			switch (type) {
				case FATAL:
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
					close();
					break;
				case CRITICAL:
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"), message);
					break;
				case ERROR:
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
					break;
				case WARN:
					JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
					break;

				case SUCCESS:
					JavaFxUtil.showAlert(Alert.AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"), message);
					break;

				default:
					JavaFxUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"), message);
					break;
			}
		});
	}

	public void openOnline(Roast roast) {
		// For a roast whose lot id is 42, the path "/r/roast/42" is resolved against the
		// application URI and opened with the platform's document viewer.
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		// Assertions only run with -ea, so callers are responsible for being on the FX thread.
		assert Platform.isFxApplicationThread();
		roastingChart.addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.updateComment(comment);
		// Every cached event annotation is removed, including ones unrelated to this comment, and
		// updateAnnotation creates them again on the next call because the cache is then empty.
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();
	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.removeComment(comment, "beanTemperature");
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	private void syncData() {
		// Without a selected machine nothing is queued: the user sees an error and the machine
		// preferences open instead.
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		// call() runs on the syncExecutor thread, and the sync animation of the main panel is
		// passed to the task along with the stage.
		ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(), mainPanelController.getSyncAnimation()) {

			@Override
            protected Void call() throws Exception {
				// Local roasts are uploaded before server data is pulled. Thread.interrupted()
				// clears the flag and stops between steps when the task is cancelled. The version
				// check is only handed to syncService.execute and is not awaited.
				syncService.uploadRoastsBlocking();
				if (Thread.interrupted()){
					return null;
				}
				syncService.syncDataBlocking();
				if (Thread.interrupted()){
					return null;
				}
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
                return null;
			}

            @Override
            protected void succeeded() {
	            log.info("Sync done");
            }

			@Override
			protected void cancelled() {
				log.info("Syncing data cancelled");
			}

            @Override
            protected void failed() {
				// With info logging on, only the message is logged; the full stack trace goes to
				// the debug log only when info is off and debug is on.
				if (log.isInfoEnabled()){
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}
				// indexOfThrowable searches the whole cause chain, so a NotAuthorizedException
				// wrapped at any depth shows the password message instead of the generic error.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR,
							Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
            }
        };
		syncExecutor.execute(syncTask);
	}

	public void syncData(ActionEvent e) {
		syncData();
	}

	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		Machine selectedMachine = appModel.getSelectedMachine();
		// Without a machine, an already completed future holding an empty set is returned so
		// callers can chain on it, and the app model's tasks are not touched.
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			// The current task list is sent as an array together with the machine id.
			future = syncService.syncTasksAsync(selectedMachine.getId(), mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			// On success the tasks are stored and listeners are notified. This callback runs on
			// whichever thread completes the future, not necessarily the FX thread.
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.error("Error loading tasks", t);
				} else {
					appModel.setTasks(r);
					appModel.fireCsarTasksReceived();
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	private void syncTasksBlocking() {
		// The future is created first, and the monitor is submitted to the roasting manager's
		// executor to report any failure.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		// Data sync is queued on syncExecutor and task sync starts on its own, so the two are not
		// ordered relative to each other.
		syncData();
		syncTasks();
	}

	private void syncAll(ActionEvent e) {
		syncAll();
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2){
	}

	public void updateFinalValues(Roast roast) {
		// Only synced roasts may be updated. The remote update, the check reload, a production
		// list refresh on the FX thread and local persisting then follow in that order. An
		// IOException from persisting is rethrown unchecked after the remote update has already
		// happened.
		if (!roast.isSynced()){
			throw new IllegalArgumentException("Roast not synced");
		}
		connection.update(roast);
		syncService.loadChecks(roast);
		Platform.runLater(() -> mainPanelController.getProductionList().refresh());
		try {
			appModel.persistRoast(roast);
		} catch (IOException ex){
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void setRoastingReference(RoastingModel roastingModel, Roast roast) {
		// The panels are reset first: comments are shown only with a roast, and the reference
		// panel stays hidden until at least one summary line parses.
		mainPanelController.getCommentsPanel().setVisible(roast != null);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getReferenceContentPanel().getChildren().clear();

		if (roast != null) {
			List<TitledValueLabel> titledValueLabels = new ArrayList<>();
			for (String line : roast.toSummary()) {
				// Only the first colon splits a line. "Time: 10:30" gives title "Time" and value
				// "10:30". ":x" (index 0, no title) and "Weight:" (colon at the end, no value) are
				// logged and skipped.
				int separatorIndex = line.indexOf(':');
				if (separatorIndex <= 0) {
					log.warn(String.format("Invalid reference string: missing \':\' separator [%s].", line));
				} else if (separatorIndex == line.length() - 1) {
					log.warn(String.format("Invalid reference string: missing value [%s].", line));
				} else {
					String title = line.substring(0, separatorIndex).trim();
					String value = line.substring(1 + separatorIndex).trim();
					titledValueLabels.add(new TitledValueLabel(title, value));
				}
			}
			if (!titledValueLabels.isEmpty()) {
				mainPanelController.getReferencePanel().setVisible(true);
				// Visibility is set immediately, but the labels are added later on the FX thread,
				// after the clearing done above.
				Platform.runLater(() -> titledValueLabels.forEach(ip -> mainPanelController.getReferenceContentPanel().getChildren().add(ip)));
			}
		}

		// Without a reference roast there are no curves or comments to draw
		if (roast == null) {
			return;
		}

		CurveChart chart = roastingChart;
		// Only curves for the roasting model's channels are taken. Each curve is copied into a
		// model named "Perfect " plus the localized channel key and converted when a preferred
		// unit exists for its unit.
		Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());
		for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null) {
				model = new ConverterCurveModel(model, preferredUnit);
			}
			Channel channel = roastingModel.getChannel(entry.getKey());
			// Only active channels visible on the chart are drawn, in gray. Rate of rise is
			// derived from the converted model, then scaled and averaged over 4 points before it
			// goes on the secondary axis in light gray.
			if (chart != null && channel != null && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, Color.GRAY);
				if (channel.isRorEnabled()) {
					CurveModel rorModel = new RorCurveModel(model, roastingModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
				}
			}
		}
		if (chart != null) {
			for (RoastingComment comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					// Comments attach to the reference bean temperature curve by name. That name
					// must match the name built in the loop above and the one removeReference
					// uses.
					chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS, "Perfect "+Messages.m_("beanTemperature"));
				}
			}
		}

	}

	//--------------------------------------------------------------------------------
    // Initialize methods
    //--------------------------------------------------------------------------------

	public Node createChartPanel() {

		Font fxFont = Font.getDefault();
		// JavaFX font sizes are doubles and AWT needs an int, so a default size of 13.5 becomes
		// 13.
		java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int)Math.floor(fxFont.getSize()));
		roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		// A fresh chart has no area annotations, so stale cache entries would point at the old
		// chart.
		eventAnnotations.clear();

		// ChartViewer-Component
		ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
		roastingChartPanel.setMinSize(300, 300);

		if (JavaFxUtil.isTouchScreenDetected()) {
			// Event filters consume touch and gesture events before the viewer's own handlers see
			// them.
			roastingChartPanel.addEventFilter(TouchEvent.ANY, event -> event.consume());
			roastingChartPanel.addEventFilter(GestureEvent.ANY, event -> event.consume());
		}

		roastingChartCanvas = roastingChartPanel.getCanvas();
		ChartUtils.replaceZoomHandler(roastingChartCanvas);

		MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
		resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
		// The Ctrl+R shortcut and the context menu entry both reapply the preference axis ranges
		// through resetChartAxes.
		resetMenuItem.setOnAction(event -> resetChartAxes());
		roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);

		AnchorPane chartAnchorPane = new AnchorPane(roastingChartPanel);
		chartAnchorPane.getStyleClass().add("pane--elevated");
		AnchorPane.setTopAnchor(roastingChartPanel, 0d);
		AnchorPane.setBottomAnchor(roastingChartPanel, 0d);
		AnchorPane.setLeftAnchor(roastingChartPanel, 0d);
		AnchorPane.setRightAnchor(roastingChartPanel, 0d);

		// The flick panel is anchored to the right, top and bottom. It is repositioned when the
		// viewer is resized, when the message height changes and on GENERAL plot changes.
		if (isFlickPredictionPossible()) {
			flickPredictionPanel = new FlickPredictionPanel();
			chartAnchorPane.getChildren().add(flickPredictionPanel);
			ChangeListener<Number> chartSizeListner = (observable, oldValue, newValue) -> setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
			roastingChartPanel.heightProperty().addListener(chartSizeListner);
			roastingChartPanel.widthProperty().addListener(chartSizeListner);
			flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListner);
			roastingChart.getJFreeChart().getXYPlot().addChangeListener(pce -> {
				if (!pce.getType().equals(ChartChangeEventType.GENERAL))
					return;
				setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
			});

			AnchorPane.setRightAnchor(flickPredictionPanel, 0d);
			AnchorPane.setTopAnchor(flickPredictionPanel, 0d);
			AnchorPane.setBottomAnchor(flickPredictionPanel, 0d);
		}

		predictionPanel = new PredictionPanel();
		ButtonBar.setButtonData(predictionPanel, ButtonBar.ButtonData.LEFT);
		ButtonBar.setButtonUniformSize(predictionPanel, false);
		mouseCoordinates = new MouseCoordinatesPane(roastingChartPanel);
		ButtonBar.setButtonData(mouseCoordinates, ButtonBar.ButtonData.RIGHT);
		ButtonBar.setButtonUniformSize(mouseCoordinates, false);

		// The button order code is left, big gap, right, so the prediction panel sits at the left
		// and the mouse coordinates at the far right.
		ButtonBar chartToolbar = new ButtonBar(ButtonBar.ButtonData.LEFT.getTypeCode() + ButtonBar.ButtonData.BIG_GAP.getTypeCode() + ButtonBar.ButtonData.RIGHT.getTypeCode());
		chartToolbar.setStyle("-fx-background-insets: 0 8 0 8;");
		chartToolbar.setMinHeight(32);
		BorderPane.setMargin(chartToolbar, new Insets(8, 8, 0, 8));
		chartToolbar.getButtons().add(predictionPanel);
		chartToolbar.getButtons().add(mouseCoordinates);

		BorderPane chartContainer = new BorderPane();
		chartContainer.setTop(chartToolbar);
		chartContainer.setCenter(chartAnchorPane);

		return chartContainer;
	}

	public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel, FlickPredictionPanel flickPredictionPanel) {
		ChartRenderingInfo renderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
		// Before the first paint there is no rendering info or data area, so the position is left
		// unchanged until a later event.
		if (renderingInfo == null)
			return;
		Rectangle2D dataArea = renderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
		if (dataArea == null)
			return;
		// With a viewer 800 wide and a data area ending at x 740, the right padding is 60, which
		// lines the panel up with the plot's right edge.
		double rightOffset = roastingChartPanel.widthProperty().get() - dataArea.getMaxX();
		flickPredictionPanel.getRightPadding().minWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightOffset);
		// With top padding 0, a data area ending at y 400 and a message 40 high, the top offset is
		// 0 + 200 - 20 = 180, which centers the message vertically on the plot.
		double topOffset = roastingChartPanel.getPadding().getTop() + dataArea.getMaxY() / 2 - flickPredictionPanel.getFlickPredictionMessage().getHeight() / 2;
		flickPredictionPanel.getTopPadding().minHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().maxHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().prefHeightProperty().set(topOffset);
	}

    public void updateChart() {
        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
            // When auto-detection is enabled the time axis starts 60 seconds before zero,
            // otherwise at zero, and it ends at the preferred roast time.
            long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
            roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
            roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
            roastingChart.setValueAutoRange(true);
            roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(), appModel.getPreferences().getMaxTemp());
	 		roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(), appModel.getPreferences().getMaxRiseRate());
        }
    }

    public void resetChartAxes() {
        // Resetting reapplies the time range and both value ranges from the preferences, which
        // undoes any manual zoom.
        updateChart();
    }

	public void removeReference(Roast roast) {
		// Requires createChartPanel to have run, since the chart is used without a null check.
		CurveChart chart = roastingChart;
		// Curves are taken without a channel filter, so every name the reference could have added
		// is removed, both the primary name and the name with "RoR" appended.
		for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			String modelName = "Perfect "+Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName+"RoR");
		}
		for (RoastingComment comment : roast.getComments()) {
			chart.removeComment(comment, "Perfect "+Messages.m_("beanTemperature"));
		}
		chart.resetMarkerOffset();
	}

	private void updateAnnotation(final String event, final Long start, final Long end, final Long referenceTime, final String text, final Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			// When the bounds are unchanged the existing annotation is kept, even if the text or
			// color differ.
			if ((annotation.getX1() == start.doubleValue()) && (annotation.getX2() == end.doubleValue())) {
				return;
			}
			eventAnnotations.remove(event);
			roastingChart.removeAreaAnnotatation(annotation);
		}
		try {

			// If annotating fails, the old annotation has already been removed and no entry is
			// left for this event, so the next call creates it again.
			annotation = roastingChart.annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		} catch (Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}
}
