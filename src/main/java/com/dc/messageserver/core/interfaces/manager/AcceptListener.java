/*
 * Callback handed each newly accepted client Socket; a failure is reported as ManagerException.
 */
package com.dc.messageserver.core.interfaces.manager;

import java.net.Socket;

public interface AcceptListener {
	
	public void onAccept(Socket newClientConnection) throws ManagerException;

}
