/*
 * Creates and removes topics on behalf of a JMX client, delegating to the ServerManager obtained
 * at construction. The public addTopic copies its arguments into fields, then the private addTopic
 * checks them with valid. It builds a TopicBean and a ConnectorBean and hands both to the manager.
 * Every failure is logged and reported as false rather than thrown.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.QueueInUsingException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class TopicManager implements TopicManagerMBean
{
	private static Logger logger = Logger.getLogger(TopicManager.class);
	
	private ServerManager manager;
	
	private String topicName;
	
	private String connector;
	
	private long maxdepth;
	
	private long maxlength;
	
	private int transferThreadPool;
	
	private int durableQueueDepth;
	
	private long readMaxIndex;
	
	private String topicProtocal;
	
	private String topicHost;
	
	private int topicPort;
	
	public TopicManager() throws ConfigurationException, URISyntaxException, IOException
	{
		manager = ServerManager.instance();
	}
	
	/**
	 * Every argument is stored in a field first, because valid and the private addTopic read the
	 * values only from the fields.
	 */
	public boolean addTopic(String topicName, String connector, long maxdepth, long maxlength, int transferThreadPool, int durableQueueDepth, long readMaxIndex, String topicProtocal, String topicHost, int topicPort)
	{
		this.topicName = topicName;
		this.connector = connector;
		this.maxdepth = maxdepth;
		this.maxlength = maxlength;
		this.transferThreadPool = transferThreadPool;
		this.durableQueueDepth = durableQueueDepth;
		this.readMaxIndex = readMaxIndex;
		this.topicProtocal = topicProtocal;
		this.topicHost = topicHost;
		this.topicPort = topicPort;
		return addTopic();
	}
	
	private boolean addTopic()
	{
		// Returns false without calling the manager; valid has already logged the reason.
		if(!valid())
			return false;
		TopicBean info = new TopicBean(topicName, connector, maxdepth, maxlength, transferThreadPool, durableQueueDepth, readMaxIndex);
		// The connector name ties the topic to a listener described by protocol, host and port.
		ConnectorBean connectorDesc = new ConnectorBean(connector, topicProtocal, topicHost, topicPort);
		try
		{
			manager.addTopic(topicName, info, connectorDesc);
			return true;
		}
		catch(Exception e)
		{
			// Any exception from the manager is logged with the topic name and turned into false.
			logger.error("add topic " + topicName + " failed ", e);
			return false;
		}
	}
	
	/**
	 * Stops at the first failing check and logs one message for it. Names, protocol and host must
	 * be non-null and non-empty, and maxdepth and topicPort must be positive, so topicPort 0
	 * fails. The connector, maxlength, pool sizes and readMaxIndex are not checked.
	 */
	private boolean valid()
	{
		if(topicName == null || topicName.equals(""))
		{
			logger.error("topicName has not been set ");
			return false;
		}
		if(maxdepth <= 0)
		{
			logger.error("topic depeth has not been set correctly");
			return false;
		}
		if(topicProtocal == null || topicProtocal.equals(""))
		{
			logger.error("topic listener protocal has not been set correctly");
			return false;
		}
		if(topicHost == null || topicHost.equals(""))
		{
			logger.error("topic listener host has not been set correctly");
			return false;
		}
		if(topicPort <= 0)
		{
			logger.error("topic listener port has not been set correctly");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only if removeTopic completes. A topic that is still in use is logged as a
	 * warning without a stack trace, while other failures are logged as errors with one. Both
	 * cases return false.
	 */
	public boolean deleteTopic(String topicName)
	{
		try
		{
			manager.removeTopic(topicName);
			return true;
		}
		catch(Exception e)
		{
			if(e instanceof QueueInUsingException)
			{
				logger.warn("topic with name "+ topicName + " is in using, can not be deleted!");
			}
			else
			{
				logger.error("delete topic " + topicName + " failed ...", e);
			}
			return false;
		}
	}
}
