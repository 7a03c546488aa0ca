/*
 * Groups the publishers and subscribers a client creates over one TopicConnection. Each creation
 * asks the connection for the topic's action port, which is cached per topic. It builds a TCP URI
 * from the connection's server host and that port and opens the publisher or subscriber there.
 * Publishers are recorded by sole ID when created; subscribers are recorded only when
 * registSubscriber succeeds. The renew methods drop a lost entry and re-create it with bounded
 * retries, and stop closes everything once.
 */
package com.dc.messageclient.impl.topic;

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

/**
 * Topic session
 */
public class TopicSession {
	private Map<String, TopicSubscriber> subscribers = new Hashtable<String, TopicSubscriber>();
	private Map<String, TopicPublisher> publishers = new Hashtable<String, TopicPublisher>();
	private TopicConnection connection;
	/**
	 * Action ports are stored as strings keyed by topic name.
	 */
	private Map<String, String> actionPorts = new Hashtable<String, String>();
	private static final long INTERVAL_TIME = 1000;
	private long sleepTime = INTERVAL_TIME;
	private static final int RETRY_COUNT = 5;
	/**
	 * The renew methods make at most this many attempts, sleeping sleepTime (1000 ms) between
	 * them.
	 */
	private int retry_count = RETRY_COUNT;
	private static Logger logger = Logger.getLogger(TopicSession.class);
	private AtomicBoolean isStarted = new AtomicBoolean(false);

	public TopicSession(TopicConnection connection) {
		// Always succeeds on a new instance; it marks the session started so that stop acts only
		// once.
		isStarted.compareAndSet(false, true);
		this.connection = connection;
	}

	/**
	 * get action port of specified queue
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 */
	private int getActionPort(String topicName) throws IOException {
		// A -1 returned by the connection when no reply came is cached like a real port, so later
		// calls for the same topic reuse it.
		if (actionPorts.get(topicName) == null) {
			int port = this.connection.getActionPort(topicName);
			actionPorts.put(topicName, Integer.toString(port));

			return port;
		}
		return Integer.parseInt(actionPorts.get(topicName));
	}

	/**
	 * create subscriber
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws ServerException
	 */
	public TopicSubscriber createSubscriber(String topicName) throws IOException, URISyntaxException, ServerException {

		return createSubscriber(topicName, null, null);
	}

	public TopicSubscriber createSubscriber(String topicName, String selector)
			throws IOException, URISyntaxException, ServerException {

		return createSubscriber(topicName, selector, null);
	}

	public TopicSubscriber createDurableSubscriber(String topicName, String name)
			throws IOException, URISyntaxException, ServerException {

		return createSubscriber(topicName, null, name);
	}

	public TopicSubscriber createDurableSubscriber(String topicName, String selector, String name)
			throws IOException, URISyntaxException, ServerException {

		return createSubscriber(topicName, selector, name);
	}

