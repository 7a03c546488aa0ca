package com.dc.messageserver.core.interfaces.transport;

/**
 * Listener of a Transport for incoming commands
 * 
 * 
 *
 */
public interface TransportListener {
	
	public void onCommand(byte[] command);

}
