package com.pelviria.roastingintelligence.model.livegoals;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a live goal configured for a profile, not including the actual reference roast
 */
@JsonDeserialize(builder = LiveGoal.LiveGoalBuilder.class)
@JsonPropertyOrder(value = { "id", "displayMode", "mode", "type" })
public final class LiveGoal {

  // Suffix for the backup copy of the live goals file; the base name and its ".json" form are
  // built below so the two names stay in step.
  public static final String LIVE_GOALS_FILE_BACKUP_EXTENSION = ".bak";
  public static final String LIVE_GOALS_FILE_NAME = "livegoals";
  public static final String LIVE_GOALS_FILE = LIVE_GOALS_FILE_NAME + ".json";

  /**
   * Creates a builder from an existing live goal
   */
  public static LiveGoalBuilder builder(LiveGoal goal) {
    // A null goal fails here with a named message instead of a bare NullPointerException inside
    // the getters.
    Objects.requireNonNull(goal, "Null 'goal' parameter.");
    // Copies id, type, mode and display mode, which are all the fields a goal has, so build() on
    // an unchanged builder yields a goal equal to the source.
    return new LiveGoalBuilder(goal.getId(), goal.getType(), goal.getMode())
      .withDisplayMode(goal.getDisplayMode());
  }

  /**
   * Creates a new curve based live goal for an ID using mode {@link LiveGoalMode#ABSOLUTE_OR_RELATIVE}.
   */
  public static LiveGoalBuilder curveBasedBuilder(String id) {
    // Defaults to ABSOLUTE_OR_RELATIVE; the display mode stays HIDDEN until a with...DisplayMode
    // call changes it.
    return curveBasedBuilder(id, LiveGoalMode.ABSOLUTE_OR_RELATIVE);
  }

  /**
   * Creates a new curve based live goal for an ID using the specified mode.
   */
  public static LiveGoalBuilder curveBasedBuilder(String id, LiveGoalMode mode) {
    return new LiveGoalBuilder(id, LiveGoalType.CURVE_BASED, mode);
  }

  /**
   * Creates a new event based live goal for an ID using mode {@link LiveGoalMode#ABSOLUTE_OR_RELATIVE}.
   */
  public static LiveGoalBuilder eventBasedBuilder(String id) {
    return eventBasedBuilder(id, LiveGoalMode.ABSOLUTE_OR_RELATIVE);
  }

  /**
   * Creates a new event based live goal for an ID using the specified mode.
   */
  public static LiveGoalBuilder eventBasedBuilder(String id, LiveGoalMode mode) {
    return new LiveGoalBuilder(id, LiveGoalType.EVENT_BASED, mode);
  }

  /**
   * Creates a new value based live goal for an ID using mode {@link LiveGoalMode#ABSOLUTE_OR_RELATIVE}.
   */
  public static LiveGoalBuilder valueBasedBuilder(String id) {
    return valueBasedBuilder(id, LiveGoalMode.ABSOLUTE_OR_RELATIVE);
  }

  /**
   * Creates a new value based live goal for an ID using the specified mode.
   */
  public static LiveGoalBuilder valueBasedBuilder(String id, LiveGoalMode mode) {
    return new LiveGoalBuilder(id, LiveGoalType.VALUE_BASED, mode);
  }

  private final LiveGoalDisplayMode displayMode;
  private final String id;
  private final LiveGoalMode mode;
  private final LiveGoalType type;

  // Fields are taken as they are in the builder; no value is checked, so id, mode and type may be
  // null when the builder never set them.
  private LiveGoal(LiveGoalBuilder builder) {
    id = builder.id;
    displayMode = builder.displayMode;
    mode = builder.mode;
    type = builder.type;
  }

  public LiveGoalDisplayMode getDisplayMode() {
    return displayMode;
  }

  public String getId() {
    return id;
  }

  public LiveGoalMode getMode() {
    return mode;
  }

  public LiveGoalType getType() {
    return type;
  }

