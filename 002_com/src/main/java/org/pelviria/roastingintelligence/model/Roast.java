/*
 * Models one roast, either running or finished, as a mutable Jackson bean. It holds the lot, the
 * start and end weights, the worker, machine and profile ids, the dates, notes, named measures,
 * named curves and time-keyed comments. Curves grow point by point through addCurveValue. Several
 * derived views read them: charge values, the bean temperature near a time, and comments merged
 * with gas control changes. Event comments give phase durations, and toSummary formats the
 * duration and selected measures as labelled strings.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.json.CurveDeserializer;
import org.pelviria.roastingintelligence.util.json.CurveSerializer;
import org.pelviria.roastingintelligence.util.json.MapAsNameValuesDeserializer;
import org.pelviria.roastingintelligence.util.json.MapAsNameValuesSerializer;
import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;

/**
 * A completed or running roast.
 */
@JsonFilter("roast")
@JsonPropertyOrder({"lot", "startDate", "endDate", "startWeight", "endWeight", "profile", "machine", "worker", "schedule", "notes", "transactions", "measures", "comments", "curves"})
public class Roast {

	// These are the measure keys toSummary prints, in this order, when present and non-null.
	private static final String[] MEASURES = new String[] { "developmentTime", "developmentTimeRatio", "roastValue", "endTemperature" };
	private static final MeasureFormat MEASURE_FORMAT = MeasureFormat.getInstance();
	private static final DurationFormat DURATION_FORMAT = DurationFormat.getDurationInstance(true);

	// This starts as an empty Lot rather than null.
	private Lot _lot = new Lot();

	private Measure _startWeight;
	private Measure _endWeight;

	private String _worker;
	private Long _machine;
	private Long _profile;

	private Date _startDate;
	private Date _endDate;
	private Long _duration;
	private String _notes;

	private final Map<String, Measure> _measures;
	private Map<String, Curve> _curves = new LinkedHashMap<>();

	private final TreeMap<Long, RoastingComment> _comments = new TreeMap<>();
	private Long _scheduledId;
	private Date _markedAsReferenceDate;

	// volatile makes a write from one thread visible to reads on other threads without locking.
	private volatile boolean _synced;

	/**
	 * Constructs an empty roast.
	 */
	public Roast() {
		_measures = new LinkedHashMap<>();
	}

	public Lot getLot() {
		return _lot;
	}

	public void setLot(Lot lot) {
		_lot = lot;
	}

	public Measure getStartWeight() {
		return _startWeight;
	}

	public void setStartWeight(Measure startWeight) {
		_startWeight = startWeight;
	}

	@JsonIgnore
	public double getWeightChange() {
		if (_startWeight != null && _endWeight != null)
			return (_endWeight.getAmount() - _startWeight.getAmount()) / _startWeight.getAmount();
		return 0;
	}

	public String getWorker() {
		return _worker;
	}

	public void setWorker(String worker) {
		_worker = worker;
	}

	public Long getProfile() {
		return _profile;
	}

	@JsonDeserialize(using = ReferenceDeserializer.class)
	public void setProfile(Long profile) {
		_profile = profile;
	}

	public Long getMachine() {
		return _machine;
	}

