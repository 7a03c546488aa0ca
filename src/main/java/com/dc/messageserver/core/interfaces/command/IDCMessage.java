/*
 * Exposes a message as an application header and an application body.
 */
package com.dc.messageserver.core.interfaces.command;

public interface IDCMessage {
	
	public Object getAppHeader();
	
	public Object getAppBody();

}
