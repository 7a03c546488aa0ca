/*
 * Configuration keys for one connector: name, protocol, host, port and a scan interval.
 */
package com.dc.messageserver.core.interfaces.config;

public interface IConnectorBean {
	
	static final String ATTR_NAME = "name";
	
	static final String ATTR_PROTOCOL = "protocol";
	
	static final String ATTR_HOST = "host";
	
	static final String ATTR_PORT = "port";
	
	static final String SCAN_INTERVAL = "interval";

}
