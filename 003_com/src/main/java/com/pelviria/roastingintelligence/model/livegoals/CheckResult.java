package com.pelviria.roastingintelligence.model.livegoals;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * A wrapper for the results of a check that is linked to a given goal.
 *
 */
public final class CheckResult {

  /**
   * Possible outcomes of an evaluation
   */
  public static enum CheckStatus {
    /**
     * Valid Goal on which the evaluation cannot be computed.
     */
    INITIALIZED,
    /**
     * Valid Goal on which the evaluation cannot be computed yet.
     */
    WAITING,
    /**
     * Valid Goal whose check failed.
     */
    FAILED,
    /**
     * Valid Goal on which the evaluation cannot be computed and the value is not available. In this
     * case the value is typically missing at the end of a roast.
     */
    MISSING,
    /**
     * Valid Goal on which the evaluation can be computed.
     */
    PASSED,
    /**
     * Invalid Goal on which the evaluation is meaningless.
     */
    INVALID
  }

  /**
   * State of an evaluation
   */
  public static enum EvaluationStatus {
    /**
     * Evaluation has finished
     */
    COMPLETED,

    /**
     * Evaluation is ongoing
     */
    ONGOING;
  }


  private final CheckStatus checkStatus;

  private final Measure checkedValue;

  private final Measure error;

  private final EvaluationStatus evaluationStatus;

  private final GoalWrapper goalWrapper;

  private final Measure referenceValue;

  /**
   * Builds a CheckResult with a COMPLETED status.
   *
   * @param other
   *        a CheckResult
   * @return {@code other} with the status at COMPLETED
   */
  public static CheckResult completed(CheckResult other) {
    // This copies every field, including the check status and error, and changes only the
    // evaluation status to COMPLETED. It is the only factory that produces COMPLETED.
    return new CheckResult(other.getGoal(), other.getCheckedValue(), other.getReferenceValue(),
            other.getCheckStatus(), EvaluationStatus.COMPLETED, other.getError());
  }

  /**
   * Builds a CheckResult which status is FAILED and with no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult failed(Goal goal) {
    // Every factory except completed starts in the ONGOING evaluation status. Fields that are not
    // given are left null, so callers must handle null measures.
    return new CheckResult(goal, null, null, CheckStatus.FAILED, EvaluationStatus.ONGOING, null);
  }

  /**
   * Builds a CheckResult which status is FAILED with a checked value but no reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @param checkedValue
   *        the value corresponding to the checked goal parameter
   * @return the CheckResult
   */
  public static CheckResult failed(Goal goal, Measure checkedValue) {
    return new CheckResult(goal, checkedValue, null, CheckStatus.FAILED, EvaluationStatus.ONGOING,
            null);
  }

  /**
   * Builds a CheckResult which status is FAILED.
   *
   * @param goal
   *        the provided {@link Goal}
   * @param checkedValue
   *        the value corresponding to the checked goal parameter
   * @param referenceValue
   *        the reference value (from the baseline roast) corresponding to the checked goal parameter
   * @param error
   *        the value corresponding to the checked goal error parameter
   * @return the CheckResult
   */
  public static CheckResult failed(Goal goal, Measure checkedValue, Measure referenceValue,
          Measure error) {
    return new CheckResult(goal, checkedValue, referenceValue, CheckStatus.FAILED,
            EvaluationStatus.ONGOING, error);
  }

  /**
   * Builds a CheckResult with a INVALID status and no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult invalid(Goal goal) {
    return new CheckResult(goal, null, null, CheckStatus.INVALID, EvaluationStatus.ONGOING, null);
  }

  /**
   * Builds a CheckResult with a INITIALIZED status and no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult initialized(Goal goal) {
    return new CheckResult(goal, null, null, CheckStatus.INITIALIZED, EvaluationStatus.ONGOING,
            null);
  }

  /**
   * Builds a CheckResult with a MISSING status and no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult missing(Goal goal) {
    return new CheckResult(goal, null, null, CheckStatus.MISSING, EvaluationStatus.ONGOING, null);
  }


  /**
   * Builds a copy of a CheckResult with an ONGOING evaluation status.
   *
   * @param other
   *        a CheckResult
   * @return {@code other} with the evaluation status at ONGOING
   */
  public static CheckResult passed(CheckResult other) {
    // Despite the name, this keeps other's check status unchanged; a FAILED input stays FAILED.
    // Only the evaluation status is reset to ONGOING.
    return new CheckResult(other.getGoal(), other.getCheckedValue(), other.getReferenceValue(),
            other.getCheckStatus(), EvaluationStatus.ONGOING, other.getError());
  }

  /**
   * Builds a CheckResult which status is PASSED and with no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult passed(Goal goal) {
    return new CheckResult(goal, null, null, CheckStatus.PASSED, EvaluationStatus.ONGOING, null);
  }

  /**
   * Builds a CheckResult which status is PASSED with a checked value but no reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @param checkedValue
   *        the value corresponding to the checked goal parameter, it should be inside the goal's
   *        bounds
   * @return the CheckResult
   */
  public static CheckResult passed(Goal goal, Measure checkedValue) {
    return new CheckResult(goal, checkedValue, null, CheckStatus.PASSED, EvaluationStatus.ONGOING,
            null);
  }

  /**
   * Builds a CheckResult which status is PASSED.
   *
   * @param goal
   *        the provided {@link Goal}
   * @param checkedValue
   *        the value corresponding to the checked goal parameter
   * @param referenceValue
   *        the reference value (from the baseline roast) corresponding to the checked goal parameter
   * @param error
   *        the value corresponding to the checked goal error parameter
   * @return the CheckResult
   */
  public static CheckResult passed(Goal goal, Measure checkedValue, Measure referenceValue,
          Measure error) {
    return new CheckResult(goal, checkedValue, referenceValue, CheckStatus.PASSED,
            EvaluationStatus.ONGOING, error);
  }

