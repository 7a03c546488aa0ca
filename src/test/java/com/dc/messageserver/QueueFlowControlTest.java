/*
 * Checks flow control on queues through one connection and session: refusal and recovery when a
 * queue is full, the pause between depth queries after a failure, the error code for an oversized
 * message, and what becomes of messages past their MXSD_TIMEOUT property. sendUntil retries sends
 * because the server's state may lag behind receives.
 */
package com.dc.messageserver;

import static com.dc.messageserver.QueueSendReceiveTest.body;
import static com.dc.messageserver.QueueSendReceiveTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.SessionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

/**
 * Jobs 4 and 7: a full queue (100001), a message over maxlength (100002),
 * messages past their time-out.
 */
public class QueueFlowControlTest {

	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void connect() throws Exception {
		TestServer.start();
		connection = new ConnectionImpl(new URI("tcp://127.0.0.1:19100"));
		session = connection.createSession();
	}

	@AfterClass
	public static void close() throws Exception {
		connection.stop();
	}

	/** sends until send fails or succeeds, as wanted, within 5 s */
	private static IOException sendUntil(Sender sender, String body, boolean fail) throws Exception {
		// 50 tries with 100 ms pauses; an outcome other than the wanted one is ignored and
		// retried.
		for (int i = 0; i < 50; i++) {
			try {
				sender.send(message(body));
				if (!fail) {
					return null;
				}
			} catch (IOException e) {
				if (fail) {
					return e;
				}
			}
			Thread.sleep(100);
		}
		// Reached only if none of the 50 tries gave the wanted outcome.
		throw new AssertionError("send never " + (fail ? "failed" : "succeeded"));
	}

	@Test
	public void fullQueueRefusesSendsUntilAReceiverMakesRoom() throws Exception {
		Sender sender = session.createSender("i3small");
		// The test relies on two messages fitting in i3small before sends are refused.
		sender.send(message("one"));
		sender.send(message("two"));
		IOException refused = sendUntil(sender, "more", true);
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("100001"));
		assertTrue(connection.isQueueFull("i3small"));

		Receiver receiver = session.createReceiver("i3small");
		String both = body(receiver.receive(5000)) + body(receiver.receive(5000));
		// Both messages come back, in either order.
		assertTrue(both, both.equals("onetwo") || both.equals("twoone"));
		// Room may show only after the server notices the receives, hence the retry.
		sendUntil(sender, "after", false);
		assertEquals("after", body(receiver.receive(5000)));
		receiver.stop();
		sender.stop();
	}

	@Test
	public void failingDepthQueryWaitsBeforeAskingAgain() throws Exception {
		final AtomicInteger queries = new AtomicInteger();
		// A session whose depth query always fails and counts its calls.
		Session down = new SessionImpl(connection) {
			public boolean isQueueFull(String queueName) throws IOException {
				queries.incrementAndGet();
				throw new IOException("admin connection down");
			}
		};
		Sender sender = down.createSender("i3small");
		// A 70-byte command starting with 100001, fed straight to the sender's listener as if the
		// server had refused a send.
		byte[] full = new byte[70];
		System.arraycopy("100001".getBytes(), 0, full, 0, 6);
		sender.getTransport().getTransportListener().onCommand(full);
		Thread.sleep(1500);
		sender.stop();
		// More than 3 queries in 1.5 s would mean the sender repeats a failing query without
		// waiting.
		assertTrue(queries + " queries in 1.5 s", queries.get() <= 3);
	}

	@Test
	public void messageOverMaxlengthGets100002() throws Exception {
		Sender sender = session.createSender("i3small");
		final TransportListener senderListener = sender.getTransport().getTransportListener();
		final LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<String>();
		// Records the first six bytes of each command as its code and passes the command on to the
		// original listener.
		sender.getTransport().setTransportListener(new TransportListener() {
			public void onCommand(byte[] command) {
				codes.add(new String(command, 0, 6));
				senderListener.onCommand(command);
			}
		});
		Receiver receiver = session.createReceiver("i3small");
		// A 400-character body, expected to exceed the maxlength of i3small.
		sender.send(message(new String(new byte[400]).replace('\0', 'x')));
		assertEquals("100002", codes.poll(5, TimeUnit.SECONDS));
		// After the refusal the sender still works for a short message.
		sender.send(message("short"));
		assertEquals("short", body(receiver.receive(5000)));
		receiver.stop();
		sender.stop();
	}

	@Test
	public void timedOutMessageGoesToTheTimeOutProcessor() throws Exception {
		Sender sender = session.createSender("i3timeout");
		sender.send(message("late", "MXSD_TIMEOUT", "200"));
		// No receiver yet, so the message should wait in this list until its 200 ms time-out
		// passes.
		java.util.Queue<?> waiting = ServerManager.instance().getQueue("i3timeout").getProcessor().getQueueMessageList();
		for (int i = 0; i < 50 && waiting.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(1, waiting.size());
		// Allows up to 5 s for the timed-out message to leave the list.
		for (int i = 0; i < 50 && !waiting.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue("the abandon processor did not drop the message", waiting.isEmpty());
		Receiver receiver = session.createReceiver("i3timeout");
		sender.send(message("fresh"));
		assertEquals("fresh", body(receiver.receive(5000)));
		// Only fresh arrives; late was removed, not kept for the new receiver.
		assertNull(receiver.receive(300));
		receiver.stop();
		sender.stop();
	}

	@Test
	public void timedOutMessageWithoutProcessorGoesToAnyReceiver() throws Exception {
		Receiver receiver = session.createReceiver("i3recv", "COLOR='red'");
		Sender sender = session.createSender("i3recv");
		// The blue message does not match the red selector, yet after its time-out it is expected
		// to reach this receiver.
		sender.send(message("blue", "COLOR", "blue", "MXSD_TIMEOUT", "200"));
		assertEquals("blue", body(receiver.receive(5000)));
		receiver.stop();
		sender.stop();
	}

}
