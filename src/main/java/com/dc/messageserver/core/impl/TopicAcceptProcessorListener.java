/*
 * Accepts connections for one topic. Each command received on a connection is wrapped with the
 * remote address as its sender identity and dispatched to the topic, which is looked up from
 * ServerManager at that moment.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;

public class TopicAcceptProcessorListener implements AcceptListener {
	private String topicName;

	public TopicAcceptProcessorListener(String topicName) {
		this.topicName = topicName;
	}

	/**
	 * Dispatch errors are printed and not rethrown to the transport listener.
	 */
	private void doService(MessageWithSenderInfo msg) {
		try {
			ServerManager.instance().getTopic(topicName).dispatch(msg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onAccept(Transport transport) {
		final String soleID = transport.getRemoteAddress();
		transport.setTransportListener(new TransportListener() {
			@Override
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
