/*
 * Exercises the JMS queue API over one shared QueueConnection and AUTO_ACKNOWLEDGE session to the
 * admin port: synchronous and listener delivery, headers and typed bodies, factory connections
 * closing independently, storing of persistent messages only, and lookup through a read-only JNDI
 * context. Messages carry a tag in the NAME string property, which the helpers set and check. The
 * persistence test reads the server's queue processor and store directly through ServerManager.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.config.ClientConfig;
import com.dc.messageclient.impl.config.TestCaseBean;
import com.dc.messageclient.impl.jms.MessageServerConnectionFactory;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.persistent.impls.PersistentMessageProcessorImpl;
import com.dc.messageserver.persistent.interfaces.States;

/**
 * Jobs 11, 13 and 14: the JMS queue API and its JNDI context, set up from
 * the testcase settings of client.xml.
 */
public class JmsQueueTest {

	private static QueueConnection connection;
	private static QueueSession session;

	@BeforeClass
	public static void connect() throws Exception {
		TestServer.start();
		// The factory wraps one client connection to the admin port; start() is needed before
		// receivers get messages.
		QueueConnectionFactory factory = new MessageServerConnectionFactory(new ConnectionImpl(new URI("tcp://127.0.0.1:19100")));
		connection = factory.createQueueConnection();
		connection.start();
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
	}

	/**
	 * Tags the message with NAME and writes the body; it uses the shared session, so it only works
	 * after connect.
	 */
	private static BytesMessage bytesMessage(String property, byte[] body) throws Exception {
		BytesMessage message = session.createBytesMessage();
		message.setStringProperty("NAME", property);
		message.writeBytes(body);
		return message;
	}

	/**
	 * Checks the tag, then that the whole body is present and read in one call; bodies are
	 * compared as strings in the platform charset.
	 */
	private static void assertBytesMessage(Message message, String property, byte[] body) throws Exception {
		BytesMessage received = (BytesMessage) message;
		assertEquals(property, received.getStringProperty("NAME"));
		assertEquals(body.length, received.getBodyLength());
		byte[] read = new byte[body.length];
		assertEquals(body.length, received.readBytes(read));
		assertEquals(new String(body), new String(read));
	}

