/*
 * Watches Phidget attach and detach events through a single Phidget22 Manager and hands each
 * device to the first registered filter that claims it. Sources register a DeviceFilter under a
 * source name; open() subscribes this object to the manager and starts it, and removing the last
 * filter closes the manager again. On every event the filters are asked in turn, and only the
 * first one that accepts receives the attach or detach call.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.Manager;
import com.phidget22.ManagerAttachEvent;
import com.phidget22.ManagerAttachListener;
import com.phidget22.ManagerDetachEvent;
import com.phidget22.ManagerDetachListener;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhidgetDeviceDetector implements ManagerAttachListener, ManagerDetachListener {

    /**
     * filter() decides whether a device belongs to a source; attachHandler and detachHandler are
     * called only for the first filter whose filter() returned true.
     */
    public interface DeviceFilter {
        boolean filter(Phidget phidget) throws PhidgetException;

        void attachHandler(Phidget phidget);

        void detachHandler(Phidget phidget);
    }

    private final Logger logger = LoggerFactory.getLogger(PhidgetDeviceDetector.class);

    /**
     * Stays null if the Manager constructor throws; the error is only logged.
     */
    private Manager _phidgetManager;

    private boolean _isOpen = false;

    /**
     * Keyed by source name, so at most one filter exists per name.
     */
    private final Map<String, DeviceFilter> _deviceFilter = new HashMap<>();

    public PhidgetDeviceDetector() {
        try {
            _phidgetManager = new Manager();
        } catch (PhidgetException e) {
            logger.error("Error initializing Phidget Manager", e);
        }

    }

    /**
     * The first filter registered under a name is kept and later ones for the same name are
     * ignored; adding a filter does not open the manager.
     */
    public synchronized void addDeviceFilter(String source, DeviceFilter deviceFilter) {
        logger.debug("Add device filter {} - {}", source, deviceFilter.getClass().getSimpleName());
        if (_deviceFilter.containsKey(source)) {
            return;
        }
        _deviceFilter.put(source, deviceFilter);
    }

    /**
     * When the last filter is removed while the manager is open, the manager is closed and its
     * listeners are dropped.
     */
    public synchronized void removeDeviceFilter(String source) {
        logger.debug("Remove device filter {}", source);
        _deviceFilter.remove(source);
        if (isOpen()) {
            if (_deviceFilter.isEmpty()) {
                close();
            }
        }
    }

    /**
     * Builds one comma-separated line of device, channel and hub data for debug logging; remote
     * devices add four server fields where local ones show "local".
     */
    public String getPhidgetInfo(Phidget phidget) throws PhidgetException {
        return String.format("%s, %s, %s, %s, %d, %b, %b, %d, %b, %d, %s, %s, %s",
                phidget.getDeviceName(), phidget.getDeviceClass(), phidget.getDeviceID(),
                phidget.getPhidgetIDString(), phidget.getDeviceSerialNumber(),
                phidget.getAttached(), phidget.getIsChannel(), phidget.getChannel(),
                phidget.getIsHubPortDevice(), phidget.getHubPort(),
                phidget.getChannelClassName(), phidget.getChannelSubclass().name(),
                phidget.getIsRemote() ?
                        String.format("%s, %s, %s, %s",
                                phidget.getServerName(), phidget.getServerPeerName(), phidget.getServerHostname(), phidget.getServerUniqueName()) : // Remote
                        "local" // Local
        );
    }

    @Override
    public void onAttach(ManagerAttachEvent ev) {
        // Debug details are gathered only when debug logging is on, since each getter may throw
        // PhidgetException.
        Phidget phidget = ev.getChannel();
        if (logger.isDebugEnabled()) {
            try {
                if (phidget.getAttached()) {
                    logger.debug("Device attached: {}", getPhidgetInfo(phidget));
                } else {
                    logger.debug("Phidget not attached");
                }
            } catch (PhidgetException ex) {
                logger.error("Error attaching device", ex);
            }
        }
        // HashMap iteration order is unspecified, so if two filters accept the same device, which
        // one receives it is not fixed. A PhidgetException from one filter is logged and the loop
        // goes on to the next.
        for (DeviceFilter deviceFilter : _deviceFilter.values()) {
            try {
                if (deviceFilter.filter(phidget)) {
                    deviceFilter.attachHandler(phidget);
                    break;
                }
            } catch (PhidgetException ex) {
                logger.error("Error attaching device", ex);
            }
        }
    }

    @Override
    public void onDetach(ManagerDetachEvent ev) {
        Phidget phidget = ev.getChannel();
        if (logger.isDebugEnabled()) {
            try {
                logger.debug("Device detached: {}", getPhidgetInfo(phidget));
            } catch (PhidgetException e) {
                logger.error("Error detaching device", e);
            }
        }
        for (DeviceFilter deviceFilter : _deviceFilter.values()) {
            try {
                if (deviceFilter.filter(phidget)) {
                    deviceFilter.detachHandler(phidget);
                    break;
                }
            } catch (PhidgetException e) {
                logger.error("Error detaching device", e);
            }
        }
    }

    public boolean isOpen() {
        return _isOpen;
    }

    /**
     * Listeners are registered before the manager opens, so attach events raised while it opens
     * reach this object; a failed open leaves _isOpen false so a later call can retry.
     */
    protected synchronized void open() {
        if (_isOpen) {
            // Already opened.
            return;
        }
        try {
            logger.info("Open Phidget Manager");
            _phidgetManager.addAttachListener(this);
            _phidgetManager.addDetachListener(this);
            _phidgetManager.open();
            _isOpen = true;
        } catch (PhidgetException e) {
            logger.error("Error opening Phidget Manager", e);
            _isOpen = false;
        }
    }

    /**
     * _isOpen is cleared even when closing throws, so the detector never reports an open manager
     * after close().
     */
    private synchronized void close() {
        try {
            logger.info("Close Phidget Manager");
            _phidgetManager.removeAttachListener(this);
            _phidgetManager.removeDetachListener(this);
            _phidgetManager.close();
            _isOpen = false;
        } catch (PhidgetException e) {
            logger.error("Error closing Phidget Manager", e);
        }
        _isOpen = false;
    }

}
