package com.pelviria.roastingintelligence.model.livegoals;

/**
 * Enumeration of ways how live goals can be displayed. The builder default is {@link #HIDDEN}.
 *
 * @see LiveGoal#getDisplayMode()
 */
public enum LiveGoalDisplayMode {

  /**
   * If selected, the "meet the reference lights" should be used
   */
  MEET_THE_REFERENCE,

  /**
   * If selected, the range light should be used
   */
  RANGE,

  /**
   * If selected, the "target lights" should be used
   */
  TARGET,

  /**
   * If selected, the goal should not be visible
   */
  HIDDEN
}
