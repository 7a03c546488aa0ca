/*
 * Publishes messages to one topic over a transport bound to that topic's action port and reacts to
 * server prompts that reject sends. onCommand parses a prompt. Code 100001 clears permission and
 * starts run on a background thread, which polls the session's isTopicFull once per second until
 * the topic has room and then restores permission. While permission is false, send throws an
 * IOException carrying the last prompt instead of sending. stop closes the transport and ends any
 * polling loop.
 */
package com.dc.messageclient.impl.topic;

import com.dc.messageclient.impl.SenderImpl;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Topic publisher
 */
public class TopicPublisher implements TransportListener, TransportExceptionListener, Runnable {
	private static Logger log = Logger.getLogger(SenderImpl.class);

	private final String topicName;
	private static final long QUERY_INTERVAL = 1000;
	private Transport transport;
	private TopicSession session;
	private String soleID;
	/**
	 * Volatile because the transport callback and the polling thread write it while send reads it.
	 */
	private volatile boolean permission = true;
	private volatile boolean isQueryStop;
	private String prompt;
	private URI uri;

	/**
	 * constructor
	 * 
	 * @param uri
	 * @param topicName
	 * @param session
	 * @throws IOException
	 * @throws ServerException
	 */
	public TopicPublisher(URI uri, String topicName, TopicSession session) throws IOException, ServerException {
		transport = TransportFactory.getInstance().getTransport(uri, this);
		transport.setTransportExceptionListener(this);
		// Starts the transport and takes soleID from its local address before topicName and
		// session are assigned.
		start();
		this.topicName = topicName;
		this.session = session;
	}

	@Override
	public void onCommand(byte[] command) {
		if (log.isInfoEnabled()) {
			log.info("Server give Sender an send fail prompt.");
		}
		// Prompt layout is a 6-byte code followed by a 64-byte message that is trimmed, so an
		// array shorter than 70 bytes throws; a code of 100001 with padded text "full" gives
		// "100001 : full".
		String code = new String(command, 0, 6);
		String msg = new String(command, 6, 64).trim();
		String prompt = code + " : " + msg;
		this.prompt = prompt;

		// Checking permission means a repeated 100001 while sending is already blocked does not
		// start a second polling thread.
		if ("100001".equals(code) && permission) {
			permission = false;
			Thread t = new Thread(this, "Query Q Depth State");
			t.start();
		} else if ("100002".equals(code)) {
			log.error(prompt);
		}
	}

	@Override
	public void run() {
		// Query errors are printed and retried after the same interval; the loop ends only when
		// the topic reports not full or stop sets isQueryStop.
		while (!isQueryStop) {
			try {
				boolean isFull = session.isTopicFull(topicName);
				if (isFull) {
					Thread.sleep(QUERY_INTERVAL);
					continue;
				} else {
					permission = true;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(QUERY_INTERVAL);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void send(DCMessage message) throws IOException {
		if (permission) {
			transport.sendOneWay(message);
		} else {
			throw new IOException(prompt);
		}
	}

	public void stop() throws ServerException {
		transport.stop();
		this.isQueryStop = true;
	}

	private void start() throws ServerException {
		transport.start();
		soleID = transport.getLocalAddress();
		if (log.isDebugEnabled()) {
			log.debug("Sender Sole ID is :" + soleID + " started.");
		}
	}

	public String getSoleID() {
		return soleID;
	}

	public String getTopicName() {
		return topicName;
	}

	public Transport getTransport() {
		return transport;
	}

	@Override
	public void onAsyncException(Throwable error) {
	}

	/**
	 * The constructor does not store its uri argument, so this stays null until setServerURI is
	 * called.
	 */
	public URI getServerURI() {
		return uri;
	}
	
	public void setServerURI(URI uri) {
		this.uri = uri;
	}
}
