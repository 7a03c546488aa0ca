/*
 * Keeps one file-backed store per queue name, holding persistent messages in pooled data files and
 * their states in a map saved to a states file. store serializes a message, appends it through a
 * writer borrowed from the FilesManager, then records its SAVE state and file location in the
 * PersistentManager; getMessage uses that location to read the bytes back. journal appends
 * delivered IDs through the JournalFileManager, and updateState moves an ID to its finished state.
 * saveStates rewrites the whole state map each time it is called.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.interfaces.NIOWriter;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.persistent.interfaces.PersistentStore;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class FilePersistentStore implements PersistentStore {
	private static Logger logger = Logger.getLogger(FilePersistentStore.class);
	
	/**
	 * Maps state codes to descriptions and is used only in the debug logging of queryMessageState.
	 */
	private final static Hashtable messageState = new Hashtable();
	static {
		messageState.put(States.OVER_STATE, States.OVER_DESC);
		messageState.put(States.SAVE_STATE, States.SAVE_DESC);
	}
	
	private Scanner scanner;
	/**
	 * Registry shared by all queues and keyed by queue name alone, so two brokers asking for the
	 * same queue name are given the same store.
	 */
	private static Hashtable persistents = new Hashtable();

	private NIOWriter journalWriter;

	/**
	 * Returns the registered store if present; otherwise re-checks under the class lock before
	 * creating one, so concurrent first calls do not both build a store.
	 */
	public static FilePersistentStore getPersistent(String queueName,String brokerName) throws ConfigurationException {
		FilePersistentStore store = null;
		if (persistents.containsKey(queueName)) {
			store = (FilePersistentStore) persistents.get(queueName);
			return store;
		}

		if (!persistents.containsKey(queueName)) {
			synchronized (FilePersistentStore.class) {
				if (!persistents.containsKey(queueName)) {
					store = new FilePersistentStore(queueName,brokerName);
					persistents.put(queueName, store);
				}
			}
		}
		return store;
	}
    
	
	private PersistentManager pManager;
	JournalFileManager journalManager;
	private String queueName;
	private String brokerName;
	
	private FilePersistentStore(String queueName,String brokerName) throws ConfigurationException{
		this.queueName = queueName;
		this.brokerName = brokerName;
		// pManager is always null here, so each new store builds its own PersistentManager and,
		// through it, its data files, sized by the queue's file persistence settings.
		if(pManager == null)
			pManager = new PersistentManager(queueName,PersistentConf.getFileCount(brokerName, queueName), PersistentConf.getMessageLimit(brokerName, queueName));
		journalManager = pManager.getFilesManager().getJournalManager();
		persistents.put(queueName, this);
	}
	
	@Override
	public MessageWithSenderInfo getMessage(byte[] messageID){
		MessageWithSenderInfo message = null;
		Location location = pManager.getLocation(messageID);
		try {
			byte[] bytes = location.getReader().read(location.getOffset());
			message = new PersistentMessageImpl(bytes).getMessageWithSenderInfo();
		} catch (IOException e) {
			logger.error("Get message with ID " + messageID + " failed...", e);
		}		
		return message;
	}
	
	public PersistentManager getPManager() {
		return pManager;
	}
	
	/**
	 * write messageID to journal file.
	 * @param messageID
	 */
	@Override
	public void journal(byte[] messageID) throws IOException{
		// getWriter counts the borrow on the main journal writer; the finally block pays it back
		// even on failure so that count stays balanced.
		NIOWriter writer = journalManager.getWriter();
		try {
			writer.write(messageID);
		}catch(IOException e){
			throw e;
		}finally {
			journalManager.payBackWriter(writer);
		}
	}
	
	@Override
	public byte queryMessageState(byte[] messageID){
		Byte state = pManager.getState(messageID);
		if(logger.isDebugEnabled()){
			logger.debug("The state of message with ID " + messageID + " is " + messageState.get(state));
		}
		// An ID with no recorded state yields States.NO_INFO rather than null.
		if(state != null)
			return state;
		else
			return States.NO_INFO;
	}
	
	@Override
	public void saveStates() throws IOException{
		StatesMap states = pManager.getStates();
		// The states writer is created on first use and reused afterwards.
		NIOWriter writer = pManager.getFilesManager().getStatesWriter();
		byte[] seq = states.getBytes();
		writer.write(seq);
		if(logger.isDebugEnabled()){
			logger.debug("save states to stateFiles successfully...");
		}
	}

	@Override
	public void startScanner() throws ConfigurationException {
		scanner = new Scanner(queueName,brokerName);
		scanner.setName("scanner persistent thread for " + queueName);
		scanner.start();
	}
	
	
	@Override
	public byte[] store(MessageWithSenderInfo message) throws IOException {
		PersistentMessage pMessage = new PersistentMessageImpl(message);
		byte[] messageID = pMessage.getMessageID();
		FilesManager filesManager = pManager.getFilesManager();
		NIOWriter persistentWriter = filesManager.getPersistentWriter();
		int offset;
		try {
			// If the write fails the writer goes back to the pool and the exception propagates,
			// leaving no state or location recorded for the ID.
			offset = persistentWriter.write(pMessage.getBytes());
		} catch (IOException e) {
			filesManager.releasePersistentWriter(persistentWriter);
			throw e;
		}
		pManager.addState(messageID);
		Location location = new Location(persistentWriter, offset);
		pManager.addOffset(messageID, location);
		pManager.getStates().put(messageID, States.SAVE_STATE);
		// The writer is released only after its location is recorded; a writer that has filled up
		// is not put back into the pool.
		filesManager.releasePersistentWriter(persistentWriter);
		if(logger.isDebugEnabled()){
			logger.debug("store a message successfully...");
		}
		
		return messageID;		
	}

	@Override
	public void updateState(byte[] messageID){
		pManager.finish(messageID);
	}

	@Override
	public void stopScanner() {
		// Expects startScanner to have run, since the scanner field is set only there.
		this.scanner.stopScanner();
	}
	
}
