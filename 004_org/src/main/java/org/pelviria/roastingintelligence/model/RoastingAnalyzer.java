package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;

/**
 * 
 * Analyzes the roast and determines the following phases: start, turningpoint,
 * end
 */
public class RoastingAnalyzer implements CurveModelListener, RoastingListener {

	private static final Log _log = LogFactory.getLog(RoastingAnalyzer.class);
	private double _startThreshold = Defaults.TEMPERATURE_DROP_START.doubleValue();
	private double _turningPointThreshold = Defaults.TEMPERATURE_RISE_TURNINGPOINT.doubleValue();
	private double _endThreshold = Defaults.TEMPERATURE_DROP_END.doubleValue();
	private double _localExtremumThreshold = Defaults.LOCAL_EXTREMUM_THRESHOLD.doubleValue();

	private boolean _turningPointOnly;

	private Date _startDate;
	private Date _turningPoint;
	private Date _endDate;
	private final RoastingModel _roastingModel;
	private final RoastingAnalyzerListener[] _listeners;

	/**
	 * Listeners may be empty but not null; events go to them in array order.
	 */
	public RoastingAnalyzer(final RoastingModel roastingModel, final RoastingAnalyzerListener... listeners) {
		if (listeners == null) {
			throw new NullPointerException("listeners is null");
		}
		_roastingModel = roastingModel;
		_listeners = listeners;
	}

	public void setTurningPointOnly(final boolean turningPointOnly) {
		_turningPointOnly = turningPointOnly;
	}

	public void setStartThreshold(final double startThreshold) {
		_startThreshold = startThreshold;
	}

	public void setTurningPointThreshold(final double turningPointThreshold) {
		_turningPointThreshold = turningPointThreshold;
	}

	public void setEndThreshold(final double endThreshold) {
		_endThreshold = endThreshold;
	}

	public void setLocalExtremumThreshold(final double localExtremumThreshold) {
		_localExtremumThreshold = localExtremumThreshold;
	}

	public Double calculateTemperatureChange(final SortedMap<Long, Double> curve, final long searchInterval,
			final double ignoreThreshold) {
		if (curve.size() < 2) {
			return null;
		}
		final Iterator<Long> it = new TreeSet<Long>(curve.keySet()).descendingIterator();

		// The newest sample is the reference; the curve is walked backwards in time from it.
		final long searchStart = curve.lastKey().longValue();
		Boolean curveRising = null;
		Double diff = null;
		final double startValue = curve.get(searchStart).doubleValue();
		long current = searchStart;
		Double previousValue = null;
		double extremumValue = startValue;
		// The first differing point fixes the direction: an older value below the newest means the
		// curve is rising, above means falling.
		do {
			current = it.next().longValue();
			final Double currentValue = curve.get(current);
			if (curveRising == null) {
				if (currentValue + 0.01 < startValue) {
					curveRising = Boolean.TRUE;
				} else if (currentValue - 0.01 > startValue) {
					curveRising = Boolean.FALSE;
				}
			}
			if (Boolean.TRUE.equals(curveRising) && (currentValue < extremumValue)) {
				extremumValue = currentValue;
			}
			if (Boolean.FALSE.equals(curveRising) && (currentValue > extremumValue)) {
				extremumValue = currentValue;
			}
			// if direction was reversed (e.g. after turning point) then the
			// turning point has been found
			// irrespective the temperature drop must be greater than
			// ignoreThreshold
			if ((Boolean.TRUE.equals(curveRising) && (currentValue - 0.01 > previousValue)
					&& (currentValue - extremumValue > ignoreThreshold))
					|| (Boolean.FALSE.equals(curveRising) && (currentValue + 0.01 < previousValue)
							&& (currentValue - extremumValue < -1 * ignoreThreshold))) {
				// A reversal larger than ignoreThreshold ends the search, returning the change
				// measured before that point.
				return diff;
			}
			// Positive diff means a rise towards the newest sample, negative a fall; it stays null
			// until a second sample is read.
			diff = startValue - extremumValue;
			previousValue = currentValue;
		} while (it.hasNext() && ((searchStart - current) < searchInterval));
		return diff;
	}

