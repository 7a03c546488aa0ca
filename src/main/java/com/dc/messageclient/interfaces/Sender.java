/*
 * Producer bound to one queue and a settable server URI that sends DCMessage objects over its
 * Transport. Send failures surface as IOException, and shutdown goes through stop.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;
import java.net.URI;

public interface Sender {

	void send(DCMessage message) throws IOException;

	void stop() throws ServerException;

	String getSoleID();

	String getQueueName();

	Transport getTransport();

	URI getServerURI();

	void setServerURI(URI serverURI);
}
