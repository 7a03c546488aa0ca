package com.dc.messageclient.jndi;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.NamingException;

import com.dc.messageclient.impl.jms.topic.MessageServerTopic;
import com.dc.messageclient.impl.jms.topic.MessageServerTopicConnectionFactory;
import com.dc.messageclient.impl.topic.TopicConnection;

/**
 * The JNDI context of the topics, over a TopicConnection to the admin address
 * of Context.PROVIDER_URL.
 */
public class TopicContext extends ReadOnlyContext {

	public TopicContext(Hashtable env) throws NamingException {
		super(env);
	}

	protected Object createConnectionFactory(URI providerURL) throws Exception {
		return new MessageServerTopicConnectionFactory(new TopicConnection(providerURL));
	}

	protected Object createDestination(String name) {
		return new MessageServerTopic(name);
	}

}
