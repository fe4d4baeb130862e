/*
 * Provides the shared serial-port handling for serial-based measurement source factories. It
 * offers one refreshable serialPort parameter whose options come from a live port scan. Setup
 * reads that parameter back into _serialPort and the prefix-free _serialPortName for subclasses to
 * use. On Linux, setup also shows an alert when the user's first groups output line lacks the
 * dialout group. Channel count and types are fixed defaults.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.control.Alert;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for measurement source factories that use a serial port to obtain
 * measurement data.
 */
public abstract class SerialSourceFactory implements MeasurementSourceFactory {

    private final Logger logger = LoggerFactory.getLogger(SerialSourceFactory.class);

    protected static final String PARAM_SERIAL_PORT = "serialPort";
    
    /**
     * Holds the full port path as selected, e.g. /dev/ttyUSB0 outside Windows or COM3 on Windows.
     * It stays null until setup sees a serialPort parameter.
     */
    protected String _serialPort;
    /**
     * Holds the port name without a leading /dev/, derived in setup.
     */
    protected String _serialPortName;

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[] {"Default"};
    }

    /**
     * Check to see if the current user is a member of the specified system group.
     */
    protected void checkLinuxGroupMembership(final String group) {
        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }
        try {
            // Runs the groups command and inspects only the first line of its output.
            Process groupsCommand = Runtime.getRuntime().exec("groups");
            try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(groupsCommand.getInputStream()))) {
                // This is a plain substring test on that line. If the command prints nothing,
                // readLine returns null and the resulting NullPointerException is caught below and
                // logged.
                if (!outputReader.readLine().contains(group)) {
                    WindowUtil.showAlert(Alert.AlertType.WARNING, null, Messages.m_("System setup"), Messages.m_(
                            "Execute the following command on the terminal:\n{0}",
                            String.format("sudo usermod -a -G %s $(whoami)", group)) + "\n\n" +
                            Messages.m_("For the change to take effect you have to log out of your operating system account!"));
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a missing groups command, only logs a warning, so setup
            // continues.
            logger.warn("Error checking for group membership: {}", group, ex);
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        SourceParameter serialPortParameter = new RefreshableSourceParameter(PARAM_SERIAL_PORT, String.class, _serialPort) {
            @Override
            public String[] refresh(final Collection<SourceParameter> currentParameters) {
                // Ports are scanned only when the current parameters include serialPort. Otherwise
                // no options are offered.
                for (SourceParameter parameter : currentParameters) {
                    if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
                        Set<String> portNames = new LinkedHashSet<>();
                        try {
                            for (SerialPort serialPort : SerialPort.getCommPorts()) {
                                String systemPortName = serialPort.getSystemPortName();
                                // getSystemPortName gives bare names, so a /dev/ prefix is added
                                // outside Windows to form the path that setup later stores and
                                // strips.
                                if (!SystemUtils.IS_OS_WINDOWS) {
                                    systemPortName = "/dev/" + systemPortName;
                                }
                                String displayName = serialPort.getDescriptivePortName();
                                // The port description is appended only when it is non-blank and
                                // differs from the descriptive name, e.g. name A with description
                                // B shows as "A - B".
                                if (StringUtils.isNotBlank(serialPort.getPortDescription()) &&
                                        !serialPort.getPortDescription().equalsIgnoreCase(displayName)) {
                                    displayName = displayName + " - " + serialPort.getPortDescription();
                                }
                                setOptionDisplayName(systemPortName, displayName);
                                portNames.add(systemPortName);
                            }
                            logger.info("Serial ports found: {}", portNames);
                            // Keeps the saved port selectable even when it is not currently
                            // present, so a refresh does not drop the user's earlier choice.
                            if (_serialPort != null && !portNames.contains(_serialPort)) {
                                // Retain previously set non-existing serial port
                                portNames.add(_serialPort);
                            }
                        }
                        catch (LinkageError ex) {
                            // LinkageError covers failures to load the serial library's classes or
                            // native code. Ports collected before the failure are still returned.
                            logger.error("Error searching for serial ports", ex);
                        }
                        return portNames.toArray(new String[portNames.size()]);
                    }
                }
                return new String[0];
            }
        };
        // Options start empty and are filled only when refresh is invoked.
        serialPortParameter.setOptions(new String[0]);

        Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(serialPortParameter);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        logger.info("Parameters: {}", StringUtils.strip(parameters.toString(), "{}"));
        for (SourceParameter parameter : parameters) {
            if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
                // The group check runs before the value is validated, so the alert can appear even
                // when setup then rejects a blank port.
                checkLinuxGroupMembership("dialout");
                _serialPort = parameter.getValue();
                if (_serialPort == null || _serialPort.trim().length() == 0) {
                    throw new IllegalArgumentException("Serial port required!");
                }
                // For example, /dev/ttyUSB0 becomes ttyUSB0 while COM3 is kept unchanged.
                // Parameters with other names are ignored. Without a serialPort parameter, both
                // fields keep their previous values.
                _serialPortName = _serialPort.startsWith("/dev/") ? _serialPort.substring("/dev/".length()) : _serialPort;
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
