/*
 * Extends Phidget22SourceFactory with host and port parameters. getParameters appends them to the
 * inherited parameters, and setup reads them back after the superclass has processed its own. A
 * non-blank host is also resolved to an InetAddress, while the raw host string is kept as given.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source for Phidgets extends the basic Phidget factory by supporting some
 * basic network properties.
 * 
 */
public abstract class AbstractPhidgetNetworkingSourceFactory extends
		Phidget22SourceFactory {

	private static final String PARAM_HOST = "host";

	private static final String PARAM_PORT = "port";

	private final Logger logger = LoggerFactory.getLogger(AbstractPhidgetNetworkingSourceFactory.class);

	protected String _host;

	protected InetAddress _ipAddress;

	protected Integer _port;

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
				super.getParameters());
		// A null host or port is offered as a null value; the port is otherwise turned into its
		// decimal string.
		parameters.add(new SourceParameter(PARAM_HOST, String.class, _host != null ? _host
				: null));
		parameters.add(new SourceParameter(PARAM_PORT, Integer.class, _port != null ? String
				.valueOf(_port) : null));
		// Callers get a read-only view of the combined set.
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(final Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		// It also uses a host and a port
		logger.info("Parameters: {}", StringUtils.strip(parameters.toString(), "{}"));
		for (SourceParameter parameter : parameters) {
			if (PARAM_HOST.equals(parameter.getName())) {
				final String host = parameter.getValue();
				if (StringUtils.isNotBlank(host)) {
					try {
						// When resolution fails, only an info message is logged and _ipAddress
						// keeps its previous value. A blank host skips resolution and likewise
						// leaves _ipAddress unchanged.
						_ipAddress = InetAddress.getByName(host);
					}
					catch (UnknownHostException ex) {
						logger.info("Unknown host: {}", host);
					}
				}
				// The raw string is stored whether or not it resolved, including a blank or null
				// value.
				_host = host;
			}
			else if (PARAM_PORT.equals(parameter.getName())) {
				// A blank port becomes null, and a non-numeric port throws NumberFormatException
				// out of setup.
				_port = StringUtils.isNotBlank(parameter.getValue()) ? Integer
						.valueOf(parameter.getValue()) : null;
			}
		}
	}

}
