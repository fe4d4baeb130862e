/*
 * Base for Yoctopuce thermocouple sources. Each instance runs a JavaFX Timeline that refreshes the
 * Yoctopuce device list every half second, from construction until close. getValues maps each
 * active channel to a YTemperature supplied by the subclass, using a 1-based number. It sets that
 * sensor's thermocouple type from the channel's probe type and reads its current value. Readiness
 * is left to the subclass's isReady. close stops the polling and releases the Yoctopuce API.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;
import com.yoctopuce.YoctoAPI.YTemperature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yoctopuce Thermocouple implemenation.
 * 
 */
public abstract class AbstractYoctopuceSource extends AbstractMeasurementSource {
	/**
	 * Probe type names for three thermocouple types; getYoctoSensorType also accepts K, E, J and
	 * T.
	 */
	static final public String TYPE_N = "N";
	static final public String TYPE_S = "S";
	static final public String TYPE_R = "R";


	/**
	 * Matching is exact and case-sensitive, so "k" or null throws IllegalArgumentException.
	 */
	protected static int getYoctoSensorType(final String type) {
		if ("K".equals(type))
			return 1; //Y_SENSORTYPE_K
		else if ("N".equals(type))
			return 4; //Y_SENSORTYPE_N
		else if ("S".equals(type))
			return 6; //Y_SENSORTYPE_S
		else if ("E".equals(type))
			return 2; //Y_SENSORTYPE_E
		else if ("J".equals(type))
			return 3; //Y_SENSORTYPE_J
		else if ("R".equals(type))
			return 5; //Y_SENSORTYPE_R
		else if ("T".equals(type))
			return 7; //Y_SENSORTYPE_T
		
		throw new IllegalArgumentException("Probe type not supported: "+type);
	}

	
	private final Logger logger = LoggerFactory.getLogger(AbstractYoctopuceSource.class);

	private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();
	/**
	 * Holds whichever sensor was read last and is overwritten for each channel.
	 */
	private YTemperature temperatureSensor;
	private Timeline yoctoDeviceListener;
	
	public AbstractYoctopuceSource(final MeasurementSourceFactory factory) {
		super(factory);
		// Each instance starts its own polling timeline, stopped on close, and it needs a running
		// JavaFX toolkit.
		startListener();
	}
	
	private void startListener() {
		 // Each tick refreshes the device list and then calls YAPI.Sleep(100). Failures are
		 // printed and do not stop the timeline.
		 yoctoDeviceListener = new Timeline(new KeyFrame(
				Duration.seconds(0.5),
				new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                    	try {
							YAPI.UpdateDeviceList();
							YAPI.Sleep(100);
						} catch (YAPI_Exception e) {
							e.printStackTrace();
						}
                    }
                },
                new KeyValue[0]
        ));
        // The timeline repeats until stop is called in close.
        yoctoDeviceListener.setCycleCount(Timeline.INDEFINITE);
        yoctoDeviceListener.play();
	}

	@Override
	public void open() {
		// Resumes polling and notifies listeners; readiness is decided by the subclass's isReady().
		yoctoDeviceListener.play();
		// Listeners are notified whether or not the source is actually ready.
		fireStatusChanged();
	}

	protected Map<Integer, Channel> getChannels() {
		return _channels;
	}

	/**
	 * Receives a 1-based channel number.
	 */
	abstract protected YTemperature getYoctoSensor(int channel);

	@Override
	public void configure(final Collection<Channel> channels) {

		// Replaces the whole channel map; no device is touched here.
		_channels.clear();
		for (Channel channel : channels) {
			logger.info("Configuring {}", channel);
			_channels.put(channel.getIndex(), channel.clone());
		}

	}

	@Override
	public Double getValue(final String channelName) {
		return getValues().get(channelName);
	}
	
	@Override
	public Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();
		
		try {
			Map<String, Double> values = new LinkedHashMap<String, Double>();
			for (Channel channel : getChannels().values()) {
				if (!channel.isActive()) continue;
				
				// channels' indexes start with zero, while Yoctopuce ones start with 1.
				temperatureSensor  = getYoctoSensor(channel.getIndex() + 1);
				// The type is set again on every read.
				temperatureSensor.setSensorType(getYoctoSensorType(channel.getProbeType()));
				double sensorValue = temperatureSensor.get_currentValue();
				values.put(channel.getName(), sensorValue);
			}
			return values;
		} catch (Exception ex) {
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		// FreeAPI releases the library for the whole process; the polling timeline is stopped
		// first.
		yoctoDeviceListener.stop();
		// After the API is freed, status listeners are notified.
		YAPI.FreeAPI();
		fireStatusChanged();
	}




}
