/*
 * Runs the admin channel for topics. It opens one ManagerClientImpl transport to the server
 * address, wraps each admin request in a TopicCommand and blocks until the matching reply arrives.
 * send stamps a correlation ID, parks a lock object in waitingReqs and waits on it. onCommand,
 * called by the transport, unmarshals the reply, puts it in place of the lock object under the
 * same ID and wakes the waiter. The query and registration methods then read the reply body or
 * fields to produce a boolean or a port, and stop closes the transport and then every session
 * created here.
 */
package com.dc.messageclient.impl.topic;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.config.ClientConfig;
import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageclient.interfaces.config.IClientConfig;
import com.dc.messageserver.core.impl.command.TopicCommand;
import com.dc.messageserver.core.impl.manager.ManagerClientImpl;
import com.dc.messageserver.core.impl.transport.TCPTransport;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.Transform;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Topic connection
 */
public class TopicConnection implements TransportListener {

	/**
	 * Static, so every constructor call that reads the default config overwrites it for all
	 * instances.
	 */
	private static IClientConfig config = null;
	private static Logger log = Logger.getLogger(ConnectionImpl.class);
	/**
	 * Correlation counter shared by all instances; getCorrelationID increments it under the
	 * ConnectionImpl class lock.
	 */
	private static int seq = 0;
	/**
	 * Starts true so that init's compare-and-set from true to false creates the transport exactly
	 * once; stop sets it back to true.
	 */
	private AtomicBoolean isClosed = new AtomicBoolean(true);
	private URI serverAddress;
	private List<TopicSession> sessions = new Vector<>();
	private int threadPoolSize = 20;
	private IManagerClient transport;

	/**
	 * Maps a correlation ID to the object its sender waits on; onCommand replaces that object with
	 * the reply Command, and send removes the entry when it finishes.
	 */
	private ConcurrentHashMap<String, Object> waitingReqs = new ConcurrentHashMap<String, Object>();
	/**
	 * Reply wait in milliseconds. A value of zero or less makes send wait with no limit.
	 */
	private long waitTime = 0;

	/**
	 * default connection
	 * 
	 * @throws IOException
	 * @throws ServerException
	 */
	public TopicConnection() throws IOException, ServerException {
		config = ClientConfig.getInstance();
		// A URI parse failure is logged and rethrown as ServerException before any transport is
		// created.
		try {
			this.serverAddress = config.getServerURI();
		} catch (URISyntaxException e) {
			log.error("Load client config error", e);
			throw new ServerException(e.getLocalizedMessage());
		}
		try {
			// Manager errors raised while starting the transport surface to callers as
			// ServerException.
			init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}

	/**
	 * connection
	 * 
	 * @param serverAddress
	 * @throws IOException
	 * @throws ServerException
	 */
	public TopicConnection(URI serverAddress) throws IOException, ServerException {
		this.serverAddress = serverAddress;
		try {
			init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}

	/**
	 * create session
	 * 
	 * @return
	 */
	public TopicSession createSession() {
		// Recorded so that stop can close the session along with the connection.
		TopicSession session = new TopicSession(this);
		sessions.add(session);
		return session;
	}

	/**
	 * check whether the queue exist
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean existsTopic(String name) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("Start to check whether exists the queue with name[" + name + "]");
		}
		TopicCommand lookupQueueCommand = new TopicCommand("lookup_queue");
		lookupQueueCommand.setTopicName(name);

		Command resultCommand = send(lookupQueueCommand);

		Command cmd = null;
		// Null means no reply came within waitTime; a reply that is not an admin message also
		// counts as a failure.
		if (resultCommand != null && resultCommand.isAdminMessage()) {
			cmd = resultCommand;

			byte[] b = (byte[]) cmd.getBody();
			// Decoded with the platform charset; only "success", ignoring case, means the queue
			// exists.
			String resultStr = new String(b);

			if ("success".equalsIgnoreCase(resultStr)) {
				if (log.isInfoEnabled()) {
					log.info("Look up Queue [" + name + "] Sucessfully.");
				}
				return true;
			} else {
				log.error("Look up Queue [" + name + "] Failed.");
				return false;
			}
		} else {
			log.error("Look up Queue [" + name + "] Failed.");
			return false;
		}
	}

	/**
	 * get the action port of specified queue
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 */
	public int getActionPort(String topicName) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("Start to request queue [" + topicName + "] action port...");
		}
		TopicCommand askPortCommand = new TopicCommand("ask_port");
		askPortCommand.setTopicName(topicName);

		Command resultCommand = send(askPortCommand);
		if (resultCommand != null && resultCommand.isAdminMessage()) {
			// Assumes admin replies to ask_port are TopicCommand instances; without an admin reply
			// the method returns -1 instead.
			TopicCommand cmd = (TopicCommand) resultCommand;
			int port = cmd.getActionPort();
			if (log.isInfoEnabled()) {
				log.info("Get [" + topicName + "] action port =[" + port + "] sucessfully...");
			}
			return port;
		} else {
			return -1;
		}
	}