	@Test
	public void sendAndReceiveABytesMessage() throws Exception {
		Queue queue = session.createQueue("i3recv");
		QueueReceiver receiver = session.createReceiver(queue);
		QueueSender sender = session.createSender(queue);
		sender.send(bytesMessage("first", new byte[] { 1, 2, 3 }));
		assertBytesMessage(receiver.receive(5000), "first", new byte[] { 1, 2, 3 });

		// The listener hands each delivery to this queue so the test thread can wait on it with a
		// 5 s bound.
		final LinkedBlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
		receiver.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				heard.add(message);
			}
		});
		// Sent after the listener is set, so it must arrive through onMessage rather than receive.
		sender.send(bytesMessage("second", "abc".getBytes()));
		assertBytesMessage(heard.poll(5, TimeUnit.SECONDS), "second", "abc".getBytes());
		receiver.close();
		sender.close();
	}

	@Test
	public void clearedListenerLeavesTheMessageToReceive() throws Exception {
		Queue queue = session.createQueue("i19jms");
		QueueReceiver receiver = session.createReceiver(queue);
		receiver.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
			}
		});
		// Clearing the listener must put the receiver back in synchronous mode, so the next
		// message waits for receive instead of going to the empty listener.
		receiver.setMessageListener(null);
		session.createSender(queue).send(bytesMessage("waits", new byte[] { 1 }));
		assertBytesMessage(receiver.receive(5000), "waits", new byte[] { 1 });
		receiver.close();
	}

	@Test
	public void jmsHeadersReachTheReceiverAndOutliveClearProperties() throws Exception {
		Queue queue = session.createQueue("i19jms");
		QueueReceiver receiver = session.createReceiver(queue);
		BytesMessage message = bytesMessage("cleared", new byte[] { 1 });
		message.setJMSCorrelationID("i19-corr");
		message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		message.setJMSType("i19-type");
		message.setJMSPriority(7);
		message.setJMSExpiration(1234L);
		message.setJMSReplyTo(queue);
		// clearProperties drops NAME but not the JMS headers set above, including the delivery
		// mode checked next.
		message.clearProperties();
		assertEquals(DeliveryMode.NON_PERSISTENT, message.getJMSDeliveryMode());
		session.createSender(queue).send(message);

		Message received = receiver.receive(5000);
		// The cleared property stays absent after transport, while correlation ID, type, priority,
		// expiration and reply-to queue arrive as set.
		assertNull(received.getStringProperty("NAME"));
		assertEquals("i19-corr", received.getJMSCorrelationID());
		assertEquals("i19-type", received.getJMSType());
		assertEquals(7, received.getJMSPriority());
		assertEquals(1234L, received.getJMSExpiration());
		assertEquals("i19jms", ((Queue) received.getJMSReplyTo()).getQueueName());
		receiver.close();
	}

	@Test
	public void closingOneConnectionOfAFactoryLeavesTheOthers() throws Exception {
		// Both connections come from a factory wrapping a single ConnectionImpl; closing the first
		// must leave the second able to open a session and exchange a message.
		QueueConnectionFactory factory = new MessageServerConnectionFactory(new ConnectionImpl(new URI("tcp://127.0.0.1:19100")));
		QueueConnection first = factory.createQueueConnection();
		QueueConnection second = factory.createQueueConnection();
		first.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		first.close();
		QueueSession other = second.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = other.createQueue("i19jms");
		QueueReceiver receiver = other.createReceiver(queue);
		other.createSender(queue).send(bytesMessage("second", new byte[] { 2 }));
		assertBytesMessage(receiver.receive(5000), "second", new byte[] { 2 });
		second.close();
	}

	@Test
	public void typedBodyAndPropertiesRoundTrip() throws Exception {
		Queue queue = session.createQueue("i3rr");
		QueueReceiver receiver = session.createReceiver(queue);
		QueueSender sender = session.createSender(queue);
		BytesMessage message = session.createBytesMessage();
		// The reads below must follow the write order int, UTF, long, since a bytes body is a
		// plain stream.
		message.setIntProperty("COUNT", 7);
		message.setBooleanProperty("FLAG", true);
		message.setJMSCorrelationID("corr-1");
		message.writeInt(42);
		message.writeUTF("text");
		message.writeLong(-5L);
		sender.send(message);

		BytesMessage received = (BytesMessage) receiver.receive(5000);
		assertEquals(7, received.getIntProperty("COUNT"));
		assertTrue(received.getBooleanProperty("FLAG"));
		assertEquals("corr-1", received.getJMSCorrelationID());
		// No delivery mode was set, so the default PERSISTENT is expected, and the send must have
		// stamped a positive timestamp.
		assertEquals(DeliveryMode.PERSISTENT, received.getJMSDeliveryMode());
		assertTrue(received.getJMSTimestamp() > 0);
		assertEquals(42, received.readInt());
		assertEquals("text", received.readUTF());
		assertEquals(-5L, received.readLong());
		// The body holds exactly the three values, so one more read must hit the end.
		try {
			received.readByte();
			fail("read past the end of the body");
		} catch (javax.jms.MessageEOFException e) {
		}
		receiver.close();
		sender.close();
	}

	@Test
	public void nonPersistentMessageIsNotStoredByAPersistentQueue() throws Exception {
		Queue queue = session.createQueue("pqueue");
		QueueSender sender = session.createSender(queue);
		// Modes switch between sends on the same sender: light goes non-persistent, kept
		// persistent.
		sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		sender.send(bytesMessage("light", new byte[] { 1 }));
		sender.setDeliveryMode(DeliveryMode.PERSISTENT);
		sender.send(bytesMessage("kept", new byte[] { 2 }));

		// pqueue has no receiver yet: the messages wait in it (with any recovered by other tests)
		PersistentMessageProcessorImpl processor = (PersistentMessageProcessorImpl) ServerManager.instance().getQueue("pqueue").getProcessor();
		// Polls the waiting list up to 50 times every 20 ms, keyed by NAME, keeping only light and
		// kept until both are seen.
		Map<String, MessageWithSenderInfo> mine = new HashMap<String, MessageWithSenderInfo>();
		for (int i = 0; i < 50 && mine.size() < 2; i++) {
			Thread.sleep(20);
			for (MessageWithSenderInfo info : processor.getQueueMessageList()) {
				mine.put(info.getProperty("NAME"), info);
			}
			mine.keySet().retainAll(Arrays.asList("light", "kept"));
		}
		// Only the persistent message was given a store ID.
		assertNull(mine.get("light").getPersistentID());
		byte[] keptID = mine.get("kept").getPersistentID();
		assertNotNull(keptID);

		QueueReceiver receiver = session.createReceiver(queue);
		// Receives up to 50 times at 100 ms each until the store reports the kept message in
		// OVER_STATE; other messages waiting in pqueue are taken along the way.
		for (int i = 0; i < 50 && processor.getStore().queryMessageState(keptID) != States.OVER_STATE; i++) {
			receiver.receive(100);
		}
		assertEquals(States.OVER_STATE.byteValue(), processor.getStore().queryMessageState(keptID));
		receiver.close();
		sender.close();
	}

	@Test
	public void jndiGivesTheFactoryAndTheQueue() throws Exception {
		// the testcase settings of client.xml
		TestCaseBean settings = ClientConfig.getInstance().getTestCase();
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The context is built from just these two entries; the names looked up next come from the
		// same settings.
		env.put(Context.INITIAL_CONTEXT_FACTORY, settings.getJndiContextFactory());
		env.put(Context.PROVIDER_URL, settings.getProviderURL());
		Context context = new InitialContext(env);
		QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup(settings.getQueueConnectionFactory());
		Queue queue = (Queue) context.lookup(settings.getQueueName());
		assertEquals("queue1", queue.getQueueName());
		try {
			// The context is read-only, so any bind must be refused with
			// OperationNotSupportedException.
			context.bind("other", queue);
			fail("bound in a read-only context");
		} catch (OperationNotSupportedException e) {
		}

		// The looked-up factory and queue must work end to end on their own connection, closed
		// before the context.
		QueueConnection jndiConnection = factory.createQueueConnection();
		QueueSession jndiSession = jndiConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver receiver = jndiSession.createReceiver(queue);
		jndiSession.createSender(queue).send(bytesMessage("jndi", "x".getBytes()));
		assertBytesMessage(receiver.receive(5000), "jndi", "x".getBytes());
		jndiConnection.close();
		context.close();

		// Same settings but a provider URL where the test expects no server, so creating the
		// context must fail with NamingException.
		env.put(Context.PROVIDER_URL, "tcp://127.0.0.1:19139");
		try {
			new InitialContext(env);
			fail("a context without a server");
		} catch (NamingException e) {
		}
	}

}
