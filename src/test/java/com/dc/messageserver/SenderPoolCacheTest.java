/*
 * Tests senders from SenderPool and SenderCache against the in-process server, using
 * QueueSendReceiveTest's message and body helpers. A connection and session opened once serve the
 * pool and the receivers. The cache is given the admin URI and makes its own senders. The last
 * test follows a cache of capacity 1 through several puts to show which queue's sender is evicted.
 */
package com.dc.messageserver;

import static com.dc.messageserver.QueueSendReceiveTest.body;
import static com.dc.messageserver.QueueSendReceiveTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.SenderPool;
import com.dc.messageclient.impl.cache.SenderCache;
import com.dc.messageclient.impl.cache.SenderFactory;
import com.dc.messageclient.impl.cache.impl.SenderReplaceStrategy;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * Job 8: senders handed out by SenderPool and SenderCache send.
 */
public class SenderPoolCacheTest {

	/**
	 * The admin address of the test server, given to both the connection and the cache.
	 */
	private static final URI ADMIN = URI.create("tcp://127.0.0.1:19100");

	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void connect() throws Exception {
		TestServer.start();
		connection = new ConnectionImpl(ADMIN);
		session = connection.createSession();
	}

	@AfterClass
	public static void close() throws Exception {
		connection.stop();
	}

	@Test
	public void pooledSendersSend() throws Exception {
		Receiver receiver = session.createReceiver("i3recv");
		// A pool of two senders for i3recv, so two getSender calls before any release return
		// different senders.
		SenderPool pool = new SenderPool("i3recv", session, 2);
		Sender first = pool.getSender();
		Sender second = pool.getSender();
		assertNotSame(first, second);
		first.send(message("p1"));
		second.send(message("p2"));
		pool.releaseSender(first);
		// A released sender is the one handed out on the next getSender.
		assertSame(first, pool.getSender());
		String both = body(receiver.receive(5000)) + body(receiver.receive(5000));
		// The two senders may deliver in either order, so both concatenations are accepted.
		assertTrue(both, both.equals("p1p2") || both.equals("p2p1"));
		receiver.stop();
	}

	@Test
	public void failuresToMakeSendersReachTheCaller() throws Exception {
		Connection down = new ConnectionImpl(ADMIN);
		down.setTimeOut(500);
		Session downSession = down.createSession();
		down.stop();
		try {
			new SenderPool("i3recv", downSession, 2);
			fail("pool made without senders");
		} catch (Exception expected) {
		}
		try {
			new SenderCache(new SenderFactory(), 1, new SenderReplaceStrategy()).getSender(URI.create("tcp://127.0.0.1:19115"), "i3recv");
			fail("no sender and no failure");
		} catch (Exception expected) {
		}
	}

	@Test
	public void cachedSendersSendAndTheOldestIsReplaced() throws Exception {
		Receiver receiver = session.createReceiver("i3rr");
		// Capacity 1: the cache holds at most one sender across all queues.
		SenderCache cache = new SenderCache(new SenderFactory(), 1, new SenderReplaceStrategy());
		Sender sender = cache.getSender(ADMIN, "i3rr");
		sender.send(message("c1"));
		assertEquals("c1", body(receiver.receive(5000)));
		cache.putCache(sender);
		// A sender put back for i3rr is the one returned for i3rr next.
		assertSame(sender, cache.getSender(ADMIN, "i3rr"));
		cache.putCache(sender);
		// full: each put replaces the oldest cached sender
		cache.putCache(cache.getSender(ADMIN, "i3select"));
		cache.putCache(cache.getSender(ADMIN, "i3recv"));
		assertEquals(0, cache.getSenderCountByQueue(ADMIN, "i3rr"));
		assertEquals(1, cache.getSenderCountByQueue(ADMIN, "i3recv"));
		// With nothing cached for i3rr, a new sender is made, and the test checks that it still
		// sends.
		Sender again = cache.getSender(ADMIN, "i3rr");
		assertNotSame(sender, again);
		again.send(message("c2"));
		assertEquals("c2", body(receiver.receive(5000)));
		receiver.stop();
	}

}
