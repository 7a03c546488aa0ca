/*
 * Binds a named queue to a message processor, which is persisting or in-memory according to the
 * queue's configuration. It also owns the queue's receiver register and an optional timeout
 * handler. Dispatch, fullness checks, stopping and timeout start all pass through to the
 * processor.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.processor.MessageProcessorImpl;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;
import com.dc.messageserver.persistent.impls.PersistentMessageProcessorImpl;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Queue {
	private String queueName;
	private QueueBean info;
	private MessageProcessorImpl processor;
	private QueueRegister registerInfo;
	private IMessageTimeOutProcessor timeOutProcessor = null;
	private static final Logger logger = Logger.getLogger(Queue.class);

	/**
	 * Maps the queue's configured timeout processor name to a class name through the broker
	 * configuration, then creates it by reflection. A missing or empty name or class name, or any
	 * failure to create it, leaves timeOutProcessor null.
	 */
	public void initTimeOutProcessor() {
		timeOutProcessor = null;
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String processorname = brokerBean.getQueues().get(
				queueName).getTimeoutprocessorname();
		if (processorname != null) {
			if (processorname.length() > 0) {
				String implClass = brokerBean.getTimeoutProcessor(processorname);
				if (implClass != null) {
					if (implClass.length() > 0) {
						try {
							timeOutProcessor = (IMessageTimeOutProcessor) Class
									.forName(implClass).newInstance();
						} catch (Exception e) {
							logger.info("timeOutProcessor is null!");
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up its configuration in the global broker bean and throws
	 * UnsupportedOperationException when the queue is not configured; a failure to create a
	 * persistent processor is rethrown unchecked.
	 */
	public Queue(String queueName) {
		super();
		this.queueName = queueName;
		registerInfo = new QueueRegister(queueName);
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		info = brokerBean.getQueueByName(queueName);
		if (info == null) {
			throw new UnsupportedOperationException("can not create queue "
					+ queueName + "please check messageserver.xml");
		}
		if (info.isPersistence()) {
			try {
				processor = new PersistentMessageProcessorImpl(queueName);
			} catch (Exception e) {
				throw new RuntimeException(
						"create processor for persistent failed...", e);
			}
		} else {
			processor = new MessageProcessorImpl(queueName);
		}
		initTimeOutProcessor();
	}

	/**
	 * Takes the given configuration as it is and does not call initTimeOutProcessor, so
	 * getTimeoutProcessor returns null unless that method is called later.
	 */
	public Queue(String queueName, QueueBean info) {
		super();
		this.queueName = queueName;
		registerInfo = new QueueRegister(queueName);
		this.info = info;

		if (info.isPersistence()) {
			try {
				processor = new PersistentMessageProcessorImpl(queueName, info);
			} catch (Exception e) {
				throw new RuntimeException(
						"create processor for persistent failed...", e);
			}
		} else {
			processor = new MessageProcessorImpl(queueName, info);
		}
	}

	public byte[] dispatch(MessageWithSenderInfo msg) throws IOException {
		return processor.process(msg);
	}

	public IMessageTimeOutProcessor getTimeoutProcessor() {
		return timeOutProcessor;
	}

	public QueueBean getInfo() {
		return info;
	}

	public MessageProcessorImpl getProcessor() {
		return processor;
	}

	public String getQueueName() {
		return queueName;
	}

	public QueueRegister getQueueRegisterInfo() {
		return registerInfo;
	}

	public boolean isQueueFull() {
		return processor.isQueueFull();
	}

	public void stop() {
		processor.stop();
		if (logger.isInfoEnabled()) {
			logger.info("stop queue " + queueName + " successfully...");
		}
	}

	/**
	 * Starts the processor's own timeout handling; timeOutProcessor is not involved here.
	 */
	public void startTimeOutProcessor() {
		processor.startTimeoutProcessor();
	}

}
