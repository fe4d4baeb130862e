/*
 * Polls a roaster over a serial port with a line-based text protocol. configure packs the
 * configured channels into batches of at most two. For each batch, getValues sends "CHAN;" with
 * four digit bytes, waits, sends "READ", and parses the reply line: ambient, two channel values
 * and a unit flag. Values are converted into the configured temperature unit. open must succeed
 * and set _ready before getValues returns data, and close clears readiness and the cached ambient
 * value. configure and getValues are synchronized, so batches are not rebuilt in the middle of a
 * poll.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class HBRoasterSModelSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(HBRoasterSModelSource.class);
    private static final int BAUD_RATE = 115200;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY = SerialPort.NO_PARITY;
    /**
     * Milliseconds a semi-blocking read waits for data before the port times out.
     */
    private static final int READ_TIMEOUT = 650;
    private static final int CHAN_DELAY = 300;
    private static final int INTER_READ_DELAY = 50;
    private static final String LF = "\n";
    private static final byte[] READ_SEQUENCE = "READ\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CHAN_SEQUENCE = "CHAN;".getBytes(StandardCharsets.US_ASCII);

    private final String _serialPortName;

    private SerialPort _serialPort;
    private BufferedReader _inStream;
    private OutputStream _outStream;
    /**
     * Set only by open once the port reports open, and cleared by close.
     */
    private boolean _ready = false;

    private Double _ambientTemperature;
    private final List<String> _channels;
    /**
     * Each entry is four ASCII digit bytes. Slots 0 and 1 hold a 1-based channel number, or '0'
     * when unused, and slots 2 and 3 stay '0'.
     */
    private final List<byte[]> _requests;
    private Unit _temperatureUnit = Unit.CELSIUS;

    public HBRoasterSModelSource(MeasurementSourceFactory factory,
            String serialPortName, List<String> channels, Unit temperatureUnit) {
        super(factory);
        this._serialPortName = serialPortName;
        this._channels = channels;
        this._temperatureUnit = temperatureUnit;
        this._requests = new ArrayList<byte[]>(2);
    }

    @Override
    public void open() {
        try {
            // Any exception while opening or configuring the port leads to close(), so the streams
            // and port are released and _ready stays false.
            _serialPort = SerialPort.getCommPort(_serialPortName);
            _log.info("Open port: " + _serialPortName);
            _serialPort.openPort();
            _serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0);
            _serialPort.setComPortParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);

            // If openPort fails without throwing, _ready stays false and no status event is fired.
            if (_serialPort.isOpen()) {

                _log.info("Port opened: " + _serialPortName);

                _inStream = new BufferedReader(new InputStreamReader(_serialPort.getInputStream()));
                _outStream = _serialPort.getOutputStream();

                _ready = true;
                fireStatusChanged();
            }

        } catch (Exception e) {
            _log.error("Error opening serial port", e);
            try {
                close();
            } catch (IOException ee) {
                _log.error("Error closing serial port", ee);
            }
        }
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Example: with _channels [exhaust, inlet, bean, drum] and configured bean, exhaust, drum,
        // the batches become {'3','1','0','0'} and {'4','0','0','0'}. Channels missing from
        // _channels are skipped.
        int requestIndex = 0;
        int channelIndex = 0;
        _requests.clear();
        for (Channel channel : channels) {
            if (_channels.contains(channel.getName())) {
                if (_requests.size() <= requestIndex) {
                    // not enough slots, create a new batch to poll
                    _requests.add(new byte[] { '0', '0', '0', '0' }); // all zero
                }

                int channelId = _channels.indexOf(channel.getName());
                // Only the first four channel positions can be encoded as a digit. Any other index
                // writes nothing and does not advance channelIndex.
                if (channelId >= 0 && channelId <= 3) {
                    _requests.get(requestIndex)[channelIndex++] = (byte) ('0' + channelId + 1);
                }

                if (channelIndex > 1) {
                    // at most two channels per batch, continue with the next one
                    requestIndex++;
                    channelIndex = 0;
                }
            }
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Ambient comes from the value cached by the last poll, without touching the port. Any
        // other name triggers a full poll of every batch.
        if (channelName.equals("ambientTemperature")) {
            return getAmbientTemperature();
        } else {
            return getValues().get(channelName);
        }
    }

    public Double getAmbientTemperature() {
        if (!_ready) {
            return null;
        }
        return _ambientTemperature;
    }

    /**
     * performs a blocking read
     * @param channels e.g. {0x31,0x31,0x30,0x30}
     * @return the ambient value followed by the values of the two requested channels
     * @throws IOException
     */
    private double[] read(byte[] channels) throws IOException {
        // values[0] is ambient, and values[1] and values[2] are the two channel slots of the
        // request.
        double[] values = new double[3];
        String response = null;

        final String channelSequence = "CHAN;" + new String(channels, StandardCharsets.US_ASCII);
        _log.debug("Sending CHAN sequence: " + channelSequence);
        _outStream.write(CHAN_SEQUENCE);
        _outStream.write(channels);
        _outStream.write(LF.getBytes("US-ASCII"));
        _outStream.flush();
        
        try {
            // give the device time to switch channels
            Thread.sleep(CHAN_DELAY);
        } catch (InterruptedException ex) {
            _log.error("Error while chan delay", ex);
        }

        _log.debug("Sending READ sequence");
        _outStream.write(READ_SEQUENCE);
        _outStream.flush();
        
        String[] columns;

        try {
            // Blocks up to READ_TIMEOUT. A port timeout is rethrown as IOException so callers
            // handle a single exception type.
            response = _inStream.readLine();
        } catch (SerialPortTimeoutException e) {
            throw new IOException("Error reading response to " + channelSequence + ": " + " Timeout");
        }
        // A null line (end of stream) is reported as an IOException.
        if (response == null) {
            throw new IOException("Error reading response to " + channelSequence + ": end of stream");
        }
        columns = response.split(",");

        // Only the first three columns are numeric. A non-numeric one becomes an IOException that
        // includes the whole reply.
        for (int i = 0; i < 3; i++) {
            // response format: ambient,channel,channel,f/c
            try {
                values[i] = Double.valueOf(columns[i]);
            } catch (NumberFormatException e) {
                throw new IOException("Unexpected response when reading channels: " + response, e);
            }
        }

        // the first value is always reported in celsius
        if (Unit.FAHRENHEIT.equals(_temperatureUnit)) {
            // Ambient always arrives in Celsius and is converted only for a Fahrenheit target,
            // e.g. 20 becomes 68.
            values[0] = Unit.FAHRENHEIT.from(BigDecimal.valueOf(values[0]), Unit.CELSIUS).doubleValue();
        }

        // A fourth column of "F" marks the channel values as Fahrenheit, and anything else means
        // Celsius. They are converted only when that differs from the configured unit.
        Unit temperatureUnit = "F".equals(columns[3]) ? Unit.FAHRENHEIT : Unit.CELSIUS;
        if (!temperatureUnit.equals(_temperatureUnit)) {
            for (int valueIndex = 1; valueIndex < 3; valueIndex++) {
                values[valueIndex] = _temperatureUnit.from(BigDecimal.valueOf(values[valueIndex]),
                        temperatureUnit).doubleValue();
            }
        }

        return values;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!_ready) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {
            // Batches run in configure order. Ambient is overwritten by each reply, so the last
            // batch's value is the one kept.
            for (int requestIndex = 0; requestIndex < _requests.size(); requestIndex++) {
                byte[] request = _requests.get(requestIndex);
                double[] tmpValues = read(request);
                _ambientTemperature = tmpValues[0];
                values.put("ambientTemperature", tmpValues[0]);
                for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
                    // Slots holding '0' are skipped. Digit d maps to _channels[d − 1], taking its
                    // value from reply column slot + 1.
                    if (request[channelIndex] - '0' != 0) {
                        values.put(_channels.get(request[channelIndex] - '0' - 1), tmpValues[channelIndex + 1]);
                    }
                }

                // No delay is added after the final batch.
                if (requestIndex == _requests.size() - 1) {
                    break;
                }

                try {
                    // wait 50 ms between two reads
                    Thread.sleep(INTER_READ_DELAY);
                } catch (InterruptedException ex) {
                    _log.error("Error while delay between reads", ex);
                }

            }
            _log.debug(String.format("Values: [%f, %f, %f, %f, %f]",
                    values.get("ambientTemperature"), values.get("exhaustTemperature"),
                    values.get("inletTemperature"), values.get("beanTemperature"),
                    values.get("drumTemperature")));

            return values;
        } catch (IOException e) {
            _log.error("Error reading values", e);
            if (!_serialPort.isOpen()) {
                IOUtils.closeQuietly(this);
                return Collections.emptyMap();
            }
        }

        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close serial port: " + _serialPortName);

        // Readiness is cleared before the streams close, so isReady reports false at once. A
        // status event is fired only when a port had been created.
        _ready = false;
        _ambientTemperature = null;

        if (_serialPort != null) {

            try {
                if (_outStream != null) {
                    _outStream.close();
                }
                if (_inStream != null) {
                    _inStream.close();
                }
            } catch (IOException e) {
                _log.error("Error closing serial port", e);
            }
            _serialPort.closePort();

            fireStatusChanged();
        }
    }
}
