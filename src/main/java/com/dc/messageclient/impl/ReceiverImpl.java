/*
 * Receives messages for one queue over its own transport and hands them either to a listener or to
 * a local queue for polling. The constructor connects, takes the transport's local address as the
 * receiver's ID and registers with the session; if registration fails, the transport is stopped.
 * onCommand and setListener share this object's lock, so messages kept before a listener exists
 * reach it first and in arrival order. The receive methods read only that local queue, which is
 * filled only while no listener is set.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Session;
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

public class ReceiverImpl implements Receiver, TransportListener, TransportExceptionListener{
	private static Logger log = Logger.getLogger(ReceiverImpl.class);
	private long defaultTimeout = 30000;
	private ReceiverListener listener;
	private Transport transport;
	private String soleID;
	private String queueName;
	private Session session;
	private String selector;
	/**
	 * Buffer of messages that arrived while no listener was set; it is also the source for the
	 * receive methods.
	 */
	private LinkedBlockingQueue<MessageServerBytesMessage> remains = new LinkedBlockingQueue<MessageServerBytesMessage>();
	
	public ReceiverImpl(URI uri, String queueName, Session session,String selector) throws IOException, ServerException {
		// This object is passed as the transport's listener here and is set again in start before
		// the transport starts.
		transport = TransportFactory.getInstance().getTransport(uri, this);
		transport.setTransportExceptionListener(this);
		this.queueName = queueName ;
		this.session = session ;		
		this.selector = selector ;
		start();
	}

	@Override
	public void onCommand(byte[] command) {
		MessageServerBytesMessage message = new MessageServerBytesMessage(command);
		// Fast path without the lock once a listener is set; otherwise the listener is checked
		// again under the lock, because setListener may have installed one in between.
		if(listener != null ){
			listener.onMessage(message);
		} else {
			synchronized(this){
				if(listener == null ){
					try {
						// The queue has no set capacity, so put returns at once in practice.
						remains.put(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					log.info("add remain message finish,size of remains is :"+remains.size());
				}else{
					listener.onMessage(message);
				}
			}
		}
		
	}

	@Override
	public void setListener(ReceiverListener listener) {
		synchronized(this){
			while(remains.size() > 0){
				MessageServerBytesMessage msg = remains.remove();
				// With a null listener, each kept message is removed and discarded, and an error
				// is logged for it.
				if(listener != null ){
					listener.onMessage(msg);
				}else{
					log.error("message listener is null!" );
				}
			}
			// set only now: messages arriving meanwhile wait on this lock and follow the kept ones
			this.listener = listener;
		}
	}

	@Override
	public void stop() throws ServerException {
		transport.stop();		
	}
	
	private void start() throws IOException, ServerException {
		transport.setTransportListener(this);
		transport.start();		
		// The local address is read after the transport starts and is then sent as the sole ID in
		// the registration request.
		soleID = transport.getLocalAddress();
		try {
			session.registerReceiver(this, selector);
			if(log.isDebugEnabled()){
				log.debug("Receiver with sole id ["+soleID+"] has started.");
			}
		} catch (IOException ioe) {
			// Stops the transport so that a receiver which failed to register leaves no open
			// connection, then rethrows.
			stop();
			throw ioe;
		}
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	@Override
	public String getSoleID() {
		return soleID;
	}

	@Override
	public String getQueueName() {
		return queueName;
	}

	@Override
	public void onAsyncException(Throwable error) {
		return ;		
	}
	
	@Override
	public boolean modifySelector(String newSelector) {
		return session.modifySelector(this, newSelector);		
	}

	@Override
	public boolean modifySelectorAndReset(String newSelector,String resetSelector) {
		return session.modifySelectorAndReset(this, newSelector,resetSelector);		
	}


	@Override
	public MessageServerBytesMessage receive() throws JMSException {
		try {
			// Blocks until a kept message exists; on interrupt it restores the interrupt flag and
			// returns null.
			return remains.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	public MessageServerBytesMessage receive(long timeout) throws JMSException {
		try {
			// Waits up to timeout ms; null means nothing arrived in time or the thread was
			// interrupted.
			return remains.poll(timeout,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	public MessageServerBytesMessage receiveNoWait() throws JMSException {
		return remains.poll();
	}
}
