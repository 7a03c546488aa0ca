/*
 * Pairs a TopicPublisher with an id and a timestamp fixed at construction. The timestamp is
 * exposed through the TimestampComparable interface, and all three values are only readable.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.cache.interfaces.TimestampComparable;
import com.dc.messageclient.impl.topic.TopicPublisher;

public class PublisherResourceObject implements TimestampComparable {
	
	private String id;
	
	private TopicPublisher publisher;
	
	/**
	 * Set once by the constructor and returned by getTimestamp.
	 */
	private long timestamp;
	
    public PublisherResourceObject(String id , TopicPublisher publisher , long timestamp){
    	
    	this.id = id;
    	this.publisher = publisher;
    	this.timestamp = timestamp;
    	
    }
	
    
	public String getId() {
		return id;
	}

	public TopicPublisher getPublisher() {
		return publisher;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
