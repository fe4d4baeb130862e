/*
 * Sets up a network source and three configurable raw ranges, one each for gas, fan speed and drum
 * speed. getMeasurementSources turns these ranges into linear converters that map onto 0 to 100.
 * getParameters exposes the current limits plus a hidden filter flag. setup reads the submitted
 * values, checks each against 0 and its maximum, requires lower below upper for each pair, and
 * stores a pair only after it passes. The stored limits feed the one BescaAutoSource built per
 * call. When filtering is on, temperature channels get a duplicate-removing curve model.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.Messages;

public class BescaAutoSourceFactory extends NetworkSourceFactory
{
	private static final String PARAM_LOWER_GAS_LIMIT = "lowerGasLimit";

	private static final String PARAM_UPPER_GAS_LIMIT = "upperGasLimit";

	/**
	 * Highest value accepted for either gas limit; validateParameter treats it as inclusive.
	 */
	private static final Integer GAS_LIMIT_MAX = 8191;
	private static final Integer LOWER_GAS_LIMIT_DEFAULT = 0;
	private static final Integer UPPER_GAS_LIMIT_DEFAULT = 4500;

	private static final String PARAM_LOWER_FAN_SPEED_LIMIT = "lowerFanSpeedLimit";

	private static final String PARAM_UPPER_FAN_SPEED_LIMIT = "upperFanSpeedLimit";

	/**
	 * Both fan speed limits must lie between 0 and this value, inclusive.
	 */
	private static final Integer FAN_SPEED_LIMIT_MAX = 600;
	private static final Integer LOWER_FAN_SPEED_LIMIT_DEFAULT = 125;
	private static final Integer UPPER_FAN_SPEED_LIMIT_DEFAULT = 375;

	private static final String PARAM_LOWER_DRUM_SPEED_LIMIT = "lowerDrumSpeedLimit";

	private static final String PARAM_UPPER_DRUM_SPEED_LIMIT = "upperDrumSpeedLimit";

	private static final Integer DRUM_SPEED_LIMIT_MAX = 600;
	private static final Integer LOWER_DRUM_SPEED_LIMIT_DEFAULT = 100;
	private static final Integer UPPER_DRUM_SPEED_LIMIT_DEFAULT = 500;

	/**
	 * The fields hold the last validated limits and start at the defaults, so
	 * getMeasurementSources works even if setup never ran.
	 */
	private Integer _lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
	private Integer _upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;

	private Integer _lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
	private Integer _upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;

	private Integer _lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
	private Integer _upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;

	/**
	 * Set from the hidden filter parameter in setup and read by getFilterCurveModel.
	 */
	private boolean _filtered = false;

	// region MeasurementSourceFactory implementation
	// -----------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected String getDefaultIpAddress()
	{
		return "10.0.0.9";
	}

	@Override
	public Unit getUnit(String measureName)
	{
		// Temperatures are Celsius, fan speed is Hz, the listed gas, airflow and drum measures are
		// percent, and any other name gets null.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName))
		{
			return Unit.CELSIUS;
		}
		else
		{
			if ("fanSpeed".equals(measureName))
			{
				return Unit.HZ;
			}
			else
			{
				if ("gas".equals(measureName) || "gasControl".equals(measureName) || "airflow".equals(measureName) || "airflowControl".equals(measureName)
						|| "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName))
				{
					return Unit.PERCENT;
				}
				else
				{
					return null;
				}
			}
		}
	}

	@Override
	public String getAlias(String measureName)
	{
		// drumSpeedControl is reported under the drumSpeed name; every other name maps to itself.
		if ("drumSpeedControl".equals(measureName))
		{
			return "drumSpeed";
		}
		else
		{
			return measureName;
		}
	}
	@Override
	public Set<SourceParameter> getParameters()
	{
		// Copies the superclass parameters into an ordered set so the network parameters come
		// first and these are appended after them.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

		SourceParameter parameter = new SourceParameter(PARAM_LOWER_GAS_LIMIT, Integer.class, String.valueOf(_lowerGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_GAS_LIMIT) + " (Flame Out Down Limit / Burner Signal Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_UPPER_GAS_LIMIT, Integer.class, String.valueOf(_upperGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_GAS_LIMIT) + " (Flame Out Up Limit / Burner Signal Max)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_LOWER_FAN_SPEED_LIMIT, Integer.class, String.valueOf(_lowerFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT) + " (Fan Output Speed Down Limit / Fan Speed Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_UPPER_FAN_SPEED_LIMIT, Integer.class, String.valueOf(_upperFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT) + " (Fan Output Speed Up Limit / Fan Speed Max)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_LOWER_DRUM_SPEED_LIMIT, Integer.class, String.valueOf(_lowerDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT) + " (Drum Output Speed Down Limit / Drum Speed Min)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_UPPER_DRUM_SPEED_LIMIT, Integer.class, String.valueOf(_upperDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT) + " (Drum Output Speed Up Limit / Drum Speed Max)");
		parameters.add(parameter);

		// Hidden from display, but its value is read back by setup like the limit parameters.
		parameter = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		parameter.setHidden(true);
		parameters.add(parameter);

		return Collections.unmodifiableSet(parameters);
	}

	public Integer validateParameter(SourceParameter parameter, int min, int max, int defaultValue)
	{
		// A blank value falls back to the default, while a non-numeric value makes Integer.valueOf
		// throw. Both bounds are inclusive: with max 600, a value of 600 passes and 601 throws.
		Integer parameterValue = StringUtils.isNotBlank(parameter.getValue()) ? Integer.valueOf(parameter.getValue()) : defaultValue;

		if (parameterValue < min)
		{
			throw new IllegalArgumentException(String.format("%s must be greater than %d", Messages.m_(parameter.getName()), min));
		}

		if (parameterValue > max)
		{
			throw new IllegalArgumentException(String.format("%s must be smaller than %d", Messages.m_(parameter.getName()), max));
		}
		return parameterValue;
	}
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception
	{
		super.setup(parameters);

		// The locals start from the defaults rather than the stored fields, so a limit missing
		// from the submitted set resets to its default instead of keeping an earlier value.
		Integer lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
		Integer upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;

		Integer lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
		Integer upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;

		Integer lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
		Integer upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;
		for (SourceParameter parameter : parameters)
		{
			if (PARAM_LOWER_GAS_LIMIT.equals(parameter.getName()))
			{
				lowerGasLimit = validateParameter(parameter, 0, GAS_LIMIT_MAX, LOWER_GAS_LIMIT_DEFAULT);
			}
			else if (PARAM_UPPER_GAS_LIMIT.equals(parameter.getName()))
			{
				upperGasLimit = validateParameter(parameter, 0, GAS_LIMIT_MAX, UPPER_GAS_LIMIT_DEFAULT);
			}
			else if (PARAM_LOWER_FAN_SPEED_LIMIT.equals(parameter.getName()))
			{
				lowerFanSpeedLimit = validateParameter(parameter, 0, FAN_SPEED_LIMIT_MAX, LOWER_FAN_SPEED_LIMIT_DEFAULT);
			}
			else if (PARAM_UPPER_FAN_SPEED_LIMIT.equals(parameter.getName()))
			{
				upperFanSpeedLimit = validateParameter(parameter, 0, FAN_SPEED_LIMIT_MAX, UPPER_FAN_SPEED_LIMIT_DEFAULT);
			}
			else if (PARAM_LOWER_DRUM_SPEED_LIMIT.equals(parameter.getName()))
			{
				lowerDrumSpeedLimit = validateParameter(parameter, 0, DRUM_SPEED_LIMIT_MAX, LOWER_DRUM_SPEED_LIMIT_DEFAULT);
			}
			else if (PARAM_UPPER_DRUM_SPEED_LIMIT.equals(parameter.getName()))
			{
				upperDrumSpeedLimit = validateParameter(parameter, 0, DRUM_SPEED_LIMIT_MAX, UPPER_DRUM_SPEED_LIMIT_DEFAULT);
			}
			else if ("filter".equals(parameter.getName()))
			{
				// Boolean.valueOf yields false for null or for any text other than a
				// case-insensitive "true".
				_filtered = Boolean.valueOf(parameter.getValue());
			}
		}

		// The lower limit must be strictly below the upper one, so equal values such as 4500 and
		// 4500 are rejected. Pairs already stored above stay changed if a later pair throws.
		if (lowerGasLimit >= upperGasLimit)
		{
			throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_LOWER_GAS_LIMIT), Messages.m_(PARAM_UPPER_GAS_LIMIT)));
		}
		else
		{
			_lowerGasLimit = lowerGasLimit;
			_upperGasLimit = upperGasLimit;
		}

		if (lowerFanSpeedLimit >= upperFanSpeedLimit)
		{
			throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT), Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT)));
		}
		else
		{
			_lowerFanSpeedLimit = lowerFanSpeedLimit;
			_upperFanSpeedLimit = upperFanSpeedLimit;
		}

		if (lowerDrumSpeedLimit >= upperDrumSpeedLimit)
		{
			throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT), Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT)));
		}
		else
		{
			_lowerDrumSpeedLimit = lowerDrumSpeedLimit;
			_upperDrumSpeedLimit = upperDrumSpeedLimit;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException
	{
		// Converters are built from the limits stored at call time, so a later setup affects only
		// sources created afterward.
		LinearValueConverter gasConverter = new LinearValueConverter(_lowerGasLimit, _upperGasLimit, 0d, 100d);
		LinearValueConverter fanSpeedConverter = new LinearValueConverter(_lowerFanSpeedLimit, _upperFanSpeedLimit, 0d, 100d);
		LinearValueConverter drumSpeedConverter = new LinearValueConverter(_lowerDrumSpeedLimit, _upperDrumSpeedLimit, 0d, 100d);

		BescaAutoSource source = new BescaAutoSource(this, _inetAddress, gasConverter, fanSpeedConverter, drumSpeedConverter);

		return new MeasurementSource[] { source };
	}

	@Override
	public CurveModel getFilterCurveModel(String measureName, CurveModel source)
	{
		// The pattern needs at least one character before "Temperature", so beanTemperature
		// matches but a name that is just "Temperature" does not. A null return means no filter
		// for that measure.
		if (_filtered && measureName.matches(".+Temperature"))
		{
			return new RemoveDuplicatesCurveModel(source, 0.1);
		}
		return null;
	}

	@Override
	public boolean supportsFilterOption(Set<SourceParameter> parameters)
	{
		return true;
	}
}
