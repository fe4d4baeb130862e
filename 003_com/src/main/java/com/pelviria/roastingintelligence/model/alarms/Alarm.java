/*
 * Immutable alarm settings built only through the nested AlarmBuilder, which both the static
 * factory methods and Jackson deserialization use. The factories set the type and triggering
 * phase, check the arguments that kind of alarm needs, and leave every other field at the
 * builder's defaults. The copy factories rebuild a builder from an existing alarm and may keep its
 * id. The trigger string decides the alarm's classification through the EVENTS, MEASURES and
 * TIME_TRIGGER constants, and it also decides how toString renders the alarm. Equality and hashing
 * cover all twelve fields.
 */
package com.pelviria.roastingintelligence.model.alarms;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Jackson reads JSON through the builder's no-argument constructor, its with-prefixed methods and
 * then build(), so the range and null checks in those methods also run on loaded data. The
 * property order lists the names alphabetically, which fixes the order of serialized output.
 */
@JsonDeserialize(builder = Alarm.AlarmBuilder.class)
@JsonPropertyOrder({"audibleFeedback", "enabled", "id", "targetDirection", "targetMeasure", "timeOffset",
        "timeReference", "trigger", "triggeringPhase", "type", "visualFeedback", "visualFeedbackColor"})
public final class Alarm {

    public static final String ALARMS_FILE_BACKUP_EXTENSION = ".bak";
    public static final String ALARMS_FILE_NAME = "alarms";
    // Resolves to "alarms.json". The backup extension above is a separate constant that callers
    // append themselves.
    public static final String ALARMS_FILE = ALARMS_FILE_NAME + ".json";
    // A time-triggered alarm is event-based, but toString shows its timeReference as a clock time
    // instead of an offset before an event.
    public static final String TIME_TRIGGER = "time"; //$NON-NLS-1$
    // typeFromTrigger classes these triggers as event-based. In getTranslatedTriggerVisualName,
    // "end" and "gas" get their own labels.
    public static final List<String> EVENTS = List.of("turningPoint", "colorChange", "firstCrack", "secondCrack", //$NON-NLS-1$ //$NON-NLS-4$ //$NON-NLS-2$ //$NON-NLS-3$
            "end", "gas"); //$NON-NLS-1$ //$NON-NLS-2$
    // Only isSupported reads this list. typeFromTrigger never consults it, so any unknown trigger
    // also maps to MEASURE_BASED.
    public static final List<String> MEASURES = List.of("beanTemperature"); //$NON-NLS-1$
    private static final String NULL_TRIGGER_MESSAGE = "Null, empty or blank 'trigger' parameter.";
    private static final String NULL_PHASE_MESSAGE = "Null 'triggeringPhase' parameter.";

    // A null value means no sound, as set by withoutAudibleFeedback.
    private final Sound audibleFeedback;
    private final boolean enabled;
    private final String id;
    private final AlarmTargetDirection targetDirection;
    private final Measure targetMeasure;
    // Never negative, because the builder rejects negatives. toString reads it as milliseconds.
    private final long timeOffset;
    private final long timeReference;
    private final String trigger;
    private final RoastingPhase triggeringPhase;
    private final AlarmType type;
    private final boolean visualFeedback;
    private final Color visualFeedbackColor;

    // Copies every field except the id unless duplicateId is true. Otherwise the builder keeps its
    // own fresh random UUID, so the copy is unequal to the source. The source must have a
    // non-blank trigger and a non-null direction and colour, or the matching with-method throws.
    public static AlarmBuilder builder(Alarm alarm, boolean duplicateId) {
        Objects.requireNonNull(alarm, "Null 'alarm' parameter."); //$NON-NLS-1$
        AlarmBuilder builder = new AlarmBuilder(alarm.getType(), alarm.getTriggeringPhase())
                .withAudibleFeedback(alarm.getAudibleFeedback())
                .withVisualFeedbackColor(alarm.getVisualFeedbackColor())
                .withEnabled(alarm.isEnabled())
                .withTargetDirection(alarm.getTargetDirection())
                .withTargetMeasure(alarm.getTargetMeasure())
                .withTimeOffset(alarm.getTimeOffset())
                .withTimeReference(alarm.getTimeReference())
                .withTrigger(alarm.getTrigger())
                .withVisualFeedback(alarm.isVisualFeedback());
        if (duplicateId) {
            builder.withId(alarm.getId());
        }

        return builder;
    }

