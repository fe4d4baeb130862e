package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.util.SerialParameters;

/**
 * The Modbus RTU link the PID and PLC factories open on their serial port.
 */
final class ModbusRtuParameters {

    /**
     * Static helper only; no instances.
     */
    private ModbusRtuParameters() {
    }

    /** The given baud rate, 8 data bits, no parity, 1 stop bit, RTU framing, no echo. */
    static SerialParameters of(String serialPort, int baudRate) {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(serialPort);
        parameters.setBaudRate(baudRate);
        parameters.setDatabits(8);
        // Parity 0 means no parity.
        parameters.setParity(0);
        parameters.setStopbits(1);
        // Selects RTU framing rather than ASCII.
        parameters.setEncoding("rtu");
        parameters.setEcho(false);
        return parameters;
    }
}
