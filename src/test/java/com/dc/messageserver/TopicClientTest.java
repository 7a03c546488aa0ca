/*
 * Tests topics through the client library's own classes against the in-process server:
 * connections, sessions, subscribers, publishers, publisher pools and publisher caches. Every test
 * opens its own TopicConnection to the admin port and stops it at the end. Bodies are written and
 * read with writeUTF and readUTF. Where delivery order may vary, the test compares them as sets.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.cache.PublisherCache;
import com.dc.messageclient.impl.cache.PublisherFactory;
import com.dc.messageclient.impl.cache.impl.PublisherReplaceStrategy;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicPublisherPool;
import com.dc.messageclient.impl.topic.TopicSession;
import com.dc.messageclient.impl.topic.TopicSubscriber;
import com.dc.messageclient.interfaces.ReceiverListener;

/**
 * Topics through the client library's own API (jobs 8, 9), against the
 * in-process server.
 */
public class TopicClientTest {

	/**
	 * The test server's admin address.
	 */
	static final URI ADMIN = URI.create("tcp://127.0.0.1:19100");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * A null name leaves the NAME property unset, which gives a message that a NAME selector can
	 * never match.
	 */
	static MessageServerBytesMessage message(String name, String body) throws Exception {
		MessageServerBytesMessage m = new MessageServerBytesMessage();
		if (name != null) {
			m.setStringProperty("NAME", name);
		}
		m.writeUTF(body);
		m.onSend();
		return m;
	}

	/**
	 * Fails the test with "no message" when a receive timed out, instead of a
	 * NullPointerException.
	 */
	static String body(MessageServerBytesMessage m) throws Exception {
		assertNotNull("no message", m);
		return m.readUTF();
	}

	static Set<String> set(String... bodies) {
		return new HashSet<String>(Arrays.asList(bodies));
	}

