/*
 * Builds a fresh Sender for one server address and queue. It opens a ConnectionImpl with timeout
 * 10000L, creates a session and then a sender, and stores the address on the sender so SenderCache
 * can rebuild its key. Each call opens its own connection, and any failure is logged and rethrown.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class SenderFactory {
	
	private static Logger log = Logger.getLogger(SenderFactory.class);
	
	public Sender newSender(URI serverAddress, String queueName) throws IOException, URISyntaxException, ServerException {
		
		Sender sender = null;
		
		try {
			
			Connection connection = new ConnectionImpl(serverAddress);
			connection.setTimeOut(10000L);
			Session session = connection.createSession();
			sender = session.createSender(queueName);
			sender.setServerURI( serverAddress );
			
		} catch (Exception e) {
			
			log.error("create sender error !", e);
			throw e;
			
		}
		
		return sender;
		
	}
	
}
