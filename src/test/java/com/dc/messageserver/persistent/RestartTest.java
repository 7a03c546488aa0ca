/*
 * Runs the real server as a separate process through ServerProcess, kills it forcibly and restarts
 * it on the same working directory. The tests check that persisted queue messages and durable
 * subscriber buffers survive the kill. Before each kill they poll the data folder, through the
 * state files or the topic index files, until the server has written what is meant to survive.
 * Every test ends by forcibly destroying the current process, even on failure.
 */
package com.dc.messageserver.persistent;

import static com.dc.messageserver.ServerProcess.start;
import static com.dc.messageserver.ServerProcess.workDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;

import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSubscriber;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.persistent.impls.file.StatesMap;
import com.dc.messageserver.persistent.interfaces.States;

/**
 * Kills the real launcher (kill -9) and starts it again in the same working
 * directory: the project's config/ with its ports moved by 30000 (admin 39100).
 */
public class RestartTest {

	private static final String ADMIN = "tcp://127.0.0.1:39100";

	@Test(timeout = 60000)
	public void persistentQueueDeliversOnlyTheUndeliveredMessagesAfterAKill() throws Exception {
		File dir = workDir("3");
		File states = new File(dir, "data/broker1/pqueue/state");
		Process server = start(dir);
		try {
			Session session = new ConnectionImpl(new URI(ADMIN)).createSession();
			Sender sender = session.createSender("pqueue");
			Receiver receiver = session.createReceiver("pqueue");
			// These two are received, so they must not come back after the restart.
			send(sender, "a0", "a1");
			assertEquals(set("a0", "a1"), receive(receiver, 2));
			// With the receiver stopped, the next three stay on the server; awaitSaved makes sure
			// all three are stored as SAVE_STATE before the kill.
			receiver.stop();
			Thread.sleep(500);
			send(sender, "b0", "b1", "b2");
			awaitSaved(states, 3);
			kill(server);

			// After the restart only the three undelivered messages arrive. awaitSaved(states, 0)
			// then confirms that none is left in SAVE_STATE before the next kill.
			server = start(dir);
			receiver = new ConnectionImpl(new URI(ADMIN)).createSession().createReceiver("pqueue");
			assertEquals(set("b0", "b1", "b2"), receive(receiver, 3));
			awaitSaved(states, 0);
			kill(server);

			// A third start must deliver nothing; a message within 2 s would be a redelivery.
			server = start(dir);
			receiver = new ConnectionImpl(new URI(ADMIN)).createSession().createReceiver("pqueue");
			assertNull(receiver.receive(2000));
		} finally {
			server.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void durableSubscriberGetsWhatWasBufferedBeforeAndAfterAKill() throws Exception {
		// no durablequeuedepth: the recovered subscriber's queue takes the topic's default depth
		File dir = workDir("3", " durablequeuedepth=\"1000\"", "");
		File topic = new File(dir, "data/broker1/topic/topic1");
		Process server = start(dir);
		try {
			// The durable subscription is created and its connection stopped, so later
			// publications are buffered on disk for it.
			TopicConnection away = new TopicConnection(new URI(ADMIN));
			away.createSession().createDurableSubscriber("topic1", "i5durable");
			away.stop();
			Thread.sleep(500);
			publish("p0", "p1");
			// p0 and p1 must be counted in the subscriber's index file before the kill.
			awaitBuffered(topic, 2);
			kill(server);

			server = start(dir);
			// p2 is published after the restart, so the recovered subscription must keep the two
			// old messages and still buffer new ones.
			publish("p2");
			awaitBuffered(topic, 3);
			// Reconnecting under the same subscription name must deliver all three.
			TopicSubscriber back = new TopicConnection(new URI(ADMIN)).createSession().createDurableSubscriber("topic1", "i5durable");
			Set<String> names = new HashSet<String>();
			MessageServerBytesMessage message;
			while (names.size() < 3 && (message = back.receive(10000)) != null) {
				names.add(message.getStringProperty("NAME"));
			}
			assertEquals(set("p0", "p1", "p2"), names);
		} finally {
			server.destroyForcibly();
		}
	}

	private static MessageServerBytesMessage message(String name) throws JMSException {
		MessageServerBytesMessage message = new MessageServerBytesMessage();
		message.setStringProperty("NAME", name);
		// The name is carried both as the NAME property, which the receive helpers read, and as
		// the body.
		message.writeUTF(name);
		message.onSend();
		return message;
	}

	private static void send(Sender sender, String... names) throws Exception {
		for (String name : names) {
			sender.send(message(name));
		}
	}

	private static void publish(String... names) throws Exception {
		TopicPublisher publisher = new TopicConnection(new URI(ADMIN)).createSession().createTopicPublisher("topic1");
		for (String name : names) {
			publisher.send(message(name));
		}
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	private static Set<String> receive(Receiver receiver, int count) throws JMSException {
		Set<String> names = new HashSet<String>();
		MessageServerBytesMessage message;
		while (names.size() < count && (message = receiver.receive(10000)) != null) {
			names.add(message.getStringProperty("NAME"));
		}
		return names;
	}

	private static void kill(Process server) throws InterruptedException {
		// waitFor ensures the process is gone, and its ports are released, before the next start.
		server.destroyForcibly().waitFor();
	}

	/** waits until the queue's state files hold count messages in SAVE_STATE */
	private static void awaitSaved(File stateDir, int count) throws Exception {
		while (true) {
			// Counts SAVE_STATE entries over all state files. An empty or missing folder never
			// counts as done, even for count 0, so the wait lasts until the server has written a
			// state file.
			int saved = 0;
			File[] files = stateDir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				for (Object state : new StatesMap(Files.readAllBytes(files[i].toPath())).values()) {
					if (States.SAVE_STATE.equals(state)) {
						saved++;
					}
				}
			}
			if (files != null && files.length > 0 && saved == count) {
				return;
			}
			Thread.sleep(100);
		}
	}

	/** waits until a durable subscriber's index file of the topic counts count buffered messages */
	private static void awaitBuffered(File topicDir, int count) throws Exception {
		while (true) {
			File[] files = topicDir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				// Files under 12 bytes are skipped, since queueSize reads a long and then an int.
				if (files[i].getName().startsWith("index_") && files[i].length() >= 12 && queueSize(files[i]) == count) {
					return;
				}
			}
			Thread.sleep(100);
		}
	}

	private static int queueSize(File index) throws IOException {
		// The index file starts with an 8-byte long, followed by the int that is returned as the
		// buffered message count.
		DataInputStream in = new DataInputStream(new FileInputStream(index));
		try {
			in.readLong();
			return in.readInt();
		} finally {
			in.close();
		}
	}

}
