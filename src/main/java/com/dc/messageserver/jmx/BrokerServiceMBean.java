/*
 * JMX management interface for starting and stopping the broker, each reporting success as a
 * boolean.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.interfaces.ServerException;

public interface BrokerServiceMBean {

	public boolean start() throws ServerException;
	
	public boolean stop() throws ServerException;
	
}
