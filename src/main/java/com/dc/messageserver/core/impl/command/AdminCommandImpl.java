/*
 * Admin command named by a command string, carrying optional body bytes, a correlation ID and a
 * queue name. Each is... predicate compares the command case-insensitively with one fixed name, so
 * "ASK_PORT" satisfies isAskPort. The registration accessors (action port, regist sole, selector,
 * sole ID) throw IllegalStateException here; RegisterCommand overrides the selector, sole and ID
 * ones.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.AdminCommand;

public class AdminCommandImpl implements AdminCommand {

	private static final long serialVersionUID = -5599471504956189686L;
	private String command;
	private byte[] body;
	/**
	 * Starts as an empty string, not null.
	 */
	private String correlationID = "";
	private String queueName;

	/**
	 * The command must not be null: every is... predicate calls equalsIgnoreCase on it.
	 */
	public AdminCommandImpl(String command) {
		this.command = command;

	}

	public void clearBody() {
		body = null;
	}

	public int getActionPort() {
		throw new IllegalStateException("unsupport this method");
	}

	/**
	 * Returns the byte array itself typed as Object; null before setBody or after clearBody.
	 */
	public Object getBody() {
		return this.body;
	}

	public String getCorrelationID() {
		return this.correlationID;
	}

	public String getQueueName() {
		return this.queueName;
	}

	@Override
	public String getRegistSole() {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public String getSelector() {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public String getSoleID() {
		throw new IllegalStateException("unsupport this method");
	}

	/**
	 * Always true for this class, marking it as an admin command rather than a data message.
	 */
	public boolean isAdminMessage() {
		return true;
	}

	public boolean isAskPort() {
		boolean isAskPort = false;
		if (this.command.equalsIgnoreCase("ask_port")) {
			isAskPort = true;
		}
		return isAskPort;
	}

	public boolean isAskRegist() {
		boolean isAskRegist = false;
		if (this.command.equalsIgnoreCase("ask_regist")) {
			isAskRegist = true;
		}
		return isAskRegist;
	}

	public boolean isLookupQueue() {
		boolean isLookupQueue = false;
		if (this.command.equalsIgnoreCase("lookup_queue")) {
			isLookupQueue = true;
		}
		return isLookupQueue;
	}

	public boolean isQueryQueueFull() {
		boolean isQueueFull = false;
		if (this.command.equalsIgnoreCase("is_queue_full")) {
			isQueueFull = true;
		}
		return isQueueFull;
	}

	@Override
	public void setActionPort(int port) {
		throw new IllegalStateException("unsupport this method");

	}

	@Override
	public void setBody(byte[] body) {
		this.body = body;

	}

	@Override
	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;

	}

	@Override
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@Override
	public void setRegistSole(String registSole) {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public void setSelector(String selector) {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public void setSoleID(String id) {
		throw new IllegalStateException("unsupport this method");
	}

}