	/**
	 * Suche den Anfang eines Aufwärtstrends (minChange muß positiv sein) bzw.
	 * den Anfang eines Abwärtstrends (minChange muß negativ sein). Betrachtet
	 * werden nur Punkte, die höchstens 60 Sekunden vor dem Suchbeginn liegen.
	 * Rauschen, das nicht größer als ignoreThreshold ist, unterbricht den
	 * Trend nicht.
	 * 
	 * @param curve zu durchsuchende Kurve
	 * @param interval Suchintervall in ms für die Temperaturänderung
	 * @param minChange erforderliche Temperaturänderung
	 * @param includeEqualValues ob gleiche Werte zum Trend gezählt werden
	 * @param ignoreThreshold Toleranz für Rauschen
	 * @return Zeitpunkt des Trendanfangs oder null
	 */
	public Long searchTrendStartKey(final SortedMap<Long, Double> curve, final long interval, final double minChange,
			final boolean includeEqualValues, final double ignoreThreshold) {
		Long trendStart = null;
		final Double diff = calculateTemperatureChange(curve, interval, ignoreThreshold);
		if (_log.isTraceEnabled()) {
			_log.trace(diff + " / " + interval + " ms (" + minChange + " required)");
		}
		if ((diff != null)
				&& ((minChange > 0) && (diff.doubleValue() > minChange) || ((minChange < 0) && (diff.doubleValue() < minChange)))) {
			final ArrayList<Long> list = new ArrayList<>(curve.keySet());

			final ListIterator<Long> it = list.listIterator(list.size() - 1);
			// Wir betrachten nur zusammenhängende Bereiche
			Long searchStart = it.previous();
			// For a falling search the extremum starts at 0 rather than at a temperature.
			double extremum = (minChange < 0) ? 0 : searchStart.longValue();
			while (it.hasPrevious()) {
				final Long current = it.previous();
				// Falls Abstand größer als 1 Minute, wird beendet
				if (Math.abs(searchStart.longValue() - current.longValue()) > 60000) {
					break;
				}
				final double currentTemp = curve.get(current).doubleValue();
				// Abweichungen bis ignoreThreshold gelten noch als Teil des Trends
				if (includeEqualValues && (((minChange >= 0) && (currentTemp - extremum <= ignoreThreshold)) || (minChange < 0)
						&& (currentTemp - extremum >= -1 * ignoreThreshold))) {
					// With includeEqualValues a value equal to the extremum moves the trend start
					// back to the older point.
					if (((minChange >= 0) && (currentTemp <= extremum)) || ((minChange < 0) && (currentTemp >= extremum))) {
						// the lower/higher the temperature the bigger ist the trend
						extremum = currentTemp;
						trendStart = current;
					}
					// searching trend start
				} else if (!includeEqualValues && (((minChange >= 0) && (currentTemp - extremum <= ignoreThreshold)) || ((minChange < 0) && (currentTemp
						- extremum >= -1 * ignoreThreshold)))) {
					// searching trend end
					if (((minChange >= 0) && (currentTemp < extremum)) || ((minChange < 0) && (currentTemp > extremum))) {
						// the lower/higher the temperature the bigger ist the trend
						extremum = currentTemp;
						trendStart = current;
					}
				} else {
					break;
				}
			}
		}

		return trendStart;
	}

	/**
	 * Analysiere die Daten und trage ggf. die wichtigen Zeitpunkte ein.
	 */
	private void analyze(final CurveModel curveModel) {
		// Once the roasting model has an end date, no further phase is detected.
		if (_roastingModel.getEndDate() != null) {
			return;
		}
		// Phases are found strictly in order: start, then turning point, then end.
		if (_startDate == null) {
			// Start-Phase noch nicht erkannt. Wir warten auf den Anfang der
			// Röstung anhand ErgebnisKurve, welcher durch einen Trendbruch
			// definiert ist.
			final SortedMap<Long, Double> values = curveModel.getValues();
			final Long startKey = searchTrendStartKey(values, 30000, _startThreshold, true, _localExtremumThreshold);
			// Example: with samples from 0 to 60000 ms and no trend found, the first sample
			// becomes the start.
			if ((startKey == null) && !values.isEmpty() && (Math.abs(values.lastKey().longValue() - values.firstKey().longValue()) >= 60000l)) {
				// if no start is detected within at least a minute of curve,
				// take the begin of the curve as start
				_startDate = new Date(curveModel.getZeroPoint().getTime() + values.firstKey().longValue());
				fireStartDetected(_startDate);
			} else if (startKey != null) {
				_startDate = new Date(curveModel.getZeroPoint().getTime() + startKey.longValue());
				fireStartDetected(_startDate);
			}
		} else if (_turningPoint == null) {
			if (_turningPointOnly && (_roastingModel.getDuration() < 20000)) {
				// wait with the turning point until 20 seconds of roasting
				// are passed
				return;
			}
			// Turningpoint noch nicht erkannt. Wir warten auf den Anfang eines
			// Trendwechsels.
			final Long tpKey = searchTrendStartKey(curveModel.getValues(), 30000, _turningPointThreshold, true, _localExtremumThreshold);
			if (tpKey != null) {
				final Date turningPoint = new Date(curveModel.getZeroPoint().getTime() + tpKey.longValue());
				// A turning point at or before the start date is ignored and searched again on the
				// next change.
				if (turningPoint.after(_startDate)) {
					// only a real turning point is signaled
					_turningPoint = turningPoint;
					fireTurningPointDetected(_turningPoint);
				}
			}
		} else if (!_turningPointOnly && (_endDate == null)) {
			// wir warten auf das Ende der Röstung, welches durch einen
			// Abfall definiert ist.
			final Long endKey = searchTrendStartKey(curveModel.getValues(), 5000, _endThreshold, false, _localExtremumThreshold);
			// Ende erkannt
			if (endKey != null) {
				_endDate = new Date(curveModel.getZeroPoint().getTime() + endKey.longValue());
				fireEndDetected(_endDate);
			}
		}
	}

	private void fireStartDetected(final Date startDate) {
		for (final RoastingAnalyzerListener listener : _listeners) {
			listener.startDetected(_roastingModel, startDate);
		}
	}

	private void fireTurningPointDetected(final Date turningPoint) {
		for (final RoastingAnalyzerListener listener : _listeners) {
			listener.truningPointDetected(_roastingModel, turningPoint);
		}
	}

	private void fireEndDetected(final Date endDate) {
		for (final RoastingAnalyzerListener listener : _listeners) {
			listener.endDetected(_roastingModel, endDate);
		}
	}

	@Override
	public void roastingStarted(final RoastingModel roastingModel) {
	}

	@Override
	public void roastingForced(final RoastingModel roastingModel) {
		// A forced start is taken only if none was detected yet, and no start event is fired for
		// it.
		if ((_startDate == null) && (roastingModel.getStartDate() != null)) {
			_log.debug("ROAST START SET");
			_startDate = roastingModel.getStartDate();
		}

	}

	@Override
	public void roastingAborted(final RoastingModel roastingModel) {
	}

	@Override
	public void roastingStopped(final RoastingModel roastingModel) {
	}

	@Override
	public void roastingFinalized(final RoastingModel roastingModel) {
	}

	@Override
	public void notifyCurveChanged(final CurveModel source) {
		analyze(source);
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		analyze(source);
	}
}
