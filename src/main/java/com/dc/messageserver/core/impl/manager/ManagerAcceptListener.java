/*
 * Handles admin connections: each accepted socket becomes a ManagerClientImpl with its own inner
 * TransportListenerImpl, and the client is started. Every command the listener receives is wrapped
 * as a MessageWithSenderInfo with an empty sender string and passed to doService. doService runs
 * it through AdminProcessorImpl and writes any non-null response back to the client that sent it.
 * The listener is attached before start() is called.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.processor.AdminProcessorImpl;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.AcceptListener;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ManagerAcceptListener implements AcceptListener {
	
	private static Logger logger = Logger.getLogger(ManagerAcceptListener.class);

	@Override
	public void onAccept(Socket clientSocket) throws ManagerException {
		// A null socket is ignored, so no client is created and nothing is thrown.
		if (clientSocket != null) {
			ManagerClientImpl client = new ManagerClientImpl(clientSocket);
			TransportListener listener = new TransportListenerImpl(client);
			client.setTransportListener(listener);
			try {
				client.start();
			} catch (ServerException e) {
				// Wraps the start failure so it fits the ManagerException declared by onAccept.
				throw new ManagerException(e);
			}
		}
	}
	
	private class TransportListenerImpl implements TransportListener {
		
		private IManagerClient client;
		
		TransportListenerImpl(IManagerClient client) {
			this.client = client;
		}

		@Override
		public void onCommand(byte[] command) {
			MessageWithSenderInfo msg = null;
			// If the bytes cannot be parsed, the stack trace is printed and msg is still null when
			// it is handed to doService.
			try {
				msg = new MessageWithSenderInfo(command, "");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				doService(msg, client);
			} catch (ManagerException e) {
				e.printStackTrace();
			}
		}
	}

	private void doService(MessageWithSenderInfo msg, IManagerClient client) throws ManagerException {
		byte[] response = null;
		
		CommandProcessor processor = null;
		
		if (logger.isInfoEnabled()) {
			logger.info("received a admin message from " + client.getRemoteAddress() + " ...");
		}

		// A processor is obtained through newInstance for every admin message, not kept in a
		// field.
		processor = AdminProcessorImpl.newInstance();
		try {
			response = processor.process(msg);
			if (logger.isInfoEnabled()) {
				logger.info("AdminProcessorImpl process finish...");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Response is null when the processor returned null or threw IOException, and then nothing
		// is sent.
		if (response != null) {
			client.send(response);
			if (logger.isInfoEnabled()) {
				logger.info("send admin response to " + client.getRemoteAddress() + " finished...");
			}
		}
	}
}
