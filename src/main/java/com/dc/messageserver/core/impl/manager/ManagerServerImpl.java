/*
 * Listens on a bound TCP address and passes each accepted connection to an AcceptListener. The
 * constructor binds the socket, start runs one accept thread while isStarted is true, and stop
 * clears the flag and closes the socket, which makes the blocked accept throw so the thread can
 * exit.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.AcceptListener;
import com.dc.messageserver.core.interfaces.manager.IManagerServer;
import com.dc.messageserver.core.interfaces.manager.ManagerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ManagerServerImpl implements IManagerServer {

	private static Logger logger = Logger.getLogger(ManagerServerImpl.class);
	private AcceptListener listener;
	private ServerSocket serverSocket;
	/**
	 * A backlog of 0 makes bind use the implementation's default queue length.
	 */
	private static int backlog = 0;
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private Executor threadPool = Executors.newFixedThreadPool(20);
	
	public ManagerServerImpl(String host, int port) throws ManagerException {
		try {
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(host, port), backlog);
			if (logger.isInfoEnabled()) {
				logger.info("manager server listenning at " + host + ":" + port);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ManagerException(e);
		}
	}

	@Override
	public void setServerTransportListener(AcceptListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() throws ServerException {
		if (isStarted.compareAndSet(false, true)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The listener must be set before start; each accepted socket is handed to it
					// on this thread, so a slow onAccept delays the next accept.
					while(ManagerServerImpl.this.isStarted.get()) {
						try {
							// An IOException, including the one thrown when stop closes the
							// socket, is swallowed; the loop then ends only if isStarted is false,
							// otherwise it accepts again.
							Socket clientSocket = serverSocket.accept();
							listener.onAccept(clientSocket);
						} catch (IOException e) {
						} catch (ManagerException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	@Override
	public void stop() throws ServerException {
		if (isStarted.compareAndSet(true, false)) {
			try {
				close();
			} catch (IOException e) {
				throw new ServerException(e.getMessage());
			}
			if (logger.isInfoEnabled()) {
				logger.info("stop managerServer finish...");
			}
		}
	}

	private void close() throws IOException {
		serverSocket.close();
	}

}
