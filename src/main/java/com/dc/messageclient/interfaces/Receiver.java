/*
 * Client-side consumer of one named queue on a Transport, identified by a sole ID. Messages are
 * either pulled with the blocking, timed or non-blocking receive calls, or pushed to a
 * ReceiverListener set through setListener. Its selector can be replaced, or replaced with a reset
 * selector, while it runs.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import javax.jms.JMSException;

public interface Receiver {

	Transport getTransport();

	String getSoleID();

	String getQueueName();

	void setListener(ReceiverListener listener);

	void stop() throws ServerException;

	boolean modifySelector( String newSelector);

	boolean modifySelectorAndReset( String newSelector, String resetSelector);

	MessageServerBytesMessage receive() throws JMSException;

	MessageServerBytesMessage receive(long timeout) throws JMSException;

	MessageServerBytesMessage receiveNoWait() throws JMSException;
}