  /**
   * Builds a CheckResult which status is WAITING and with no checked or reference value.
   *
   * @param goal
   *        the provided {@link Goal}
   * @return the CheckResult
   */
  public static CheckResult waiting(Goal goal) {
    return new CheckResult(goal, null, null, CheckStatus.WAITING, EvaluationStatus.ONGOING, null);
  }

  /**
   * All instances come from the static factories. The goal is wrapped so that equality and hashing
   * use the goal's field values rather than the Goal object's own equals.
   */
  private CheckResult(Goal goal, Measure checkedValue, Measure referenceValue,
          CheckStatus checkStatus, EvaluationStatus evaluationStatus, Measure error) {
    this.goalWrapper = new GoalWrapper(goal);
    this.checkedValue = checkedValue;
    this.referenceValue = referenceValue;
    this.checkStatus = checkStatus;
    this.evaluationStatus = evaluationStatus;
    this.error = error;
  }

  public CheckStatus getCheckStatus() {
    return checkStatus;
  }

  public Measure getCheckedValue() {
    return checkedValue;
  }

  public Measure getError() {
    return error;
  }

  public EvaluationStatus getEvaluationStatus() {
    return evaluationStatus;
  }

  public Goal getGoal() {
    return goalWrapper.getGoal();
  }

  public Measure getReferenceValue() {
    return referenceValue;
  }

  public boolean isFailed() {
    return this.checkStatus == CheckStatus.FAILED;
  }

  public boolean isInitialized() {
    return this.checkStatus == CheckStatus.INITIALIZED;
  }

  public boolean isInvalid() {
    return this.checkStatus == CheckStatus.INVALID;
  }

  public boolean isMissing() {
    return this.checkStatus == CheckStatus.MISSING;
  }

  public boolean isPassed() {
    return this.checkStatus == CheckStatus.PASSED;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    // Exact class comparison rather than instanceof keeps equality symmetric, since the class is
    // final anyway.
    if (obj.getClass() != getClass()) {
      return false;
    }

    CheckResult rhs = (CheckResult) obj;
    // @formatter:off
    return new EqualsBuilder()
        .append(this.checkStatus, rhs.checkStatus)
        .append(this.checkedValue, rhs.checkedValue)
        .append(this.evaluationStatus, rhs.evaluationStatus)
        .append(this.goalWrapper, rhs.goalWrapper)
        .append(this.referenceValue, rhs.referenceValue)
        .isEquals();
    // @formatter:on
  }

  /**
   * The builder's two seeds must both be odd and non-zero, or HashCodeBuilder throws
   * IllegalArgumentException. This method hashes the same fields that equals compares, so the
   * error measure is left out of both.
   */
  @Override
  public int hashCode() {
    // You pick a hard-coded, randomly chosen, non-zero, odd number
    // ideally different for each class
    // @formatter:off
    return new HashCodeBuilder(19, 43)
        .append(this.checkStatus)
        .append(this.checkedValue)
        .append(this.evaluationStatus)
        .append(this.goalWrapper)
        .append(this.referenceValue)
        .toHashCode();
    // @formatter:on
  }

  /**
   * A wrapper for {@link Goal} to implement equals and hashcode into the case {@link CheckResult}
   * instances are used in collections.
   *
   */
  private static class GoalWrapper {

    private final Goal goal;

    /**
     * The goal is not null-checked here, but equals, hashCode and toString dereference it. A null
     * goal therefore throws NullPointerException once the result is hashed or printed.
     */
    GoalWrapper(Goal goal) {
      this.goal = goal;
    }

    public Goal getGoal() {
      return goal;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      if (obj == this) {
        return true;
      }

      if (obj.getClass() != getClass()) {
        return false;
      }

      // Two wrappers are equal when all listed goal properties match. Any Goal property added
      // later must be added both here and in hashCode to keep the two consistent.
      Goal rhs = ((GoalWrapper) obj).getGoal();
      if (this.goal == null || rhs == null) {
        return this.goal == rhs;
      }
      // @formatter:off
    return new EqualsBuilder()
        .append(this.goal.getEndTime(), rhs.getEndTime())
        .append(this.goal.getLocalizedMessage(), rhs.getLocalizedMessage())
        .append(this.goal.getLowerBound(), rhs.getLowerBound())
        .append(this.goal.getName(), rhs.getName())
        .append(this.goal.getProfiles(), rhs.getProfiles())
        .append(this.goal.getStartTime(), rhs.getStartTime())
        .append(this.goal.getUpperBound(), rhs.getUpperBound())
        .append(this.goal.isAbsolute(), rhs.isAbsolute())
        .append(this.goal.isGlobal(), rhs.isGlobal())
        .isEquals();
    // @formatter:on
    }

    /**
     * This hashes exactly the goal properties that equals compares, in the same order, using the
     * same odd seeds as the outer class.
     */
    @Override
    public int hashCode() {
      // You pick a hard-coded, randomly chosen, non-zero, odd number
      // @formatter:off
    return new HashCodeBuilder(19, 43)
        .append(this.goal.getEndTime())
        .append(this.goal.getLocalizedMessage())
        .append(this.goal.getLowerBound())
        .append(this.goal.getName())
        .append(this.goal.getProfiles())
        .append(this.goal.getStartTime())
        .append(this.goal.getUpperBound())
        .append(this.goal.isAbsolute())
        .append(this.goal.isGlobal())
        .toHashCode();
    // @formatter:on
    }

    @Override
    public String toString() {
      // This delegates to the goal, so a CheckResult's goal prints as the Goal itself.
      return this.goal.toString();
    }
  }
}
