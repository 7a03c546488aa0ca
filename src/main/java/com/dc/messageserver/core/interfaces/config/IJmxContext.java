/*
 * Names the attribute keys of the JMX context settings: protocol, host, port, domain name,
 * username and password.
 */
package com.dc.messageserver.core.interfaces.config;

public interface IJmxContext {
	
	static final String ATTR_PROTOCOL = "protocol";
	static final String ATTR_HOST = "host";
	static final String ATTR_PORT = "port";
	static final String ATTR_JMXDOMAINNAME = "jmxdomainname";
	static final String ATTR_USERNAME = "username";
	static final String ATTR_PASSWORD = "password";

}
