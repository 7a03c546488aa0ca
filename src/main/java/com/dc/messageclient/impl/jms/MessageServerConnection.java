package com.dc.messageclient.impl.jms;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.log4j.Logger;

public class MessageServerConnection implements Connection, TopicConnection,
		QueueConnection, TransportExceptionListener {

	private static final Logger log = Logger.getLogger(MessageServerConnection.class);

	private ExceptionListener exceptionListener;
	private com.dc.messageclient.interfaces.Connection smartConnection;

	private boolean block = false;

	public MessageServerConnection(
			com.dc.messageclient.interfaces.Connection smartConnection)
			throws JMSException {
		super();
		this.smartConnection = smartConnection;
		
		this.smartConnection.getTransport().setTransportExceptionListener(this);
		
	}

	public void close() throws JMSException {
		
		try {
			this.smartConnection.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close connection failed.", e);
		}

	}

	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return (QueueSession) this.createSession(transacted, acknowledgeMode);
	}

	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		
		com.dc.messageclient.interfaces.Session smartSession = this.smartConnection.createSession();
		
		return new MessageServerSession(this, smartSession);
	}

	public TopicSession createTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public String getClientID() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setClientID(String clientID) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void onAsyncException(Throwable error) {
		
		if( !block ) {
			
			synchronized( this ) {
				if( block )
					return;
				
				block = true;
			}
			
			if( this.exceptionListener != null) {
				if (log.isDebugEnabled()) {
					log.debug("trigger JMS connection exception listener.");
				}
				
				if( !(error instanceof JMSException) ) {
					error = JMSExceptionSupport.create(error);
				}
				
				JMSException e = (JMSException)error;
				this.exceptionListener.onException(e);
				
			}
			else {
				if( log.isInfoEnabled() )
				    log.info("Async exception with no exception listener: " + error,
				        error);
			}
			
			synchronized(this) {
				block = false;
			}
		}
		
	}

	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		this.exceptionListener = listener;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return this.exceptionListener;
	}

	public void start() throws JMSException {
		if( log.isInfoEnabled()) 
		     log.info("Start MessageServerConnection.");
	}

	public void stop() throws JMSException {

	}
	

}
