/*
 * Management view of one topic. Getters expose its depth, message length, thread pool size and
 * connector listener settings. setDurableQueueDepth makes the durable queue depth writable. The
 * reload methods fetch current subscriber counts, the message count and the message list.
 */
package com.dc.messageserver.jmx;

import java.util.HashMap;

public interface TopicViewMBean
{
	public HashMap<String, Object> reloadTopicSubscriberCount();

	public abstract long getMaxMessageLength();

	public abstract long getTopicDepeth();

	public abstract String getTopicName();

	public abstract int getTransferThreadPoolSize();

	public abstract String getTopicHost();

	public abstract int getTopicPort();

	public abstract String getTopicProtocal();

	public abstract String getConnectorName();
	
	public abstract void setDurableQueueDepth(int durableQueueDepth);
	
	public abstract int getDurableQueueDepth();

	public abstract int reloadMessageCount();

	public abstract String[] reloadTopicMessageList();
}
