/*
 * Holds the in-memory index for one queue's file store: each message ID's location in a data file
 * and its state, plus the FilesManager that owns the files. Creating it opens the data files
 * through FilesManager.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.persistent.interfaces.States;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class PersistentManager{
	
	private static Logger logger = Logger.getLogger(PersistentManager.class);
	
	private final static int DEFAULT_MESSAGE_COUNT = 100;
	private final static int DEFAULT_PERSISTENT_FILE_COUNT = 10;
	private int file_count = DEFAULT_PERSISTENT_FILE_COUNT;
	
	private FilesManager fileManager;
	private int message_limit = DEFAULT_MESSAGE_COUNT;
	/**
	 * Lookups build a new Key from the given bytes, so they rely on Key comparing ID contents; a
	 * raw byte[] key would compare by identity.
	 */
	private Map<Key,Location> offsets = new Hashtable();
    private StatesMap states = new StatesMap();
    
    public PersistentManager(String queueName,int fileCount,long messageLimit){
    		fileManager = new FilesManager(queueName,fileCount,messageLimit);
    }
    
    /**
     * add message offset in a persistent file
     * @param messageID byte[] 
     * @param location Location
     */
	public void addOffset(byte[] messageID, Location location) {
		offsets.put(new Key(messageID), location);
	}
	
	public void addState(byte[] messageID){
		states.put(messageID,States.SAVE_STATE);
	}

	/** 
	 * upadte the message state to be OVER_STATE
	 * @param messageID
	 */
	public void finish(byte[] messageID){
		// Only a message whose recorded state equals SAVE_STATE is moved to OVER_STATE, so a
		// second call for the same ID changes nothing.
		if(states.get(messageID) == States.SAVE_STATE){
			states.put(messageID,States.OVER_STATE);
		}
	}
	
	public FilesManager getFilesManager(){
		return this.fileManager;
	}
	
	public Location getLocation(byte[] messageID){
		return offsets.get(new Key(messageID));
	}

    public Byte getState(byte[] messageID) {
        return states.get(messageID);
    }

    public StatesMap getStates(){
        return states;
    }
	
    public void removeOffset(byte[] messageID)
    {
        offsets.remove(new Key(messageID));
    }
    
    public void removeState(byte[] messageID)
    {
        states.remove(messageID);
    }
	
}
