/*
 * Presents a messageclient Session as a JMS QueueSession that produces queue senders, queue
 * receivers, queues and bytes messages. To create a sender or receiver, it takes the queue's name,
 * asks the wrapped session for a messageclient Sender or Receiver, and wraps the result in the
 * matching JMS adapter. Failures become a JMSException whose text includes the cause. close stops
 * the wrapped session. Transactions, acknowledgement, listeners, browsers, topics, temporary
 * destinations and every message type except BytesMessage throw UnSupportedJmsOperationException,
 * and run does nothing.
 */
package com.dc.messageclient.impl.jms;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class MessageServerSession implements QueueSession, Session, TopicSession {
	
	/**
	 * Every receiver and sender this session creates comes from this wrapped session.
	 */
	private com.dc.messageclient.interfaces.Session smartSession;
	private MessageServerConnection connection;

	public MessageServerSession(MessageServerConnection connection, com.dc.messageclient.interfaces.Session smartSession) {
		this.connection = connection;
		this.smartSession = smartSession;
	}

	public void close() throws JMSException {
		try {
			// A ServerException from stopping becomes a JMSException, with the cause kept.
			this.smartSession.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("Close Session Failed.", e);
		}
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		
		// Delegates with a null selector, which is passed unchanged to the wrapped session and to
		// the receiver adapter.
		return createReceiver(queue, null);
		
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
		
		try {
			// The queue's name, not the Queue object, identifies the destination to the wrapped
			// session.
			Receiver smartReceiver = this.smartSession.createReceiver(queue.getQueueName(), messageSelector);		
		
			// The adapter keeps the original Queue and selector alongside the wrapped receiver.
			return new MessageServerQueueReceiver(smartReceiver, queue, messageSelector);
		} catch( Exception e) {
			
			// The catch covers the whole try, so a failing getQueueName or a runtime error from
			// the wrapped session also reaches the caller as a JMSException.
			throw JMSExceptionSupport.create("Could not create queue receiver. Reason: " + e, e);
		
		}
		
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		
		// This is read outside the try, so a JMSException from getQueueName propagates as-is,
		// without the "Could not create queue sender" text.
		String queueName = queue.getQueueName();
		
		try {
			
			Sender smartSender = this.smartSession.createSender(queueName);
			return new MessageServerQueueSender(smartSender, queue);
		} catch( Exception e ) {
			throw JMSExceptionSupport.create("Could not create queue sender. Reason: " +  e, e);
		}
		
	}

	public BytesMessage createBytesMessage() throws JMSException {
		
		// MessageServerQueueSender.send accepts only this message type, so messages meant for it
		// must come from here.
		MessageServerBytesMessage message = new MessageServerBytesMessage();
		
		return message;

	}

	public Queue createQueue(String queueName) throws JMSException {
		// Builds a MessageServerQueue from the name alone; no call reaches the wrapped session
		// here.
		Queue ret = new MessageServerQueue(queueName);
		
		return ret;
		
	}

	public void commit() throws JMSException {
		// commit, rollback and recover all throw, so this session supports neither transactions
		// nor recovery.
		throw new UnSupportedJmsOperationException();
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Only the queue-specific createReceiver and createSender are supported; the generic
	 * Destination-based consumer and producer methods throw.
	 */
	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * createBytesMessage is the only message factory on this session that returns a message.
	 */
	public MapMessage createMapMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public Message createMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public StreamMessage createStreamMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TextMessage createTextMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public int getAcknowledgeMode() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageListener getMessageListener() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public boolean getTransacted() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void recover() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void rollback() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Has no effect; a session-level message listener cannot be set either.
	 */
	public void run() {

	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void unsubscribe(String name) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Topic publishing and subscribing throw, as does createTopic.
	 */
	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
			boolean noLocal) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

}
