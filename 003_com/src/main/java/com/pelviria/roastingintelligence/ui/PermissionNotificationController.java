/*
 * Tracks which roasting-intelligence features the current user may use for the selected machine's
 * group and exposes them as read-only JavaFX boolean properties. Static helpers fill or refresh a
 * map in the shared Data that links each group code to the user's membership in that group. The
 * nested handler reads that map whenever a "system-status-data-received" notification arrives and
 * recomputes all five flags. The outer init must run before the first notification, or the handler
 * throws IllegalStateException.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.model.notification.Notification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionNotificationController extends AbstractNotificationController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionNotificationController.class);

	private final NotificationHandler handler = new NotificationHandler();
	
	/**
	 * These starting values are the baseline for the first change check; the first update always
	 * logs anyway, because the handler's initialized flag is still false.
	 */
	private final BooleanProperty riPermissionGranted = new SimpleBooleanProperty(true);
	private final BooleanProperty markReferencePermissionGranted = new SimpleBooleanProperty(true);
	private final BooleanProperty blendPermissionGranted = new SimpleBooleanProperty(true);
	private final BooleanProperty goalsModuleAvailable = new SimpleBooleanProperty(false);
	private final BooleanProperty taskModuleAvailable = new SimpleBooleanProperty(true);
	
	/**
	 * Yields true only when a machine is selected, it has a group, the group-member map exists and
	 * holds an entry for that group code, and that member has the RI permission. A null appModel,
	 * a missing machine, group, map or entry all give false, unlike the handler, which treats an
	 * unknown member as granted.
	 */
	public static boolean isRiPermissionGrantedForCurrentMachine(final AppModel appModel) {
		if(appModel != null) {
			String currentMachineGroupCode = null;
			final Machine selectedMachine = appModel.getSelectedMachine();
			if(selectedMachine != null && selectedMachine.getGroup() != null) {
				currentMachineGroupCode = selectedMachine.getGroup().getCode();
			}
			final GroupMember groupMember = currentMachineGroupCode != null && appModel.getData().getGroupMembers() != null
				? appModel.getData().getGroupMembers().get(currentMachineGroupCode) : null;
			if(groupMember != null) {
				return groupMember.getPermissions().contains("roastRoastingIntelligence");
			}
		}
		return false;
	}
	
	/**
	 * Checks every known group, not just the current machine's group; appModel and its Data must
	 * be non-null, because neither is checked here.
	 */
	public static boolean isAnyRiPermissionGranted(final AppModel appModel) {
		final Map<String, GroupMember> groupMembers = appModel.getData().getGroupMembers();
		return groupMembers != null && groupMembers.values().stream()
			.anyMatch(gm -> gm.getPermissions().contains("roastRoastingIntelligence"));
	}
	
	/**
	 * Makes one connection call per group code to fetch the user's membership and replaces the
	 * whole map. Duplicate group codes make Collectors.toMap throw IllegalStateException, and a
	 * null member value makes it throw NullPointerException; both are caught below, return false
	 * and leave the old map in place.
	 */
	public static boolean updateGroupsMembers(final AppModel appModel, final CsarConnection connection) {
		try {
			final Collection<Group> groups = connection.getGroups();
			if(groups == null || groups.isEmpty()) {
				LOGGER.warn("User does not belong to any group!");
				return false;
			}
			if(appModel.getData() == null) {
				return false;
			}
			appModel.getData().setGroupMembers(groups.stream()
				.map(Group::getCode)
				.collect(Collectors.toMap(c -> c, connection::getCurrentUserGroupMember))
			);
			return true;
		} catch(final Exception ex) {
			LOGGER.warn("Problems syncing group members", ex);
			return false;
		}
	}
	
	/**
	 * Works on a copy, so the map instance already held by data is never mutated; it adds or
	 * overwrites only the entry for groupCode. data must be non-null.
	 */
	public static void updateSingleGroupMember(final Data data, final String groupCode, final CsarConnection connection) {
		Map<String, GroupMember> groupMembers = data.getGroupMembers();
		groupMembers = groupMembers == null ? new HashMap<>() : new HashMap<>(data.getGroupMembers());
		groupMembers.put(groupCode, connection.getCurrentUserGroupMember(groupCode));
		data.setGroupMembers(groupMembers);
	}

	@Override
	protected Consumer<Notification> createConsumer(final String topic) {
		// Only this topic is supported; any other topic is rejected with IllegalArgumentException.
		switch(topic) {
		case "system-status-data-received":
			final Consumer<Notification> consumer = handler::updatePermittedFeatures;
			// Updates go through Platform.runLater, so property changes and their listeners run on
			// the JavaFX application thread.
			return n -> Platform.runLater(() -> consumer.accept(n));
		}
		throw new IllegalArgumentException("Unknown topic: " + topic);
	}

	public void init(final AppModel appModel, final CsarConnection connection,
		final Consumer<Boolean> onPermissionChanged) {

		this.handler.init(appModel, connection, onPermissionChanged);
	}

	public ReadOnlyBooleanProperty blendPermissionGrantedProperty() {
		return blendPermissionGranted;
	}

	public ReadOnlyBooleanProperty goalsModuleAvailableProperty() {
		return this.goalsModuleAvailable;
	}

	public ReadOnlyBooleanProperty markReferencePermissionGrantedProperty() {
		return markReferencePermissionGranted;
	}

	public ReadOnlyBooleanProperty riPermissionGrantedProperty() {
		return riPermissionGranted;
	}

	public ReadOnlyBooleanProperty taskModuleAvailableProperty() {
		return taskModuleAvailable;
	}
	
	public NotificationHandler getHandler() {
		return handler;
	}

	/**
	 * Holds the references set by init; every notification is handled through
	 * updatePermittedFeatures.
	 */
	public final class NotificationHandler {

		private AppModel appModel;

		private CsarConnection connection;

		private Consumer<Boolean> onPermissionChanged;

		/**
		 * Stays false until the first update completes, so the permissions are always logged once.
		 */
		private boolean initialized = false;

		/**
		 * Resolves the group member for the selected machine's group, derives the five flags,
		 * stores them in the outer properties and logs them when any flag changed.
		 */
		public void updatePermittedFeatures(final Notification notification) {
			if (appModel == null) {
				throw new IllegalStateException("PermissionNotificationController was not initialized");
			}
			
			String currentMachineGroupCode = null;
			final Machine selectedMachine = appModel.getSelectedMachine();
			if (selectedMachine != null && selectedMachine.getGroup() != null) {
				currentMachineGroupCode = selectedMachine.getGroup().getCode();
			}
			
			// RI access stays granted when no group member is known for the current machine
			boolean riPermitted = true;
			boolean markRoastAsReferencePermitted = false;
			boolean blendPermitted = false;
			boolean goalsPermitted = false;
			boolean tasksPermitted = false;
			
			final GroupMember groupMember = currentMachineGroupCode != null && appModel.getData().getGroupMembers() != null
				? appModel.getData().getGroupMembers().get(currentMachineGroupCode) : null;
			if (groupMember != null) {
				final Collection<String> permissions = groupMember.getPermissions();
				riPermitted = permissions.contains("roastRoastingIntelligence");
				// Sub-permissions and modules count only when RI access is granted; otherwise they
				// stay false. For example, permissions {roastRoastingIntelligence,
				// roastRoastingIntelligenceBlend} with modules {task} give RI true, mark false,
				// blend true, goals false and tasks true.
				if (riPermitted) {
					markRoastAsReferencePermitted = permissions.contains("roastRoastingIntelligenceMarkReference");
					blendPermitted = permissions.contains("roastRoastingIntelligenceBlend");
					goalsPermitted = groupMember.getModules().contains("roast.goals");
					tasksPermitted = groupMember.getModules().contains("task");
				}
			}
			
			// The changes must be computed before the set calls below, which overwrite the
			// previous values.
			final boolean riPermissionChanged = riPermissionGranted.get() != riPermitted;
			final boolean markReferencePermissionChanged = markReferencePermissionGranted.get()
				!= markRoastAsReferencePermitted;
			final boolean blendPermissionChanged = blendPermissionGranted.get() != blendPermitted;
			final boolean goalsModuleChanged = goalsModuleAvailable.get() != goalsPermitted;
			final boolean taskModuleChanged = taskModuleAvailable.get() != tasksPermitted;

			riPermissionGranted.set(riPermitted);
			markReferencePermissionGranted.set(markRoastAsReferencePermitted);
			blendPermissionGranted.set(blendPermitted);
			goalsModuleAvailable.set(goalsPermitted);
			taskModuleAvailable.set(tasksPermitted);
			
			if (!initialized || riPermissionChanged || markReferencePermissionChanged || blendPermissionChanged
				|| goalsModuleChanged || taskModuleChanged) {
				LOGGER.info("Permissions for group {} ({}):\n\t     RI Access: {}\n\tMark Reference: {}\n\tBlend Creation: {}"
					+ "\n\t  Goals Module: {}\n\t   Task Module: {}",
					currentMachineGroupCode, groupMember != null ? groupMember.getUsername() : "unknown",
					riPermitted ? "granted" : "denied",
					markRoastAsReferencePermitted ? "granted" : "denied",
					blendPermitted ? "granted" : "denied",
					goalsPermitted ? "available" : "not available",
					tasksPermitted ? "available" : "not available");
			}

			// The callback fires on every notification, not only on a change, and receives just
			// the RI flag.
			if (onPermissionChanged != null) {
				onPermissionChanged.accept(riPermitted);
			}
			initialized = true;
		}
		
		/**
		 * Private, so it is reachable only through the outer controller's init; the arguments are
		 * stored without null checks.
		 */
		private void init(final AppModel appModel, final CsarConnection connection,
			final Consumer<Boolean> onPermissionChanged) {

			this.appModel = appModel;
			this.connection = connection;
			this.onPermissionChanged = onPermissionChanged;
		}
	}
}
