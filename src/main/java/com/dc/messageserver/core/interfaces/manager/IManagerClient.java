/*
 * Admin-channel client run as a service: it sends raw bytes, holds a TransportListener and a
 * TransportExceptionListener, and exposes local and remote addresses plus whether the connection
 * is closed.
 */
package com.dc.messageserver.core.interfaces.manager;

import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

public interface IManagerClient extends IService {
	
	void send(byte[] data) throws ManagerException;
	
	void setTransportListener(TransportListener listener);
	
	String getLocalAddress();
	
	String getRemoteAddress();
	
	void setTransportExceptionListener(TransportExceptionListener listener);
	
	TransportExceptionListener getTransportExceptionListener();
	
	boolean isClosed();
	
}
