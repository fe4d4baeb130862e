/*
 * Evaluates a roast goal against the charge point of a curve. isGoalValid claims a goal by its
 * name, and with fullValidation the inherited check must also pass. evaluateCurve reads a Measure
 * from the actual curve, fetches the reference charge value only for relative goals, and passes
 * both to evaluate. The continuousEvaluation flag picks the last or the first sample, and decides
 * whether the result is wrapped as completed.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

public class ChargeChecker extends AbstractCurveChecker {

   private final boolean continuousEvaluation;
   private final boolean fullValidation;
   private final String  goalName;

   public ChargeChecker(String goalAndCurveName, boolean continuousEvaluation, boolean fullValidation) {
      this(goalAndCurveName, goalAndCurveName, continuousEvaluation, fullValidation);
   }

   public ChargeChecker(String goalName, String curveName, boolean continuousEvaluation, boolean fullValidation) {
      // The checker id is the goal name with a prefix, e.g. goal "charge" gives "Checker.charge".
      super("Checker." + goalName, curveName);
      this.goalName = goalName;
      this.continuousEvaluation = continuousEvaluation;
      this.fullValidation = fullValidation;
   }

   @Override
   public boolean isGoalValid(Goal goal) {
      if (goal == null) {
         return false;
      }
      // With fullValidation both the inherited check and the name match must hold; otherwise only
      // the name is compared.
      return fullValidation ? super.isGoalValid(goal) && goalName.equals(goal.getName())
          : goalName.equals(goal.getName());
   }

   @Override
   public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException, UnsupportedOperationException {
      return Curve.getChargeValue(getCurve(referenceRoast));
   }

   @Override
   protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
      // A missing curve and a curve with no samples both count as missing data, so this method
      // never calls evaluate without an actual value.
      if (actualCurve == null) {
         return CheckResult.missing(goal);
      }
      SortedMap<Long, Double> values = actualCurve.getValues();
      if (values == null || values.isEmpty()) {
         return CheckResult.missing(goal);
      }

      // Continuous mode reads the latest sample so the result follows the roast as it runs;
      // otherwise the first sample is used.
      final Measure actualValue = continuousEvaluation ? getLastValue(actualCurve) : getFirstValue(actualCurve);
      Measure referenceValue = null;
      // For absolute goals, or a null goal, referenceValue stays null and only the actual value is
      // evaluated.
      if (goal != null && !goal.isAbsolute()) {
         referenceValue = Curve.getChargeValue(referenceCurve);
      }
      return continuousEvaluation ? evaluate(goal, actualValue, referenceValue) : CheckResult
          .completed(evaluate(goal, actualValue, referenceValue));
   }

}
