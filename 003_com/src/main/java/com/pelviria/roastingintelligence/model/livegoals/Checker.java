package com.pelviria.roastingintelligence.model.livegoals;

import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * An interface for the implementation of the checker corresponding to a specific goal.
 *
 */
public interface Checker {

  /**
   * Evaluates a goal against a measure value and a reference value.
   *
   * @param goal
   *        the input {@link Goal}
   * @param actualMeasure
   *        a {@link Measure} to check against the goal parameters
   * @param referenceMeasure
   *        a reference {@link Measure} to check against the goal parameters
   * @return the result of the check as a {@link CheckResult}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default CheckResult evaluate(Goal goal, Measure actualMeasure, Measure referenceMeasure)
          throws UnsupportedOperationException {
    // This default throws an exception instead of returning a result. Implementations that support
    // measure checks must override it; the two-argument overload below also lands here unless
    // overridden.
    throw new UnsupportedOperationException("Measure evaluation is not supported by checker "
            + getName());
  }

  /**
   * Evaluates a goal against a measure value.
   *
   * @param goal
   *        the input {@link Goal}
   * @param measure
   *        a {@link Measure} to check against the goal parameters
   * @return the result of the check as a {@link CheckResult}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default CheckResult evaluate(Goal goal, Measure measure) throws UnsupportedOperationException {
    // The reference is passed as null. An implementation that overrides only the three-argument
    // form must therefore accept a null reference measure.
    return evaluate(goal, measure, null);
  }

  /**
   * Evaluates a goal against an actual data curve and a reference data curve.
   *
   * @param goal
   *        the input {@link Goal}
   * @param actualCurveData
   *        an actual {@link CurveData} (e.g. for a roasting in progress) to check against the goal
   *        parameters
   * @param referenceCurveData
   *        a reference {@link CurveData} (e.g. from a past recipe) to check against the goal
   *        parameters
   * @return the result of the check as a {@link CheckResult}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default CheckResult evaluate(Goal goal, CurveData actualCurveData, CurveData referenceCurveData)
          throws UnsupportedOperationException {
    // Curve evaluation is unsupported by default. The exception message names the checker through
    // getName, so getName must work even on checkers that support nothing else.
    throw new UnsupportedOperationException("Roast evaluation is not supported by checker "
            + getName());
  }

  /**
   * Evaluates a goal against an actual data curve.
   *
   * @param goal
   *        the input {@link Goal}
   * @param actualCurveData
   *        an actual {@link CurveData} (e.g. for a roasting in progress) to check against the goal
   *        parameters
   * @return the result of the check as a {@link CheckResult}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default CheckResult evaluate(Goal goal, CurveData actualCurveData)
          throws UnsupportedOperationException {
    // The reference curve is passed as null, so three-argument curve implementations must tolerate
    // a missing reference.
    return evaluate(goal, actualCurveData, null);
  }

  /**
   *
   * @return the name of this Checker.
   */
  String getName();

  /**
   * Extracts the reference value for this checker from a roast.
   *
   * @param reference
   *        a {@link Roast}
   * @return the corresponding reference {@link Measure}
   * @throws NullPointerException
   *         if {@code reference} is {@code null}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default Measure getReferenceValue(Roast reference) throws NullPointerException,
      UnsupportedOperationException {
    // This is unsupported by default. Callers that cannot be sure a checker overrides it must be
    // ready for UnsupportedOperationException.
    throw new UnsupportedOperationException(
            "Getting reference value from roast is not supported by checker " + getName());
  }

  /**
   * Extracts the actual value for this checker from a roast.
   *
   * @param roast
   *        a {@link Roast}
   * @param model
   *        a {@link MeasurementModel}
   * @return the corresponding actual {@link Measure}
   * @throws NullPointerException
   *         if {@code roast} or {@code model} are {@code null}
   * @throws UnsupportedOperationException
   *         if this operation is not supported
   */
  default Measure getActualValue(Roast roast, MeasurementModel model) throws NullPointerException,
      UnsupportedOperationException {
    throw new UnsupportedOperationException(
            "Getting actual value from roast is not supported by checker " + getName());
  }

  /**
   * Checks whether the provided goal is valid for this checker.
   *
   * @param goal
   *        a {@link Goal}
   * @return true if the goal can be evaluated with this checker, false if not
   */
  boolean isGoalValid(Goal goal);
}
