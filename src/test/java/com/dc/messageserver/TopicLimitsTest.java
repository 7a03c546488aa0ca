/*
 * Tests the small limits of topic i4small: refusal while full, the wait after a failed depth
 * query, and the answer to an oversized message. Each test opens its own connection to the
 * in-process server and stops it at the end. Message bodies are zero bytes of a chosen size.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSession;
import com.dc.messageclient.impl.topic.TopicSubscriber;
import com.dc.messageclient.interfaces.ReceiverListener;

/**
 * The topic i4small of the test configuration (maxdepth 1, maxlength 300000,
 * one transfer thread with a task queue of one) answers 100001 when full and
 * 100002 to a message over maxlength.
 */
public class TopicLimitsTest {

	static final URI ADMIN = URI.create("tcp://127.0.0.1:19100");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The body is size zero bytes, so only its length matters to the limits tested.
	 */
	static MessageServerBytesMessage message(int size) throws Exception {
		MessageServerBytesMessage m = new MessageServerBytesMessage();
		m.writeBytes(new byte[size]);
		m.onSend();
		return m;
	}

	/**
	 * A listener that blocks on the latch stalls its subscriber, so publishing 250000-byte
	 * messages fills the topic. The refusal must start with 100001, and isTopicFull must agree.
	 * After the latch is released, a 10-byte send must get through within 20 seconds, retried
	 * every 100 ms.
	 */
	@Test(timeout = 60000)
	public void fullTopicRefusesThePublisherUntilThereIsRoom() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		final CountDownLatch release = new CountDownLatch(1);
		TopicSubscriber stuck = session.createSubscriber("i4small");
		// a listener that does not return stops the reading of its channel
		stuck.setListener(new ReceiverListener() {
			public void onMessage(MessageServerBytesMessage message) {
				try {
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		TopicPublisher publisher = session.createTopicPublisher("i4small");
		String refusal = null;
		// Keeps publishing for up to 30 seconds until a send throws, and keeps that exception's
		// message.
		for (long end = System.currentTimeMillis() + 30000; refusal == null && System.currentTimeMillis() < end;) {
			try {
				publisher.send(message(250000));
			} catch (IOException e) {
				refusal = e.getMessage();
			}
		}
		assertNotNull("never refused", refusal);
		assertTrue(refusal, refusal.startsWith("100001"));
		assertTrue(connection.isTopicFull("i4small"));

		release.countDown();
		boolean sent = false;
		for (long end = System.currentTimeMillis() + 20000; !sent && System.currentTimeMillis() < end;) {
			try {
				publisher.send(message(10));
				sent = true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue("still refused after the topic drained", sent);
		connection.stop();
	}

	/**
	 * Overrides isTopicFull to always throw and count calls. It then feeds the publisher a 70-byte
	 * command starting with 100001, the code for a full topic, followed by zeros. In 1.5 seconds
	 * at most 3 depth queries are allowed, so a failed query must be followed by a wait.
	 */
	@Test(timeout = 30000)
	public void failingDepthQueryWaitsBeforeAskingAgain() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		final AtomicInteger queries = new AtomicInteger();
		TopicSession down = new TopicSession(connection) {
			public boolean isTopicFull(String topicName) throws IOException {
				queries.incrementAndGet();
				throw new IOException("admin connection down");
			}
		};
		TopicPublisher publisher = down.createTopicPublisher("i4small");
		byte[] full = new byte[70];
		System.arraycopy("100001".getBytes(), 0, full, 0, 6);
		publisher.onCommand(full);
		Thread.sleep(1500);
		publisher.stop();
		connection.stop();
		assertTrue(queries + " queries in 1.5 s", queries.get() <= 3);
	}

	@Test(timeout = 30000)
	public void messageOverMaxlengthIsAnswered100002() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSession session = connection.createSession();
		TopicSubscriber subscriber = session.createSubscriber("i4small");
		final LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<String>();
		// Records the first 6 characters of each command the publisher receives before normal
		// handling. The explicit port 19140 is where this publisher sends.
		TopicPublisher publisher = new TopicPublisher(URI.create("tcp://127.0.0.1:19140"), "i4small", session) {
			public void onCommand(byte[] command) {
				codes.add(new String(command, 0, 6));
				super.onCommand(command);
			}
		};
		// 300001 bytes is one over the 300000 maxlength, so the answer must be 100002.
		publisher.send(message(300001));
		assertEquals("100002", codes.poll(5, TimeUnit.SECONDS));
		publisher.send(message(10));
		// Only the 10-byte message may arrive, with a body length of 10 and nothing after it
		// within 300 ms, so the oversized one was not delivered.
		MessageServerBytesMessage got = subscriber.receive(5000);
		assertNotNull(got);
		assertEquals(10, got.getBodyLength());
		assertNull(subscriber.receive(300));
		publisher.stop();
		connection.stop();
	}
}
