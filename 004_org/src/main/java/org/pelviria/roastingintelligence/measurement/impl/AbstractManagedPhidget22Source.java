/*
 * Keeps a Phidget source's sensors in step with a channel list, while a shared
 * PhidgetDeviceDetector supplies the devices it may bind to. configure rebuilds the channel map
 * from clones and closes and drops sensors whose index is gone. It reconfigures sensors that still
 * exist, and creates and opens new sensors only for indices that already have an entry in
 * _attachedDevices. open only starts the detector, so new sensors appear through later configure
 * calls; close closes the sensors through the superclass and then removes this source's filter
 * from the detector.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

public abstract class AbstractManagedPhidget22Source extends AbstractPhidget22Source implements PhidgetDeviceDetector.DeviceFilter {

	private final Log _log = LogFactory.getLog(AbstractManagedPhidget22Source.class);
	
	protected final PhidgetDeviceDetector _detector;
	/**
	 * Keyed by channel index. configure skips an index with no entry here and creates no sensor
	 * for it until a device is recorded under that index.
	 */
	protected final Map<Integer,Phidget> _attachedDevices = new LinkedHashMap<>();
	
	public AbstractManagedPhidget22Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
		super(factory, host, port);
		
		_detector = deviceDetector;
	}
	
	public AbstractManagedPhidget22Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
		this(factory, null, null, deviceDetector);
	}
	
	@Override
	public synchronized void configure(Collection<Channel> channels) {
		// The old indices are copied before the map is cleared, so once the new channels are
		// removed from the copy it holds only dropped indices: old {0,1,2} and new {1,2} leave
		// {0}.
		Set<Integer> unusedChannels = new HashSet<>(getChannels().keySet());
		getChannels().clear();
		
		for(Channel channel : channels) {
			
			_log.debug(String.format("Channel: %d, %s, %s", channel.getIndex(), channel.getProbeType(), channel.getName()));
			getChannels().put(channel.getIndex(), channel.clone());
		}
			
		unusedChannels.removeAll(getChannels().keySet());
		
		//Remove unused sensors
		
		for(Integer channelIndex : unusedChannels) {
			SensorPhidget22 sensor = _sensors.get(channelIndex);
			if(sensor != null) {
				sensor.close();
				_sensors.remove(channelIndex);
			}
		}
		
		//Attach sensors to detected phidgets
		
		for(Channel channel : getChannels().values()) {
			if(_sensors.containsKey(channel.getIndex())) {
				try {
					//Update the sensors
					_sensors.get(channel.getIndex()).configureChannel(channel);
				}catch(PhidgetException e) {
					_log.error("Error reconfiguring sensor at channel " + channel.getIndex());
				}
			}else {
				//New sensor
				Phidget phidget = _attachedDevices.get(channel.getIndex());
				if(phidget == null) {
					continue;
				}
				try {
					_log.info("Creating sensor " + channel.getIndex());
					
					SensorPhidget22 sensor = createSensor(channel);
					if(sensor != null) {
						// The listener is set before open, so attach events raised while opening
						// already reach checkReady.
						sensor.setListener(this);
						_sensors.put(channel.getIndex(), sensor);
						sensor.open();
					}else {
						_log.error("Error creating sensor " + channel.getIndex());
					}
				} catch (PhidgetException e) {
					_log.error("Error creating sensor at channel " + channel.getIndex());
				}
			}
		}
	}
	
	@Override
	public synchronized void open() {
		//Run the detector for this source (multiple instances with different filters pointing to the same detector is possible)
		if(!_detector.isOpen()) {
			_detector.open();
		}
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		
		//Remove the filter from this source
		_detector.removeDeviceFilter(getFactory().getClass().getSimpleName());
	}
}
