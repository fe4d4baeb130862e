/*
 * Reads roast-color values from a laser device on a serial port and reports their average on the
 * single channel "roastColor". After open() configures the port and registers this object as its
 * data listener, serialEvent() runs on each data-available event: it reads one line, adds numeric
 * readings to a running total and count, and logs every other line. getValue() and getValues()
 * turn that total and count into an average and reset both. Readiness depends on how recently an
 * event arrived, and a stale or failing port closes itself, so open() must be called again before
 * it reports values.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorTrackLaserSource extends AbstractMeasurementSource implements SerialPortDataListener {

    private final Logger logger = LoggerFactory.getLogger(ColorTrackLaserSource.class);

    private static final int BAUD_RATE = 9600;

    private final String _serialPortName;

    /**
     * Null until open() succeeds and again after close(); isReady() and close() test it to tell
     * whether the port is open.
     */
    private volatile SerialPort _serialPort;

    /**
     * Created over the port's input stream in open(); serialEvent() reads one line from it per
     * data-available event.
     */
    private volatile BufferedReader _reader;

    /**
     * Time in milliseconds of the last serial event, or of open(); close() sets it to -1 so the
     * freshness test in isReady() fails.
     */
    private volatile long _lastEvent;

    /**
     * Average computed by the last calcValue() call; null after close().
     */
    private volatile Double _value;

    /**
     * Sum of the readings received since the last calcValue(); _valueCount holds how many there
     * were.
     */
    private volatile double _valueTotal;

    private volatile double _valueCount;

    public ColorTrackLaserSource(
            MeasurementSourceFactory factory,
            String serialPortName) {
        super(factory);
        _serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {
        try {
            // Starts the one-second freshness window at open time, so isReady() reports true
            // before the device has sent its first line.
            _lastEvent = NanoTime.currentTimeMillis();
            _serialPort = SerialPort.getCommPort(_serialPortName);
            _serialPort.setComPortParameters(
                    BAUD_RATE,
                    8,  // data bits
                    1,  // stop bit
                    0); // no parity
            _serialPort.openPort();
            _reader = new BufferedReader(
                    new InputStreamReader(_serialPort.getInputStream()));
            // The listener is added only after _reader exists, because serialEvent() reads from
            // _reader as soon as data arrives.
            _serialPort.addDataListener(this);
        }
        catch (Exception ex) {
            logger.error("Error opening serial port", ex);
            // On any failure the partly opened port and reader are closed again; close() does
            // nothing if no port was assigned.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Ready only while the port is open and an event arrived within the last 1000 ms; for
        // example, with the last event at 10000 ms, it is still ready at 10900 but not at 11000.
        if (_serialPort != null && _lastEvent > NanoTime.currentTimeMillis() - 1000) {
            return true;
        }
        else {
            try {
                // A stale port is closed here as a side effect, so a later call stays false until
                // open() runs again.
                close();
            }
            catch (IOException ex) {
                logger.warn("Error closing serial port", ex);
            }
            return false;
        }
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Laser source does not support any additional configuration
    }

    private synchronized void calcValue() {
        // Averages the readings since the previous call and resets the accumulators; readings 52.0
        // and 54.0 give 53.0, and with no readings 0.0 / 0.0 gives NaN.
        _value = _valueTotal / _valueCount;
        _valueCount = 0.0;
        _valueTotal = 0;
    }

    @Override
    public Double getValue(String channelName) {
        // Only "roastColor" is served; any other name, or a source that is not ready, gives null
        // without touching the accumulators.
        if (isReady() && "roastColor".equals(channelName)) {
            calcValue();
            return _value;
        }
        else {
            return null;
        }
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        calcValue();
        Map<String, Double> values = new HashMap<>(1);
        values.put("roastColor", _value);
        return values;
    }

    @Override
    public synchronized void close() throws IOException {
        if (_serialPort != null) {
            // -1 keeps isReady() false even if a late event timestamp check races with this close.
            _lastEvent = -1;
            _value = null;
            _reader.close();
            _serialPort.closePort();
            _serialPort = null;
        }
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        // Any event, including debug lines, refreshes the timestamp that isReady() checks.
        _lastEvent = NanoTime.currentTimeMillis();
        int eventType = event.getEventType();
        if (eventType == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            try {
                String line = _reader.readLine();
                if (line != null) {
                    // Only digits, a dot and digits count as a reading: "45.30" is summed, while
                    // "45", "-1.0" or ".5" are logged as device messages.
                    if (line.matches("\\d+\\.\\d+")) {
                        // Reading
                        double value = Double.parseDouble(line);
                        _valueTotal += value;
                        _valueCount++;
                    }
                    else {
                        // Debug message from the laser device
                        logger.info("Serial port debug message: {}", line);
                    }
                }
                else {
                    logger.warn("Serial port EOF");
                    // End of stream or a read error closes the source, so isReady() then reports
                    // false.
                    IOUtils.closeQuietly(this);
                }
            }
            catch (IOException ex) {
                logger.error("Error reading from serial port", ex);
                IOUtils.closeQuietly(this);
            }
        }
    }
}
