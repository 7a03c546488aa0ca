/*
 * Management interface for one queue. The get and is methods return its settings and connector
 * listener details. The reload methods fetch current message counts, receiver counts (including
 * counts per selector), message listings, the timeout and the timeout processor name. The update
 * and delete methods change the timeout or processor name, or remove messages.
 */
package com.dc.messageserver.jmx;

import java.util.Map;

public abstract interface QueueViewMBean
{
	public abstract String getConnectorName();

	public abstract long getMaxMessageLength();

	public abstract long getMessageCount();

	public abstract String getPersistentName();

	public abstract long getQueueDepeth();

	public abstract String getQueueHost();

	public abstract String getQueueName();

	public abstract int getQueuePort();

	public abstract String getQueueProtocal();

	public abstract int getTransferThreadPoolSize();
	
	public abstract boolean isPersistent();

	public abstract long reloadMessageCount();
	
	public abstract long reloadQueueReceiverCount();

	public abstract String[] reloadQueueMessageList();
	
	/**
	 * Takes the indexes of the messages to remove and reports the outcome as a boolean.
	 */
	public abstract boolean deleteMessage(int[] index);

	public abstract Map<String, Integer> reloadReceiverCountWithSelector();

	public abstract long reloadTimeOut();

	public abstract boolean updateTimeOut(long timeOut);

	public abstract boolean updateTProcessorName(String pName);

	public abstract String reloadTProcessorName();
}
