/*
 * JMX operations to add a topic with its connector listener settings, or to delete one by name.
 */
package com.dc.messageserver.jmx;

public interface TopicManagerMBean
{
	public boolean addTopic(String topicName, String connector, long maxdepth, long maxlength, int transferThreadPool, int durableQueueDepth, long readMaxIndex, String topicProtocal, String topicHost, int topicPort);
	
	public boolean deleteTopic(String topicName);
}
