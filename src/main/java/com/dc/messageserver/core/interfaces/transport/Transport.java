/*
 * Per-connection service: sendOneWay writes either raw bytes or a DCMessage, readMessage reads
 * input, and a TransportListener and a TransportExceptionListener are attached for data and
 * errors. A MessageSelector can also be set on the connection, and the addresses and closed state
 * can be queried.
 */
package com.dc.messageserver.core.interfaces.transport;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.IService;

import java.io.IOException;

public interface Transport extends IService {
	
	
	void sendOneWay(byte[] data) throws IOException;
	
	void sendOneWay(DCMessage message) throws IOException;
	
	void setTransportListener(TransportListener listener);
	
	void readMessage();
	
	TransportListener getTransportListener();
	
	void setTransportExceptionListener(TransportExceptionListener listener);
	
	TransportExceptionListener getTransportExceptionListener();
	
	String getLocalAddress();
	
	String getRemoteAddress();
	
	boolean isClosed();
	
	void setSelector(MessageSelector selector);
	
	MessageSelector getSelector();

}