	/** the transfer pool may deliver out of order: bodies are compared as sets */
	static Set<String> receive(TopicSubscriber subscriber, int count) throws Exception {
		// Each receive waits up to 5 seconds. The set collapses duplicate bodies, so a repeated
		// delivery shows up as a wrong set size.
		Set<String> bodies = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			bodies.add(body(subscriber.receive(5000)));
		}
		return bodies;
	}

	/**
	 * A connection built from the URI and one from the no-argument constructor must both see
	 * topic1, and the URI one must not see an unknown topic. topic1 must not report full.
	 */
	@Test(timeout = 20000)
	public void connectionAsksTheAdminPort() throws Exception {
		TopicConnection byUri = new TopicConnection(ADMIN);
		TopicConnection byConfig = new TopicConnection();
		assertTrue(byUri.existsTopic("topic1"));
		assertTrue(byConfig.existsTopic("topic1"));
		assertFalse(byUri.existsTopic("nosuchtopic"));
		assertFalse(byConfig.isTopicFull("topic1"));
		byUri.stop();
		byConfig.stop();
	}

	/**
	 * Two subscribers on topic1, one with a listener and one using receive, must each get all
	 * three messages.
	 */
	@Test(timeout = 30000)
	public void everySubscriberGetsEveryMessage() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		TopicSubscriber byListener = session.createSubscriber("topic1");
		byListener.setListener(new ReceiverListener() {
			public void onMessage(MessageServerBytesMessage message) {
				try {
					heard.add(message.readUTF());
				} catch (Exception e) {
					heard.add(e.toString());
				}
			}
		});
		TopicSubscriber byReceive = session.createSubscriber("topic1");
		TopicPublisher publisher = session.createTopicPublisher("topic1");
		for (int i = 0; i < 3; i++) {
			publisher.send(message(null, "m" + i));
		}
		Set<String> got = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			// Each poll waits up to 5 seconds. A timeout adds null to the set, which makes the
			// comparison fail.
			got.add(heard.poll(5, TimeUnit.SECONDS));
		}
		assertEquals(set("m0", "m1", "m2"), got);

		got.clear();
		got.add(body(byReceive.receive()));
		got.add(body(byReceive.receive(5000)));
		MessageServerBytesMessage third = null;
		// Polls receiveNoWait every 10 ms for up to 5 seconds for the third message.
		for (long end = System.currentTimeMillis() + 5000; third == null && System.currentTimeMillis() < end;) {
			third = byReceive.receiveNoWait();
			Thread.sleep(10);
		}
		got.add(body(third));
		assertEquals(set("m0", "m1", "m2"), got);
		// No fourth message may be waiting.
		assertNull(byReceive.receiveNoWait());
		connection.stop();
	}

	/**
	 * A NAME='A' subscriber must skip the B message and the one with no NAME, and take only a1.
	 * After modifySelector to NAME='B', it must skip a2 and take b2.
	 */
	@Test(timeout = 30000)
	public void selectorFiltersAndCanBeChanged() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicSubscriber selective = session.createSubscriber("topic1", "NAME='A'");
		TopicPublisher publisher = session.createTopicPublisher("topic1");
		publisher.send(message("B", "b1"));
		publisher.send(message(null, "none"));
		publisher.send(message("A", "a1"));
		assertEquals("a1", body(selective.receive(5000)));
		assertTrue(selective.modifySelector("NAME='B'"));
		publisher.send(message("A", "a2"));
		publisher.send(message("B", "b2"));
		assertEquals("b2", body(selective.receive(5000)));
		// Nothing further within 300 ms, so neither the earlier B messages nor a2 were held back
		// and delivered late.
		assertNull(selective.receive(300));
		connection.stop();
	}

	/**
	 * The topic counterpart of the queue test: a message kept before the listener is set comes
	 * before one published from inside the first callback.
	 */
	@Test(timeout = 30000)
	public void messageArrivingWhileTheListenerIsSetComesAfterTheKeptOnes() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicSubscriber subscriber = session.createSubscriber("topic1");
		final TopicPublisher publisher = session.createTopicPublisher("topic1");
		publisher.send(message(null, "kept"));
		Thread.sleep(500);
		final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		subscriber.setListener(new ReceiverListener() {
			public void onMessage(MessageServerBytesMessage message) {
				try {
					String body = message.readUTF();
					if (body.equals("kept")) {
						publisher.send(message(null, "new"));
						Thread.sleep(500);
					}
					heard.add(body);
				} catch (Exception e) {
					heard.add(e.toString());
				}
			}
		});
		assertEquals("kept", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("new", heard.poll(5, TimeUnit.SECONDS));
		connection.stop();
	}

	/**
	 * The short timeout makes the failing calls quick. Once the connection is stopped, a new
	 * subscriber must throw IOException. A two-publisher pool and a factory publisher on port
	 * 19115 must each throw some exception.
	 */
	@Test(timeout = 30000)
	public void failuresToSubscribeOrToFillAPoolReachTheCaller() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		connection.setTimeOut(500);
		TopicSession session = connection.createSession();
		session.createSubscriber("topic1");
		connection.stop();
		try {
			session.createSubscriber("topic1");
			fail("subscriber handed out unregistered");
		} catch (IOException expected) {
		}
		try {
			new TopicPublisherPool("i4small", session, 2);
			fail("pool made without publishers");
		} catch (Exception expected) {
		}
		try {
			new PublisherFactory().newPublisher(URI.create("tcp://127.0.0.1:19115"), "topic1");
			fail("no publisher and no failure");
		} catch (Exception expected) {
		}
	}

	/**
	 * A pool of two gives out two distinct publishers and hands a released one out again. A
	 * capacity-1 cache returns the put publisher for the same topic. All four bodies must reach
	 * the one subscriber.
	 */
	@Test(timeout = 30000)
	public void pooledAndCachedPublishersPublish() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicSubscriber subscriber = session.createSubscriber("topic1");

		TopicPublisherPool pool = new TopicPublisherPool("topic1", session, 2);
		TopicPublisher first = pool.getTopicPublisher();
		TopicPublisher second = pool.getTopicPublisher();
		assertNotSame(first, second);
		first.send(message(null, "pool1"));
		second.send(message(null, "pool2"));
		pool.releaseSender(first);
		assertSame(first, pool.getTopicPublisher());

		PublisherCache cache = new PublisherCache(new PublisherFactory(), 1, new PublisherReplaceStrategy());
		TopicPublisher made = cache.getPublisher(ADMIN, "topic1");
		made.send(message(null, "cache1"));
		cache.putCache(made);
		assertSame(made, cache.getPublisher(ADMIN, "topic1"));
		made.send(message(null, "cache2"));
		assertEquals(set("pool1", "pool2", "cache1", "cache2"), receive(subscriber, 4));
		connection.stop();
	}

	@Test(timeout = 30000)
	public void fullCacheReplacesItsOldPublisher() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSubscriber subscriber = connection.createSession().createSubscriber("topic1");
		PublisherCache cache = new PublisherCache(new PublisherFactory(), 1, new PublisherReplaceStrategy());
		TopicPublisher old = cache.getPublisher(ADMIN, "topic1");
		TopicPublisher kept = cache.getPublisher(ADMIN, "topic1");
		cache.putCache(old);
		cache.putCache(kept);
		assertEquals(1, cache.getCurCacheSize());
		assertTrue(old.getTransport().isClosed());
		assertSame(kept, cache.getPublisher(ADMIN, "topic1"));

		// full again, shared with another topic, while topic1's list is emptied by getPublisher
		TopicPublisher other = cache.getPublisher(ADMIN, "i4small");
		cache.putCache(other);
		cache.putCache(kept);
		assertEquals(1, cache.getCurCacheSize());
		assertTrue(other.getTransport().isClosed());
		assertSame(kept, cache.getPublisher(ADMIN, "topic1"));
		// The publisher that survived both evictions must still publish.
		kept.send(message(null, "kept"));
		assertEquals(set("kept"), receive(subscriber, 1));
		connection.stop();
	}
}