    // Works like the copy above but takes a new triggering phase. Unlike the event and measure
    // factories, it does not check that phase for null.
    public static AlarmBuilder builder(Alarm alarm, RoastingPhase triggeringPhase, boolean duplicateId) {
        Objects.requireNonNull(alarm, "Null 'alarm' parameter."); //$NON-NLS-1$

        AlarmBuilder builder = new AlarmBuilder(alarm.getType(), triggeringPhase)
                .withAudibleFeedback(alarm.getAudibleFeedback())
                .withVisualFeedbackColor(alarm.getVisualFeedbackColor())
                .withEnabled(alarm.isEnabled())
                .withTargetDirection(alarm.getTargetDirection())
                .withTargetMeasure(alarm.getTargetMeasure())
                .withTimeOffset(alarm.getTimeOffset())
                .withTimeReference(alarm.getTimeReference())
                .withTrigger(alarm.getTrigger())
                .withVisualFeedback(alarm.isVisualFeedback());
        if (duplicateId) {
            builder.withId(alarm.getId());
        }

        return builder;
    }

    // Every other field keeps the builder default: enabled, ANY direction, Sound.LEGACY, orange
    // visual feedback, and zero offset and reference.
    public static AlarmBuilder eventBasedBuilder(RoastingPhase triggeringPhase, String trigger) {
        Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
        Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);

