/*
 * Holds the settings of one messaging test case as plain properties, each starting at the default
 * written on its field. Values are read and replaced only through the getter and setter pairs.
 * These store and return values unchanged, with no range or null checks, so a zero count, negative
 * size or null name set by a caller comes back as is.
 */
package com.dc.messageclient.impl.config;

/**
 * test case configuration.
 */
public class TestCaseBean {

	/**
	 * Class name of the JNDI initial context factory, kept as a string rather than a class
	 * reference.
	 */
	private String jndiContextFactory = "com.dc.messageclient.jndi.TopicInitialContextFactory";

	/**
	 * Scheme, host and port together in one string; nothing here splits or checks it.
	 */
	private String providerURL = "tcp://127.0.0.1:4141";

	private String queueConnectionFactory = "ConnectionFactory";

	private String queueName = "default.out";

	/**
	 * Sender and receiver counts are set independently; the defaults pair one sender with two
	 * receivers.
	 */
	private int senderCount = 1;

	private int receiverCount = 2;

	private int sendSecond = 300;

	private int messageSize = 1024;

	private int printInterval = 1000;

	/**
	 * Together with the base key and value below, describes the message properties a test
	 * attaches, but this class does not build them.
	 */
	private int propertyCount = 5;

	private String propertyBaseKey = "_key";

	private String propertyValue = "#1234";

	private boolean persistent = false;

	public String getJndiContextFactory() {
		return jndiContextFactory;
	}

	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getQueueConnectionFactory() {
		return queueConnectionFactory;
	}

	public void setQueueConnectionFactory(String queueConnectionFactory) {
		this.queueConnectionFactory = queueConnectionFactory;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getSendSecond() {
		return sendSecond;
	}

	public void setSendSecond(int sendSecond) {
		this.sendSecond = sendSecond;
	}

	public int getMessageSize() {
		return messageSize;
	}

	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	public int getSenderCount() {
		return senderCount;
	}

	/**
	 * Accepts any int, including zero or negatives, without adjustment.
	 */
	public void setSenderCount(int senderCount) {
		this.senderCount = senderCount;
	}

	public int getReceiverCount() {
		return receiverCount;
	}

	public void setReceiverCount(int receiverCount) {
		this.receiverCount = receiverCount;
	}

	public int getPrintInterval() {
		return printInterval;
	}

	public void setPrintInterval(int printInterval) {
		this.printInterval = printInterval;
	}

	public int getPropertyCount() {
		return propertyCount;
	}

	public void setPropertyCount(int propertyCount) {
		this.propertyCount = propertyCount;
	}

	public String getPropertyBaseKey() {
		return propertyBaseKey;
	}

	public void setPropertyBaseKey(String propertyBaseKey) {
		this.propertyBaseKey = propertyBaseKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