	private TopicSubscriber createSubscriber(String topicName, String selector, String durableKey)
			throws IOException, URISyntaxException, ServerException {
		URI uri = null;
		try {
			// An IOException from the port lookup becomes a ServerException; the new subscriber is
			// not stored in subscribers here.
			uri = getTransportURI(getActionPort(topicName));
		} catch (IOException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
		TopicSubscriber receiver = new TopicSubscriber(uri, topicName, this, selector, durableKey);

		return receiver;
	}

	/**
	 * regist receiver with a selector
	 * 
	 * @param receiver
	 * @param selector
	 * @throws IOException
	 */
	public void registSubscriber(TopicSubscriber receiver, String selector) throws IOException {
		boolean isReg = false;
		try {
			isReg = connection.registSubscriber(receiver, selector);
		} catch (IOException e) {
			// The rewrapped exception keeps only the message.
			throw new IOException(e.getLocalizedMessage());
		}
		if (!isReg) {
			throw new IOException("Regist receiver [" + receiver.getSoleID() + "] failed");
		}
		// Durable subscribers are keyed by durable key, so a later registration under the same
		// name replaces the entry; all others are keyed by sole ID.
		if (receiver.isDurableSubscriber()) {
			subscribers.put(receiver.getDurableKey(), receiver);
		} else {
			subscribers.put(receiver.getSoleID(), receiver);
		}

	}

	/**
	 * regist receiver without selector
	 * 
	 * @param receiver
	 * @throws IOException
	 */
	public void registSubscriber(TopicSubscriber receiver) throws IOException {
		registSubscriber(receiver, null);
	}

	/**
	 * check whether topic (which specified by name ) is full
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 */
	public boolean isTopicFull(String topicName) throws IOException {
		try {
			return connection.isTopicFull(topicName);
		} catch (IOException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * create publisher with specified name of topic
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws ServerException
	 */
	public TopicPublisher createTopicPublisher(String topicName) throws IOException, URISyntaxException, ServerException {
		URI uri = null;
		try {
			uri = getTransportURI(getActionPort(topicName));
		} catch (IOException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
		TopicPublisher sender = new TopicPublisher(uri, topicName, this);
		// Keyed by the local address the transport reports, which is the key renewPublisher looks
		// up.
		this.publishers.put(sender.getSoleID(), sender);
		return sender;
	}

	private URI getTransportURI(int port) throws URISyntaxException {
		// Only the admin server's host is reused; the port comes from the action port lookup.
		String host = this.connection.getServerAddress().getHost();
		return URIUtil.createTcpURI(host, port);
	}

	/**
	 * get all the receivers of current session
	 * 
	 * @return
	 */
	public Map<String, TopicSubscriber> getSubscribers() {
		// Returns the live map, not a copy.
		return subscribers;
	}

	/**
	 * get all the senders of current session
	 * 
	 * @return
	 */
	public Map<String, TopicPublisher> getPublishers() {
		return publishers;
	}

	/**
	 * recreate the missed sender
	 * 
	 * @param soleId
	 * @param topicName
	 */
	public void renewPublisher(String soleId, String topicName) {
		// A null or unknown ID returns at once, so only a recorded publisher is renewed.
		if (soleId != null && publishers.containsKey(soleId)) {
			publishers.remove(soleId);
		} else {
			return;
		}
		int retry_times = 1;
		while (connection != null) {
			// Attempts are numbered 1 to 5 while the admin transport stays open. After five
			// failures retry_times is 6, so the loop ends without the final warning; the warning
			// appears only when the transport closed first, for example at attempt 2.
			if (!connection.getTransport().isClosed() && retry_times <= retry_count) {
				if (logger.isInfoEnabled()) {
					logger.info("start to renew sender with times " + retry_times);
				}
			} else {
				break;
			}
			try {
				// createTopicPublisher records the new publisher under its own new sole ID.
				createTopicPublisher(topicName);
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
			logger.warn("renewSender failed... ");
		}
	}

	/**
	 * recreate the missed receiver
	 * 
	 * @param soleId
	 * @param topicName
	 * @param selector
	 * @param durableKey
	 */
	public void renewSubscriber(String soleId, String topicName, String selector, String durableKey) {
		boolean flag = false;
		// Checks the sole ID first, then the durable key, matching the keys registSubscriber uses.
		if (soleId != null && subscribers.containsKey(soleId)) {
			subscribers.remove(soleId);
			flag = true;
		} else if (durableKey != null && subscribers.containsKey(durableKey)) {
			subscribers.remove(durableKey);
			flag = true;
		}

		if (flag) {
			int retry_times = 1;
			while (connection != null) {
				if (!connection.getTransport().isClosed() && retry_times <= retry_count) {
					if (logger.isInfoEnabled()) {
						logger.info("start to renew receiver with times " + retry_times);
					}
				} else {
					break;
				}
				try {
					// The subscriber is re-created but not put into subscribers by this method.
					createSubscriber(topicName, selector, durableKey);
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
		if (isStarted.compareAndSet(true, false)) {
			// Hashtable methods lock the table itself, so holding its monitor stops other threads
			// from changing it while its keys are iterated.
			synchronized (publishers) {
				Iterator<String> sendersKey = this.publishers.keySet().iterator();

				while (sendersKey.hasNext()) {
					String key = sendersKey.next();
					TopicPublisher publisher = publishers.get(key);
					publisher.stop();
				}
			}

			synchronized (subscribers) {
				Iterator<String> receiversKey = this.subscribers.keySet().iterator();

				while (receiversKey.hasNext()) {
					String key = receiversKey.next();
					TopicSubscriber receiver = subscribers.get(key);
					receiver.stop();
				}
			}
			publishers.clear();
			subscribers.clear();
		}
	}

	/**
	 * modify the selector condition
	 * 
	 * @param receiver
	 * @param newSelector
	 */
	public boolean modifySelector(TopicSubscriber receiver, String newSelector) {
		// Returns true for any reply from the server.
		return connection.modifySelector(receiver, newSelector);
	}

	/**
	 * modify the selector condition and reset the counter
	 * 
	 * @param receiver
	 * @param newSelector
	 */
	public boolean modifySelectorAndReset(TopicSubscriber receiver, String newSelector, String resetSelector) {
		return connection.modifySelectorAndReset(receiver, newSelector, resetSelector);
	}

	/**
	 * unsubscribe the durable subscriber with the given name
	 * 
	 * @param topicName
	 * @param name
	 */
	public void unsubscribe(String topicName, String name) {
		// The connection's boolean result is discarded; failures are only logged there.
		connection.unsubscribe(topicName, name);
	}
}
