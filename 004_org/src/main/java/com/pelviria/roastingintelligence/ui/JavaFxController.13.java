/*
 * Holds the desktop controller's per-row rendering for the production list and its helper
 * handlers. ProductionListCell shows a Roast, a Scheduled item or nothing, and swaps in one shared
 * ProductionEditor when a synced roast is edited. That editor's dirty flag decides whether any
 * edit may open or close. ConfirmStopHandler turns the stop button into a two-click action with a
 * three-second countdown. TouchScreenDetector records the first touch, and TaskUpdateMonitor
 * reports failed task updates.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.TouchEvent;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener,
															TrackingListener, ConnectionListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private final CsarConnection connection;

	/**
	 * Volatile so that a model assigned on another thread is seen by the FX-thread handlers that
	 * read it, such as ConfirmStopHandler.
	 */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	/**
	 * A single editor instance is shared by every cell, so at most one batch can be edited at a
	 * time; its dirty state gates editing in every row.
	 */
	private final ProductionEditor productionEditor = new ProductionEditor();
	private ButtonBarWindow roastInfoWindow;
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	public class ProductionListCell extends AbstractListCell<Object> {

		private final ProductionLabel productionLabel = new ProductionLabel();

		ProductionListCell() {
			super();
			// A zero preferred width keeps the cell from requesting more width than the list gives
			// it.
			this.setPrefWidth(0.0);
			// Text wraps only while the row is selected, so the selected row can grow to show its
			// full label.
			this.productionLabel.wrapTextProperty().bind(this.selectedProperty());
		}

		/**
		 * Callback handed to the editor: the outer controller's update runs on the calling thread
		 * first, then the label, edit state, list and info window are refreshed on the FX thread.
		 */
		private void updateFinalValues(Roast roast) {
			JavaFxController.this.updateFinalValues(roast);
			Platform.runLater(() -> {
				this.productionLabel.updateRoastData(roast);
				// Goes through the guarded cancelEdit, so a still-dirty editor stays open.
				this.cancelEdit();
				mainPanelController.getProductionList().refresh();
				updateRoastInfo(roast);
			});
		}

		private void updateRoastInfo(Roast roast) {
			// Only acts when the info window is showing. If the panel shows another lot's id tag,
			// the window is sent to the back instead of being refreshed.
			if (roastInfoWindow.isShowing()) {
				if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
					showRoastInfo(roast);
				}
				else {
					Platform.runLater(roastInfoWindow::toBack);
				}
			}
		}

		@Override
		public void startEdit() {
			// While another batch has unsaved changes, the list scrolls back to that batch and
			// shows a hint instead of opening a second editor.
			if (productionEditor.isDirty()) {
				mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
				productionEditor.getUpdateLabel().setText(Messages.m_("Discard or save changes to close the batch!"));
			}
			else {
				super.startEdit();
			}
		}

		@Override
		public void cancelEdit() {
			// A no-op while the editor is dirty, so list-driven cancels cannot drop unsaved
			// changes; forceCancelEdit below skips this check for the editor's own cancel button.
			if (!productionEditor.isDirty()) {
				productionEditor.reset();
				super.cancelEdit();
			}
		}

		public void forceCancelEdit() {
			productionEditor.reset();
			super.cancelEdit();
		}

		@Override
		protected void initEditor(Object item) {
			// Only synced roasts get the editor; any other item falls back to the read-only view.
			if (item instanceof Roast roast && roast.isSynced()) {
				productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
				productionEditor.getCancelButton().setOnAction(e -> this.forceCancelEdit());

				this.setGraphic(productionEditor);
			}
			else {
				initViewer(item);
			}

		}

		@Override
		protected void initViewer(Object item) {
			// Closing a running edit here still uses the dirty guard in cancelEdit.
			if (this.isEditing()) {
				this.cancelEdit();
			}
			// Editing is off by default and turned back on only for synced roasts.
			setEditable(false);
			if (item instanceof Roast roast) {
				setEditable(roast.isSynced());
				// A missing start weight is treated as a failed load. The shown file name is built
				// from the start date as year, month, day, underscore, hour, minute, second,
				// underscore, milliseconds and ".json".
				if (roast.getStartWeight() == null) {
					setGraphic(new ProductionErrorLabel(Messages.m_("Error loading file {0}",
						String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
				}
				else {
					var check = appModel.getData().getChecks().get(roast.getLot().getId());
					// A value of -1 tells the label that no check exists for this lot.
					int goalCount = -1;
					int errorCount = -1;
					if (check != null) {
						goalCount = check.getCheckCount();
						errorCount = check.getAlerts().size();
					}
					this.productionLabel.init(roast, goalCount, errorCount, appModel);

					var editButton = new MenuItem(Messages.m_("Edit roast"));
					editButton.setGraphic(Icon.EDIT.load());
					editButton.setOnAction(e -> startEdit());
					this.productionLabel.getContextMenu().getItems().add(editButton);

					var markAsReferenceMenuItem = new MenuItem(Messages.m_("Mark as reference"));
					markAsReferenceMenuItem.setGraphic(Icon.FAVOURITE.load());
					markAsReferenceMenuItem.setOnAction(e -> {
						// Runs on the roasting manager's executor with progress shown over the
						// main stage, keeping the network call and file write off the FX thread.
						roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
							@Override
							protected Void call() throws Exception {
								var markDate = new Date();
								connection.markReference(roast.getProfile(), roast.getLot().getId());
								// The date is set before persisting so the saved roast carries the
								// reference mark.
								roast.setMarkedAsReferenceDate(markDate);
								try {
									appModel.persistRoast(roast);
								}
								catch (IOException ex) {
									// Wrapping the IOException lets the task end in failed(),
									// which logs it and shows the alert.
									throw new RuntimeException("Error persisting roast", ex);
								}
								return null;
							}

							@Override
							protected void succeeded() {
								ProductionListCell.this.updateRoastInfo(roast);
								JavaFxController.this.syncData();
							}

							@Override
							protected void failed() {
								log.error("Error marking reference", getException());
								JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
									Messages.m_("Error marking reference:") + " " + getException().getMessage());
							}
						});
					});
					this.productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

					var printButton = new MenuItem("Print roast label");
					printButton.setAccelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination());
					printButton.setGraphic(Icon.PRINT.load());
					printButton.setOnAction(e -> JavaFxController.this.printRoastsCustom(roast));
					this.productionLabel.getContextMenu().getItems().add(printButton);

					var editOnlineButton = new MenuItem(Messages.m_("Open in browser"));
					editOnlineButton.setGraphic(Icon.OPEN_OUT.load());
					editOnlineButton.setOnAction(e -> openOnline(roast));
					this.productionLabel.getContextMenu().getItems().add(editOnlineButton);

					var infoButton = new MenuItem(Messages.m_("Show roast info"));
					infoButton.setGraphic(Icon.INFO.load());
					infoButton.setOnAction(e -> showRoastInfo(roast));
					this.productionLabel.getContextMenu().getItems().add(infoButton);
					this.setGraphic(this.productionLabel);
				}
			}
			else if (item instanceof Scheduled scheduled) {
				var profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
				this.productionLabel.init(scheduled, profile, appModel);
				// The selection highlight is recomputed whenever the state's scheduled property
				// changes, comparing it against this item's id.
				this.productionLabel.selectedProperty()
					.bind(Bindings.createBooleanBinding(() -> state.getScheduled() == scheduled.getId(),
						state.scheduledProperty()));
				this.setGraphic(this.productionLabel);
			}
			else {
				// Empty or unknown items clear the label and remove the graphic.
				this.productionLabel.resetLabels();
				this.setGraphic(null);
			}
		}

	}

	/**
	 * Listens on clicks of the stop button and waits for confirmation before actually stopping the current roast
	 */
	private class ConfirmStopHandler implements EventHandler<ActionEvent> {

		private final EventHandler<ActionEvent> delegate;
		/**
		 * A null animation means no stop is pending; a non-null one means the countdown is running
		 * and the next click confirms.
		 */
		private Animation animation;
		/**
		 * Button caption saved on the first click so reset can restore it.
		 */
		private String text;
		/**
		 * End date captured on the first click, so the roast ends when stop was first pressed
		 * rather than when it was confirmed.
		 */
		private Date stopDate;

		ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
			this.delegate = delegate;
		}

		/**
		 * Does nothing when no countdown is running. Otherwise it stops the animation and restores
		 * the caption and style.
		 */
		public void reset(Button button) {
			if (animation != null) {
				this.animation.stop();
				animation = null;
				button.setText(text);
				button.setStyle(null);
			}
		}

		@Override
		public void handle(ActionEvent event) {
			var button = (Button) event.getSource();
			if (this.animation == null) {
				stopDate = roastingModel.getCurrentEndDate();

				text = button.getText();
				button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
				// The timelines run one after another: "Confirm in 3" at about 1 ms, 2 after one
				// more second, 1 after another, then reset at about 3 s. A second click must come
				// within that window.
				this.animation = new SequentialTransition(
					new Timeline(new KeyFrame(Duration.ONE, e -> button.setText(Messages.m_("Confirm in {0}", 3)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> button.setText(Messages.m_("Confirm in {0}", 2)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> button.setText(Messages.m_("Confirm in {0}", 1)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> reset(button)))
				);
				this.animation.play();
			}
			else {
				// Confirmation path: restore the button, apply the end date captured on the first
				// click, then pass the event to the real stop handler.
				reset(button);
				roastingModel.setEndDate(stopDate);
				this.delegate.handle(event);
			}
		}

	}

	// mark the application as touch screen enabled when a touch event is detected
	private class TouchScreenDetector implements EventHandler<TouchEvent> {

		/**
		 * Kept so the filter can remove itself from the same scene it was registered on.
		 */
		private final Scene scene;

		TouchScreenDetector(Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			// remove the event handler after first action
			this.scene.removeEventFilter(TouchEvent.ANY, this);
		}

	}

	/**
	 * Monitors a future that yields worker tasks; only failure handling is overridden, logging the
	 * exception and showing an error alert over the main stage.
	 */
	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			log.error("Error updating tasks", getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
				Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

}
