/*
 * Keeps a fixed set of publishers for one topic and lends them out through a blocking queue. All
 * of them are created up front through the session. Callers take one with getTopicPublisher and
 * hand it back with releaseSender; when all are lent out, getTopicPublisher blocks until one is
 * returned.
 */
package com.dc.messageclient.impl.topic;

import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Topic publisher pool
 */
public class TopicPublisherPool {
	private static final Logger log = Logger.getLogger(TopicPublisherPool.class);

	/** default pool size */
	private static final int DEFAULT_POOL_SIZE = 10;
	private String topicName;
	private TopicSession session;
	private int poolSize = DEFAULT_POOL_SIZE;
	private BlockingQueue<TopicPublisher> freePublishers = new LinkedBlockingQueue<TopicPublisher>();

	/**
	 * Topic publisher pooling
	 * 
	 * @param topicName
	 * @param session
	 * @param size
	 */
	public TopicPublisherPool(String topicName, TopicSession session, int size) throws IOException, URISyntaxException, ServerException {
		this.topicName = topicName;
		this.session = session;
		// A size of zero or less keeps the default of 10.
		if (size > 0)
			poolSize = size;

		try {
			initTopicPublishers();
		} catch (Exception e) {
			log.error("init sender pool error.");
			// Precise rethrow: e can only be one of the three declared checked exceptions, so
			// rethrowing the Exception-typed variable compiles.
			throw e;
		}
	}

	/**
	 * default pooling size
	 * 
	 * @param topicName
	 * @param session
	 */
	public TopicPublisherPool(String topicName, TopicSession session) throws IOException, URISyntaxException, ServerException {
		this(topicName, session, DEFAULT_POOL_SIZE);
	}

	private void initTopicPublishers() throws IOException, URISyntaxException, ServerException {

		for (int i = 0; i < poolSize; i++) {
			TopicPublisher publisher = session.createTopicPublisher(topicName);
			freePublishers.add(publisher);
			if (log.isDebugEnabled()) {
				log.debug("create sender finish for sequence " + i);
			}
		}
	}

	/**
	 * get one topic publisher
	 * 
	 * @return
	 */
	public TopicPublisher getTopicPublisher() {
		if (log.isDebugEnabled()) {
			log.debug("pool size before get = " + freePublishers.size());
		}
		TopicPublisher sender = null;
		try {
			// Blocks while the queue is empty; an interrupt makes the method return null.
			sender = freePublishers.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sender;
	}

	/**
	 * release sender
	 * 
	 * @param sender
	 */
	public void releaseSender(TopicPublisher sender) {
		try {
			// The queue has no practical bound, so put does not block; release each borrowed
			// publisher once, because the queue keeps every copy it is given.
			freePublishers.put(sender);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
