package com.pelviria.roastingintelligence.model.livegoals;

/**
 * Enumeration of modes in which a live goal can be (relative or absolute).
 *
 * @see LiveGoal#getMode()
 */
public enum LiveGoalMode {

  /**
   * If selected, only absolute values should be compared
   */
  ABSOLUTE,

  /**
   * If selected, only relative values should be compared
   */
  RELATIVE,

  /**
   * If selected, both absolute and relative mode should be supported (the default)
   */
  ABSOLUTE_OR_RELATIVE
}
