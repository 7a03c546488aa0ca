/*
 * Tests the file persistence of the in-process TestServer at two levels. It works through queues
 * that store, recover and rotate messages, and directly through StatesMap, PersistentMessageImpl
 * and the NIO writers and reader. Before the server starts, leaveAStoreAndStart writes a message
 * file, a state file and a journal for i5recover by hand, so startup recovery can be checked.
 * i5small's folder is emptied so its file counts start from zero. Several tests wait by polling
 * the data folders, relying on each scanner pass switching to a new journal file.
 */
package com.dc.messageserver.persistent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.TestServer;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.persistent.impls.file.PersistentMessageImpl;
import com.dc.messageserver.persistent.impls.file.StatesMap;
import com.dc.messageserver.persistent.impls.io.JournalNIOWriter;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.impls.io.MessageNIOWriter;
import com.dc.messageserver.persistent.impls.io.StateNIOWriter;
import com.dc.messageserver.persistent.interfaces.NIOWriter;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.persistent.interfaces.States;
import com.dc.messageserver.util.IntByteConvertor;

/**
 * The file store of the in-process TestServer: queue i5recover (persistence
 * filestore) recovers a store left in its data folder before the start;
 * queue i5small (persistence i5small: 2 files of 3 messages) rotates its files;
 * queue i18db has a persistence of type db, which has no store here.
 */
public class FileStoreTest {

	private static final File RECOVER = new File("data/broker1/i5recover");
	private static final File SMALL = new File("data/broker1/i5small");

	private static Session session;

	@BeforeClass
	public static void leaveAStoreAndStart() throws Exception {
		// Leftovers from an earlier run would add messages or files and break the exact counts
		// below.
		delete(RECOVER);
		delete(SMALL);
		// three stored messages: one journaled as delivered, one whose state is over, one still saved
		PersistentMessage journaled = stored("journaled");
		PersistentMessage over = stored("over");
		PersistentMessage saved = stored("saved");
		// journaled and saved both get SAVE_STATE, so only the journal entry tells them apart.
		StatesMap states = new StatesMap();
		states.put(journaled.getMessageID(), States.SAVE_STATE);
		states.put(over.getMessageID(), States.OVER_STATE);
		states.put(saved.getMessageID(), States.SAVE_STATE);
		// All three records go into one message file. Each write call releases its writer, so the
		// files are complete before the server reads them.
		write(new MessageNIOWriter(new File(RECOVER, "messagesstore/data_9_0"), 10), journaled.getBytes(), over.getBytes(), saved.getBytes());
		write(new StateNIOWriter(new File(RECOVER, "state/statesFile_0")), states.getBytes());
		// The journal holds only journaled's ID, so recovery must treat that message as delivered
		// despite its SAVE_STATE.
		write(new JournalNIOWriter(new File(RECOVER, "journal/journal_9_0")), journaled.getMessageID());
		TestServer.start();
		session = new ConnectionImpl(new URI("tcp://127.0.0.1:" + TestServer.ADMIN_PORT)).createSession();
	}

	@Test(timeout = 30000)
	public void recoveryRedeliversOnlyTheMessageNeitherJournaledNorOver() throws Exception {
		Receiver receiver = session.createReceiver("i5recover");
		// saved is the one message recovery must hand out; the second receive timing out shows
		// that journaled and over are not.
		assertEquals("saved", receiver.receive(10000).getStringProperty("NAME"));
		assertNull(receiver.receive(1000));
	}

	@Test
	public void stateFileReadsBackAsWritten() throws Exception {
		StatesMap states = new StatesMap();
		for (int i = 0; i < 6; i++) {
			states.put(stored("m" + i).getMessageID(), i % 2 == 0 ? States.SAVE_STATE : States.OVER_STATE);
		}
		// Round trip: a StatesMap rebuilt from getBytes must equal the original, here six IDs
		// alternating between SAVE_STATE and OVER_STATE.
		assertEquals(states, new StatesMap(states.getBytes()));
	}

