/*
 * Tests topics through the JMS topic interfaces, using a factory that wraps the client's
 * TopicConnection, and through a JNDI context from TopicInitialContextFactory. They cover
 * listener, selector and durable subscribers, unsubscribing, creation on a topic the server lacks,
 * and looking up the factory and a topic by name. Bodies are BytesMessages carrying a NAME
 * property and a UTF string.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.OperationNotSupportedException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.jms.topic.MessageServerTopicConnectionFactory;
import com.dc.messageclient.impl.jms.topic.MessageServerTopicSession;
import com.dc.messageclient.jndi.TopicInitialContextFactory;

/**
 * Topics through JMS 1.1 (job 12) and JNDI (job 13).
 */
public class TopicJmsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The message is made by the session, with NAME set and the body written as UTF.
	 */
	static BytesMessage message(TopicSession session, String name, String body) throws Exception {
		BytesMessage m = session.createBytesMessage();
		m.setStringProperty("NAME", name);
		m.writeUTF(body);
		return m;
	}

	/**
	 * Fails with "no message" on a timed-out receive; any non-BytesMessage would fail the cast.
	 */
	static String body(Message m) throws Exception {
		assertNotNull("no message", m);
		return ((BytesMessage) m).readUTF();
	}

	/**
	 * One topic with three subscribers: a listener with no selector, a NAME='A' selector, and a
	 * durable one named i4jms. The connection is started after they exist and before anything is
	 * published. The listener must get both messages, the selector only "second", and the durable
	 * subscriber both.
	 */
	@Test(timeout = 30000)
	public void bytesMessageGoesThroughListenerAndReceive() throws Exception {
		TopicConnectionFactory factory = new MessageServerTopicConnectionFactory(
				new com.dc.messageclient.impl.topic.TopicConnection(URI.create("tcp://127.0.0.1:19100")));
		TopicConnection connection = factory.createTopicConnection();
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic("topic1");
		final LinkedBlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
		session.createSubscriber(topic).setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				heard.add(message);
			}
		});
		TopicSubscriber selective = session.createSubscriber(topic, "NAME='A'", false);
		TopicSubscriber durable = session.createDurableSubscriber(topic, "i4jms");
		connection.start();
		TopicPublisher publisher = session.createPublisher(topic);
		publisher.publish(message(session, "B", "first"));
		publisher.publish(message(session, "A", "second"));

		Message byListener = heard.poll(5, TimeUnit.SECONDS);
		Message other = heard.poll(5, TimeUnit.SECONDS);
		// The listener may hear the two in either order, so the A message is picked from whichever
		// poll returned it.
		if (!"A".equals(byListener.getStringProperty("NAME"))) {
			byListener = other;
		}
		assertEquals("A", byListener.getStringProperty("NAME"));
		assertEquals("second", body(byListener));
		Message bySelector = selective.receive(5000);
		assertEquals("A", bySelector.getStringProperty("NAME"));
		assertEquals("second", body(bySelector));
		assertNull(selective.receiveNoWait());
		assertNotNull(durable.receive(5000));
		assertNotNull(durable.receive(5000));

		((MessageServerTopicSession) session).unsubscribe("topic1", "i4jms");
		String[] left = new File("data/broker1/topic/topic1").list();
		for (int i = 0; left != null && i < left.length; i++) {
			assertTrue(left[i], !left[i].contains("_i4jms_"));
		}
		connection.close();
	}

	/**
	 * A durable subscriber made with selector NAME='A' must skip the B message, so its first
	 * receive is "selected".
	 */
	@Test(timeout = 30000)
	public void durableSubscriberKeepsItsSelector() throws Exception {
		TopicConnection connection = new MessageServerTopicConnectionFactory(
				new com.dc.messageclient.impl.topic.TopicConnection(URI.create("tcp://127.0.0.1:19100"))).createTopicConnection();
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = session.createTopic("i19topic");
		TopicSubscriber durable = session.createDurableSubscriber(topic, "i19durable", "NAME='A'", false);
		TopicPublisher publisher = session.createPublisher(topic);
		publisher.publish(message(session, "B", "not selected"));
		publisher.publish(message(session, "A", "selected"));
		assertEquals("selected", body(durable.receive(5000)));
		((MessageServerTopicSession) session).unsubscribe("i19topic", "i19durable");
		connection.close();
	}

	/**
	 * The short timeout keeps each failure quick. i19missing is not a topic on the server, so each
	 * of the four creation calls, chosen by i, must throw JMSException. The value of i in the fail
	 * message names the call that did not throw.
	 */
	@Test(timeout = 30000)
	public void failedCreationThrows() throws Exception {
		com.dc.messageclient.impl.topic.TopicConnection shared = new com.dc.messageclient.impl.topic.TopicConnection(
				URI.create("tcp://127.0.0.1:19100"));
		shared.setTimeOut(500);
		TopicConnection connection = new MessageServerTopicConnectionFactory(shared).createTopicConnection();
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic missing = session.createTopic("i19missing");
		for (int i = 0; i < 4; i++) {
			try {
				if (i == 0) {
					session.createSubscriber(missing);
				} else if (i == 1) {
					session.createSubscriber(missing, "NAME='A'", false);
				} else if (i == 2) {
					session.createDurableSubscriber(missing, "i19missing");
				} else {
					session.createPublisher(missing);
				}
				fail("created on a topic the server does not have: " + i);
			} catch (javax.jms.JMSException e) {
			}
		}
		connection.close();
	}

	@Test(timeout = 30000)
	public void jndiGivesTheFactoryAndTheTopic() throws Exception {
		// The environment names the context factory class and gives the admin URI as the provider
		// URL.
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, TopicInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, "tcp://127.0.0.1:19100");
		InitialContext context = new InitialContext(env);
		// "ConnectionFactory" and a topic's own name are the lookups this context answers, and the
		// topic keeps its name.
		TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup("ConnectionFactory");
		Topic topic = (Topic) context.lookup("topic1");
		assertEquals("topic1", topic.getTopicName());
		try {
			// The context must refuse bind with OperationNotSupportedException.
			context.bind("other", topic);
			fail("bound");
		} catch (OperationNotSupportedException e) {
		}

		// The looked-up factory and topic must carry a message from publisher to subscriber.
		TopicConnection connection = factory.createTopicConnection();
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicSubscriber subscriber = session.createSubscriber(topic);
		session.createPublisher(topic).publish(message(session, "A", "through jndi"));
		assertEquals("through jndi", body(subscriber.receive(5000)));
		connection.close();
	}
}
