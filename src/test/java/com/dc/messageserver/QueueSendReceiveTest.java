/*
 * Tests for queue clients against the server that TestServer starts in this JVM. One connection
 * and session are opened before the tests and stopped after them, and every test shares them. Each
 * test makes its own receivers and senders on a named queue and stops them when it finishes. The
 * helpers build byte messages with string properties and read their bodies back, and
 * SenderPoolCacheTest reuses them. Where the queue may deliver out of order, the test collects
 * bodies in a sorted set and compares it with the expected text.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.impl.command.DCMessageImpl;

/**
 * Jobs 4-6: sending with properties, the ways of receiving, round robin,
 * selectors and default_selector.
 */
public class QueueSendReceiveTest {

	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void connect() throws Exception {
		// The server has to be running before the connection below reaches its admin port.
		TestServer.start();
		connection = new ConnectionImpl(new URI("tcp://127.0.0.1:19100"));
		session = connection.createSession();
	}

	@AfterClass
	public static void close() throws Exception {
		// Only the shared connection is stopped here; the server stays up in this JVM.
		connection.stop();
	}

	/**
	 * properties holds alternating name and value pairs, so message("m1", "NO", "1") sets NO to 1.
	 * The count must be even, because an odd count makes properties[i + 1] run past the end.
	 * onSend runs last, after the properties and body are set.
	 */
	static MessageServerBytesMessage message(String body, String... properties) throws Exception {
		MessageServerBytesMessage message = new MessageServerBytesMessage();
		for (int i = 0; i < properties.length; i += 2) {
			message.setStringProperty(properties[i], properties[i + 1]);
		}
		message.writeBytes(body.getBytes());
		message.onSend();
		return message;
	}

	/**
	 * Decodes with the platform default charset, matching getBytes() in message, and expects
	 * getAppBody to return a byte array.
	 */
	static String body(MessageServerBytesMessage message) {
		return new String((byte[]) message.getAppBody());
	}

	/**
	 * Four messages are taken four ways, one each: blocking receive, timed receive, polling with
	 * receiveNoWait, and a listener set while one message is still waiting. m5 then checks that
	 * the listener also gets messages sent after it was set.
	 */
	@Test
	public void receiveInEveryWay() throws Exception {
		Receiver receiver = session.createReceiver("i3recv");
		Sender sender = session.createSender("i3recv");
		for (int i = 1; i <= 4; i++) {
			sender.send(message("m" + i, "NO", String.valueOf(i)));
		}
		// the transfer threads of the queue do not keep the order
		Set<String> got = new TreeSet<String>();
		MessageServerBytesMessage first = receiver.receive();
		// The NO property was set to the number in the body, so this checks that properties arrive
		// with their own message.
		assertEquals("m" + first.getStringProperty("NO"), body(first));
		got.add(body(first));
		got.add(body(receiver.receive(5000)));
		MessageServerBytesMessage third = null;
		// Polls at most 50 times, 100 ms apart, which gives the third message about 5 seconds to
		// turn up.
		for (int i = 0; i < 50 && third == null; i++) {
			third = receiver.receiveNoWait();
			if (third == null) {
				Thread.sleep(100);
			}
		}
		got.add(body(third));
		final LinkedBlockingQueue<MessageServerBytesMessage> heard = new LinkedBlockingQueue<MessageServerBytesMessage>();
		receiver.setListener(new ReceiverListener() {
			public void onMessage(MessageServerBytesMessage message) {
				heard.add(message);
			}
		});
		got.add(body(heard.poll(5, TimeUnit.SECONDS)));
		// TreeSet sorts its entries, so the string form is the same whatever order m1 to m4 came
		// in.
		assertEquals("[m1, m2, m3, m4]", got.toString());
		sender.send(message("m5"));
		assertEquals("m5", body(heard.poll(5, TimeUnit.SECONDS)));
		receiver.stop();
		sender.stop();
	}

