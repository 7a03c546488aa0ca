/*
 * Contract for a client connection to the message server: queue lookups and fullness checks,
 * registering receivers with or without a selector, creating sessions, setting timeout and thread
 * pool size, and stopping, plus selector changes through SelectorModifier.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;

import java.io.IOException;
import java.net.URI;

public interface Connection extends SelectorModifier{
	public static final String THREAD_NAME = "Connection_Transport";

	int getActionPort(String queueName) throws IOException;

	boolean registReceiver(Receiver receiver) throws IOException;

	boolean registReceiver(Receiver receiver, String selector)
			throws IOException;

	boolean existsQueue(String queueName) throws IOException;

	boolean isQueueFull(String queueName) throws IOException;

	void setTimeOut(long timeOut);

	Session createSession();

	void setThreadPoolSize(int threadPoolSize);

	int getThreadPoolSize();

	URI getServerAddress();

	void stop() throws ServerException;

	IManagerClient getTransport();

	boolean isClosed();
}
