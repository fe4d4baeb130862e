/*
 * Roasting phases an alarm can be tied to, as recorded on each TriggeredAlarmEvent.
 */
package com.pelviria.roastingintelligence.model;

public enum RoastingPhase {
	BETWEEN_BATCHES,
	ROASTING,
	ALWAYS;
}
