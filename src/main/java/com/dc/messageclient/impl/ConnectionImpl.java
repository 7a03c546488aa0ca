/*
 * Client-side connection to an admin server: it starts one manager transport, turns admin queries
 * into commands, and blocks each caller until the matching reply arrives. The queries are queue
 * lookup, action port, queue-full, receiver registration and selector changes. send stamps a
 * correlation ID, parks a lock object in waitingReqs under that ID, transmits, and waits.
 * onCommand, called by the transport with the reply bytes, swaps the lock for the reply command
 * and notifies it. Both send overloads are synchronized on this object, so at most one request per
 * connection is outstanding at a time, and stop shuts down the sessions created here after closing
 * the transport.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.impl.config.ClientConfig;
import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.interfaces.config.IClientConfig;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.GetActionPortCommand;
import com.dc.messageserver.core.impl.command.ModifySelectorOrder;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.manager.ManagerClientImpl;
import com.dc.messageserver.core.impl.transport.TCPTransport;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.Transform;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ConnectionImpl implements Connection, TransportListener {
	/**
	 * Static, so the config loaded by the no-argument constructor is shared by every instance.
	 */
	private static IClientConfig config = null;
	private static Logger log = Logger.getLogger(ConnectionImpl.class);
	/**
	 * Counter shared by all instances and appended to the timestamp in getCorrelationID; it is
	 * only changed while holding the class lock.
	 */
	private static int seq = 0;
	/**
	 * Starts true so that init's compareAndSet(true, false) opens the transport; stop sets it
	 * back, which makes repeated stop calls no-ops.
	 */
	private AtomicBoolean isClosed = new AtomicBoolean(true);
	private URI serverAddress;
	private List<Session> sessions = new Vector<Session>();
	private int threadPoolSize = 20;
	private IManagerClient transport;
	/**
	 * Maps a correlation ID to either the lock object a caller waits on or, once onCommand has
	 * run, the reply Command; send removes the entry when it finishes.
	 */
	private ConcurrentHashMap<String, Object> waitingReqs = new ConcurrentHashMap<String, Object>();
	/**
	 * Reply timeout in milliseconds, where zero or less makes send wait without limit. init fills
	 * it from TuneConfig when it is unset, and setTimeOut overrides it afterwards.
	 */
	private long waitTime = 0;
	
	/**
	 * @throws IOException
	 * 从配置文件中获取URL地址
	 */
	public ConnectionImpl() throws IOException, ServerException {
		config = ClientConfig.getInstance();
		// A malformed server URI in the config is logged and rethrown as ServerException; manager
		// failures in init are converted the same way.
		try {
			serverAddress = config.getServerURI();
		} catch (URISyntaxException e) {
			log.error("Load client config error", e);
			throw new ServerException(e.getLocalizedMessage());
		}
		try {
			init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Uses the given address directly and does not load the client config.
	 */
	public ConnectionImpl(URI serverAddress) throws IOException, ServerException {
		this.serverAddress = serverAddress;
		try {
			init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}
	
	@Override
	public Session createSession() {
		// The session is kept in the synchronized list so that stop can stop it later.
		Session session = new SessionImpl(this);
		sessions.add(session);
		return session;
	}

	@Override
	public boolean existsQueue(String name) throws IOException {
		if(log.isInfoEnabled()){
			log.info("Start to check whether exists the queue with name[" + name + "]");
		}
		/**
		 * admin command
		 */
		AdminCommandImpl lookupQueueCommand = new AdminCommandImpl("lookup_queue");
		lookupQueueCommand.setQueueName(name);
		
		// Blocks until a reply arrives or the wait time ends; a null result from a timeout falls
		// through to the failure path and returns false.
		Command resultCommand = send(lookupQueueCommand);
		AdminCommand cmd  = null;
		if (resultCommand != null && resultCommand.isAdminMessage()) {
			// 当收到回复的消息，且为adminCommand的时候 
			cmd = (AdminCommand) resultCommand;
			// The body is decoded with the platform default charset and compared ignoring case, so
			// only a body reading success yields true.
			byte[] b = (byte[]) cmd.getBody();
			String resultStr = new String(b);
			if ("success".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled() ){
					log.info("Look up Queue [" + name + "] Sucessfully.");
				}
				return true;
			}
		}
		log.error("Look up Queue [" + name + "] Failed.");
		return false;
	}

	@Override
	public int getActionPort(String queueName) throws IOException{
		if(log.isInfoEnabled()){
			log.info("Start to request queue [" + queueName + "] action port...");
		}
		/**
		 * create admin command
		 */
		AdminCommandImpl askPortCommand = new GetActionPortCommand("ask_port");
		askPortCommand.setQueueName(queueName);
		/**
		 * send admin command to admin server
		 */
		Command resultCommand = send(askPortCommand);
		// -1 signals that no admin reply came back, for example after a timeout, rather than a
		// real port.
		if (resultCommand != null && resultCommand.isAdminMessage()) {
			AdminCommand cmd = (AdminCommand) resultCommand;
			int port = cmd.getActionPort();
			if(log.isInfoEnabled() ){
				log.info("Get [" + queueName + "] action port =[" + port + "] sucessfully...");
			}
			return port;
		}
		return -1;
	}

	/**
	 * Builds IDs such as 1000_7 for a clock of 1000 ms and a counter of 7. The counter keeps IDs
	 * distinct when two requests share a millisecond, and the class lock keeps increments atomic
	 * across connections.
	 */
	private String getCorrelationID() {
		String correlationID;
		synchronized (ConnectionImpl.class) 
        { 
			// 用时间＋seq　作为唯一标识 
			correlationID = System.currentTimeMillis() + "_" + seq++;
        } 
		return correlationID;
	}

	@Override
	public URI getServerAddress() {
		return serverAddress;
	}

	@Override
	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	@Override
	public IManagerClient getTransport() {
		return transport;
	}

	private void init() throws ManagerException, ServerException {
		// The tuned wait time is read only when none is set; constructors reach this point with 0,
		// so every new connection starts with the configured value.
		if(waitTime <= 0 ){
			waitTime = TuneConfig.getInstance().getWaitTime();
			if(log.isDebugEnabled()){
				log.debug("wait time is "+waitTime);
			}
		}
		// The transport is created and started only on the closed-to-open transition. This object
		// is registered as its listener before start, so early replies are handled.
		if(isClosed.compareAndSet(true, false)){
			transport = new ManagerClientImpl(serverAddress);
			transport.setTransportListener(this);			
			transport.start();
		}
	}

	@Override
	public boolean isClosed() {
		return isClosed.get();
	}

	@Override
	public boolean isQueueFull(String queueName) throws IOException{
		if(log.isInfoEnabled()){
			log.info("Start to query whether to queue [" + queueName + "] is full");
		}
		/**
		 * create admn command
		 */
		AdminCommandImpl queryQueueFull = new AdminCommandImpl("is_queue_full");
		queryQueueFull.setQueueName(queueName);
		
		/**
		 * send query command and result
		 */
		Command resultCommand = send(queryQueueFull);		
		AdminCommand cmd = null;
		// Any reply other than an admin body of Y or N, including a timeout, throws IOException
		// instead of returning a guess.
		if(resultCommand != null && resultCommand.isAdminMessage()){
			cmd = (AdminCommand) resultCommand;
			byte[] b = (byte[]) cmd.getBody();
			String resultStr = new String(b);
			if ("Y".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled()){
					log.info("Queue ["+queueName+"] is full");
				}
				return true;
			} else if ("N".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled()){
					log.info("Queue ["+queueName+"] is not full");
				}
				return false;
			}
		}
		throw new IOException("Could not connect to Admin Server when query whether queue is full.");
	}

	@Override
	public void onCommand(byte[] cmd) {
		if(log.isInfoEnabled()){
			log.info("Received a new admin command response. ");
		}
		Command command = null;
		try {
			// Bytes that cannot be unmarshalled are dropped, and the waiting caller then gives up
			// only when its wait time ends.
			command = (Command) Transform.unmarshal(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String corID = command.getCorrelationID();
		// No entry means that send already timed out and removed the ID, or that the ID is
		// unknown; in that case the reply is only logged.
		Object synObj = waitingReqs.get(corID);
		if(synObj != null){
			synchronized (synObj) {
				if (corID != null) {
					// Replacing the lock with the reply before notify lets send tell a real reply
					// apart from a timeout or spurious wakeup by checking instanceof Command.
					waitingReqs.put(corID, command);
				}
				synObj.notify();
			}
		}else{
			log.error("Get response command failed , "
					+ "there is no synObj correspond to this correlationID : " + corID + " , Object = " + this);
		}
	}

	@Override
	public boolean registReceiver(Receiver receiver) throws IOException {
		return registReceiver(receiver, null);
	}

	/**
	 * 向QUEUE注册管理receiver到server admin的口 
	 */
	@Override
	public boolean registReceiver(Receiver receiver, String selector)throws IOException {

		// The receiver's transport must be a TCPTransport. If its check fails, registration
		// returns false without sending a request.
		TCPTransport transport = (TCPTransport) receiver.getTransport();
		if(transport.check()){
			if(log.isInfoEnabled()){
				log.info("Start to regist Receiver ID : ["+receiver.getSoleID()+"]");
			}
			/**
			 * create regist command
			 */
			AdminCommandImpl command = new RegisterCommand("ask_regist");
			command.setRegistSole("receiver");
			command.setSoleID(receiver.getSoleID());
			command.setQueueName(receiver.getQueueName());
			// A null selector, as passed by the single-argument overload, is sent as is.
			command.setSelector(selector);
			
			/**
			 * send regist command to admin server
			 */
			Command resultCommand =  send(command) ;
			AdminCommand cmd = null;
			if(resultCommand != null && resultCommand.isAdminMessage()){
				cmd = (AdminCommand)resultCommand ;
				byte[] b = (byte[])cmd.getBody();
				String resultStr = new String(b);
				if("success".equalsIgnoreCase(resultStr)){
					if(log.isInfoEnabled()){
						log.info("Regist Reciever ["+receiver.getSoleID()+"] on Queue ["+receiver.getQueueName()+"] Sucessfully");
					}
					return true ;
				}		
			}	
			log.error("Regist Reciever ["+receiver.getSoleID()+"] on Queue ["+receiver.getQueueName()+"] Failed");
			return false ;
		}else{			
			return false;
		}     
	}

	/**
	 * Holding this connection's monitor for the whole round trip serialises requests, so calls
	 * from several threads queue up behind one another.
	 */
	private synchronized Command send(Command command) throws IOException {
		String corId = getCorrelationID();
		command.setCorrelationID(corId);
		Object synObj = new Object() ;
		// The lock object is registered before sending, so a reply that arrives before the wait
		// still finds an entry to fill.
		waitingReqs.put(corId, synObj);
		try {
			// send message to server
			byte[] marshal = Transform.marshal(command);
			transport.send(marshal);
		} catch (IOException e) {
			throw e;
		} catch (ManagerException e) {
			throw new IOException(e.getMessage());
		}

		Object obj = null;
		// If onCommand already stored the reply, the wait is skipped; otherwise the caller waits
		// once, for waitTime ms or without limit. An interrupt is printed and treated like a
		// timeout.
		synchronized (synObj) {
			obj = waitingReqs.get(corId);
			if (!(obj instanceof Command)) { 
				if (waitTime > 0) {
					try {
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
			// The entry is removed whatever the outcome, so the map does not grow; a reply
			// arriving later finds nothing and is only logged by onCommand.
			obj = waitingReqs.remove(corId) ;
			if (obj instanceof Command) { 
				return (Command)obj ;
			}
		}
		log.error("ConnectionImpl has not received response command.");
		return null;
	}

	@Override
	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	@Override
	public void setTimeOut(long timeOut) {
		waitTime = timeOut;
	}

	@Override
	public void stop() throws ServerException {
		// Only the first call after the connection opened stops the transport and the sessions.
		if(isClosed.compareAndSet(false, true)){
			transport.stop();
			// iterate over a copy so removing sessions does not skip any
			for(Session session : new ArrayList<Session>(sessions)){
				session.stop();
				sessions.remove(session);
			}
		}
	}

	@Override
	public boolean modifySelector(Receiver receiver, String newSelector) {
		if(log.isInfoEnabled()){
			log.info("Start modify selector to ["+newSelector+"] of  Reciever ID : ["+receiver.getSoleID()+"]");
		}
		// The order is encoded and sent without a correlation ID or a wait, so true only means the
		// bytes reached the transport, not that the server applied the selector.
		ModifySelectorOrder order = new ModifySelectorOrder(receiver.getSoleID(), receiver.getQueueName(), newSelector);
		order.encode();
		try {
			send(order.getOrder());
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false ;
	}
	
	@Override
	public boolean modifySelectorAndReset(Receiver receiver, String newSelector,String resetSelector) {
		if(log.isInfoEnabled()){
			log.info("Start modify selector to ["+newSelector+"] of  Reciever ID : ["+receiver.getSoleID()+"]");
		}
		// Same as modifySelector but also carries a reset selector; the returned value has the
		// same meaning.
		ModifySelectorOrder order = new ModifySelectorOrder(receiver.getSoleID(), receiver.getQueueName(), newSelector,resetSelector);
		order.encode();
		try {
			send(order.getOrder());
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false ;
	}
	
	/**
	 * Fire-and-forget counterpart of send(Command); it is synchronized on the same monitor so it
	 * cannot interleave with a pending request, and it converts manager failures to IOException.
	 */
	private synchronized void send(byte[] order) throws IOException {
		try {
			transport.send(order);
		} catch (ManagerException e) {
			throw new IOException(e.getMessage());
		}
	}

}
