/*
 * Keeps a JavaFX-side mirror of the alarm service's alarms and a list of triggered alarms, and
 * wires both into the alarms sidebar. initializeAlarmSystem loads alarms from local storage or
 * else the server, converts measure-based targets to the user's units, imports them with dirty
 * notifications off, and then registers this object so later service changes arrive through
 * alarmsChanged and alarmTriggered. Each trigger is wrapped in a TriggeredAlarmHolder, which
 * shares the unacknowledged count, the visual-alarm flag and the visual counter with this class.
 * Edits made in the sidebar go to the service, whose change events then update the mirror on the
 * FX thread.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent;
import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.AlarmServiceImpl;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.list.EmptyStateList;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.util.Duration;

import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmController implements AlarmsChangeListener, TriggeredAlarmListener {

	public static final String CREATED_ALARM_PROPERTY = "created-alarm";

	/**
	 * Footer patterns filled by Messages.m_: the log pattern takes the triggered count, the manage
	 * pattern takes the enabled count and then the total count.
	 */
	private static final String LOG_MESSAGE_FORMAT = "{0,number,#0} triggered alerts";
	private static final String MANAGE_MESSAGE_FORMAT = "{0,number,#0} of {1,number,#0} active alerts";
	/**
	 * Used both as the toast's hide-after time and as the length of each holder's progress
	 * timeline, so the bar drains while the toast is shown.
	 */
	private static final Duration VISUAL_NOTIFICATION_DURATION = Duration.millis(10000);
	private static final Logger LOGGER = LoggerFactory.getLogger(AlarmController.class);

	/**
	 * Mirror of the service's alarms, which can also briefly hold an alarm added by the add button
	 * that the service does not yet contain.
	 */
	private final ObservableList<Alarm> alarms = FXCollections.observableArrayList();
	private final ObservableList<TriggeredAlarmHolder> triggeredAlarms = FXCollections.observableArrayList();
	/**
	 * Raised by one for each holder created and lowered on each dismissal or on clearing an
	 * undismissed holder; clearing all holders sets it back to zero.
	 */
	private final IntegerProperty unacknowledgedTriggeredAlarms = new SimpleIntegerProperty(0);
	private final BooleanProperty visualAlarmEngaged = new SimpleBooleanProperty(false);
	/**
	 * Number of holders whose visual-feedback timeline has not yet finished; visualAlarmEngaged is
	 * turned off when it falls back to zero.
	 */
	private final AtomicInteger visualTriggeringAlarmsCount = new AtomicInteger(0);
	private final BooleanProperty toastNotificationSuspended = new SimpleBooleanProperty(false);
	private final AlarmService alarmService = new AlarmServiceImpl();
	private final AtomicReference<Action> toastNotificationAction = new AtomicReference<>();
	private final AtomicBoolean toastNotificationEnabled = new AtomicBoolean(true);

	/**
	 * Returns a new list in the same order and leaves the input unchanged; only measure-based
	 * alarms whose saved unit differs from the preferred unit are rebuilt with a converted target,
	 * and every other alarm is passed through as the same instance.
	 */
	private static List<Alarm> convertAlarmsUnit(List<Alarm> alarms, Preferences preferences) {
		List<Alarm> convertedAlarms = new ArrayList<>(alarms.size());
		for (Alarm alarm : alarms) {
			if (alarm.getType() == AlarmType.MEASURE_BASED) {
				Unit savedUnit = alarm.getTargetMeasure().getUnit();
				Unit userUnit = preferences.getUnit(savedUnit);
				if (userUnit != savedUnit) {
					convertedAlarms.add(Alarm.builder(alarm, true)
							.withTargetMeasure(alarm.getTargetMeasure().toUnit(userUnit))
							.build());
				} else {
					convertedAlarms.add(alarm);
				}
			} else {
				convertedAlarms.add(alarm);
			}

		}
		return convertedAlarms;
	}

	/**
	 * Returns null when the fetch throws, when the server returns no JSON, or when parsing fails,
	 * so the caller treats every failure as having nothing on the server.
	 */
	private static List<Alarm> loadAlarmsFromServer(CsarConnection connection) {
		List<Alarm> alarms = null;
		String json = null;

		try {
			json = connection.loadAlarmPreferences();
		} catch (Exception ex) {
			LOGGER.error("Error loading alarms from server", ex);
		}

		if (json != null) {
			JsonReader jsonReader = new JsonReader();
			try {
				alarms = jsonReader.readAlarms(new StringReader(json));
				LOGGER.info("Alarms loaded from server");
			} catch (Exception ex) {
				LOGGER.error("Error reading alarms from server", ex);
			}
		} else {
			LOGGER.info("No alarms found on server");
		}

		return alarms;
	}

	@Override
	public void alarmsChanged(AlarmsChangeEvent event) {
		// Deferred to the FX thread so the observable mirror, and any list views bound to it,
		// change only there.
		Platform.runLater(() -> {
			List<Alarm> changedAlarms = event.getChangedAlarms();
			List<Integer> changedAlarmsIndexes = event.getChangedAlarmsIndexes();

			switch (event.getChangeType()) {
				case ADD -> {
					// Alarm i goes to index i of the index list, applied in list order, so each
					// later index refers to the list after the earlier inserts.
					for (int i = 0; i < changedAlarms.size(); i++) {
						alarms.add(changedAlarmsIndexes.get(i), changedAlarms.get(i));
					}
				}
				case REMOVE -> {
					// Runs backwards so that, with ascending indexes, removing a later row does
					// not shift an earlier one; for indexes [1, 3], row 3 goes first and then row
					// 1. intValue() selects remove(int) and not remove(Object).
					for (int i = changedAlarms.size() - 1; i >= 0; i--) {
						alarms.remove(changedAlarmsIndexes.get(i).intValue());
					}
				}
				case CLEAR -> {
					alarms.clear();
				}
				// Thrown inside the deferred task, so it surfaces on the FX thread and not to the
				// caller that fired the event.
				default -> {
					throw new IllegalStateException("Unknown AlarmsChangeEvent.ChangeType: " + event.getChangeType());
				}
			}
		});
	}

	@Override
	public void alarmTriggered(TriggeredAlarmEvent triggeredAlarmEvent) {
		// The holder's constructor raises the unacknowledged count and, for visual-feedback
		// alarms, starts the progress timeline.
		TriggeredAlarmHolder holder = new TriggeredAlarmHolder(triggeredAlarmEvent);
		triggeredAlarms.add(holder);

		// A toast is published only while toasts are enabled and not suspended; its close action
		// stops the holder's visual feedback early.
		if (toastNotificationEnabled.get() && !isToastNotificationSuspended()) {
			RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(
					Notification.builder(NotificationType.INFO)
							.withTitle(Messages.m_("Alert \"{0}\" triggered", triggeredAlarmEvent.getAlarm().toString()))
							.withProperty("action", toastNotificationAction.get())
							.withProperty("action-close", new ActionBuilder(event -> holder.clearVisualFeedback()).build())
							.withProperty("hide-after", VISUAL_NOTIFICATION_DURATION)
							.withProperty("position", Pos.TOP_RIGHT)
							.build(),
					"alarm");
		}
	}

	/**
	 * Must run before the service's alarms are shown: it loads or creates alarms, copies them into
	 * the mirror and only then subscribes to changes.
	 */
	public void initializeAlarmSystem(Preferences preferences, SyncService syncService, CsarConnection connection) {
		StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);

		// every time the alarms are changed write them to file
		alarmService.addPropertyChangeListener("dirty", e -> {
			boolean saveNeeded = (boolean) e.getNewValue();
			if (saveNeeded) {
				try {
					storageService.saveAlarms(alarmService.exportTo());
				} catch (IOException ioex) {
					LOGGER.error("Unable to write alarms file", ioex);
					WindowUtil.showAlert(Alert.AlertType.ERROR, null, Messages.m_("Error saving alarms"), Messages.m_("The alarms file could not be written."));
				}
				syncService.uploadAlarms();
			}
		});

		syncService.uploadAlarms();

		// Notifications are off during the import so that loading alarms does not itself trigger a
		// save and an upload.
		alarmService.setDirtyNotificationEnabled(false);
		boolean createDefaultAlarms = false;
		List<Alarm> alarms;
		List<Alarm> alarmsOnServer;
		List<Alarm> convertedAlarms;

		// Local storage comes first; only a null result leads to the server. Defaults are created
		// only when both sources give null and sound alarms are enabled; an empty local list is
		// not null, so it never leads to the server.
		if ((alarms = storageService.loadAlarms()) == null) {
			alarmsOnServer = loadAlarmsFromServer(connection);
			if (alarmsOnServer == null) {
				createDefaultAlarms = preferences.isSoundAlarmOnEventsEnabled();
				alarms = List.of();
			} else {
				alarms = alarmsOnServer;
			}
		}

		// An empty list skips both unit conversion and import.
		if (!alarms.isEmpty()) {
			convertedAlarms = convertAlarmsUnit(alarms, preferences);
			alarmService.importFrom(convertedAlarms);
		}

		alarmService.setDirtyNotificationEnabled(true, alarms.isEmpty());

		// No alarms stored locally or on the server -> create default alarms
		if (createDefaultAlarms) {
			LOGGER.info("Creating default alarms");
			alarmService.createDefaultAlarms();
		}

		// Held on the service's lock so that, if the service changes alarms under the same lock,
		// no change can fall between the snapshot copy and the listener registration.
		synchronized (alarmService) {
			synchronizeAlarms();
			alarmService.addAlarmsChangeListener(this);
			alarmService.addTriggeredAlarmListener(this);
		}

		// The service is resumed only while sound alarms on events are enabled.
		if (preferences.isSoundAlarmOnEventsEnabled()) {
			alarmService.resume();
		}
	}

	public void initSidebar(AlarmsSidebar alarmsSidebar) {
		// set up alarms
		alarmsSidebar.setAlarmViewItems(alarms);
		ListView<Alarm> alarmsView = alarmsSidebar.getAlarmView();
		alarmsView.scrollTo(0);
		// A committed alarm the service already has replaces its old version. An alarm that exists
		// only here is taken out of the mirror and added to the service as enabled, and the
		// service's ADD event then puts it back through alarmsChanged.
		alarmsView.setOnEditCommit(event -> {
			alarmsView.getProperties().remove(CREATED_ALARM_PROPERTY);
			int selectedIndex = alarmsView.getSelectionModel().getSelectedIndex();
			Alarm editedAlarm = event.getNewValue();
			if (alarmService.containsAlarm(editedAlarm)) {
				alarmService.replaceAlarms(editedAlarm);
			} else {
				// alarms added only locally must be refreshed in master list
				alarms.remove(selectedIndex);
				alarmService.addAlarms(Alarm.builder(editedAlarm, true).withEnabled(true).build());
			}
			// Reselection is deferred until after the list has been updated.
			Platform.runLater(() -> alarmsView.getSelectionModel().select(selectedIndex));
		});
		alarmsView.setOnEditCancel(event -> {
			alarmsView.getProperties().remove(CREATED_ALARM_PROPERTY);
			Alarm selectedAlarm = alarmsView.getSelectionModel().getSelectedItem();
			// A cancelled alarm the service does not contain is an unfinished new alarm, so it is
			// dropped from the mirror.
			if (!alarmService.containsAlarm(selectedAlarm)) {
				Platform.runLater(() -> alarms.remove(selectedAlarm));
			}
		});

		// set up triggered alarms
		alarmsSidebar.setTriggeredAlarmViewItems(triggeredAlarms);
		EmptyStateList<TriggeredAlarmHolder> triggeredAlarmEmptyStateList = alarmsSidebar.getTriggeredAlarmEmptyStateList();
		// Hiding the triggered-alarm list dismisses every holder shown there, and each dismissal
		// lowers the unacknowledged count.
		triggeredAlarmEmptyStateList.visibleProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				dismissTriggeredAlarms();
			}
		});
		// Hiding the whole sidebar while the triggered list is showing counts as seeing those
		// alarms.
		alarmsSidebar.visibleProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue && triggeredAlarmEmptyStateList.isVisible()) {
				dismissTriggeredAlarms();
			}
		});

		// footer information
		FilteredList<Alarm> enabledAlarms = alarms.filtered(Alarm::isEnabled);
		// The binding lists the selection property, both lists and the filtered view as
		// dependencies, so the text is rebuilt whenever the tab or any count changes.
		alarmsSidebar.getFooterLabel().textProperty().bind(Bindings.createStringBinding(
				() -> alarmsSidebar.isManageSelected()
						? Messages.m_(MANAGE_MESSAGE_FORMAT, enabledAlarms.size(), alarms.size())
						: Messages.m_(LOG_MESSAGE_FORMAT, triggeredAlarms.size()),
				alarmsSidebar.manageSelectedProperty(), alarms, enabledAlarms, triggeredAlarms));

		// alarm add button
		alarmsSidebar.getAddButton().setOnAction(event -> {
			if (!alarmsSidebar.getFilterButtonAll().isSelected()) {
				// change filter mode to all if it is not already set in order to make newly created alarm visible on the list
				alarmsSidebar.getFilterButtonAll().fire();
			}
			// A disabled event-based alarm is appended only to the mirror; it reaches the service
			// only when its edit is committed.
			alarms.add(Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "time").withEnabled(false).build());
			// Two deferred passes: the first scrolls to the new last row and marks it as newly
			// created, and the second starts editing that row.
			Platform.runLater(() -> {
				int lastItemIndex = alarms.size() - 1;
				alarmsView.scrollTo(lastItemIndex);
				alarmsView.getProperties().put(CREATED_ALARM_PROPERTY, true);
				Platform.runLater(() -> alarmsView.edit(lastItemIndex));
			});
		});

		// triggered alarm cleaner
		alarmsSidebar.setTriggeredAlarmCleaner(this::clearTriggeredAlarm);

		// alarm clear button
		alarmsSidebar.getClearButton().setOnAction(event -> clearTriggeredAlarms());
		// The clear button stays disabled while there are no triggered alarms.
		alarmsSidebar.getClearButton().disableProperty().bind(Bindings.createBooleanBinding(
				triggeredAlarms::isEmpty, triggeredAlarms));

		// alarm remover
		alarmsSidebar.setAlarmRemover(alarmsToRemove -> alarmService.removeAlarms(alarmsToRemove));

		// alarm replacer
		alarmsSidebar.setAlarmReplacer(alarmsToReplace -> alarmService.replaceAlarms(alarmsToReplace));
	}

	public AlarmService getAlarmService() {
		return alarmService;
	}

	public ObservableList<Alarm> getAlarms() {
		return alarms;
	}

	public void synchronizeAlarms() {
		// Replaces the whole mirror with the service's current list.
		alarms.setAll(alarmService.getAlarms());
	}

	public void clearTriggeredAlarms() {
		Platform.runLater(() -> {
			// The counter is reset here because clearing the list does not dismiss its holders.
			triggeredAlarms.clear();
			unacknowledgedTriggeredAlarms.set(0);
		});
	}

	/**
	 * A null argument is ignored.
	 */
	public void clearTriggeredAlarm(TriggeredAlarmHolder triggeredAlarmHolder) {
		if (triggeredAlarmHolder != null) {
			Platform.runLater(() -> {
				triggeredAlarmHolder.clearVisualFeedback();
				triggeredAlarms.remove(triggeredAlarmHolder);
				// A dismissed holder has already lowered the count through its dismissed flag, so
				// only an undismissed one is subtracted here, which keeps the count from dropping
				// twice.
				if (!triggeredAlarmHolder.isDismissed()) {
					unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() - 1);
				}
			});
		}
	}

	public ObservableList<TriggeredAlarmHolder> getTriggeredAlarms() {
		// Callers get a read-only view; changes go through the clear and dismiss methods.
		return FXCollections.unmodifiableObservableList(triggeredAlarms);
	}

	public ReadOnlyBooleanProperty visualAlarmEngagedProperty() {
		return visualAlarmEngaged;
	}

	public boolean isVisualAlarmEngaged() {
		return visualAlarmEngaged.get();
	}

	public synchronized boolean isToastNotificationEnabled() {
		return toastNotificationEnabled.get();
	}

	public synchronized void setToastNotificationEnabled(boolean toastNotificationEnabled) {
		this.toastNotificationEnabled.set(toastNotificationEnabled);
	}

	public BooleanProperty toastNotificationSuspendedProperty() {
		return toastNotificationSuspended;
	}

	public synchronized boolean isToastNotificationSuspended() {
		return toastNotificationSuspended.get();
	}

	public synchronized void resumeToastNotification() {
		toastNotificationSuspended.set(false);
	}

	public synchronized void suspendToastNotification() {
		toastNotificationSuspended.set(true);
	}

	public synchronized Action getToastNotificationAction() {
		return toastNotificationAction.get();
	}

	public synchronized void setToastNotificationAction(Action toastNotificationAction) {
		this.toastNotificationAction.set(toastNotificationAction);
	}

	public void dismissTriggeredAlarms() {
		// Each dismissal lowers the unacknowledged count by one through the holder's dismissed
		// property.
		Platform.runLater(() -> triggeredAlarms.stream()
				.filter(tae -> !tae.isDismissed())
				.forEach(tah -> tah.dismiss()));
	}

	public IntegerProperty unacknowledgedTriggeredAlarmsProperty() {
		return unacknowledgedTriggeredAlarms;
	}

	public int getUnacknowledgedTriggeredAlarms() {
		return unacknowledgedTriggeredAlarms.get();
	}

	/**
	 * An inner class, so each holder updates the outer class's shared counters and flag directly.
	 */
	public class TriggeredAlarmHolder {
		private final TriggeredAlarmEvent triggeredAlarmEvent;
		/**
		 * invalidated() runs when set changes the value; dismiss() only ever sets true, so one
		 * holder lowers the count at most once.
		 */
		private final BooleanProperty dismissed = new SimpleBooleanProperty(false) {
			@Override
			protected void invalidated() {
				unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() - 1);
			}
		};
		/**
		 * Runs from 1 to 0 over the notification duration, and only for alarms with visual
		 * feedback.
		 */
		private final DoubleProperty progress = new SimpleDoubleProperty();
		private Timeline timeline = null;

		public TriggeredAlarmHolder(TriggeredAlarmEvent triggeredAlarmEvent) {
			this.triggeredAlarmEvent = triggeredAlarmEvent;
			if (triggeredAlarmEvent.getAlarm().isVisualFeedback()) {
				visualTriggeringAlarmsCount.incrementAndGet();
				visualAlarmEngaged.set(true);
				timeline = createProgressTimeline();
				timeline.setOnFinished(event -> doFinish());
				timeline.play();
			}
			unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() + 1);
		}

		/**
		 * Interpolates linearly by default, so 5000 ms into the 10000 ms timeline the progress is
		 * 0.5.
		 */
		private Timeline createProgressTimeline() {
			KeyValue progressBegin = new KeyValue(progress, 1.0);
			KeyValue progressEnd = new KeyValue(progress, 0.0);
			KeyFrame kfBegin = new KeyFrame(Duration.ZERO, progressBegin);
			KeyFrame kfEnd = new KeyFrame(VISUAL_NOTIFICATION_DURATION, progressEnd);
			return new Timeline(kfBegin, kfEnd);
		}

		/**
		 * Stopping a timeline does not fire its onFinished handler, so doFinish is called by hand;
		 * the RUNNING check keeps a timeline that already finished from lowering the counter a
		 * second time.
		 */
		public void clearVisualFeedback() {
			if (timeline != null && timeline.getStatus() == Animation.Status.RUNNING) {
				timeline.stop();
				doFinish();
			}
		}

		private void doFinish() {
			progress.set(0);
			if (visualTriggeringAlarmsCount.decrementAndGet() == 0) {
				visualAlarmEngaged.set(false);
			}
			// The sound is stopped only while the one playing belongs to this trigger's
			// identifier.
			if (SoundManager.get().isPlaying(triggeredAlarmEvent.getIdentifier())) {
				SoundManager.get().stop();
			}
		}

		public Alarm getAlarm() {
			return triggeredAlarmEvent.getAlarm();
		}

		public String getIdentifier() {
			return triggeredAlarmEvent.getIdentifier();
		}

		public TriggeredAlarmEvent getTriggeredAlarmEvent() {
			return triggeredAlarmEvent;
		}

		public ReadOnlyBooleanProperty dismissedProperty() {
			return dismissed;
		}

		public boolean isDismissed() {
			return dismissed.get();
		}

		public void dismiss() {
			dismissed.set(true);
		}

		public ReadOnlyDoubleProperty progressProperty() {
			return progress;
		}

		public double getProgress() {
			return progress.get();
		}
	}
}
