/*
 * Exercises the server's management beans over a remote JMX connection and through RMIClient. Each
 * operation is checked three ways: by its returned value, by its effect on the live server
 * (messages, sockets, registered MBeans), and by messageserver.xml, re-read and schema-validated
 * after each change. start snapshots the config, starts TestServer, opens the connection with the
 * admin account and fetches the cached RMIClient; restoreConfig writes the snapshot back. Queue
 * and topic deletes are refused while a client is connected, so tests stop their connections and
 * retry deletes until they succeed.
 */
package com.dc.messageserver.jmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicSubscriber;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.TestServer;
import com.dc.messageserver.console.RMIClient;
import com.dc.messageserver.core.impl.config.FilePersistenceBean;
import com.dc.messageserver.util.SchemaValidation;

/**
 * Every operation JMXAgent registers, called from a JMX client on the
 * jmxcontext port of the in-process server.
 */
public class JmxOperationsTest {

	/**
	 * The in-process server's admin port, used by every client connection here.
	 */
	private static final URI ADMIN = URI.create("tcp://127.0.0.1:19100");
	private static File file;
	private static byte[] original;
	private static MBeanServerConnection jmx;
	private static RMIClient client;

	@BeforeClass
	public static void start() throws Exception {
		file = new File(Thread.currentThread().getContextClassLoader().getResource("messageserver.xml").toURI());
		original = Files.readAllBytes(file.toPath());
		TestServer.start();
		// Every invoke and isRegistered call goes through this one connection.
		jmx = connect().getMBeanServerConnection();
		client = RMIClient.getInstance(TestServer.HOST, TestServer.JMX_PORT);
	}

