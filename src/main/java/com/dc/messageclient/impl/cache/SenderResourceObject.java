/*
 * Pairs a Sender with an id and a timestamp fixed at construction. The timestamp is exposed
 * through the TimestampComparable interface, and all three values are only readable.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.cache.interfaces.TimestampComparable;
import com.dc.messageclient.interfaces.Sender;

public class SenderResourceObject implements TimestampComparable {
	
	private String id;
	
	private Sender sender;
	
	/**
	 * Set once by the constructor and returned by getTimestamp.
	 */
	private long timestamp;
	
    public SenderResourceObject(String id , Sender sender , long timestamp){
    	
    	this.id = id;
    	this.sender = sender;
    	this.timestamp = timestamp;
    	
    }
	
    
	public String getId() {
		return id;
	}

	public Sender getSender() {
		return sender;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
