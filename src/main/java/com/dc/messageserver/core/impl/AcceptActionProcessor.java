/*
 * Routes commands from accepted connections into one named queue held by ServerManager: onAccept
 * attaches a listener, and each received byte array is wrapped with the sender's remote address
 * and dispatched.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;

public class AcceptActionProcessor implements AcceptListener {
	private String queueName;

	public AcceptActionProcessor(String queueName) {
		this.queueName = queueName;
	}

	private void doService(MessageWithSenderInfo msg) {
		try {
			ServerManager.instance().getQueue(queueName).dispatch(msg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void onAccept(Transport transport) {
		// Read once per connection, so every message from this transport carries the same sender
		// ID.
		final String soleID = transport.getRemoteAddress();
		transport.setTransportListener(new TransportListener() {
			public void onCommand(byte[] command) {
				MessageWithSenderInfo msg = null;
				try {
					msg = new MessageWithSenderInfo(command, soleID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				doService(msg);
			}
		});
	}
}
