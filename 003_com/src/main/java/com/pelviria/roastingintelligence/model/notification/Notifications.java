/*
 * Holds the string constants of this notification model in three groups: topic names, property
 * keys, and tag values. Every value in the class is distinct, so no two constants can be mistaken
 * for each other when compared by value. The class only holds constants; its single constructor is
 * private, so it is never instantiated.
 */
package com.pelviria.roastingintelligence.model.notification;

public final class Notifications {

	// @formatter:off
	public static final String TOPIC_ROASTING = "roasting";
	/**
	 * Topic values are lowercase hyphenated words. Because each constant is a compile-time String
	 * literal, Java inlines it into the classes that use it, so those classes must be recompiled
	 * when a value here changes.
	 */
	public static final String TOPIC_BLEND_CREATED = "blend-created";
	public static final String TOPIC_BLEND_COLLECTION_DOWNLOADED = "blend-collection-downloaded";
	public static final String TOPIC_ACTIVITY_INSIGHTS = "activity-insights";
	public static final String TOPIC_ALARM = "alarm";
	public static final String TOPIC_SYSTEM_MESSAGE = "system-message";
	public static final String TOPIC_BETWEEN_BATCH = "between-batch";
	public static final String TOPIC_ROAST_BATCH_EDITING = "roast-batch-editing";
	public static final String TOPIC_SYSTEM_UPDATE = "system-update";
	public static final String TOPIC_SYSTEM_UPDATE_PROGRESS = "system-update-progress";
	public static final String TOPIC_SYSTEM_STATUS_CONNECTION = "system-status-connection";
	public static final String TOPIC_SYSTEM_STATUS_CONNECTION_IMPORTANT = "system-status-connection-important";
	public static final String TOPIC_SYSTEM_STATUS_SYNCHRONIZATION = "system-status-synchronization";
	public static final String TOPIC_SYSTEM_STATUS_SYNCHRONIZATION_DATE = "system-status-synchronization-date";
	public static final String TOPIC_SYSTEM_STATUS_DATA_RECEIVED = "system-status-data-received";
	public static final String TOPIC_SYSTEM_STATUS_AMBIENT_TEMPERATURE = "system-status-ambient-temperature";
	public static final String TOPIC_SYSTEM_CONNECTOR_CONFIGURATION = "system-connector-configuration";

	/**
	 * The property keys start here; each is a plain string key, distinct from every topic and tag
	 * value.
	 */
	public static final String PROPERTY_OWNER_SCREEN = "owner-screen";
	public static final String PROPERTY_OWNER_WINDOW = "owner-window";

	/**
	 * Property values do not always spell their constant's name, for example
	 * PROPERTY_AUTO_UPDATED_SUSPENDED holds "auto-update-suspended", so callers should refer to
	 * the constant rather than retype the string.
	 */
	public static final String PROPERTY_ACTION = "action";
	public static final String PROPERTY_ACTION_CLOSE = "action-close";
	public static final String PROPERTY_TAG = "tag";
	public static final String PROPERTY_ROASTED_BATCH = "roasted-batch";
	public static final String PROPERTY_HIDE_AFTER = "hide-after";
	public static final String PROPERTY_BLEND_LOT = "blend-lot";
	public static final String PROPERTY_BLEND_LOT_COLLECTION = "blend-lot-collection";
	public static final String PROPERTY_ABORTED_ROAST = "aborted-roast";
	public static final String PROPERTY_AUTO_UPDATED_SUSPENDED = "auto-update-suspended";
	public static final String PROPERTY_VERSION_CURRENT = "version-current";
	public static final String PROPERTY_VERSION_AVAILABLE = "version-available";
	public static final String PROPERTY_VERSION_UPDATE_NOT_FOUND = "version-update-not-found";
	public static final String PROPERTY_VERSION_READY = "version-ready";
	public static final String PROPERTY_WEIGHT_OUTLIER = "weight-outlier";
	public static final String PROPERTY_SHOW_BOOLEAN_SUPPLIER = "show-boolean-supplier";
	public static final String PROPERTY_POSITION = "position";
	public static final String PROPERTY_EXCEPTION = "exception";
	public static final String PROPERTY_PROGRESS = "progress";

	/**
	 * Each tag value ends in "-tag", and several share a stem with a topic, as
	 * SYSTEM_STATUS_CONNECTION_IMPORTANT_TAG does with TOPIC_SYSTEM_STATUS_CONNECTION_IMPORTANT.
	 */
	public static final String BETWEEN_BATCH_TAG = "between-batch-tag";
	public static final String BLENDS_TAG = "blends-tag";
	public static final String SYNCHRONIZATION_TAG = "synchronization-tag";
	public static final String SYSTEM_STATUS_MACHINE_DELETED_TAG = "system-status-machine-deleted-tag";
	public static final String SYSTEM_STATUS_MACHINE_INVALID_TAG = "system-status-machine-invalid-tag";
	public static final String SYSTEM_STATUS_PERMISSION_DENIED_TAG = "system-status-permission-denied-tag";
	public static final String SYSTEM_STATUS_CONNECTION_IMPORTANT_TAG = "system-status-connection-important-tag";
	

	/**
	 * The private constructor blocks instantiation, even by subclasses, since the class is also
	 * final.
	 */
	private Notifications() {
	}
}
