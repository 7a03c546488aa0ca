/*
 * Attribute keys for one queue's configuration, covering its connector, size limits, transfer
 * threads, persistence, timeout handling and durable-queue settings.
 */
package com.dc.messageserver.core.interfaces.config;

/**
 * 
 * Queue configuration data
 *
 */
public interface IQueueBean {
	
	static final String ATTR_NAME = "name";
	
	static final String ATTR_CONNECTOR = "connector";
	
	static final String ATTR_MAXDEPTH = "maxdepth";
	
	static final String ATTR_MAXLENGTH = "maxlength";
	
	static final String ATTR_TRANSFERTHREADPOOL = "transferthreadpool";
	
	static final String ATTR_ISPERSISTENCE = "ispersistence";
	
	static final String ATTR_PERSISTENCENAME = "persistencename";
	
	static final String ATTR_TIMEOUT = "timeout";
	
	static final String ATTR_TIMEOUT_PROCESSORNAME = "timeoutprocessorname";
	
	/**
	 * Configuration must use the string value, not the constant name: this key is read as
	 * transfertaskpool.
	 */
	static final String ATTR_TRANSFERTHREADTASKPOOL = "transfertaskpool";
	
	static final String ATTR_DURABLE_QUEUE_DEPTH = "durablequeuedepth";
	/**
	 * Likewise this key is read as readmaxindex, without the durable prefix.
	 */
	static final String ATTR_DURABLE_READMAX_INDEX= "readmaxindex";

}
