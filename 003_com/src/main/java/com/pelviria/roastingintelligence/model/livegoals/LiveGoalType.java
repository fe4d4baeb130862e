/*
 * Names the three kinds of live goal: curve-based, event-based and value-based.
 */
package com.pelviria.roastingintelligence.model.livegoals;

public enum LiveGoalType {
	CURVE_BASED, EVENT_BASED, VALUE_BASED;
}
