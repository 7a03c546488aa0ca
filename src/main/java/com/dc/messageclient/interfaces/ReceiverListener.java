/*
 * Push-style callback handed each incoming message as a MessageServerBytesMessage.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

public interface ReceiverListener {

	public void onMessage(MessageServerBytesMessage message);
}
