/*
 * Top-level configuration node names for the JMX context, web console and broker sections.
 */
package com.dc.messageserver.core.interfaces.config;

/**
 * 
 * message server configuration data
 *
 */
public interface IMessageServer {
	
	static final String NODE_JMXCONTEXT = "jmxcontext";
	static final String NODE_WEBCONSOLE = "webconsole";
	static final String NODE_BROKER = "broker";

}