	/**
	 * A message already waiting when the listener is set must reach it before one sent from inside
	 * that listener's first callback.
	 */
	@Test
	public void messageArrivingWhileTheListenerIsSetComesAfterTheKeptOnes() throws Exception {
		Receiver receiver = session.createReceiver("i3recv");
		final Sender sender = session.createSender("i3recv");
		sender.send(message("kept"));
		// Gives "kept" time to reach the receiver before any listener exists, so it is held for
		// receive.
		Thread.sleep(500);
		final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		receiver.setListener(new ReceiverListener() {
			public void onMessage(MessageServerBytesMessage message) {
				try {
					if (body(message).equals("kept")) {
						// Sending and then sleeping inside the callback lets "new" arrive while
						// the first callback is still running. The test expects it to wait until
						// that callback returns.
						sender.send(message("new"));
						Thread.sleep(500);
					}
				} catch (Exception e) {
				}
				// Runs even if the send or sleep throws, because the catch is empty, so a failure
				// shows as a wrong second body or a poll timeout.
				heard.add(body(message));
			}
		});
		assertEquals("kept", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("new", heard.poll(5, TimeUnit.SECONDS));
		receiver.stop();
		sender.stop();
	}

	/**
	 * The short 500 ms timeout keeps the failing registration quick. The sender is made while the
	 * connection is up, and the connection is then stopped. createReceiver must then throw
	 * IOException rather than return a receiver the server never registered.
	 */
	@Test
	public void receiverThatCannotRegisterIsNotHandedOut() throws Exception {
		Connection down = new ConnectionImpl(new URI("tcp://127.0.0.1:19100"));
		down.setTimeOut(500);
		Session downSession = down.createSession();
		downSession.createSender("i3recv");
		down.stop();
		try {
			downSession.createReceiver("i3recv");
			fail("receiver handed out unregistered");
		} catch (IOException expected) {
		}
	}

	/**
	 * On a queue with nothing waiting, a timed receive returns null after 300 ms and receiveNoWait
	 * returns null at once.
	 */
	@Test
	public void receiveWithTimeoutGivesNullWhenNothingComes() throws Exception {
		Receiver receiver = session.createReceiver("i3recv");
		assertNull(receiver.receive(300));
		assertNull(receiver.receiveNoWait());
		receiver.stop();
	}

	/**
	 * Four messages on one queue with two receivers: each receiver must get exactly two, and a
	 * third 300 ms receive must come back empty.
	 */
	@Test
	public void twoReceiversShareRoundRobin() throws Exception {
		Receiver a = session.createReceiver("i3rr");
		Receiver b = session.createReceiver("i3rr");
		Sender sender = session.createSender("i3rr");
		for (int i = 0; i < 4; i++) {
			sender.send(message("rr" + i));
		}
		for (Receiver receiver : new Receiver[] { a, b }) {
			assertNotNull(receiver.receive(5000));
			assertNotNull(receiver.receive(5000));
			assertNull(receiver.receive(300));
		}
		a.stop();
		b.stop();
		sender.stop();
	}

	/**
	 * Two receivers on one queue with different COLOR selectors each get only their colour. The
	 * test then changes red's selector with modifySelector and then with modifySelectorAndReset.
	 */
	@Test
	public void selectorFiltersAndModifySelectorChangesIt() throws Exception {
		Receiver red = session.createReceiver("i3select", "COLOR='red'");
		Receiver blue = session.createReceiver("i3select", "COLOR='blue'");
		Sender sender = session.createSender("i3select");
		sender.send(message("r1", "COLOR", "red"));
		sender.send(message("b1", "COLOR", "blue"));
		assertEquals("r1", body(red.receive(5000)));
		assertEquals("b1", body(blue.receive(5000)));
		// The blue message must not have gone to the red receiver.
		assertNull(red.receive(300));
		// d1 has no COLOR property, only default_selector naming the blue selector, and it is
		// expected at the blue receiver.
		sender.send(message("d1", "default_selector", "COLOR='blue'"));
		assertEquals("d1", body(blue.receive(5000)));

		assertTrue(red.modifySelector("COLOR='green'"));
		sender.send(message("g1", "COLOR", "green"));
		assertEquals("g1", body(red.receive(5000)));

		// The first selector matches one message, o1; after that red takes the second selector, so
		// o2 with COLOR='once' must not reach it.
		assertTrue(red.modifySelectorAndReset("COLOR='once'", "COLOR='never'"));
		sender.send(message("o1", "COLOR", "once"));
		assertEquals("o1", body(red.receive(5000)));
		sender.send(message("o2", "COLOR", "once"));
		assertNull(red.receive(500));
		red.stop();
		blue.stop();
		sender.stop();
	}

	/**
	 * Writes one serialized message straight to port 19104 with a length prefix 10 bytes larger
	 * than what follows, then closes. The receiver must get nothing within 1 second.
	 */
	@Test
	public void messageCutOffMidwayIsNotDelivered() throws Exception {
		Receiver receiver = session.createReceiver("i14cut");
		byte[] bytes = message("cut").getBytes();
		Socket socket = new Socket("127.0.0.1", 19104);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// the sender goes away 10 bytes before the end of its message
		out.writeInt(bytes.length + 10);
		out.write(bytes);
		socket.close();
		assertNull(receiver.receive(1000));
		receiver.stop();
	}

	/**
	 * A message built with a null first argument must make send throw IOException instead of
	 * returning normally.
	 */
	@Test
	public void messageThatCannotBeBuiltIsNotReportedSent() throws Exception {
		Sender sender = session.createSender("i14cut");
		try {
			sender.send(new DCMessageImpl(null, "body".getBytes()));
			fail("a message without application header was reported sent");
		} catch (IOException expected) {
		}
		sender.stop();
	}

}
