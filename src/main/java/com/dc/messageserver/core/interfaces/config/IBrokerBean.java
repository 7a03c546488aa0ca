/*
 * Key strings for the broker part of the configuration: ATTR_ constants name broker attributes
 * such as persistence, JMX and thread-pool switches, and NODE_ constants name its child sections
 * such as connectors, queues, persistences, timeout processors and topics.
 */
package com.dc.messageserver.core.interfaces.config;

public interface IBrokerBean {

	static final String ATTR_BROKERNAME = "brokername";
	static final String ATTR_PERSISTENT = "persistent";
	static final String ATTR_MANAGETHREADPOOL = "managethreadpool";
	static final String ATTR_MANAGECONNECTOR = "manageconnector";
	static final String ATTR_SELECTORCOUNT = "selectorcount";
	static final String ATTR_USEJMX = "usejmx";
	static final String ATTR_WEBCONSOLE = "webconsole";
	
	static final String NODE_CONNECTORS = "connectors";
	static final String NODE_QUEUES = "queues";
	static final String NODE_PERSISTENCES = "persistences";
	
	/**
	 * A separate key from selectorcount, so the two settings are read independently.
	 */
	static final String ATTR_SELECTOR_THREADPOOLSIZE = "selectorthreadpoolsize";
	
	static final String NODE_TIMEOUT_PROCESSORS = "timeoutprocessors";
	static final String NODE_TOPICS = "topics";
	
}
