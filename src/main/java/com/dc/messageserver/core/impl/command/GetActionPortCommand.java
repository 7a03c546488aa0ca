/*
 * An admin command built from a command string that also carries an action port number, which is
 * zero until set.
 */
package com.dc.messageserver.core.impl.command;

public class GetActionPortCommand extends AdminCommandImpl {

	private int actionPort;

	private static final long serialVersionUID = 7879444355487163520L;

	public GetActionPortCommand(String command) {
		super(command);

	}

	public int getActionPort() {
		return this.actionPort;
	}

	public void setActionPort(int port) {
		this.actionPort = port;
	}
}
