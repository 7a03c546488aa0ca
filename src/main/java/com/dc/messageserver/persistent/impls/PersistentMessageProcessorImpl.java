/*
 * Queues incoming messages like its parent processor but, for messages flagged persistent, first
 * writes them to a per-queue file store and keeps their state on disk. process stores the message,
 * tags it with the returned ID and saves the state map before queuing it. routing, after the
 * parent delivers, journals the ID and marks it finished. The store exists only when the queue's
 * configured persistence type is "file", and its scanner thread runs from construction until stop.
 */
package com.dc.messageserver.persistent.impls;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.processor.MessageProcessorImpl;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.persistent.impls.file.FilePersistentStore;
import com.dc.messageserver.persistent.interfaces.PersistentStore;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class PersistentMessageProcessorImpl extends MessageProcessorImpl{
	private static Logger logger = Logger.getLogger(PersistentMessageProcessorImpl.class);
	
	private PersistentStore store = null;
	
	public PersistentStore getStore() {
		return store;
	}

	/**
	 * Resolves the persistence type through the broker configuration: queue name to persistence
	 * name to persistence bean type.
	 */
	public PersistentMessageProcessorImpl(String queueName) throws ConfigurationException, URISyntaxException, IOException {
		super(queueName);
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String persistentName = brokerBean.getQueueByName(queueName).getPersistenceName();
		String persistentType = brokerBean.getPersistenceByName(persistentName).getType();
		initFilePersistentStore(queueName, persistentType);
	}
	
	private void initFilePersistentStore(String queueName, String persistentType) throws ConfigurationException {
		// Any other type, in any letter case, leaves store null, so process then rejects
		// persistent messages with an IOException.
		if(persistentType.equalsIgnoreCase("file")){
			this.store = FilePersistentStore.getPersistent(queueName,this.brokerName);
			this.store.startScanner();
		}
	}

	public PersistentMessageProcessorImpl(String queueName,QueueBean info) throws ConfigurationException {
		super(queueName,info);
		String persistentType = ServerManager.getBrokerBean().getPersistenceByName(info.getPersistenceName()).getType();
		initFilePersistentStore(queueName, persistentType);
	}

	@Override
	public byte[] process(MessageWithSenderInfo msg) throws IOException {
		if (!validate(msg)) {
			return null;
		}
		// The message is written and the state map saved before addMessage, so a queued persistent
		// message already carries an ID and a saved state.
		if (msg.isPersistent()) {
			if (store == null)
				throw new IOException("queue " + queueName + " has no store for its persistence");
			byte[] messageID = store.store(msg);
			msg.setPersistentID(messageID);
			store.saveStates();
		}
		addMessage(msg);
		synchronized (synObj) {
			messageCountInQueue++;
		}
		return null;
	}
	
	@Override
	protected void routing(MessageWithSenderInfo command,Transport receiver) throws IOException{
		super.routing(command,receiver);
		if (command.isPersistent()) {
			byte[] messageID = command.getPersistentID();
			try {
				store.journal(messageID);
			} catch (IOException e) {
				logger.warn("journal a message [" + command + "] failed...");
			}
			store.updateState(messageID);
			store.saveStates();
		}
	}
	
	@Override
	public void stop(){
		super.stop();
		if (store != null)
			store.stopScanner();
	}
}
