/*
 * A bodiless admin command that reports itself as an admin message, returns null for body and
 * correlation ID, and ignores any body or correlation ID set on it.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.Command;

import org.apache.log4j.Logger;

// 请求注册结束
public class AdminChannelRegistFinishCommand implements Command {
	private static Logger logger = Logger.getLogger(AdminChannelRegistFinishCommand.class);

	public void clearBody() {
	}

	public Object getBody() {
		return null;
	}

	public String getCorrelationID() {
		return null;
	}

	public boolean isAdminMessage() {
		return true;
	}

	public void setBody(byte[] body) {
	}

	@Override
	public void setCorrelationID(String correlationID) {
	}
}
