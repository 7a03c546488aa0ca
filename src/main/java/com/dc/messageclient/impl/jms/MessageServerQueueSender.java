/*
 * Implements the JMS QueueSender on top of a messageclient Sender that is bound to one queue at
 * construction. send stamps the current delivery mode on the message and accepts only a
 * MessageServerBytesMessage. It then calls the message's onSend hook and hands the message to the
 * wrapped Sender, turning any failure into a JMSException. close stops the wrapped Sender.
 * setDeliveryMode is the only producer option that can be changed; the other options and the
 * destination-taking send variants throw UnSupportedJmsOperationException.
 */
package com.dc.messageclient.impl.jms;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.interfaces.ServerException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class MessageServerQueueSender implements QueueSender {

	private Sender smartSender;

	/**
	 * Starts as PERSISTENT and changes only through setDeliveryMode, which admits just PERSISTENT
	 * or NON_PERSISTENT.
	 */
	private int delivery_mode = DeliveryMode.PERSISTENT;

	final private Queue queue;

	public MessageServerQueueSender(Sender smartSender, Queue queue) {
	
		super();
		this.smartSender = smartSender;
		this.queue = queue;

	}

	public Queue getQueue() throws JMSException {

		return queue;

	}

	public void send(Message message) throws JMSException {
		// The mode is written before the type check, so even a message refused below has had its
		// JMSDeliveryMode set.
		message.setJMSDeliveryMode(delivery_mode);

		if (message instanceof MessageServerBytesMessage) {

			MessageServerBytesMessage msg = (MessageServerBytesMessage) message;
			// onSend runs before the wrapped send, so it has already run when that send fails.
			msg.onSend();
			try {
				this.smartSender.send(msg);
			} catch (Exception e) {
				// String concatenation of a null message would give "Detail :null"; the fixed text
				// is used in its place.
				String errorMsg = e.getMessage() != null ? e.getMessage() :"Pipe has been broken.";
				throw JMSExceptionSupport.create(
						"Send message failed. Detail :" + errorMsg, e);
			}

		} else {

			// Any other Message implementation, including messages made by another JMS provider,
			// is refused here.
			throw JMSExceptionSupport
					.create(new Exception("Unsupport JMS Message Type"));

		}

	}

	public void close() throws JMSException {
		try {
			// A ServerException from stopping is wrapped as a JMSException, with the original kept
			// as its cause.
			this.smartSender.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close sender failed.", e);

		}

	}

	public void setDeliveryMode(int newDeliveryMode) throws JMSException {

		// Example: DeliveryMode.NON_PERSISTENT is accepted and stored. Any other int, such as 0,
		// throws IllegalStateException and leaves the previous mode in place.
		if (newDeliveryMode == DeliveryMode.PERSISTENT
				|| newDeliveryMode == DeliveryMode.NON_PERSISTENT) {
			this.delivery_mode = newDeliveryMode;
		} else {
			throw new javax.jms.IllegalStateException("unkown delivery mode: "
					+ newDeliveryMode);
		}

	}

	public void send(Queue queue, Message message) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void send(Queue queue, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * The stored mode cannot be read back through this method; it throws like the other
	 * unsupported options.
	 */
	public int getDeliveryMode() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public Destination getDestination() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public boolean getDisableMessageID() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public int getPriority() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public long getTimeToLive() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void send(Destination destination, Message message)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setDisableMessageID(boolean disableMessageId)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setPriority(int priority) throws JMSException {
		throw new UnSupportedJmsOperationException();

	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

}
