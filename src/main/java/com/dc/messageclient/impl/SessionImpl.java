/*
 * Hands out senders and receivers for named queues over one Connection. Each queue's action port
 * is fetched from the connection once and cached, combined with the server host into a TCP URI,
 * and passed to a new SenderImpl or ReceiverImpl. Senders are tracked when created and receivers
 * only when registered, both keyed by sole ID in Hashtables. The renew methods drop a tracked
 * entry and retry creation with a pause between tries while the transport stays open. stop works
 * once and stops and forgets every tracked sender and receiver.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.URIUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SessionImpl implements Session {

	private Map<String, Receiver> receivers = new Hashtable<String, Receiver>();

	private Map<String, Sender> senders = new Hashtable<String, Sender>();

	private Connection connection;

	/**
	 * Caches each queue's port as a decimal string, keyed by queue name.
	 */
	private Map<String, String> actionPorts = new Hashtable<String, String>();
	
	private static final long INTERVAL_TIME = 1000;
	
	private long sleepTime = INTERVAL_TIME;
	
	private static final int RETRY_COUNT = 5;
	
	/**
	 * Upper bound on creation attempts in the renew methods; with the default, tries 1 through 5
	 * are made.
	 */
	private int retry_count = RETRY_COUNT;

	private static Logger logger = Logger.getLogger(SessionImpl.class);

	/**
	 * Set to true by the constructor so that the first stop call alone flips it and does the
	 * shutdown.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean(false);


	public SessionImpl(Connection connection) {
		isStarted.compareAndSet(false, true);
		this.connection = connection;
	}

	/**
	 * On a cache miss the connection is asked and the answer stored, e.g. port 9001 is saved as
	 * "9001" and later calls parse it back to 9001 without contacting the connection.
	 */
	private int getActionPort(String queueName) throws IOException {
		if (this.actionPorts.get(queueName) == null) {
			int port = this.connection.getActionPort(queueName);

			this.actionPorts.put(queueName, Integer.toString(port));
			return port;
		} else {
			return Integer.parseInt(this.actionPorts.get(queueName));
		}

	}

	public Receiver createReceiver(String queueName) throws IOException,
			URISyntaxException, ServerException {
		
		return this.createReceiver(queueName, null);
	}

	public Receiver createReceiver(String queueName, String selector)
			throws IOException, URISyntaxException, ServerException {
		URI uri = null;
		// A failed port lookup is rethrown as ServerException carrying only the message, while a
		// URISyntaxException from building the URI passes through unchanged.
		try {
			uri = this.getTransportURI(getActionPort(queueName));
		} catch (IOException e) {
			throw new ServerException(e.getLocalizedMessage());
		}

		// The new receiver is not added to the receivers map here; only registerReceiver does
		// that.
		Receiver receiver = new ReceiverImpl(uri, queueName, this, selector);
		
		return receiver;
	}

	public void registerReceiver(Receiver receiver, String selector) throws IOException {
		boolean isReg = false;
		try {
			// Rethrows an IOException with only the original message, and a false result from the
			// connection is also turned into an IOException.
			isReg = this.connection.registReceiver(receiver,selector);
		} catch (IOException e) {
			throw new IOException(e.getLocalizedMessage());
		}
		if (!isReg) {
			throw new IOException("Regist receiver [" + receiver.getSoleID()
					+ "] failed");
		}

		// Stored only after the connection accepted it; a receiver with the same sole ID replaces
		// the earlier entry.
		this.receivers.put(receiver.getSoleID(), receiver);

	}

	public void registerReceiver(Receiver receiver) throws IOException {
		this.registerReceiver(receiver, null);
	}

	public boolean isQueueFull(String queueName) throws IOException {
		try {
			return this.connection.isQueueFull(queueName);
		} catch (IOException e) {
			throw new IOException(e.getLocalizedMessage());
		}

	}

	public Sender createSender(String queueName) throws IOException,
			URISyntaxException, ServerException {
		URI uri = null;
		try {
			uri = this.getTransportURI(getActionPort(queueName));
		} catch (IOException e) {
			throw new ServerException(e.getLocalizedMessage());
		}

		Sender sender = new SenderImpl(uri, queueName, this);

		// Every created sender is tracked so that stop can later stop it.
		this.senders.put(sender.getSoleID(), sender);

		return sender;

	}

	private URI getTransportURI(int port) throws URISyntaxException {
		String host = this.connection.getServerAddress().getHost();

		return URIUtil.createTcpURI(host, port);
	}

	public Map<String, Receiver> getReceivers() {
		return this.receivers;
	}

	public Map<String, Sender> getSenders() {

		return this.senders;
	}

	public void renewSender(String soleId,String queueName) {
		// A null or unknown ID does nothing; otherwise the old entry is removed before any retry,
		// so it stays gone even if every attempt fails.
		if (soleId != null && senders.containsKey(soleId)) {
			senders.remove(soleId);
			int retry_times = 1;
			// Tries stop early when the connection is null or its transport is closed; each failed
			// try sleeps sleepTime milliseconds before the next.
			while (null != this.connection && !this.connection.getTransport().isClosed()
					&& retry_times <= retry_count) {
				if (logger.isInfoEnabled()) {
					logger.info("start to renew sender with times "
							+ retry_times);
				}
				try {
					// A successful createSender adds the new sender to the map, so returning ends
					// the renewal.
					createSender(queueName);
					return;
				} catch (Exception e) {
					logger.warn("retry times is " + retry_times);
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					retry_times++;
				}
			}
			// True only when the loop ended with tries left, that is when the connection was null
			// or its transport closed.
			if (retry_times <= retry_count) {
				logger.warn("renewSender failed... ");
			}
		}
	}

	public void renewReceiver(String soleId,String queueName, String selector) {
		if (soleId != null && receivers.containsKey(soleId)) {
			receivers.remove(soleId);
			int retry_times = 1;
			// Same bounded retry as renewSender; createReceiver itself does not put the new
			// receiver into the map.
			while (null != this.connection && !this.connection.getTransport().isClosed()
					&& retry_times <= retry_count) {
				if (logger.isInfoEnabled()) {
					logger.info("start to renew receiver with times "
							+ retry_times);
				}
				try {
					createReceiver(queueName, selector);
					return;
				} catch (Exception e) {
					logger.warn("retry times is " + retry_times);
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					retry_times++;
				}
			}
			if (retry_times <= retry_count) {
				logger.warn("renewReceiver failed... ");
			}
		}
	}

	public void stop() throws ServerException {

		// Only the call that flips the flag from true to false stops anything; later calls return
		// at once.
		if (isStarted.compareAndSet(true, false)) {
			// Iteration holds the Hashtable's own lock so that synchronized map updates from other
			// threads wait until it finishes.
			synchronized (senders) {
				Iterator<String> sendersKey = senders.keySet().iterator();
				while (sendersKey.hasNext()) {
					String key = sendersKey.next();
					Sender sender = senders.get(key);
					sender.stop();
				}
			}
			synchronized (receivers) {
				Iterator<String> receiversKey = receivers.keySet().iterator();
				while (receiversKey.hasNext()) {
					String key = receiversKey.next();
					Receiver receiver = receivers.get(key);
					receiver.stop();
				}
			}
			// Cleared after all stops, so the maps hold nothing once the session is stopped.
			senders.clear();
			receivers.clear();
		}

	}

	@Override
	public boolean modifySelector(Receiver receiver, String newSelector) {
		return this.connection.modifySelector(receiver, newSelector);
	}

	@Override
	public boolean modifySelectorAndReset(Receiver receiver,
			String newSelector, String resetSelector) {
		return this.connection.modifySelectorAndReset(receiver, newSelector,
				resetSelector);
	}

}
