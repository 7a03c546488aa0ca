/*
 * Builds a fresh TopicPublisher for one server address and topic. It opens its own
 * TopicConnection, sets its timeout to 100000L, and creates a session and then the publisher. It
 * then records the address on the publisher so PublisherCache can rebuild its key. Any failure is
 * logged and rethrown.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSession;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class PublisherFactory {
	
	private static Logger log = Logger.getLogger(PublisherFactory.class);
	
	public TopicPublisher newPublisher(URI serverAddress, String topicName) throws IOException, URISyntaxException, ServerException {
		 
		TopicPublisher publisher = null;
		
		try {
			
			TopicConnection connection = new TopicConnection(serverAddress);
			connection.setTimeOut(100000L);
			TopicSession session = connection.createSession();
			publisher = session.createTopicPublisher(topicName);
			publisher.setServerURI( serverAddress );
			
		} catch (Exception e) {
			
			log.error("create sender error !", e);
			throw e;
			
		}
		
		return publisher;
		
	}
	
}
