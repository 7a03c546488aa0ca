/*
 * A JMS Queue that carries only its name; ReadOnlyContext returns a new one for each destination
 * lookup.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class MessageServerQueue implements Queue {

	private String queueName;

	public MessageServerQueue(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() throws JMSException {
		return queueName;
	}

}
