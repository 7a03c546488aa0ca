/*
 * Mutable holder for the JMX connection settings: protocol, host, port, credentials and domain
 * name. Each field stays null or 0 until its setter runs, since there is no constructor that sets
 * them.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.messageserver.core.interfaces.config.IJmxContext;

public class JmxContextBean implements IJmxContext {

	private String protocol;
	private String host;
	private int port;
	private String username;
	private String password;
	private String jmxdomainname;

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

	/**
	 * Stored as given, with no range check; 0 or a negative port passes through unchanged.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getJmxdomainname() {
		return jmxdomainname;
	}

	public void setJmxdomainname(String jmxdomainname) {
		this.jmxdomainname = jmxdomainname;
	}

}
