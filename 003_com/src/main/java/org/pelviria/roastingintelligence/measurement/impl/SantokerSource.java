/*
 * Reads two temperatures from a device on a serial port, using a one-byte request and an
 * eight-byte framed reply. open sets the jSerialComm port to 9600 baud, 8 data bits, 1 stop bit
 * and no parity, wraps its streams and sets the ready flag. getValues then calls readCenter301,
 * which sends 'A', checks the frame and decodes two BCD temperatures whose sign, precision and
 * unit come from flag bits. Timeouts and bad frames return an empty map but keep the port open,
 * while other errors close it. Every public method synchronizes on the instance, so a request and
 * its reply are never interleaved with another call on this source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SantokerSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(SantokerSource.class);

    private static final int BAUD_RATE = 9600;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY = 0;

    private final String _serialPortName;

    /**
     * Volatile because open replaces the port and streams, while close and getValues read them.
     */
    private volatile SerialPort _serialPort;
    private volatile DataInputStream _inStream;
    private volatile OutputStream _outStream;
    /**
     * Set true only after the port reports open and both streams exist; close clears it first.
     */
    private volatile boolean _ready = false;

    public SantokerSource(MeasurementSourceFactory factory, String serialPortName) {
        super(factory);
        this._serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {
        try {
            _serialPort = SerialPort.getCommPort(_serialPortName);
            logger.info("Open port: {}", _serialPortName);
            _serialPort.openPort();
            // Semi-blocking reads wait up to 300 ms for data, so a silent device makes the read
            // fail instead of hanging.
            _serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 0);
            _serialPort.setComPortParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);
            // openPort's return value is not checked; if the port did not open, _ready stays false
            // and no status change fires.
            if (_serialPort.isOpen()) {
                logger.info("Port opened: {}", _serialPortName);
                _inStream = new DataInputStream(_serialPort.getInputStream());
                _outStream = _serialPort.getOutputStream();
                _ready = true;
                fireStatusChanged();
            }
        } catch (Exception e) {
            logger.error("Error opening serial port", e);
            // closeQuietly calls close, which clears the flag, closes whatever streams were set
            // and closes the port.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return _ready;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // not supported
    }

    /**
     * Walks the bytes from last to first and, within each byte, takes the low nibble before the
     * high nibble, so each accepted digit weighs ten times the one before; {0x12, 0x34} yields 4 +
     * 30 + 200 + 1000 = 1234. A nibble above 9 is logged and skipped without raising the factor,
     * so the next valid digit takes its place.
     */
    private int decodeBcd(byte[] bcdBytes) {
        int factor = 1;
        int decimal = 0;
        for (int i = bcdBytes.length - 1; i >= 0; i--) {
            for (int shift = 0; shift <= 4; shift+=4){
                int bcdDigit = (bcdBytes[i] >>> shift) & 0xf;
                if (bcdDigit > 9) {
                    logger.debug("Invalid BCD digit {}: 0x{}", i*2 + (shift%4), Integer.toHexString(bcdDigit));
                    continue;
                }
                decimal += bcdDigit * factor;
                factor *= 10;
            }
        }
        return decimal;
    }

    /**
     * With isPrecision1 false, the decoded value is in tenths: bytes 0x12 0x34 with the negative
     * flag give -123.4. When useCelsius is false, the value goes through Unit.CELSIUS.from with
     * Unit.FAHRENHEIT, and the result is passed to MathUtil.roundHalfToEven with one decimal.
     */
    double getTemperature(byte[] bcdBytes, boolean isNegative, boolean isPrecision1, boolean useCelsius) {
        final double sign = isNegative ? -1 : +1;
        final double precision = isPrecision1 ? 1 : 10;
        double temp = sign * decodeBcd(bcdBytes) / precision;
        if (!useCelsius) {
            temp = Unit.CELSIUS.from(BigDecimal.valueOf(temp), Unit.FAHRENHEIT).doubleValue();
        }
        return MathUtil.roundHalfToEven(temp, 1);
    }

    @Override
    public synchronized Double getValue(String channelName) {
        return this.getValues().get(channelName);
    }

    /**
     * Marks a frame with the wrong start or end byte, so getValues can return empty without
     * closing the port.
     */
    @SuppressWarnings("serial")
    private final class InvalidResponseException extends Exception {
    }

    private double[] readCenter301() throws IOException, InvalidResponseException {
        final byte request = (byte) 'A';

        // Discard bytes left over from an earlier incomplete or rejected frame.
        _inStream.skipBytes(_inStream.available());
        logger.debug("Sending request: {}", request);
        _outStream.write(request);
        _outStream.flush();

        byte[] response = new byte[8];
        logger.debug("Read response");
        // readFully keeps reading until all eight bytes have arrived, so a reply that stops early
        // ends in an exception rather than a partial frame.
        _inStream.readFully(response, 0, 8);
        logger.debug("Response read: 0x{}", Hex.encodeHexString(response));
        // A valid frame starts with byte 2 and ends with byte 3; the bytes between carry two flag
        // bytes and four BCD bytes.
        if ((response[0] == 2) && (response[7] == 3)) {

            // BitSet.valueOf numbers bits from the least significant, so get(7) is the top bit of
            // byte 1, the unit flag shared by both temperatures.
            BitSet byte1bits = BitSet.valueOf(new byte[] { response[1] });
            logger.debug("Byte 1: {}", byte1bits);
            BitSet byte2bits = BitSet.valueOf(new byte[] { response[2] });
            logger.debug("Byte 2: {}", byte2bits);

            final byte[] temp1bytes = new byte[] { response[3], response[4] };
            // Byte 2 bit 1 is the sign and bit 2 the precision flag of the first temperature; bits
            // 4 and 5 play the same roles for the second.
            final double tempValue1 = getTemperature(temp1bytes, byte2bits.get(1), byte2bits.get(2), byte1bits.get(7));
            logger.debug("Temp 1: Bcd: {} / °C: {}", Hex.encodeHexString(temp1bytes), tempValue1);

            final byte[] temp2bytes = new byte[] { response[5], response[6] };
            final double tempValue2 = getTemperature(temp2bytes, byte2bits.get(4), byte2bits.get(5), byte1bits.get(7));
            logger.debug("Temp 2: Bcd: {} / °C: {}", Hex.encodeHexString(temp2bytes), tempValue2);

            return new double[] { tempValue1, tempValue2 };
        } else {
            throw new InvalidResponseException();
        }
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        if (!_ready) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<>();

        try {
            final double[] temperatures = readCenter301();
            // The first temperature in the frame is reported as exhaust and the second as bean.
            values.put("exhaustTemperature", temperatures[0]);
            values.put("beanTemperature", temperatures[1]);
        } catch (SerialPortTimeoutException e) {
            logger.error("Timeout reading values", e);
            return Collections.emptyMap();
        } catch (InvalidResponseException e) {
            logger.error("Invalid response", e);
            return Collections.emptyMap();
        } catch (Exception e) {
            logger.error("Error reading values", e);
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }

        return values;
    }

    @Override
    public synchronized void close() throws IOException {
        logger.info("Close serial port: {}", _serialPortName);
        // Cleared first, so getValues and isReady report not ready even if closing a stream
        // throws.
        _ready = false;
        if (_serialPort != null) {
            // streams are only set once the port has been opened successfully
            if (_outStream != null) {
                _outStream.close();
            }
            if (_inStream != null) {
                _inStream.close();
            }
            _serialPort.closePort();
            fireStatusChanged();
        }
    }

}
