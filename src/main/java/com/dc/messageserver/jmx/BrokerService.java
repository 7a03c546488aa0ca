/*
 * JMX MBean wrapping the shared ServerManager: the constructor fetches ServerManager.instance(),
 * and start and stop forward to it. Each method turns a failure into a fatal log entry and a false
 * return instead of an exception.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class BrokerService implements BrokerServiceMBean {

	private static Logger logger = Logger.getLogger(BrokerService.class);
	
	private ServerManager instance;

	public BrokerService() throws ConfigurationException, URISyntaxException, IOException {

		// If obtaining the manager fails, the exception leaves the constructor and no MBean is
		// created.
		instance = ServerManager.instance();
	}

	public boolean start() throws ServerException {
		try {
			instance.start();
			return true;
		} catch (ConfigurationException ce) {
			logger.fatal("MessageServer Startup failed.");
			return false;
		} catch (Throwable e) {
			logger.fatal("MessageServer Startup Error: ", e);
			return false;
		}
	}

	/**
	 * Throwable is caught, so no exception escapes despite the declared ServerException.
	 */
	public boolean stop() throws ServerException {
		try {
			instance.stop();
			return true;
		} catch (Throwable e) {
			logger.fatal("MessageServer Stop Error: ", e);
			return false;
		}
	}
}
