/*
 * Base factory for network-reached sources, holding one host parameter that setup resolves to an
 * InetAddress for subclasses. getParameters offers the host set earlier or the subclass default.
 * setup logs the local interfaces, then checks and resolves the host.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common methods for Network based sources.
 */
public abstract class NetworkSourceFactory implements MeasurementSourceFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkSourceFactory.class);
	
	private static final String PARAM_HOST = "host";
	
	private String _host;
	
	/**
	 * Null until setup resolves a host. Subclasses read it when building sources.
	 */
	protected InetAddress _inetAddress;
	
	/**
	 * Logs one line per local interface, listing its addresses as comma-separated
	 * "address/prefixLength" entries.
	 */
	public static void logAvailableInterfaces() throws SocketException {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			String ips = "";
			for (InterfaceAddress inetAddress : networkInterface.getInterfaceAddresses()) {
				ips += ips.length() > 0 ? ", " : "";
				ips += inetAddress.getAddress().getHostAddress() + "/" + inetAddress.getNetworkPrefixLength();
			}
			LOGGER.info("Available interface {}: {}", networkInterface.getDisplayName(), ips);
		}
	}
	
	protected abstract String getDefaultIpAddress();
	
	@Override
	public int getChannelCount() {
		// Reports zero channels.
		return 0;
	}
	
	@Override
	public String[] getTypes() {
		return new String[] {"Default"};
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		// A host set by an earlier setup takes precedence over the subclass default.
		parameters.add(new SourceParameter(PARAM_HOST, String.class, _host != null ? _host : getDefaultIpAddress()));
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		LOGGER.info("Parameters: {}", StringUtils.strip(parameters.toString(), "{}"));
		logAvailableInterfaces();
		for (SourceParameter parameter : parameters) {
			if (PARAM_HOST.equals(parameter.getName())) {
				String host = parameter.getValue();				
				if (host != null && host.trim().length() != 0) {
					// getByName throws UnknownHostException when the name cannot be resolved.
					// _host is set only after resolution succeeds.
					_inetAddress = InetAddress.getByName(host);
					_host = host;
				} else {
					// A blank host throws. With no host parameter at all, nothing throws and the
					// earlier address is kept.
					throw new IllegalArgumentException("Hostname/IP address required!");
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// Only the simple class name.
		return getClass().getSimpleName();
	}
	
}
