/*
 * Contract for a session that creates senders and receivers for named queues, registers receivers
 * with an optional selector and exposes both as maps. The renew methods take a sole ID with the
 * queue name, and for receivers a selector; stop ends the session.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * session用于管理sender和reveiver
 */
public interface Session  extends SelectorModifier{

	Receiver createReceiver(String queueName) throws IOException,
			URISyntaxException, ServerException;

	Receiver createReceiver(String queueName, String selector)
			throws IOException, URISyntaxException, ServerException;

	void registerReceiver(Receiver receiver) throws IOException;

	boolean isQueueFull(String queueName) throws IOException;

	void registerReceiver(Receiver receiver, String selector)
			throws IOException;

	Sender createSender(String queueName) throws IOException,
			URISyntaxException, ServerException;

	Map<String, Sender> getSenders();

	Map<String, Receiver> getReceivers();

	void renewSender(String soleId, String queueName);

	void renewReceiver(String soleId, String queueName, String selector);

	void stop() throws ServerException;

}
