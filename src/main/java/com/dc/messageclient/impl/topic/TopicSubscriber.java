/*
 * Receives messages for one topic over its own transport and hands them to a push listener or to
 * pull callers. The constructor gets a transport from the factory and registers for its
 * exceptions, then start() opens it, records its local address as the sole ID and registers with
 * the session under the selector. Incoming bytes arrive through onCommand; while no listener is
 * set they wait in the remains queue, which setListener drains and the receive methods read.
 */
package com.dc.messageclient.impl.topic;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class TopicSubscriber implements TransportListener,
		TransportExceptionListener {
	private static Logger log = Logger.getLogger(TopicSubscriber.class);

	private ReceiverListener listener;
	private Transport transport;
	private String soleID;
	private String topicName;
	private String durableKey;
	private TopicSession session;
	private String selector;
	private boolean isDurableSubscriber = false;
	/**
	 * Unbounded FIFO of messages that arrived while no listener was set.
	 */
	private LinkedBlockingQueue<MessageServerBytesMessage> remains = new LinkedBlockingQueue<MessageServerBytesMessage>();
	
	public TopicSubscriber(URI uri, String topicName, TopicSession session,
			String selector,String durableKey) throws IOException, ServerException {
		this.transport = TransportFactory.getInstance().getTransport(uri, this);
		this.transport.setTransportExceptionListener(this);
		this.topicName = topicName;
		this.session = session;
		this.selector = selector;
		this.durableKey = durableKey;
		// Any non-empty key marks the subscriber durable; null or empty leaves it non-durable, and
		// setDurableKey later does not change the flag.
		if (durableKey != null && durableKey.length() > 0) {
			isDurableSubscriber = true;
		}
		// Runs last because start() uses the session and selector assigned above.
		start();
	}

	public void onCommand(byte[] command) {
		MessageServerBytesMessage message = new MessageServerBytesMessage(
				command);
		// Path taken without the lock when a listener already exists; exceptions from onMessage
		// are logged and never rethrown.
		if (listener != null) {
			try {
				listener.onMessage(message);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			synchronized (this) {
				// Checked again under the lock because setListener may have installed a listener
				// since the first check; queuing then would leave the message behind an already
				// drained backlog.
				if (listener == null) {
					// 说明listener已经为空
					try {
						remains.put(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					log.info("add remain message finish,size of remains is :"
							+ remains.size());
				} else {
					try {
						listener.onMessage(message);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
	}

	public void setListener(ReceiverListener listener) {
		// 在设置listener对象的时候,需要把之前没有消费的消息进行消费
		synchronized (this) {
			// The backlog goes out in arrival order before the field is set. With a null listener
			// each queued message is removed, logged as an error and dropped; an exception from
			// onMessage leaves the field unset and the rest still queued.
			while (remains.size() > 0) {
				MessageServerBytesMessage msg = remains.remove();
				if (listener != null) {
					listener.onMessage(msg);
				} else {
					log.error("message listener is null!");
				}
			}
			// set only now: messages arriving meanwhile wait on this lock and follow the kept ones
			this.listener = listener;
		}

	}

	public void stop() throws ServerException {
		this.transport.stop();
	}

	private void start() throws IOException, ServerException {
		transport.setTransportListener(this);
		transport.start();
		this.soleID = transport.getLocalAddress();
		try {
			session.registSubscriber(this, selector);
			if (log.isDebugEnabled()) {
				log.debug("Receiver with sole id [" + soleID
						+ "] has started.");
			}
		} catch (IOException ioe) {
			// A failed session registration stops the transport before the IOException is
			// rethrown.
			stop();
			throw ioe;
		}

	}

	public Transport getTransport() {
		return transport;
	}

	public String getSoleID() {
		return soleID;
	}

	public String getTopicName() {
		return topicName;
	}

	public void onAsyncException(Throwable error) {

	}

	
	public boolean modifySelector( String newSelector) {
		return session.modifySelector(this,  newSelector);
	}


	public boolean modifySelectorAndReset( String newSelector,
			String resetSelector) {
		return session.modifySelectorAndReset(this, newSelector, resetSelector);
	}

	
	/**
	 * Blocks until a message is queued; on interrupt it restores the interrupt flag and returns
	 * null.
	 */
	public MessageServerBytesMessage receive() throws JMSException {
		try {
			return remains.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	
	/**
	 * Returns null both when the timeout in milliseconds passes and when interrupted.
	 */
	public MessageServerBytesMessage receive(long timeout) throws JMSException {
		try {
			return remains.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	
	/**
	 * Returns null at once if nothing is queued.
	 */
	public MessageServerBytesMessage receiveNoWait() throws JMSException {
		return remains.poll();
	}

	public void setDurableKey(String durableKey) {
		this.durableKey = durableKey;
	}

	public String getDurableKey() {
		return durableKey;
	}
	
	public boolean isDurableSubscriber() {
		return isDurableSubscriber;
	}
	
	@Override
	public String toString() {
		String s = this.transport.toString() + " soleID=[" + this.soleID+"] durableKey=["
		+ this.durableKey +"]";
		return s;
	}
}
