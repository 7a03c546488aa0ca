/*
 * Handles an admin connection: onAccept attaches a listener, starts the transport, then sends a
 * registration-finished command to the client. Each received command is wrapped in a message with
 * an empty sender ID and handed to a processor from AdminProcessorImpl. Any non-null reply is sent
 * back one-way on the same transport.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.command.AdminChannelRegistFinishCommand;
import com.dc.messageserver.core.impl.processor.AdminProcessorImpl;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.Transform;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AcceptAdminProcessor implements AcceptListener {
	private static Logger log = Logger.getLogger(AcceptAdminProcessor.class);

	private void doService(MessageWithSenderInfo msg, Transport transport) {

		byte[] response = null;
		CommandProcessor processor = null;

		if (log.isInfoEnabled()) {
			log.info("received a admin message from "
					+ transport.getRemoteAddress() + " ...");
		}
		processor = AdminProcessorImpl.newInstance();

		try {
			response = processor.process(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A null response means nothing is sent back, whether the processor returned none or
		// process threw.
		if (response != null) {
			try {
				transport.sendOneWay(response);
				if (log.isInfoEnabled()) {
					log.info("send admin response to "
							+ transport.getRemoteAddress() + " finished...");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void onAccept(final Transport transport) {
		if (log.isInfoEnabled()) {
			log.info("accept a admin socket at url"
					+ transport.getRemoteAddress());

		}
		// The listener is installed before transport.start(), so it is in place when the transport
		// begins delivering commands.
		transport.setTransportListener(new TransportListener() {
			public void onCommand(byte[] command) {
				MessageWithSenderInfo msg = null;
				try {
					msg = new MessageWithSenderInfo(command, "");
				} catch (IOException e) {
					e.printStackTrace();
				}
				doService(msg, transport);
			}
		});
		// 开启消息链接
		try {
			transport.start();
		} catch (ServerException e) {
			e.printStackTrace();
		}

		// Sent only after start; a failed start is printed and does not prevent this send.
		Command command = new AdminChannelRegistFinishCommand();
		try {
			transport.sendOneWay(Transform.marshal(command));
			if(log.isDebugEnabled())
				log.debug("admin channel from client "+transport.getRemoteAddress()+" is valid now...");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
