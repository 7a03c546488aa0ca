/*
 * Holds one queue's settings, filled either all at once by the full constructor or one by one
 * through the setters. The full constructor does not take taskqueuesize, so it stays 0 unless
 * setTaskqueuesize is called. TopicBean builds on this class and fixes the persistence and
 * time-out fields.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.messageserver.core.interfaces.config.IQueueBean;

public class QueueBean implements IQueueBean {

	private String name;
	private String connector;
	private long maxdepth;
	private long maxlength;
	private int transferThreadPool;
	private int taskqueuesize;
	private boolean persistence;
	private String persistenceName;
	private long timeout;
	private String timeoutprocessorname;

	/**
	 * Leaves every field at its Java default, false, 0 or null, until the setters run.
	 */
	public QueueBean() {
	}

	/**
	 * taskqueuesize is not a parameter; call setTaskqueuesize after this constructor when it
	 * matters.
	 */
	public QueueBean(String name, String connector, long maxdepth, long maxlength, int transferThreadPool,
			boolean persistence, String persistenceName, long timeout, String timeoutprocessorname) {
		this.name = name;
		this.connector = connector;
		this.maxdepth = maxdepth;
		this.maxlength = maxlength;
		this.transferThreadPool = transferThreadPool;
		this.persistence = persistence;
		this.persistenceName = persistenceName;
		this.timeout = timeout;
		this.timeoutprocessorname = timeoutprocessorname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public long getMaxdepth() {
		return maxdepth;
	}

	public void setMaxdepth(long maxdepth) {
		this.maxdepth = maxdepth;
	}

	public long getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(long maxlength) {
		this.maxlength = maxlength;
	}

	public int getTransferThreadPool() {
		return transferThreadPool;
	}

	public void setTransferThreadPool(int transferThreadPool) {
		this.transferThreadPool = transferThreadPool;
	}

	public int getTaskqueuesize() {
		return taskqueuesize;
	}

	public void setTaskqueuesize(int taskqueuesize) {
		this.taskqueuesize = taskqueuesize;
	}

	public boolean isPersistence() {
		return persistence;
	}

	public void setPersistence(boolean persistence) {
		this.persistence = persistence;
	}

	public String getPersistenceName() {
		return persistenceName;
	}

	public void setPersistenceName(String persistenceName) {
		this.persistenceName = persistenceName;
	}

	/**
	 * The getter says TimeOut and the setter says timeout, so JavaBeans introspection sees two
	 * properties, a read-only timeOut and a write-only timeout, not one read-write property.
	 */
	public long getTimeOut() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getTimeoutprocessorname() {
		return timeoutprocessorname;
	}

	public void setTimeoutprocessorname(String timeoutprocessorname) {
		this.timeoutprocessorname = timeoutprocessorname;
	}

}