	/**
	 * generate a correlation id
	 * 
	 * @return
	 */
	private String getCorrelationID() {
		String correlationID;
		// For example, a clock reading of 5000 and seq 7 yield "5000_7" and leave seq at 8; the
		// lock makes read-and-increment atomic.
		synchronized (ConnectionImpl.class) {
			correlationID = System.currentTimeMillis() + "_" + seq++;
		}
		return correlationID;

	}

	public URI getServerAddress() {
		return serverAddress;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public IManagerClient getTransport() {
		return transport;
	}

	/**
	 * initial
	 * 
	 * @throws ManagerException
	 * @throws ServerException
	 */
	private void init() throws ManagerException, ServerException {
		// The constructors run init while waitTime is still 0, so the TuneConfig value is always
		// the starting timeout; setTimeOut can replace it later.
		if (waitTime <= 0) {
			waitTime = TuneConfig.getInstance().getWaitTime();
			if (log.isDebugEnabled()) {
				log.debug("wait time is " + waitTime);
			}
		}

		if (isClosed.compareAndSet(true, false)) {
			// The listener is set before start so that replies reach onCommand.
			transport = new ManagerClientImpl(this.serverAddress);
			transport.setTransportListener(this);
			transport.start();
		}
	}

	public boolean isClosed() {
		return isClosed.get();
	}

	/**
	 * query whether queue is full
	 * 
	 * @param topicName
	 * @return
	 * @throws IOException
	 */
	public boolean isTopicFull(String topicName) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("Start to query whether to queue [" + topicName + "] is full");
		}
		TopicCommand queryQueueFull = new TopicCommand("is_queue_full");
		queryQueueFull.setTopicName(topicName);

		Command resultCommand = send(queryQueueFull);

		Command cmd = null;
		if (resultCommand != null && resultCommand.isAdminMessage()) {
			cmd = resultCommand;

			byte[] b = (byte[]) cmd.getBody();
			String resultStr = new String(b);

			// Only "Y" or "N", ignoring case, gives an answer; any other body, a non-admin reply
			// or no reply falls through to the IOException below.
			if ("Y".equalsIgnoreCase(resultStr)) {
				if (log.isInfoEnabled()) {
					log.info("Queue [" + topicName + "] is full");
				}
				return true;
			} else if ("N".equalsIgnoreCase(resultStr)) {
				if (log.isInfoEnabled()) {
					log.info("Queue [" + topicName + "] is not full");
				}
				return false;
			}
		}