        return new AlarmBuilder(AlarmType.EVENT_BASED, triggeringPhase)
                .withTrigger(trigger);
    }

    // The null check here is stricter than withTargetMeasure, which accepts null.
    public static AlarmBuilder measureBasedBuilder(RoastingPhase triggeringPhase, String trigger, Measure targetMeasure) {
        Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
        Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);
        Objects.requireNonNull(targetMeasure, "Null 'targetMeasure' parameter.");
        return new AlarmBuilder(AlarmType.MEASURE_BASED, triggeringPhase)
                .withTrigger(trigger)
                .withTargetMeasure(targetMeasure);
    }

    // Wraps the amount and unit in a new Measure. The amount itself is not range-checked.
    public static AlarmBuilder measureBasedBuilder(
            RoastingPhase triggeringPhase, String trigger, double amount, Unit unit) {
        Objects.requireNonNull(triggeringPhase, NULL_PHASE_MESSAGE);
        Validate.notBlank(trigger, NULL_TRIGGER_MESSAGE);
        Objects.requireNonNull(unit, "Null 'unit' parameter."); //$NON-NLS-1$

        return new AlarmBuilder(AlarmType.MEASURE_BASED, triggeringPhase)
                .withTrigger(trigger)
                .withTargetMeasure(amount, unit);
    }

    // For example, "firstCrack" and "time" give EVENT_BASED, while "beanTemperature" or any
    // unrecognised string gives MEASURE_BASED.
    public static AlarmType typeFromTrigger(String trigger) {
        return EVENTS.contains(trigger) || TIME_TRIGGER.equals(trigger)
                ? AlarmType.EVENT_BASED
                : AlarmType.MEASURE_BASED;
    }

    // True only when the trigger belongs to one of the three known sets. The alarm must be
    // non-null because its trigger is read directly.
    public static boolean isSupported(Alarm alarm) {
        String t = alarm.getTrigger();
        return MEASURES.contains(t) || EVENTS.contains(t) || TIME_TRIGGER.equals(t);
    }

    // Maps "end" and "gas" to fixed message keys before translation. Any other trigger is used as
    // its own message key, and a null trigger returns null.
    public static String getTranslatedTriggerVisualName(String trigger) {
        if (trigger == null) {
            return null;
        }
        return switch (trigger) {
            case "end" -> Messages.m_("End of profile"); //$NON-NLS-1$
            case "gas" -> Messages.m_("Gas comments"); //$NON-NLS-1$
            default -> Messages.m_(trigger);
        };
    }

    // Copies the builder's values, so later with-calls on the same builder do not change this
    // alarm. Calling build() twice gives two equal alarms with the same id.
    private Alarm(AlarmBuilder builder) {
        this.audibleFeedback = builder.audibleFeedback;
        this.visualFeedbackColor = builder.visualFeedbackColor;
        this.enabled = builder.enabled;
        this.id = builder.id;
        this.targetMeasure = builder.targetMeasure;
        this.targetDirection = builder.targetDirection;
        this.timeOffset = builder.timeOffset;
        this.timeReference = builder.timeReference;
        this.trigger = builder.trigger;
        this.triggeringPhase = builder.triggeringPhase;
        this.type = builder.type;
        this.visualFeedback = builder.visualFeedback;
    }

    public Sound getAudibleFeedback() {
        return audibleFeedback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }

    public AlarmTargetDirection getTargetDirection() {
        return targetDirection;
    }

    public Measure getTargetMeasure() {
        return targetMeasure;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getTimeReference() {
        return timeReference;
    }

    public String getTrigger() {
        return trigger;
    }

    public RoastingPhase getTriggeringPhase() {
        return triggeringPhase;
    }

    public AlarmType getType() {
        return type;
    }

    public Color getVisualFeedbackColor() {
        return visualFeedbackColor;
    }

    public boolean isVisualFeedback() {
        return visualFeedback;
    }

    // Because id is compared, two alarms that differ only in id are unequal. The class is final,
    // so the getClass check matches only Alarm.
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        } else if (that == this) {
            return true;
        } else if (that.getClass() != getClass()) {
            return false;
        }
        Alarm rhs = (Alarm) that;
        return new EqualsBuilder()
                .append(this.audibleFeedback, rhs.audibleFeedback)
                .append(this.enabled, rhs.enabled)
                .append(this.id, rhs.id)
                .append(this.targetDirection, rhs.targetDirection)
                .append(this.targetMeasure, rhs.targetMeasure)
                .append(this.timeOffset, rhs.timeOffset)
                .append(this.timeReference, rhs.timeReference)
                .append(this.trigger, rhs.trigger)
                .append(this.triggeringPhase, rhs.triggeringPhase)
                .append(this.type, rhs.type)
                .append(this.visualFeedback, rhs.visualFeedback)
                .append(this.visualFeedbackColor, rhs.visualFeedbackColor)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps the two methods consistent.
        // HashCodeBuilder requires both seeds to be odd.
        return new HashCodeBuilder(17, 13)
                .append(this.audibleFeedback)
                .append(this.enabled)
                .append(this.id)
                .append(this.targetDirection)
                .append(this.targetMeasure)
                .append(this.timeOffset)
                .append(this.timeReference)
                .append(this.trigger)
                .append(this.triggeringPhase)
                .append(this.type)
                .append(this.visualFeedback)
                .append(this.visualFeedbackColor)
                .toHashCode();
    }

    @Override
    public String toString() {
        String string;
        // A null type throws NullPointerException here, since a switch on a null enum does.
        switch (type) {
            case EVENT_BASED -> {
                if (TIME_TRIGGER.equals(trigger)) {
                    // The millisecond count is wrapped in a Date only so the minute and second
                    // pattern can format it, less the default zone's offset, which the pattern adds
                    // back. Times of an hour or more wrap, so 3,690,000 ms shows as 01:30.
                    string = Messages.m_("{0,time,mm:ss} Time", new Date(timeReference - TimeZone.getDefault().getOffset(timeReference)));
                } else {
                    // Example: a HIGHER alarm with an offset of 90,000 ms on "firstCrack" renders
                    // as "+ 01:30" followed by the translated trigger. An ANY alarm uses the
                    // plus-minus sign instead.
                    String directionSign = switch (targetDirection) {
                        case LOWER -> "-"; //$NON-NLS-1$
                        case HIGHER -> "+"; //$NON-NLS-1$
                        default -> "\u00B1"; //$NON-NLS-1$
                    };
                    string = MessageFormat.format(
                            "{0} {1,time,mm:ss} {2}", directionSign, new Date(timeOffset - TimeZone.getDefault().getOffset(timeOffset)), getTranslatedTriggerVisualName(trigger)); //$NON-NLS-1$
                }
            }
            // Example: a Measure of 200 on "beanTemperature" renders as "200", then the translated
            // unit, then the translated trigger. The number follows the default locale, so 1250.5
            // shows with grouping. A null targetMeasure throws here.
            case MEASURE_BASED -> string = MessageFormat.format(
                    "{0,number} {1} {2}",
                    targetMeasure.getAmount(),
                    Messages.m_(targetMeasure.getUnit()),
                    getTranslatedTriggerVisualName(trigger));
            // Any type other than the two handled above falls back to Object's class-and-hash
            // string.
            default -> string = super.toString();
        }
        return string;
    }

    // The "with" prefix lets Jackson map a property such as "enabled" onto withEnabled.
    @JsonPOJOBuilder(withPrefix = "with")
    public static final class AlarmBuilder {

        private Sound audibleFeedback = Sound.LEGACY;
        private boolean enabled = true;
        /**
         * Each builder instance draws its own UUID, so an alarm read from JSON that has no id
         * still gets a unique one.
         */
        private String id = UUID.randomUUID().toString();
        private AlarmTargetDirection targetDirection = AlarmTargetDirection.ANY;
        private Measure targetMeasure = null;
        private long timeOffset = 0L;
        private long timeReference = 0L;
        /**
         * Has no default, and build() does not check it, so a builder from the no-argument
         * constructor can produce an alarm with a null trigger.
         */
        private String trigger;
        private RoastingPhase triggeringPhase = RoastingPhase.ROASTING;
        private AlarmType type = AlarmType.EVENT_BASED;
        private boolean visualFeedback = true;
        private Color visualFeedbackColor = Color.ORANGE;

        /**
         * Used by Jackson: every field starts at the defaults above until JSON properties override
         * them.
         */
        @JsonCreator
        private AlarmBuilder() {
        }

        /**
         * Stores both values without null checks. The public factories do the checking before they
         * call this.
         */
        private AlarmBuilder(AlarmType type, RoastingPhase triggeringPhase) {
            this.type = type;
            this.triggeringPhase = triggeringPhase;
        }

        /**
         * Performs no cross-field validation. For example, a MEASURE_BASED alarm with a null
         * measure builds fine, but its toString then throws.
         */
        public Alarm build() {
            return new Alarm(this);
        }

        public AlarmBuilder withAudibleFeedback(Sound audibleFeedback) {
            this.audibleFeedback = audibleFeedback;
            return this;
        }

        public AlarmBuilder withoutAudibleFeedback() {
            this.audibleFeedback = null;
            return this;
        }

        public AlarmBuilder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Accepts any value, including null or an id already used elsewhere.
         */
        public AlarmBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public AlarmBuilder withTargetDirection(AlarmTargetDirection targetDirection) {
            Objects.requireNonNull(targetDirection, "Null 'targetDirection' parameter."); //$NON-NLS-1$
            this.targetDirection = targetDirection;
            return this;
        }

        public AlarmBuilder withTargetMeasure(Measure targetMeasure) {
            this.targetMeasure = targetMeasure;
            return this;
        }

        public AlarmBuilder withTargetMeasure(double amount, Unit unit) {
            this.targetMeasure = new Measure(amount, unit);
            return this;
        }

        /**
         * Zero is accepted and only negatives throw. The value is stored as given, and toString
         * treats it as milliseconds.
         */
        public AlarmBuilder withTimeOffset(long timeOffset) {
            if (timeOffset < 0L) {
                throw new IllegalArgumentException(
                        "Non-positive 'timeReference' parameter.");
            }
            this.timeOffset = timeOffset;
            return this;
        }

        /**
         * Example: 90 with SECONDS becomes 90,000 ms. TimeUnit.convert saturates at Long.MAX_VALUE
         * on overflow, and a negative input still reaches the range check and throws.
         */
        public AlarmBuilder withTimeOffset(long timeOffset, TimeUnit timeUnit) {
            Objects.requireNonNull(timeUnit, "Null 'timeUnit' parameter."); //$NON-NLS-1$
            // The offset is stored in milliseconds.
            return withTimeOffset(TimeUnit.MILLISECONDS.convert(timeOffset, timeUnit));
        }

        /**
         * Only toString reads this value, and only for time-triggered alarms.
         */
        public AlarmBuilder withTimeReference(long timeReference) {
            if (timeReference < 0L) {
                throw new IllegalArgumentException(
                        "Negative 'timeReference' parameter: " + timeReference); //$NON-NLS-1$
            }
            this.timeReference = timeReference;
            return this;
        }

        /**
         * Rejects null, empty and whitespace-only strings but does not check the trigger against
         * the known lists, so isSupported may still return false.
         */
        public AlarmBuilder withTrigger(String trigger) {
            if (StringUtils.isBlank(trigger)) {
                throw new IllegalArgumentException(
                        "'trigger' parameter cannot be null, empty or blank.");
            }
            this.trigger = trigger;
            return this;
        }

        public AlarmBuilder withVisualFeedback() {
            return withVisualFeedback(true);
        }

        public AlarmBuilder withVisualFeedback(boolean visualFeedback) {
            this.visualFeedback = visualFeedback;
            return this;
        }

        public AlarmBuilder withoutVisualFeedback() {
            return withVisualFeedback(false);
        }

        /**
         * A null colour is rejected. The builder default is orange.
         */
        public AlarmBuilder withVisualFeedbackColor(Color color) {
            Objects.requireNonNull(color, "Null 'color' parameter."); //$NON-NLS-1$
            this.visualFeedbackColor = color;
            return this;
        }

        /**
         * Package-private, so only code in this package can change the phase after construction.
         * No null check is made.
         */
        AlarmBuilder withTriggeringPhase(RoastingPhase triggeringPhase) {
            this.triggeringPhase = triggeringPhase;
            return this;
        }

        /**
         * Package-private like the phase setter. Changing the type here does not change the
         * trigger, so typeFromTrigger may disagree with the result.
         */
        AlarmBuilder withType(AlarmType type) {
            this.type = type;
            return this;
        }

    }

}
