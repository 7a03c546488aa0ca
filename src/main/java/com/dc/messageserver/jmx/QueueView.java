/*
 * Exposes one message queue to management clients: the constructor copies the queue's configured
 * limits, its connector address and its persistence settings into fields that the getters then
 * return unchanged. The reload methods instead read the live queue or its register on each call.
 * The update methods change the live queue settings and write them through the shared Config. When
 * persistence is on, deleteMessage also records each removed persistent message in the store
 * opened at construction.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.persistent.impls.file.FilePersistentStore;
import com.dc.messageserver.persistent.interfaces.PersistentStore;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class QueueView implements QueueViewMBean
{
	private static Logger logger = Logger.getLogger(QueueView.class);

	private long maxMessageLength;//最大消息长度

	private int messageCount;//队列消息数量

	private long queueDepeth;//队列最大长度

	private String queueName;//队列名称

	private int transferThreadPoolSize;//队列转发消息的线程池大小

	private boolean isPersistent;//是否支持队列持久化
	
	private String queueProtocal;//队列连接协议

	private String queueHost;//队列连接host

	private int queuePort;//队列连接port

	private String connectorName;//监听器名称

	private String persistentName;//持久化方式名称

	private Queue queue;//队列实体对象

	private long timeOut;

	private String tProcessorName;
	
	private PersistentStore store;
	
	/**
	 * All values read here are copied once, so later edits to the QueueBean or connector config
	 * are not seen by these getters. updateTimeOut and updateTProcessorName are the exceptions,
	 * because they also update the copied fields.
	 */
	public QueueView(Queue queue)
	{
		this.queue = queue;

		queueName = queue.getQueueName();

		QueueBean info = queue.getInfo();

		maxMessageLength = info.getMaxlength();

		queueDepeth = info.getMaxdepth();

		transferThreadPoolSize = info.getTransferThreadPool();

		isPersistent = info.isPersistence();

		ConnectorBean connectorInfo = ServerManager.getBrokerBean().getConnectorByQueueName(queue.getQueueName());

		queueProtocal = connectorInfo.getProtocol();

		queueHost = connectorInfo.getHost();

		queuePort = connectorInfo.getPort();

		connectorName = connectorInfo.getName();

		persistentName = info.getPersistenceName();

		timeOut = info.getTimeOut();

		tProcessorName = info.getTimeoutprocessorname();
		
		// If store setup throws, the error is only printed and store stays null. deleteMessage
		// checks for that before touching the store.
		if(isPersistent)
		{
			try
			{
				initPersistent();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a persistence entry whose type is "file" (in any letter case) opens a store and starts
	 * its scanner. Any other type leaves store null, so deletions are then never journaled.
	 */
	private void initPersistent() throws Exception
	{
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String persistentType = brokerBean.getPersistenceByName(persistentName).getType();
		if(persistentType.equalsIgnoreCase("file"))
		{
			store = FilePersistentStore.getPersistent(queueName, brokerBean.getBrokername());
			store.startScanner();
		}
	}

	/**
	 * All receivers are removed first, so the count returned is whatever the register reports
	 * after that clearing, not the count before it.
	 */
	public long reloadQueueReceiverCount()
	{
		QueueRegister queueRegisterInfo = queue.getQueueRegisterInfo();
		queueRegisterInfo.removeReceiverAll();
		return queueRegisterInfo.getReceiverCount();
	}

	/**
	 * Takes a snapshot of the processor's message list as text, one entry per message in the
	 * list's iteration order.
	 */
	public String[] reloadQueueMessageList()
	{
		java.util.Queue<MessageWithSenderInfo> messageWithSenderList = null;
		
		Object[] messageArray = null;

		messageWithSenderList = queue.getProcessor().getQueueMessageList();
		messageArray = messageWithSenderList.toArray();

		String[] result = new String[messageArray.length];

		for (int i = 0; i < messageArray.length; i++)
			result[i] = messageArray[i].toString();

		return result;
	}

	public long getMaxMessageLength()
	{
		return maxMessageLength;
	}

	/**
	 * Counts a fresh snapshot each call, unlike getMessageCount, which returns a stored field.
	 */
	public long reloadMessageCount()
	{
		String[] messages = reloadQueueMessageList();
		return messages.length;
	}

	public long getQueueDepeth()
	{
		return queueDepeth;
	}

	public String getQueueName()
	{
		return queueName;
	}

	public int getTransferThreadPoolSize()
	{
		return transferThreadPoolSize;
	}

	public boolean isPersistent()
	{
		return isPersistent;
	}

	public String getQueueHost()
	{
		return queueHost;
	}

	public int getQueuePort()
	{
		return queuePort;
	}

	public String getQueueProtocal()
	{
		return queueProtocal;
	}

	public String getConnectorName()
	{
		return connectorName;
	}

	public String getPersistentName()
	{
		return persistentName;
	}
	
	public long getMessageCount()
	{
		return messageCount;
	}
	
	public long reloadTimeOut()
	{
		return timeOut;
	}
	
	/**
	 * The field and the queue's config bean are set before the file write. If the write fails,
	 * false is returned but the in-memory timeout keeps the new value.
	 */
	public boolean updateTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
		queue.getInfo().setTimeout(timeOut);
		try
		{
			Config.instance().updateQueueInfo(queueName, "timeout", String.valueOf(timeOut));
			return true;
		}
		catch(Exception e)
		{
			logger.error("update messageserver.xml error!", e);
			return false;
		}
	}

	/**
	 * Each index refers to a position in one snapshot taken at the start of the call, so removing
	 * earlier entries does not shift later ones. For example, indices {0, 2} on a three-message
	 * snapshot remove the first and third messages. An index at or past the snapshot length is
	 * skipped, and the result is true unless an exception is thrown.
	 */
	public boolean deleteMessage(int[] index)
	{
		java.util.Queue<MessageWithSenderInfo> messageWithSenderList = null;
		
		Object[] messageArray = null;

		messageWithSenderList = queue.getProcessor().getQueueMessageList();
		messageArray = messageWithSenderList.toArray();

		String[] result = new String[messageArray.length];
		for (int i = 0; i < messageArray.length; i++)
			result[i] = messageArray[i].toString();

		for(int i = 0; i < index.length; i++)
		{
			int j = index[i];
			if(messageArray.length > j)
			{
				MessageWithSenderInfo msg = (MessageWithSenderInfo)messageArray[j];
				if(messageWithSenderList.contains(msg))
				{
					// The store is updated only when this call actually removed the message, and
					// only for messages marked persistent on a persistent queue with an open
					// store.
					if(messageWithSenderList.remove(msg))
					{
						if(isPersistent && msg.isPersistent() && store != null)
						{
							updatePersistentState(msg);
						}
					}
					if(logger.isInfoEnabled())
						logger.info("remove message /n" + msg + "/n  from queue " + queueName + " successfully!");
				}
			}
		}
		return true;
	}
	
	/**
	 * A failed journal write is only logged as a warning. The state update and save still run
	 * after it.
	 */
	private void updatePersistentState(MessageWithSenderInfo msg)
	{
		byte[] messageID = msg.getPersistentID();
		try
		{
			store.journal(messageID);
		}
		catch (IOException e)
		{
			logger.warn("journal a message [" + msg + "] failed...");
		}
		store.updateState(messageID);
		try
		{
			store.saveStates();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public Map<String, Integer> reloadReceiverCountWithSelector()
	{
		return queue.getQueueRegisterInfo().getReceiverCountWithSelector();
	}
	
	/**
	 * If the config write fails, false is returned before the timeout processor is rebuilt. The
	 * new name is then already stored in memory but not yet in effect.
	 */
	public boolean updateTProcessorName(String name)
	{
		tProcessorName = name;
		queue.getInfo().setTimeoutprocessorname(name);
		try
		{
			Config.instance().updateQueueInfo(queueName, "timeoutprocessorname", name);
		}
		catch(Exception e)
		{
			logger.error("update messageserver.xml error!", e);
			return false;
		}
		queue.initTimeOutProcessor();
		return true;
	}
	
	public String reloadTProcessorName()
	{
		return tProcessorName;
	}
}
