package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSession;

import java.net.URI;

import org.apache.log4j.Logger;

public class PublisherFactory {
	
	private static Logger log = Logger.getLogger(PublisherFactory.class);
	
	public TopicPublisher newPublisher(URI serverAddress, String topicName) {
		 
		TopicPublisher publisher = null;
		
		try {
			
			TopicConnection connection = new TopicConnection(serverAddress);
			connection.setTimeOut(100000L);
			TopicSession session = connection.createSession();
			publisher = session.createTopicPublisher(topicName);
			publisher.setServerURI( serverAddress );
			
		} catch (Exception e) {
			
			log.error("create sender error !", e);
			
		}
		
		return publisher;
		
	}
	
}
