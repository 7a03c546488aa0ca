/*
 * Registration form of AdminCommandImpl that stores selector, regist sole and sole ID instead of
 * throwing for those accessors; registSole and soleID start empty and the selector starts null.
 */
package com.dc.messageserver.core.impl.command;

public class RegisterCommand extends AdminCommandImpl {
	private static final long serialVersionUID = 7615094361558928526L;

	private String messageSelector;

	private String registSole = "";

	private String soleID = "";

	public RegisterCommand(String command) {
		super(command);
	}

	public String getRegistSole() {
		return registSole;
	}

	public String getSelector() {
		return messageSelector;
	}

	public String getSoleID() {
		return soleID;
	}

	public void setRegistSole(String registSole) {
		this.registSole = registSole;
	}

	public void setSelector(String selector) {
		this.messageSelector = selector;
	}

	public void setSoleID(String id) {
		this.soleID = id;
	}
}