		throw new IOException("Could not connect to Admin Server when query whether queue is full.");
	}

	@Override
	public void onCommand(byte[] cmd) {
		if (log.isInfoEnabled()) {
			log.info("Received a new admin command response. ");
		}
		Command command = null;
		try {
			// An unreadable reply is dropped, so its sender times out, or waits with no limit when
			// waitTime is zero or less.
			command = (Command) Transform.unmarshal(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		String corID = command.getCorrelationID();
		// If the sender already timed out and removed its entry, this lookup finds nothing and the
		// reply is only logged.
		Object synObj = waitingReqs.get(corID);

		if (synObj != null) {
			synchronized (synObj) {
				// The reply is stored under the same lock that send holds while it checks the
				// entry, so a reply that arrives before send starts waiting is still seen, and no
				// notify is lost.
				if (corID != null) {
					waitingReqs.put(corID, command);
				}
				synObj.notify();
			}
		} else {
			log.error("Get response command failed , there is no synObj correspond to this correlationID : " + corID
					+ " , Object = " + this);
		}
	}

	/**
	 * regist subscriber
	 * 
	 * @param receiver
	 * @return
	 * @throws IOException
	 */
	public boolean registSubscriber(TopicSubscriber receiver) throws IOException {
		return registSubscriber(receiver, null);
	}

	public boolean registSubscriber(TopicSubscriber receiver, String selector) throws IOException {
		// Assumes the subscriber's transport is a TCPTransport; if check fails, the method returns
		// false without contacting the server.
		if (((TCPTransport) receiver.getTransport()).check()) {
			if (log.isInfoEnabled()) {
				log.info("Start to regist Receiver ID : [" + receiver.getSoleID() + "]");
			}
			TopicCommand command = new TopicCommand("ask_regist");
			command.setRegistSole("receiver");
			command.setSoleID(receiver.getSoleID());
			command.setTopicName(receiver.getTopicName());
			// Null when called through the one-argument overload.
			command.setSelector(selector);
			command.setDurableKey(receiver.getDurableKey());
			Command resultCommand = send(command);

			Command cmd = null;

			if (resultCommand != null && resultCommand.isAdminMessage()) {
				cmd = resultCommand;

				byte[] b = (byte[]) cmd.getBody();
				String resultStr = new String(b);

				if ("success".equalsIgnoreCase(resultStr)) {
					if (log.isInfoEnabled()) {
						log.info("Regist Reciever [" + receiver.getSoleID() + "] on Queue [" + receiver.getTopicName()
								+ "] Sucessfully");
					}
					return true;
				}
			}
			log.error("Regist Reciever [" + receiver.getSoleID() + "] on Queue [" + receiver.getTopicName() + "] Failed");
			return false;
		} else {
			return false;
		}
	}

	/**
	 * send a sync command and waiting response
	 * 
	 * @param command
	 * @return the response command, or null if none was received in time
	 * @throws IOException
	 */
	private synchronized Command send(Command command) throws IOException {
		// The method is synchronized, so a connection has at most one admin request in flight and
		// other callers queue on its monitor.
		String corId = getCorrelationID();
		command.setCorrelationID(corId);

		Object synObj = new Object();
		// Registered before sending so that a fast reply already finds its lock object.
		waitingReqs.put(corId, synObj);
		try {
			byte[] marshal = Transform.marshal(command);
			transport.send(marshal);
		} catch (IOException e1) {
			throw e1;
		} catch (ManagerException e) {
			throw new IOException(e.getMessage());
		}
		Object obj = null;
		synchronized (synObj) {
			obj = waitingReqs.get(corId);
			// Skips waiting when the reply has already replaced the lock object.
			if (!(obj instanceof Command)) {
				if (waitTime > 0) {
					try {
						// A timeout or an early wake falls through to the removal below; an
						// interrupt is printed and handled the same way.
						synObj.wait(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						synObj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Removed in every case, so a reply that arrives late finds no entry.
			obj = waitingReqs.remove(corId);
			if (obj instanceof Command) {
				return (Command) obj;
			} else {
				log.error("ConnectionImpl has not received response command.");
				return null;
			}
		}

	}

	/**
	 * set the thread pool size , default 20
	 * 
	 * @param threadPoolSize
	 */
	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	/**
	 * set the time out value
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(long timeOut) {
		waitTime = timeOut;
	}

	/**
	 * close connection
	 * 
	 * @throws ServerException
	 */
	public void stop() throws ServerException {
		// Only the first stop after opening acts. The transport closes first, then each session is
		// stopped and removed; i-- keeps the index at 0 because each removal shifts the list down.
		if (isClosed.compareAndSet(false, true)) {
			transport.stop();
			for (int i = 0; i < sessions.size(); i++) {
				TopicSession session = sessions.get(i);
				session.stop();
				sessions.remove(session);
				i--;
			}
		}
	}

	public boolean modifySelector(TopicSubscriber receiver, String newSelector) {
		if (log.isInfoEnabled()) {
			log.info("Start modify selector to [" + newSelector + "] of  Reciever ID : [" + receiver.getSoleID() + "]");
		}
		TopicCommand command = new TopicCommand("modify_selector");
		command.setSoleID(receiver.getSoleID());
		command.setTopicName(receiver.getTopicName());
		command.setSelector(newSelector);
		try {
			// Any reply counts as success because its body is not examined; exceptions are logged
			// and reported as false.
			return send(command) != null;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean modifySelectorAndReset(TopicSubscriber receiver, String newSelector, String resetSelector) {
		if (log.isInfoEnabled()) {
			log.info("Start modify selector to [" + newSelector + "] of  Reciever ID : [" + receiver.getSoleID() + "]");
		}
		TopicCommand command = new TopicCommand("modify_selector");
		command.setSoleID(receiver.getSoleID());
		command.setTopicName(receiver.getTopicName());
		command.setSelector(newSelector);
		command.setResetSelector(resetSelector);
		try {
			return send(command) != null;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean unsubscribe(String topicName, String subscribeName) {
		if (log.isInfoEnabled()) {
			log.info("unsubscribe [" + subscribeName + "]");
		}
		TopicCommand command = new TopicCommand("unsubscriber");
		command.setTopicName(topicName);
		// The subscription name travels in the durable key field.
		command.setDurableKey(subscribeName);
		try {
			return send(command) != null;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	/**
	 * Sends raw bytes with no correlation ID and no wait for a reply, serialized on the same
	 * monitor as the other send.
	 */
	private synchronized void send(byte[] order) throws IOException {
		try {
			transport.send(order);
		} catch (ManagerException e) {
			throw new IOException(e.getMessage());
		}
	}
}
