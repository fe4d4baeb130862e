/*
 * Records one firing of an alarm: the alarm, the trigger time the caller requested, the phase, a
 * random identifier and the wall-clock moment the event was created.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.ui.audio.Sound;

import java.time.Instant;
import java.util.UUID;

public class TriggeredAlarmEvent {
	
	private final Alarm alarm;
	private final long actualTriggerTime;
	private final long triggerTime;
	private final String identifier;
	private final RoastingPhase triggerPhase;

	public TriggeredAlarmEvent(Alarm alarm, long triggerTime, RoastingPhase triggerPhase) {
		this.identifier = UUID.randomUUID().toString();
		// Epoch milliseconds taken at construction, independent of the triggerTime that the caller
		// supplies.
		this.actualTriggerTime = Instant.now().toEpochMilli();
		this.alarm = alarm;
		this.triggerTime = triggerTime;
		this.triggerPhase = triggerPhase;
		
		// Creating the event starts the alarm's sound at once, tagged with this event's
		// identifier. A null alarm throws here.
		Sound audibleFeedback = alarm.getAudibleFeedback();
		if (audibleFeedback != null) {
			audibleFeedback.play(identifier);
		}
	}
	
	public Alarm getAlarm() {
		return alarm;
	}

	public long getActualTriggerTime() {
		return this.actualTriggerTime;
	}
	
	public long getTriggerTime() {
		return triggerTime;
	}
	
	public RoastingPhase getTriggerPhase() {
		return triggerPhase;
	}
	
	public String getIdentifier() {
		return identifier;
	}

}