	@Test(timeout = 30000)
	public void aStateReadsBackWhileOtherMessagesAreStored() throws Exception {
		final StatesMap states = new StatesMap();
		final byte[] delivered = stored("delivered").getMessageID();
		states.put(delivered, States.OVER_STATE);
		// Another thread inserts 500000 distinct 12-byte IDs, each with the loop index written at
		// offset 0, so the map grows. Meanwhile this thread keeps reading the one OVER_STATE
		// entry; a lookup that misses while the map grows fails the test.
		Thread storing = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 500000; i++) {
					byte[] messageID = new byte[12];
					IntByteConvertor.int2Byte(i, messageID, 0);
					states.put(messageID, States.SAVE_STATE);
				}
			}
		});
		storing.start();
		while (storing.isAlive()) {
			assertEquals(States.OVER_STATE, states.get(delivered));
		}
	}

	@Test(timeout = 60000)
	public void fullFilesRotateAndTheScannerRemovesThemOnlyOnceDelivered() throws Exception {
		File store = new File(SMALL, "messagesstore");
		File journal = new File(SMALL, "journal");
		Sender sender = session.createSender("i5small");
		// Waits for a full scanner pass before sending, so the later counts start from a settled
		// folder.
		awaitScan(journal);
		for (int i = 0; i < 6; i++) {
			sender.send(message("s" + i));
		}
		// two files of three messages are full: two new ones take their place
		awaitFiles(store, 4);
		// A further pass must not remove any of the four files while their messages are
		// undelivered.
		awaitScan(journal);
		assertEquals(4, store.list().length);

		Receiver receiver = session.createReceiver("i5small");
		Set<String> names = new HashSet<String>();
		MessageServerBytesMessage message;
		// Receives until all six names are seen or a receive times out, so a lost message fails
		// the set comparison instead of hanging.
		while (names.size() < 6 && (message = receiver.receive(10000)) != null) {
			names.add(message.getStringProperty("NAME"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("s0", "s1", "s2", "s3", "s4", "s5")), names);
		// Once all six are delivered, the scanner removes the two full files and leaves the two
		// newer ones.
		awaitFiles(store, 2);
		// the state file is overwritten, not appended: with no message left it is empty
		File[] stateFiles = new File(SMALL, "state").listFiles();
		// Assumes a single state file; the test's timeout bounds this wait.
		while (stateFiles[0].length() > 0) {
			Thread.sleep(100);
		}
	}

	@Test
	public void aMessageBuiltFromItsIDAndCommandKeepsItsBody() throws Exception {
		PersistentMessage stored = stored("body");
		byte[] command = stored.getMessageWithSenderInfo().getCommand();
		byte[] bytes = new PersistentMessageImpl(stored.getMessageID(), command).getBytes();
		// A message rebuilt from only its ID and command must serialize and parse back to the same
		// command bytes.
		assertArrayEquals(command, new PersistentMessageImpl(bytes).getMessageWithSenderInfo().getCommand());
	}

	/** a file named without a folder is written; a record cut short at its end is not read, the whole ones are */
	@Test
	public void aCutLastRecordLeavesTheWholeOnesReadable() throws Exception {
		File file = new File("i18data");
		try {
			byte[] record = stored("whole").getBytes();
			// The second record is the first minus its last byte, so the file ends in a cut record
			// and the reader must return only the whole one.
			write(new MessageNIOWriter(file.getName(), 10), record, Arrays.copyOf(record, record.length - 1));
			MessageNIOReader reader = new MessageNIOReader(file);
			assertEquals(1, reader.read().size());
			reader.releaseResource();
		} finally {
			file.delete();
		}
	}

	@Test
	public void aQueueWithoutAStoreStops() throws Exception {
		// Passes if stopping a queue whose persistence has no store throws nothing.
		ServerManager.instance().getQueue("i18db").stop();
	}

	private static MessageServerBytesMessage message(String name) throws JMSException {
		MessageServerBytesMessage message = new MessageServerBytesMessage();
		message.setStringProperty("NAME", name);
		message.onSend();
		return message;
	}

	private static PersistentMessage stored(String name) throws Exception {
		// Wraps the message's bytes with null sender info, giving records the store can write
		// without a live client.
		return new PersistentMessageImpl(new MessageWithSenderInfo(message(name).getBytes(), null));
	}

	private static void write(NIOWriter writer, byte[]... records) throws Exception {
		for (byte[] record : records) {
			writer.write(record);
		}
		writer.releaseResource();
	}

	private static void delete(File file) {
		// Depth first: children are removed before their folder, since File.delete fails on a
		// non-empty directory. A missing path lists as null and is skipped.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private static void awaitFiles(File dir, int count) throws InterruptedException {
		// Has no timeout of its own; callers rely on the test's timeout.
		while (dir.list().length != count) {
			Thread.sleep(100);
		}
	}

	/** waits for the end of a scanner pass: each pass switches to a new journal file */
	private static void awaitScan(File journal) throws InterruptedException {
		// Returns once the folder holds a file name that was not there at the call; removals alone
		// do not end the wait.
		Set<String> before = new HashSet<String>(Arrays.asList(journal.list()));
		while (before.containsAll(Arrays.asList(journal.list()))) {
			Thread.sleep(100);
		}
	}

}
