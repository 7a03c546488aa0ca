/*
 * Adapts a messageclient Receiver to the JMS QueueReceiver interface: receive calls pass straight
 * through, close stops the underlying receiver, and setMessageListener wraps a JMS MessageListener
 * in a ReceiverListener. The queue and selector are only stored and reported back.
 */
package com.dc.messageclient.impl.jms;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import org.apache.log4j.Logger;

public class MessageServerQueueReceiver implements QueueReceiver
{
	
	private static Logger log = Logger.getLogger(MessageServerQueueReceiver.class);
	
	private Receiver smartReceiver;
	private final Queue queue;
	/**
	 * Not applied by this class; getMessageSelector just returns it.
	 */
	private final String selector;

	private MessageListener listener;

	public MessageServerQueueReceiver(Receiver smartReceiver, Queue queue, String selector) {
		this.selector = selector;
		this.queue = queue;
		this.smartReceiver = smartReceiver;
	}

	public Queue getQueue() throws JMSException {
		return queue;
	}
	
	public void close() throws JMSException{
		
		try {
			this.smartReceiver.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close receiver failed.",e);
		}
	}

	public MessageListener getMessageListener() throws JMSException {
		return listener;
	}

	public String getMessageSelector() throws JMSException {
		return selector;
	}
	
	public Message receive() throws JMSException
	{
		// Returns the underlying receiver's message as is, with no conversion here.
		return this.smartReceiver.receive();
	}

	public Message receive(long timeout) throws JMSException
	{	
		return this.smartReceiver.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException
	{
		return this.smartReceiver.receiveNoWait();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		
		this.listener = listener;
		
		// no listener: messages wait for receive()
		this.smartReceiver.setListener(listener == null ? null : new ReceiverListener() {

			@Override
			public void onMessage(MessageServerBytesMessage message) {
				// Uses the parameter, not the field, so each call installs a new wrapper bound to
				// the listener given at that time; the delivered MessageServerBytesMessage is
				// passed on as a JMS Message.
				listener.onMessage(message);
			}
			
		});
		
	}
	
	
}