  /**
   * If set to {@code true}, the "meet the reference lights" should be used
   *
   * @see LiveGoalDisplayMode
   */
  @JsonIgnore
  public boolean isMeetTheReference() {
    return displayMode == LiveGoalDisplayMode.MEET_THE_REFERENCE;
  }

  /**
   * If set to {@code true}, the "target lights" should be used
   *
   * @see LiveGoalDisplayMode
   */
  @JsonIgnore
  public boolean isTarget() {
    return displayMode == LiveGoalDisplayMode.TARGET;
  }

  /**
   * If set to {@code true}, the range display should be used
   *
   * @see LiveGoalDisplayMode
   */
  @JsonIgnore
  public boolean isRange() {
    return displayMode == LiveGoalDisplayMode.RANGE;
  }

  /**
   * If set to {@code true}, the goal should be visible
   */
  @JsonIgnore
  public boolean isVisible() {
    // Any mode but HIDDEN counts as visible, including a null display mode set through
    // withDisplayMode(null).
    return displayMode != LiveGoalDisplayMode.HIDDEN;
  }

  // Exact class comparison rather than instanceof; the class is final, so this agrees with
  // instanceof and keeps equals symmetric.
  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (obj == this) return true;
    if (obj.getClass() != getClass()) return false;
    LiveGoal rhs = (LiveGoal) obj;
    // Compares the same four fields that hashCode uses; a field added to one must also be added to
    // the other.
    return new EqualsBuilder()
      .append(displayMode, rhs.displayMode)
      .append(id, rhs.id)
      .append(mode, rhs.mode)
      .append(type, rhs.type)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // 17 and 23 are the odd seed and multiplier HashCodeBuilder requires; changing them changes
    // every stored hash but not equality.
    return new HashCodeBuilder(17, 23)
      .append(displayMode)
      .append(id)
      .append(mode)
      .append(type)
      .toHashCode();
  }

  // Jackson maps each JSON property to the matching "with" method, so the JSON names id,
  // displayMode, mode and type must keep these method names.
  @JsonPOJOBuilder(withPrefix = "with")
  public static final class LiveGoalBuilder {

    /**
     * A goal built or read from JSON without a display mode is HIDDEN, never null.
     */
    private LiveGoalDisplayMode displayMode = LiveGoalDisplayMode.HIDDEN;
    private String id;
    private LiveGoalMode mode;
    private LiveGoalType type;

    /**
     * Used only by Jackson, which fills the fields through the with... methods before calling
     * build().
     */
    @JsonCreator
    private LiveGoalBuilder() {
    }

    private LiveGoalBuilder(String id, LiveGoalType type, LiveGoalMode mode) {
      this.id = id;
      this.mode = mode;
      this.type = type;
    }

    public LiveGoal build() {
      return new LiveGoal(this);
    }

    public LiveGoalBuilder withDisplayMode(LiveGoalDisplayMode displayMode) {
      this.displayMode = displayMode;
      return this;
    }

    public LiveGoalBuilder withMeetTheReferenceDisplayMode() {
      this.displayMode = LiveGoalDisplayMode.MEET_THE_REFERENCE;
      return this;
    }

    public LiveGoalBuilder withRangeDisplayMode() {
      this.displayMode = LiveGoalDisplayMode.RANGE;
      return this;
    }

    public LiveGoalBuilder withTargetDisplayMode() {
      this.displayMode = LiveGoalDisplayMode.TARGET;
      return this;
    }

    /**
     * Package-private, so outside this package id, mode and type can only be chosen through the
     * static factory methods; Jackson still reaches them.
     */
    LiveGoalBuilder withId(String id) {
      this.id = id;
      return this;
    }

    LiveGoalBuilder withMode(LiveGoalMode mode) {
      this.mode = mode;
      return this;
    }

    LiveGoalBuilder withType(LiveGoalType type) {
      this.type = type;
      return this;
    }
  }
}
