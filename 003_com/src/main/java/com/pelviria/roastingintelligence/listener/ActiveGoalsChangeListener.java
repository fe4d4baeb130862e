/*
 * Callback that receives an ActiveGoalsChangeEvent snapshot whenever the active goals change.
 */
package com.pelviria.roastingintelligence.listener;

public interface ActiveGoalsChangeListener {

	public void activeGoalsChanged(ActiveGoalsChangeEvent event);

}
