/*
 * Holds one subscriber's id, receiving transport, type and durable key. A subscriber counts as
 * durable exactly when its key is non-null and non-empty, and both the constructor and
 * setDurableKey recompute that.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.interfaces.transport.Transport;

public class SubscriberObject {
	
	public SubscriberObject(String soleID, Transport receiver, String durableKey){
        this.soleID = soleID;
        this.receiver = receiver;
        this.durableKey = durableKey;
        if (durableKey != null && durableKey.length() > 0)
        	isDurableSubscriber = true;
        else 
        	isDurableSubscriber = false;
    }
	
	public Transport getReceiver() {
		return receiver;
	}
	public void setReceiver(Transport receiver) {
		this.receiver = receiver;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setSoleID(String soleID) {
		this.soleID = soleID;
	}
	public String getSoleID() {
		return soleID;
	}
	public void setDurableKey(String durableKey) {
		this.durableKey = durableKey;
		isDurableSubscriber = durableKey != null && durableKey.length() > 0;
	}
	public String getDurableKey() {
		return durableKey;
	}
	public boolean isDurableSubscriber() {
		return isDurableSubscriber;
	}
	
	private Transport receiver;
    private String type;
    private String durableKey;
    private String soleID;
	
	/**
	 * Derived from durableKey and kept in step by the constructor and setDurableKey.
	 */
	private boolean isDurableSubscriber=false;
	
	

}
