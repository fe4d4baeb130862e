/*
 * Callbacks reporting a changed tracking phase, a gas control change, or a tracking-assist
 * connection error.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;

public interface TrackingListener
{

	public void updateTrackingPhase(JavaFxApplicationState.TrackingPhase trackingPhase);

	public void fireGasControlChanged();

	public void trackingAssistConnectionError();


}
