/*
 * JMX MBean that adds and removes queues at runtime on the shared ServerManager. The public
 * addQueue copies its twelve arguments into fields, then the private addQueue checks them with
 * valid() and builds a QueueBean and a matching ConnectorBean before calling manager.addQueue.
 * deleteQueue forwards to manager.removeQueue. Both report success as a boolean and log failures
 * instead of throwing.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.QueueInUsingException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class QueueManager implements QueueManagerMBean {

	private static Logger logger = Logger.getLogger(QueueManager.class);

	/**
	 * These fields hold the arguments of the most recent public addQueue call; valid() and the
	 * private addQueue read them rather than parameters.
	 */
	private String connectorName;

	private boolean isPersistent;

	private ServerManager manager = null;

	private long maxMessageLength;

	private String persistentName;

	private long queueDepeth;
	private String queueHost;
	private String queueName;
	private int queuePort;
	private String queueProtocal;
	private int transferThreadPoolSize;
	private long timeOut;
	private String timeoutProcessName;

	public QueueManager() throws URISyntaxException, IOException,
			ConfigurationException {
		manager = ServerManager.instance();
	}

	/**
	 * Called only from the public addQueue, so the queueName parameter equals the field valid()
	 * checks; returns false without touching the manager when validation fails.
	 */
	private boolean addQueue(String queueName) {
		if (!this.valid()) {
			return false;
		}
		// Both beans get the same connectorName, so the queue and its connector carry one name.
		QueueBean info = new QueueBean(queueName, connectorName, queueDepeth,
				maxMessageLength, transferThreadPoolSize, isPersistent,
				persistentName, timeOut, timeoutProcessName);
		ConnectorBean connectorDesc = new ConnectorBean(connectorName,
				queueProtocal, queueHost, queuePort);
		try {
			manager.addQueue(queueName, info, connectorDesc);
			return true;
		} catch (Exception e) {
			logger.error("add queue " + queueName + " failed ", e);
			return false;
		}
	}

	/**
	 * Example: addQueue("Q1", 0, ...) stores depth 0, valid() logs that depth is not set
	 * correctly, and the call returns false with nothing added.
	 */
	@Override
	public boolean addQueue(String queueName, long queueDepeth,
			long maxMessageLength, int transferThreadPoolSize,
			boolean isPersistent, String queueProtocal, String queueHost,
			int queuePort, String connectorName, String persistentName,
			long timeOut, String timeoutProcessName) {
		this.queueName = queueName;
		this.queueDepeth = queueDepeth;
		this.maxMessageLength = maxMessageLength;
		this.transferThreadPoolSize = transferThreadPoolSize;
		this.isPersistent = isPersistent;
		this.queueProtocal = queueProtocal;
		this.queueHost = queueHost;
		this.queuePort = queuePort;
		this.connectorName = connectorName;
		this.persistentName = persistentName;
		this.timeOut = timeOut;
		this.timeoutProcessName = timeoutProcessName;
		return this.addQueue(queueName);
	}

	@Override
	public boolean deleteQueue(String queuename) {
		try {
			manager.removeQueue(queuename);
			return true;
		} catch (Exception e) {
			// A queue still in use is an expected refusal, logged as a warning without a stack
			// trace; other failures are logged as errors with the exception.
			if (e instanceof QueueInUsingException) {
				logger.warn("queue with name " + queuename
						+ " is in using, can not be deleted!");
			} else {
				logger.error("delete queue " + queuename + " failed ...", e);
			}
			return false;
		}
	}

	/**
	 * Checks stop at the first failure, so one error is logged per call; null and empty strings
	 * are both rejected and port and depth must be above zero. Other fields such as connectorName
	 * or timeOut are not checked here.
	 */
	private boolean valid() {
		if (queueName == null || queueName.equals("")) {
			logger.error("queueName has not been set ");
			return false;
		}
		if (queueDepeth <= 0) {
			logger.error("queue depeth has not been set correctly");
			return false;
		}
		if (queueProtocal == null || queueProtocal.equals("")) {
			logger.error("queue listener protocal has not been set correctly");
			return false;
		}
		if (queueHost == null || queueHost.equals("")) {
			logger.error("queue listener host has not been set correctly");
			return false;
		}
		if (queuePort <= 0) {
			logger.error("queue listener port has not been set correctly");
			return false;
		}
		return true;
	}

}
