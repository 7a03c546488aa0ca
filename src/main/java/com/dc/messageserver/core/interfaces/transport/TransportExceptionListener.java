package com.dc.messageserver.core.interfaces.transport;

/**
 * Listener on transport exceptions
 * 
 * 
 *
 */
public interface TransportExceptionListener {

	public void onAsyncException(Throwable error);
}
