/*
 * Exposes one topic to management clients: the constructor copies the topic's configured limits
 * and its connector address into fields that the getters return. The reload methods read the
 * topic's live processor or its subscriber register on each call.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.Topic;
import com.dc.messageserver.core.impl.TopicRegister;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class TopicView implements TopicViewMBean
{
	private long maxMessageLength;//最大消息长度
	
	private long topicDepeth;//topic最大长度
	
	private String topicName;//topic名称
	
	private int transferThreadPoolSize;//topic转发消息的线程池大小
	
	private String topicProtocal;//topic连接协议
	
	private String topicHost;//topic连接host
	
	private int topicPort;//topic连接port
	
	private String connectorName;//监听器名称
	
	private Topic topic;//topic实体对象
	
	private int durableQueueDepth;//永久订阅队列最大容量
	
	/**
	 * The connector is found by topic name through the broker config. Its protocol, host, port and
	 * name are copied once here.
	 */
	public TopicView(Topic topic)
	{
		this.topic =topic;
		
		this.topicName =topic.getTopicName();
		
		TopicBean info = topic.getInfo();
		
		this.maxMessageLength =info.getMaxlength();
		
		this.topicDepeth =info.getMaxdepth();
		
		this.transferThreadPoolSize =info.getTransferThreadPool();
		
		ConnectorBean connectorInfo = ServerManager.getBrokerBean().getConnectorByTopicName(topic.getTopicName());
		
		this.topicProtocal =connectorInfo.getProtocol();
		
		this.topicHost =connectorInfo.getHost();
		
		this.topicPort =connectorInfo.getPort();
		
		this.connectorName =connectorInfo.getName();
		
		this.durableQueueDepth =info.getDurableQueueDepth();
	}
	
	/**
	 * Each durable subscriber puts an entry keyed by its durable key, whose value is the size of
	 * that subscriber's durable queue. All non-durable subscribers are totalled under the single
	 * key "topic:SubscriberCount". For example, two durable subscribers and three non-durable ones
	 * give a map of three entries, the last being 3. Two subscribers sharing a durable key leave
	 * only one entry.
	 */
	public HashMap<String, Object> reloadTopicSubscriberCount()
	{
		HashMap<String, Object> sc = new HashMap<String, Object>();//map保存订阅者密钥和对应得队列消息数量
		TopicRegister topicRegisterInfo = topic.getTopicRegisterInfo();
		Map<String,DurableMessageQueue> dq =topic.getProcessor().getAllDurableQueue();//获取订阅队列集合
		List<SubscriberObject> allSubscriber = topicRegisterInfo.getSubscriberRegs();
		int count =0;//非永久订阅者数量
		for(SubscriberObject subscriberObject: allSubscriber)
		{
			if(subscriberObject.isDurableSubscriber())
			{
				String key = subscriberObject.getDurableKey();
				sc.put(key, dq.get(key).getSize());
			}else{
				count++;
			}
		}
		sc.put("topic:SubscriberCount", count);
		
		return sc; 
	}

	public long getMaxMessageLength()
	{
		return maxMessageLength;
	}


	public long getTopicDepeth()
	{
		return topicDepeth;
	}

	public String getTopicName()
	{
		return topicName;
	}


	public int getTransferThreadPoolSize()
	{
		return transferThreadPoolSize;
	}

	public String getTopicHost()
	{
		return topicHost;
	}

	public int getTopicPort()
	{
		return topicPort;
	}

	public String getTopicProtocal()
	{
		return topicProtocal;
	}

	public String getConnectorName()
	{
		return connectorName;
	}
	
	/**
	 * Only this copied field changes. The topic's TopicBean and its running durable queues are not
	 * touched.
	 */
	public void setDurableQueueDepth(int durableQueueDepth)
	{
		this.durableQueueDepth =durableQueueDepth;
	}
	public int getDurableQueueDepth()
	{
		return durableQueueDepth;
	}

	public int reloadMessageCount()
	{
		return topic.getProcessor().getMessageCount();
	}

	/**
	 * Walks the live blocking queue with its weakly consistent iterator, so messages added or
	 * taken during the walk may or may not appear in the result.
	 */
	public String[] reloadTopicMessageList()
	{
		LinkedBlockingQueue<MessageWithSenderInfo> messageList = topic.getProcessor().getMessageList();
		List<String> list = new LinkedList<String>();
		for(Iterator<MessageWithSenderInfo> i = messageList.iterator(); i.hasNext();)
		{
			MessageWithSenderInfo e = i.next();
			list.add(e.toString());
		}

		return list.toArray(new String[list.size()]);
	}

}
