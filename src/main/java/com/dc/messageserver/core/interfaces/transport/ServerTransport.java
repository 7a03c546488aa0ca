/*
 * Listening service with a settable AcceptListener and an acceptChannel call for taking incoming
 * connections.
 */
package com.dc.messageserver.core.interfaces.transport;

import com.dc.messageserver.core.interfaces.IService;

public interface ServerTransport extends IService {
	
	void setAcceptListener(AcceptListener listener);
	
	AcceptListener getAcceptListener();
	
	void acceptChannel();

}
