/*
 * Key names for the web console's host, port and context path.
 */
package com.dc.messageserver.core.interfaces.config;

public interface IWebConsole {
	
	static final String ATTR_HOST = "host";
	static final String ATTR_PORT = "port";
	static final String ATTR_CONTEXTPATH = "contextpath";

}