	@JsonDeserialize(using = ReferenceDeserializer.class)
	public void setMachine(Long machine) {
		_machine = machine;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public void setStartDate(Date startDate) {
		_startDate = startDate;
	}

	@JsonIgnore
	public long getElapsedTime() {
		// This needs a start date. A null _startDate throws a NullPointerException here and in
		// getDuration.
		return NanoTime.currentTimeMillis() - _startDate.getTime();
	}

	public long getElapsedTimeAt(Date date) {
		return date.getTime() - _startDate.getTime();
	}

	/**
	 * @return The recorded end date. Or null, for running roasts.
	 */
	public Date getEndDate() {
		return _endDate;
	}

	public void setEndDate(Date endDate) {
		_endDate = endDate;
	}

	/**
	 * Get this roast's duration.<br>
	 * If a duration was set, this is the recorded value.<br>
	 * Otherwise it is calculated from start and end date, or up to the
	 * current time for running roasts.
	 *
	 * @return Roast's duration in milliseconds.
	 */
	@JsonIgnore
	public Long getDuration() {
		// An explicitly set duration takes precedence over any date arithmetic.
		if (_duration != null)
			return _duration;
		if (_endDate == null)
			return NanoTime.currentTimeMillis() - _startDate.getTime();
		return _endDate.getTime() - _startDate.getTime();
	}

	public void setDuration(Long duration) {
		_duration = duration;
	}

	public Measure getEndWeight() {
		return _endWeight;
	}

	public void setEndWeight(Measure endWeight) {
		_endWeight = endWeight;
	}

	public String getNotes() {
		return _notes;
	}

	public void setNotes(String notes) {
		_notes = notes;
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonSerialize(using=MapAsNameValuesSerializer.class)
	@JsonDeserialize(using=MapAsNameValuesDeserializer.class)
	public Map<String, Measure> getMeasures() {
		return _measures;
	}

	@JsonSerialize(using=CurveSerializer.class)
	public Map<String, Curve> getCurves() {
		return _curves;
	}

	public Map<String, Curve> getCurves(Collection<Channel> channels) {
		Map<String, Curve> curves = new LinkedHashMap<>();
		for (Channel channel : channels) {
			// Only active channels that already have a curve are kept, in the channels' iteration
			// order. The returned map holds the same Curve instances.
			if (channel.isActive() && _curves.containsKey(channel.getName())) {
				Curve curve = _curves.get(channel.getName());
				curves.put(channel.getName(), curve);
			}
		}
		return curves;
	}

	@JsonDeserialize(using=CurveDeserializer.class)
	public void setCurves(Map<String, Curve> curves) {
		_curves = curves;
	}

	public void addCurveValue(String curveName, Long time, Double value, Unit unit) {
		if (curveName == null)
			throw new IllegalArgumentException("curveName must not be null");
		if (time == null)
			throw new IllegalArgumentException("time must not be null");
		// The first value for a name creates the curve with the given unit. Every later value for
		// that name must carry an equal unit.
		Curve curve = _curves.get(curveName);
		if (curve == null) {
			curve = new Curve(unit);
			_curves.put(curveName, curve);
		}
		if (!unit.equals(curve.getUnit()))
			throw new IllegalArgumentException("Units do not match!");
		// A second value at the same time replaces the earlier one.
		curve.put(time, value);
	}

	public Measure getChargeValue(String curveName) {
		return Curve.getChargeValue(getCurves().get(curveName));
	}

	@JsonIgnore
	public Map<String, Measure> getOtherChargeTemperatures() {
		Map<String, Measure> temperatures = new LinkedHashMap<>();
		for (Map.Entry<String, Curve> entry : getCurves().entrySet()) {
			Curve curve = entry.getValue();
			// This skips the bean temperature curve itself and any curve whose unit is missing or
			// not compatible with Celsius.
			if ("beanTemperature".equals(entry.getKey()) || curve == null || curve.getUnit() == null || !Unit.CELSIUS.isCompatible(curve.getUnit()))
				continue;
			Measure value = Curve.getChargeValue(curve);
			if (value != null)
				temperatures.put(entry.getKey(), value);
		}
		return temperatures;
	}

	public Measure getTempAtTime(long time) {
		Curve beanCurve = _curves.get("beanTemperature");
		if (beanCurve == null)
			return null;
		// The key is looked up through CollectionUtil.getProximateKey with 500L as its tolerance
		// argument. When no key is returned, there is no temperature.
		Long key = CollectionUtil.getProximateKey(beanCurve, time, 500L);
		if (key != null) {
			return new Measure(beanCurve.get(key), beanCurve.getUnit());
		}
		return null;
	}

	// comments

	public Collection<RoastingComment> getComments() {
		return _comments.values();
	}

	public void setComments(Collection<RoastingComment> comments) {
		// Comments are re-added one by one, so comments sharing a time keep only the last one.
		_comments.clear();
		for(RoastingComment comment : comments)
			addComment(comment);
	}

	public RoastingComment getComment(Long time) {
		return _comments.get(time);
	}

	/**
	 * Add a new comment.
	 */
	public RoastingComment addComment(RoastingComment comment) {
		// Comments are keyed by time. The call returns the comment previously stored at that time,
		// or null, and replaces it.
		return _comments.put(comment.getTime(), comment);
	}

	/**
	 * The comments plus any gas control changes, so that it's visible when gas was modulated.
	 */
	@JsonIgnore
	public Collection<RoastingComment> getCommentsWithControl() {
		if (!_curves.containsKey("gasControl"))
			return _comments.values();
		MeasureFormat measureFormat = MeasureFormat.getInstance();
		// These calls limit gas values to at most one fraction digit, with no forced trailing
		// zeros.
		measureFormat.getNumberFormat().setMinimumFractionDigits(0);
		measureFormat.getNumberFormat().setMaximumFractionDigits(1);
		Double lastValue = null;
		List<RoastingComment> comments = new ArrayList<>( _comments.values());
		Curve gasControlCurve = _curves.get("gasControl");
		for (Map.Entry<Long, Double> entry : gasControlCurve.entrySet()) {
			// A synthetic comment is added only for the first point and wherever the value
			// changes. Values 50, 50 and 70 at times 0, 1000 and 2000 give comments at 0 and 2000.
			if (lastValue == null || Math.abs(entry.getValue() - lastValue) > 0) {
				String gas = measureFormat.format(new Measure(entry.getValue(), gasControlCurve.getUnit()));
				comments.add(new RoastingComment(entry.getKey(), "gasControl", gas));
				lastValue = entry.getValue();
			}
		}
		// The real and synthetic comments are interleaved by ascending time.
		Collections.sort(comments, (c1, c2) -> (int)(c1.getTime() - c2.getTime()));
		return comments;
	}


	@JsonIgnore
	public Map<String,Long> getEventTimes() {
		HashMap<String, Long> eventTimes = new HashMap<>();
		for (RoastingComment comment : _comments.values()) {
			// Only these three events are collected. Since _comments iterates by ascending time, a
			// repeated event keeps its latest time.
			if ("firstCrack".equals(comment.getEvent()) || "colorChange".equals(comment.getEvent()) || "turningPoint".equals(comment.getEvent()))
				eventTimes.put(comment.getEvent(), comment.getTime());
		}
		return eventTimes;
	}

	@JsonIgnore
	public Map<String,Long> getModulationPhases() {
		Map<String,Long> eventTimes = getEventTimes();
		Long colorChangeTime = eventTimes.get("colorChange");
		Long firstCrackTime = eventTimes.get("firstCrack");
		Map<String,Long> modulationPhases = new HashMap<>();
		// Development runs from first crack to the end, drying from the start to color change, and
		// maillard between the two. Color change at 240000, first crack at 480000 and a duration
		// of 600000 give drying 240000, maillard 240000 and development 120000.
		if (firstCrackTime != null)
			modulationPhases.put("development", getDuration() - firstCrackTime);
		if (colorChangeTime != null) {
			modulationPhases.put("drying", colorChangeTime);
			if (firstCrackTime != null)
				modulationPhases.put("maillard", firstCrackTime - colorChangeTime);
		}
		return modulationPhases;
	}

	/**
	 * The id of the schedule entry this roast belongs to.
	 */
	public Long getScheduledId() {
		return _scheduledId;
	}

	public void setScheduledId(Long scheduledId) {
		_scheduledId = scheduledId;
	}

	public Date getMarkedAsReferenceDate() {
		return _markedAsReferenceDate;
	}

	public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
		_markedAsReferenceDate = markedAsReferenceDate;
	}

	@JsonIgnore
	public boolean isSynced() {
		return _synced;
	}

	public void setSynced(boolean synced) {
		_synced = synced;
	}

	public String[] toSummary() {
		List<String> summary = new ArrayList<>();
		summary.add(String.format("%s: %s", Messages.m_("Duration"), DURATION_FORMAT.format(getDuration())));
		for (String measure : MEASURES) {
			if (getMeasures().containsKey(measure)) {
				Measure value = getMeasures().get(measure);
				if (value != null) {
					String formatted = null;
					// Time-based measures are converted to milliseconds and shown as durations.
					// Any other measure uses the shared measure format.
					if (Unit.MILLISECOND.isCompatible(value.getUnit())) {
						formatted = DURATION_FORMAT.format(value.toUnit(Unit.MILLISECOND).getAmount());
					} else
						formatted = MEASURE_FORMAT.format(value);
					summary.add(String.format("%s: %s", Messages.m_(measure), formatted));
				}
			}
		}
		return summary.toArray(new String[summary.size()]);
	}

	public static class DateComparator implements Comparator<Roast> {

		@Override
		public int compare(Roast o1, Roast o2) {
			// This orders roasts by ascending start date. A null start date throws.
			return o1.getStartDate().compareTo(o2.getStartDate());
		}
	}


}
