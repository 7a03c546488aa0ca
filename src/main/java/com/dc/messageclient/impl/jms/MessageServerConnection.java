/*
 * Presents a messageclient Connection as a JMS connection that offers only queue sessions and
 * relays transport errors to a JMS ExceptionListener. Construction installs the instance as the
 * transport's error listener and adds it to a static registry; createSession records each
 * underlying session so close can stop them. Wrappers may share one underlying connection, which
 * close stops only when the last registered wrapper over it closes.
 */
package com.dc.messageclient.impl.jms;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

	/**
	 * Cleared by close; while null, onAsyncException only logs errors.
	 */
	private ExceptionListener exceptionListener;
	private com.dc.messageclient.interfaces.Connection smartConnection;
	// the listener this connection replaced on the shared transport: it is told every error too
	private TransportExceptionListener previousListener;
	/**
	 * Every underlying session from createSession, kept so close can stop them.
	 */
	private List<com.dc.messageclient.interfaces.Session> smartSessions = new Vector<com.dc.messageclient.interfaces.Session>();

	// the open JMS connections: a factory gives all of its connections the same underlying connection
	private static final List<MessageServerConnection> opened = new ArrayList<MessageServerConnection>();

	/**
	 * Set during delivery; an error arriving meanwhile, from another thread or the listener
	 * itself, is dropped, not forwarded.
	 */
	private boolean block = false;

	public MessageServerConnection(
			com.dc.messageclient.interfaces.Connection smartConnection)
			throws JMSException {
		super();
		this.smartConnection = smartConnection;
		
		// Keep the replaced listener: with connections A then B on one transport, B is installed
		// and keeps A, so errors reach B then A.
		this.previousListener = this.smartConnection.getTransport().getTransportExceptionListener();
		this.smartConnection.getTransport().setTransportExceptionListener(this);
		synchronized (opened) {
			opened.add(this);
		}
		
	}

	public void close() throws JMSException {
		
		try {
			// Stops all sessions this wrapper opened, even if the shared connection stays up.
			for (com.dc.messageclient.interfaces.Session smartSession : this.smartSessions) {
				smartSession.stop();
			}
			synchronized (opened) {
				// the underlying connection stops with the last JMS connection over it
				if (!opened.remove(this)) {
					return;
				}
				this.exceptionListener = null;
				// Identity check: another open wrapper over the same underlying connection keeps
				// it running; with A and B registered, closing A returns here and closing B
				// reaches stop.
				for (MessageServerConnection other : opened) {
					if (other.smartConnection == this.smartConnection) {
						return;
					}
				}
			}
			this.smartConnection.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close connection failed.", e);
		}

	}

	/**
	 * Connection consumers, client IDs, metadata and topic sessions are not provided; each such
	 * call throws UnSupportedJmsOperationException.
	 */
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
		// The cast succeeds only if MessageServerSession, returned by createSession, implements
		// QueueSession.
		return (QueueSession) this.createSession(transacted, acknowledgeMode);
	}

	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		
		// Each call opens a new underlying session; transacted and acknowledgeMode are not passed
		// on.
		com.dc.messageclient.interfaces.Session smartSession = this.smartConnection.createSession();
		this.smartSessions.add(smartSession);
		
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
				
				// Non-JMS errors are wrapped, and the wrapped form is also what the previous
				// listener receives below.
				if( !(error instanceof JMSException) ) {
					error = JMSExceptionSupport.create(error);
				}
				
				JMSException e = (JMSException)error;
				try {
					this.exceptionListener.onException(e);
				} catch (RuntimeException re) {
					log.error("JMS connection exception listener failed.", re);
				}
				
			}
			else {
				if( log.isInfoEnabled() )
				    log.info("Async exception with no exception listener: " + error,
				        error);
			}
			
			synchronized(this) {
				block = false;
			}

			if( this.previousListener != null )
				this.previousListener.onAsyncException(error);
		}
		
	}

	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		this.exceptionListener = listener;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return this.exceptionListener;
	}

	/**
	 * start only logs and stop does nothing; neither changes any state held by this wrapper.
	 */
	public void start() throws JMSException {
		if( log.isInfoEnabled()) 
		     log.info("Start MessageServerConnection.");
	}

	public void stop() throws JMSException {

	}
	

}
