/*
 * Holds one connector's settings: name, protocol, host and port, plus how often closed receivers
 * are scanned for.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.messageserver.core.interfaces.config.IConnectorBean;

public class ConnectorBean implements IConnectorBean {

	private String name;
	private String protocol;
	private String host;
	private int port;
	// milliseconds between two scans for closed receivers
	private int interval = 1000;

	/**
	 * Leaves every field for the setters to fill; the scan interval keeps its 1000 ms default.
	 */
	public ConnectorBean() {
	}

	public ConnectorBean(String name, String protocol, String host, int port) {
		this.name = name;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getInterval() {
		return interval;
	}

	/**
	 * The interval arrives as text and is parsed here; text that is not a number throws
	 * NumberFormatException and the previous value stays.
	 */
	public void setInterval(String interval) {
		this.interval = Integer.parseInt(interval);
	}

}
