/*
 * Declares JMX operations to add a queue with its size, transport, persistence and timeout
 * settings, and to delete one by name.
 */
package com.dc.messageserver.jmx;

public interface QueueManagerMBean {

	public boolean addQueue(String queueName, long queueDepeth,
			long maxMsgLength, int transferThreadPoolSize,
			boolean isPersistent, String queueProtocal, String queueHost,
			int queuePort, String connectorName, String persistentName,
			long timeOut, String timeoutProcessName);

	public boolean deleteQueue(String queuename);

}
