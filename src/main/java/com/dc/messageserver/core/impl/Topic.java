/*
 * Wraps one named topic by pairing its configuration bean with a message processor and a register
 * record, and forwards dispatch, queue-full checks and stop to that processor. The single-name
 * constructor reads the configuration from the broker bean held by ServerManager and throws when
 * the topic is not configured. It then loads an optional timeout processor by class name. The
 * two-argument constructor takes the bean directly and leaves the timeout processor null.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.core.impl.processor.TopicMessageProcessorImpl;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Topic {
	private static final Logger logger = Logger.getLogger(Queue.class);
	private TopicBean info;
	private TopicMessageProcessorImpl processor;
	private String topicName;
	private TopicRegister registerInfo;
	private IMessageTimeOutProcessor timeOutProcessor = null;

	public Topic(String topicName) {
		this.topicName = topicName;
		registerInfo = new TopicRegister(topicName);
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		info = brokerBean.getTopicByName(topicName);
		processor = new TopicMessageProcessorImpl(topicName);
		if (info == null) {
			throw new UnsupportedOperationException("can not create topic " + topicName
					+ "please check messageserver.xml");
		}
		initTimeOutProcessor();
	}

	/**
	 * Maps the topic's timeout processor name to an implementation class name through the broker
	 * bean, then creates that class reflectively with its no-argument constructor. An empty name,
	 * an unknown name or a failed instantiation leaves the field null, so callers of
	 * getTimeoutProcessor must handle null.
	 */
	public void initTimeOutProcessor() {
		// Reset first so that a repeated call never keeps an earlier instance.
		timeOutProcessor = null;
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String processorname = brokerBean.getTopicByName(topicName).getTimeoutprocessorname();
		if (processorname != null && processorname.length() > 0) {
			// 查找超时处理器处理类的名字
			String implClass = brokerBean.getTimeoutProcessor(processorname);
			if (implClass != null && implClass.length() > 0) {
				try {
					timeOutProcessor = (IMessageTimeOutProcessor) Class.forName(implClass).newInstance();
				} catch (Exception e) {
					logger.info("timeOutProcessor is null!");
				}
			}
		}
	}

	public Topic(String topicName, TopicBean info) {
		this.topicName = topicName;
		registerInfo = new TopicRegister(topicName);
		this.info = info;
		processor = new TopicMessageProcessorImpl(topicName, info);
	}

	public byte[] dispatch(MessageWithSenderInfo msg) throws IOException {
		return processor.process(msg);
	}

	public IMessageTimeOutProcessor getTimeoutProcessor() {
		return timeOutProcessor;
	}

	public TopicBean getInfo() {
		return info;
	}

	public TopicMessageProcessorImpl getProcessor() {
		return processor;
	}

	public String getTopicName() {
		return topicName;
	}

	public TopicRegister getTopicRegisterInfo() {
		return registerInfo;
	}

	public boolean isQueueFull() {
		return processor.isQueueFull();
	}

	public void stop() {
		processor.stop();
		if (logger.isInfoEnabled()) {
			logger.info("stop Topic " + topicName + " successfully...");
		}
	}

}
