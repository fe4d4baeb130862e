/*
 * Callback that receives a LiveGoalsChangeEvent whenever the live goal list changes.
 */
package com.pelviria.roastingintelligence.listener;

public interface LiveGoalsChangeListener {

	public void liveGoalsChanged(LiveGoalsChangeEvent event);

}
