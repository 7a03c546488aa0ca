package com.dc.messageserver.core.interfaces.transport;

/**
 * Listener on accepting new client connecting
 * 
 * 
 *
 */
public interface AcceptListener {
	
	public void onAccept(Transport connection);

}
