/*
 * The web console's address, defaulting to localhost, port 7777 and context path "/" until setters
 * replace them.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.messageserver.core.interfaces.config.IWebConsole;

public class WebconsoleBean implements IWebConsole {

	private String host = "localhost";
	private int port = 7777;
	private String contextpath = "/";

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

	public String getContextpath() {
		return contextpath;
	}

	public void setContextpath(String contextpath) {
		this.contextpath = contextpath;
	}

}