	/** JMXAgent binds its connector in a thread of its own: wait for it */
	public static JMXConnector connect() throws Exception {
		// Allows up to 51 attempts 100 ms apart, about five seconds, before rethrowing the last
		// IOException. Any other exception, such as a refused login, escapes at once.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:19199/jmxrmi");
		for (int i = 0;; i++) {
			try {
				return JMXConnectorFactory.connect(url, account("admin", "admin"));
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static Map<String, ?> account(String... userAndPassword) {
		// The credentials are a String array of user and password, passed under the standard
		// JMXConnector.CREDENTIALS key.
		return Collections.singletonMap(JMXConnector.CREDENTIALS, userAndPassword);
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		Files.write(file.toPath(), original);
	}

	private static Object invoke(String bean, String operation, Object[] params, String[] signature) throws Exception {
		// Bean names are keys in the com.dc.messageserver domain, such as queueManager or
		// queue_i6view. A null params and signature call a no-argument operation.
		return jmx.invoke(new ObjectName("com.dc.messageserver:name=" + bean), operation, params, signature);
	}

	private static String config() throws Exception {
		// Validating against the schema means every config read also checks that the server wrote
		// schema-valid XML; a failure throws.
		FileInputStream xsd = new FileInputStream(new File(file.getParentFile(), "messageserver.xsd"));
		SchemaValidation.validate(new FileInputStream(file), xsd);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static MessageServerBytesMessage message(String text) throws Exception {
		MessageServerBytesMessage message = new MessageServerBytesMessage();
		message.writeBytes(text.getBytes("UTF-8"));
		message.onSend();
		return message;
	}

	/**
	 * Retries the delete every 200 ms for up to ten seconds, because it returns false while the
	 * server still counts the stopped connection's clients.
	 */
	private static boolean deleteWhenFree(String manager, String operation, String name) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if ((Boolean) invoke(manager, operation, new Object[] { name }, new String[] { "java.lang.String" })) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	public void addedQueueCarriesMessagesAndIsDeletedOnlyWhenNoClientIsConnected() throws Exception {
		assertTrue(client.addQueue("i6added", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19160, "i6added", "", 0L, ""));
		assertTrue(config().contains("name=\"i6added\""));

		// Sending and receiving through the new queue over the admin port proves the queue is
		// live, not only saved.
		ConnectionImpl connection = new ConnectionImpl(ADMIN);
		Session session = connection.createSession();
		Receiver receiver = session.createReceiver("i6added");
		Sender sender = session.createSender("i6added");
		sender.send(message("through an added queue"));
		assertNotNull(receiver.receive(5000));

		// With the connection still open the delete is refused, and the queue's MBean stays
		// registered.
		assertFalse(client.deleteQueue("i6added"));
		assertTrue(jmx.isRegistered(new ObjectName("com.dc.messageserver:name=queue_i6added")));
		connection.stop();
		// After stop, the delete is retried until it is allowed; success removes both the config
		// entry and the MBean.
		assertTrue(deleteWhenFree("queueManager", "deleteQueue", "i6added"));
		assertFalse(config().contains("i6added"));
		assertFalse(jmx.isRegistered(new ObjectName("com.dc.messageserver:name=queue_i6added")));
	}

	@Test
	public void addQueueRefusesATakenNameOrPort() throws Exception {
		// A name already in the config (queue1) and a port already in use (19101, queue1's) are
		// both refused, and nothing is written.
		assertFalse(client.addQueue("queue1", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19161, "queue1", "", 0L, ""));
		assertFalse(client.addQueue("i6port", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19101, "i6port", "", 0L, ""));
		assertFalse(config().contains("i6port"));
	}

	@Test
	public void addedTopicDeliversToItsSubscribersAndIsDeleted() throws Exception {
		// The topic operation is called through raw JMX, so its signature lists the parameter
		// types in order, using the primitive names long and int.
		String[] signature = { "java.lang.String", "java.lang.String", "long", "long", "int", "int", "long",
				"java.lang.String", "java.lang.String", "int" };
		Object[] params = { "i6topic", "i6topic", 100L, 1024L, 2, 10, 0L, "tcp", "127.0.0.1", 19163 };
		assertTrue((Boolean) invoke("topicManager", "addTopic", params, signature));
		assertTrue(config().contains("name=\"i6topic\""));

		TopicConnection connection = new TopicConnection(ADMIN);
		TopicSubscriber subscriber = connection.createSession().createSubscriber("i6topic");
		connection.createSession().createTopicPublisher("i6topic").send(message("through an added topic"));
		assertNotNull(subscriber.receive(5000));

		// Refused, like a queue delete, while the subscriber's connection is open.
		assertFalse((Boolean) invoke("topicManager", "deleteTopic", new Object[] { "i6topic" },
				new String[] { "java.lang.String" }));
		connection.stop();
		assertTrue(deleteWhenFree("topicManager", "deleteTopic", "i6topic"));
		assertFalse(config().contains("i6topic"));
	}

	@Test
	public void queueAndTopicWhoseConnectorIsNamedOtherwiseCanBeAddedAgainAfterDelete() throws Exception {
		String[] signature = { "java.lang.String", "java.lang.String", "long", "long", "int", "int", "long",
				"java.lang.String", "java.lang.String", "int" };
		// The connector names differ from the queue and topic names. The second pass succeeds only
		// if the first delete left neither name nor port taken.
		Object[] params = { "i17t", "i17tc", 100L, 1024L, 2, 10, 0L, "tcp", "127.0.0.1", 19117 };
		for (int i = 0; i < 2; i++) {
			assertTrue(client.addQueue("i17q", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19116, "i17qc", "", 0L, ""));
			assertTrue(client.deleteQueue("i17q"));
			assertTrue((Boolean) invoke("topicManager", "addTopic", params, signature));
			assertTrue((Boolean) invoke("topicManager", "deleteTopic", new Object[] { "i17t" },
					new String[] { "java.lang.String" }));
		}
		assertFalse(config().contains("i17"));
	}

	@Test
	public void queueAndTopicCanBeAddedAgainOnTheirPortAtOnceAndAFailedAddLeavesNoMBean() throws Exception {
		String[] signature = { "java.lang.String", "java.lang.String", "long", "long", "int", "int", "long",
				"java.lang.String", "java.lang.String", "int" };
		// Three add and delete rounds on the same port, with no wait between them, show that
		// delete frees the port at once.
		for (int i = 0; i < 3; i++) {
			assertTrue(client.addQueue("i28q", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19118, "i28q", "", 0L, ""));
			assertTrue(client.deleteQueue("i28q"));
		}
		Object[] params = { "i28t", "i28t", 100L, 1024L, 2, 10, 0L, "tcp", "127.0.0.1", 19119 };
		for (int i = 0; i < 3; i++) {
			assertTrue((Boolean) invoke("topicManager", "addTopic", params, signature));
			assertTrue((Boolean) invoke("topicManager", "deleteTopic", new Object[] { "i28t" },
					new String[] { "java.lang.String" }));
		}

		// A plain server socket holds 19121, so both adds must fail. Afterwards neither MBean may
		// stay registered, and the config may not name anything beginning with i28.
		ServerSocket busy = new ServerSocket(19121, 50, InetAddress.getByName("127.0.0.1"));
		try {
			assertFalse(client.addQueue("i28busyq", 100L, 1024L, 2, false, "tcp", "127.0.0.1", 19121, "i28busyq", "",
					0L, ""));
			params = new Object[] { "i28busyt", "i28busyt", 100L, 1024L, 2, 10, 0L, "tcp", "127.0.0.1", 19121 };
			assertFalse((Boolean) invoke("topicManager", "addTopic", params, signature));
		} finally {
			busy.close();
		}
		assertFalse(jmx.isRegistered(new ObjectName("com.dc.messageserver:name=queue_i28busyq")));
		assertFalse(jmx.isRegistered(new ObjectName("com.dc.messageserver:name=topic_i28busyt")));
		assertFalse(config().contains("i28"));
	}

	@Test
	public void queueViewCountsListsDeletesMessagesAndWritesItsTimeOut() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(ADMIN);
		Sender sender = connection.createSession().createSender("i6view");
		for (int i = 0; i < 3; i++) {
			sender.send(message("kept " + i));
		}
		long end = System.currentTimeMillis() + 5000;
		// The count may lag behind the sends, so it is polled every 50 ms for up to five seconds.
		while (client.getMessageCount("i6view") < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(3L, client.getMessageCount("i6view"));
		assertEquals(3, ((String[]) invoke("queue_i6view", "reloadQueueMessageList", null, null)).length);
		assertTrue((Boolean) invoke("queue_i6view", "deleteMessage", new Object[] { new int[] { 0, 7 } },
				new String[] { "[I" }));
		assertEquals(2L, client.getMessageCount("i6view"));
		// Zero receivers, because this connection only sends.
		assertEquals(0L, invoke("queue_i6view", "reloadQueueReceiverCount", null, null));
		assertTrue(((Map<?, ?>) invoke("queue_i6view", "reloadReceiverCountWithSelector", null, null)).isEmpty());
		connection.stop();

		// Timeout and processor name are both written to the config, where they appear as adjacent
		// attributes, as the final check shows.
		assertTrue((Boolean) invoke("queue_i6view", "updateTimeOut", new Object[] { 5000L }, new String[] { "long" }));
		assertEquals(5000L, invoke("queue_i6view", "reloadTimeOut", null, null));
		assertTrue((Boolean) invoke("queue_i6view", "updateTProcessorName", new Object[] { "abandon" },
				new String[] { "java.lang.String" }));
		assertEquals("abandon", invoke("queue_i6view", "reloadTProcessorName", null, null));
		String config = config();
		assertTrue(config.contains("name=\"i6view\""));
		assertTrue(config.contains("timeout=\"5000\" timeoutprocessorname=\"abandon\""));
	}

	@Test
	public void timeOutThatCannotBeWrittenToTheFileIsReportedAsFailed() throws Exception {
		// Moving the config aside and putting a directory under its name makes the write fail, so
		// the update must return false. The finally step restores the file for later tests and for
		// restoreConfig.
		File moved = new File(file.getPath() + ".i17");
		assertTrue(file.renameTo(moved) && file.mkdir());
		try {
			assertFalse((Boolean) invoke("queue_i6view", "updateTimeOut", new Object[] { 0L }, new String[] { "long" }));
		} finally {
			assertTrue(file.delete() && moved.renameTo(file));
		}
	}

	@Test
	public void topicViewCountsSubscribersAndMessages() throws Exception {
		TopicConnection connection = new TopicConnection(ADMIN);
		connection.createSession().createSubscriber("topic1");
		@SuppressWarnings("unchecked")
		Map<String, Object> counts = (Map<String, Object>) invoke("topic_topic1", "reloadTopicSubscriberCount", null, null);
		// The open subscriber counts once under the key topic:SubscriberCount; with nothing
		// published, the message count is 0 and the list is empty.
		assertEquals(1, counts.get("topic:SubscriberCount"));
		assertEquals(0, invoke("topic_topic1", "reloadMessageCount", null, null));
		assertArrayEquals(new String[0], (String[]) invoke("topic_topic1", "reloadTopicMessageList", null, null));
		// TopicPort is a readable attribute, so it is read with getAttribute rather than invoke.
		assertEquals(19103, jmx.getAttribute(new ObjectName("com.dc.messageserver:name=topic_topic1"), "TopicPort"));
		connection.stop();
	}

	@Test
	public void persistenceTimeOutProcessorsAndAuthenticate() throws Exception {
		// filestore's settings as loaded from the config: 3 files and a message number of 1000.
		FilePersistenceBean filestore = (FilePersistenceBean) client.getPersistences().get("filestore");
		assertEquals(3, filestore.getFiles());
		assertEquals(1000L, filestore.getMessageNumber());
		assertTrue(((Set<?>) invoke("timeOutProcessors", "loadAllTimeOutProcessors", null, null)).contains("abandon"));

		String[] two = { "java.lang.String", "java.lang.String" };
		String[] three = { "java.lang.String", "java.lang.String", "java.lang.String" };
		assertTrue((Boolean) invoke("authenticate", "checking", new Object[] { "admin", "admin" }, two));
		assertFalse((Boolean) invoke("authenticate", "checking", new Object[] { "admin", "wrong" }, two));
		// resetPassword needs both a known user and the right old password. Only the third call
		// changes it; after that the old password fails, the new one passes and is saved in the
		// config.
		assertFalse((Boolean) invoke("authenticate", "resetPassword", new Object[] { "admin", "wrong", "i15pw" }, three));
		assertFalse((Boolean) invoke("authenticate", "resetPassword", new Object[] { "nobody", "admin", "i15pw" }, three));
		assertTrue((Boolean) invoke("authenticate", "resetPassword", new Object[] { "admin", "admin", "i6pw" }, three));
		assertTrue((Boolean) invoke("authenticate", "checking", new Object[] { "admin", "i6pw" }, two));
		assertFalse((Boolean) invoke("authenticate", "checking", new Object[] { "admin", "admin" }, two));
		assertTrue(config().contains("password=\"i6pw\""));
	}

	@Test
	public void connectorRefusesAConnectionWithoutTheJmxcontextAccount() throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:19199/jmxrmi");
		// Both missing credentials and a wrong password must be refused. The expected
		// SecurityException is swallowed, and a connection that succeeds fails the test.
		for (Map<String, ?> env : new Map[] { null, account("admin", "wrong") }) {
			try {
				JMXConnectorFactory.connect(url, env).close();
				fail("connected with " + env);
			} catch (SecurityException e) {
			}
		}
	}

	@Test(expected = IOException.class)
	public void rmiClientOfAnotherPortIsNotTheCachedOne() throws Exception {
		RMIClient.getInstance(TestServer.HOST, 19111);
	}

}
