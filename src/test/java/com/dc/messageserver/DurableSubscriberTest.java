/*
 * Drives durable subscriptions on topic1 through the admin port after TestServer.start(): a
 * subscriber that stops and comes back receives what was published meanwhile, a selector limits
 * what is kept, and unsubscribing removes the stored files and queue. Helpers poll server state
 * with 5 s bounds, so tests wait on the server instead of sleeping fixed times.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSession;
import com.dc.messageclient.impl.topic.TopicSubscriber;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.processor.TopicMessageProcessorImpl;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;

/**
 * Durable subscribers within one server run (job 10).
 */
public class DurableSubscriberTest {

	static final URI ADMIN = URI.create("tcp://127.0.0.1:19100");
	static final File DIR = new File("data/broker1/topic/topic1");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Collects bodies as a set, so order does not matter; a timed-out receive adds null and
	 * repeated bodies collapse, either of which makes the set differ from the expected one.
	 */
	static Set<String> receive(TopicSubscriber subscriber, int count) throws Exception {
		Set<String> bodies = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			MessageServerBytesMessage m = subscriber.receive(5000);
			bodies.add(m == null ? null : m.readUTF());
		}
		return bodies;
	}

	/** the buffer and index files of a durable subscription, with their total length */
	static long[] files(String name) {
		// Index 0 counts matching files, index 1 sums the lengths of those whose names start with
		// buffer; a missing directory gives {0, 0}.
		long[] countAndLength = new long[2];
		File[] files = DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().contains("_" + name + "_")) {
				countAndLength[0]++;
				countAndLength[1] += files[i].getName().startsWith("buffer") ? files[i].length() : 0;
			}
		}
		return countAndLength;
	}

	static TopicMessageProcessorImpl processor() throws Exception {
		return ServerManager.instance().getTopic("topic1").getProcessor();
	}

	/** waits, bounded, until the server has seen the subscriber's channel close */
	static void awaitGone(String name) throws Exception {
		// Returns quietly after 5 s even if the receiver is still open; the later assertions then
		// show the failure.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			boolean open = false;
			for (SubscriberObject s : ServerManager.instance().getTopic("topic1").getTopicRegisterInfo().getSubscriberRegs()) {
				// Open if any registration for this durable name still has a receiver that is not
				// closed.
				open |= name.equals(s.getDurableKey()) && s.getReceiver() != null && !s.getReceiver().isClosed();
			}
			if (!open) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** waits, bounded, until the server has stored the given number of messages for the subscription */
	static void awaitStored(String name, int count) throws Exception {
		DurableMessageQueue queue = processor().getAllDurableQueue().get(name);
		// Polls every 20 ms for up to 5 s; the assertion below reports any shortfall.
		for (long end = System.currentTimeMillis() + 5000; queue.getSize() < count && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(count, queue.getSize());
	}

	@Test(timeout = 40000)
	public void durableSubscriberGetsWhatWasPublishedWhileAway() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicPublisher publisher = session.createTopicPublisher("topic1");
		TopicSubscriber durable = session.createDurableSubscriber("topic1", "i4d1");
		publisher.send(TopicClientTest.message(null, "m0"));
		assertEquals(new HashSet<String>(Arrays.asList("m0")), receive(durable, 1));

		// Stop, then wait until the server sees the channel closed, so the next two messages are
		// stored for the subscription instead of delivered.
		durable.stop();
		awaitGone("i4d1");
		publisher.send(TopicClientTest.message(null, "m1"));
		publisher.send(TopicClientTest.message(null, "m2"));
		awaitStored("i4d1", 2);
		long[] stored = files("i4d1");
		// One buffer and one index file, and the buffer holds data once two messages are stored.
		assertEquals(2, stored[0]);
		assertTrue(stored[1] > 0);

		TopicSubscriber back = session.createDurableSubscriber("topic1", "i4d1");
		// Subscribing again under the same name hands back m1 and m2; m0, already received, must
		// not come again.
		assertEquals(new HashSet<String>(Arrays.asList("m1", "m2")), receive(back, 2));
		assertNull(back.receive(300));

		// Unsubscribing deletes the subscription's files and drops its queue from the processor.
		session.unsubscribe("topic1", "i4d1");
		assertEquals(0, files("i4d1")[0]);
		assertNull(processor().getAllDurableQueue().get("i4d1"));
		connection.stop();
	}

	@Test(timeout = 40000)
	public void durableSubscriberWithSelectorKeepsOnlyMatchingMessages() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicPublisher publisher = session.createTopicPublisher("topic1");
		// The selector applies while away: of B and A only A is stored, so exactly one message
		// waits.
		TopicSubscriber durable = session.createDurableSubscriber("topic1", "NAME='A'", "i4d2");
		durable.stop();
		awaitGone("i4d2");
		publisher.send(TopicClientTest.message("B", "b"));
		publisher.send(TopicClientTest.message("A", "a"));
		awaitStored("i4d2", 1);
		TopicSubscriber back = session.createDurableSubscriber("topic1", "NAME='A'", "i4d2");
		assertEquals(new HashSet<String>(Arrays.asList("a")), receive(back, 1));
		assertNull(back.receive(300));
		session.unsubscribe("topic1", "i4d2");
		connection.stop();
	}

	@Test(timeout = 40000)
	public void unsubscribingAnUnknownNameKeepsTheAdminConnection() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		// An unknown name must not break the connection: it still answers existsTopic afterwards.
		connection.createSession().unsubscribe("topic1", "i17none");
		assertTrue(connection.existsTopic("topic1"));
		connection.stop();
	}
}
