/*
 * Rebuilds the undelivered backlog of one queue of one broker when constructed, then redelivers it
 * when run. The constructor runs init, which reads the newest states file other than the current
 * one into a StatesMap, lists the message files the store does not currently use, and collects ids
 * from the journal files the store does not currently use. It then keeps each message from those
 * files that the journal does not hold and, if states were loaded, whose state is SAVE_STATE. run
 * drains that list through the queue's dispatch and retries a failed message after a pause.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.impls.io.ContentResource;
import com.dc.messageserver.persistent.impls.io.JournalNIOReader;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.impls.io.StateNIOReader;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.PersistentStore;
import com.dc.messageserver.persistent.interfaces.Recovery;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 恢复操作负责对持久化到磁盘的消息进行恢复：加载当前未使用的状态文件、消息文件和journal文件，
 * 将仍处于SAVE_STATE且未记录在journal中的消息重新分发。
 */
public class RecoveryForFileStore implements Recovery {
	private static Logger logger = Logger.getLogger(RecoveryForFileStore.class);


	private String brokerName;


	/**
	 * Keys built from journal records; loadMessages tests each message id against it with a new
	 * Key, so it must be filled before loadMessages runs.
	 */
	private List journalRecords;

	/**
	 * Messages still to redeliver, in file and record order; run takes from the head and puts a
	 * failed one back at the head.
	 */
	private LinkedList<MessageWithSenderInfo> messages = new LinkedList<MessageWithSenderInfo>();

	private Queue queue;

	private String queueName;

	/**
	 * Message files found on disk that the files manager does not list as its own persistent
	 * files; only these are read back.
	 */
	private List recoveryFiles = new ArrayList();

	/**
	 * Stays null when no older states file exists; loadMessages then keeps messages on the journal
	 * check alone.
	 */
	private StatesMap states;


	public RecoveryForFileStore(Queue queue, String brokerName) throws IOException, ConfigurationException {
		queueName = queue.getQueueName();
		this.brokerName = brokerName;
		this.queue = queue;
		// All loading happens here, so building this object does the disk reads and may throw
		// before run is ever called.
		this.init();

	}

	/**
	 * Returns a Key for every record of each journal file in the queue's journal directory whose
	 * name is not among the journal manager's current file names; a missing directory yields an
	 * empty list.
	 */
	public List getJournals() throws IOException, ConfigurationException {

		if (logger.isDebugEnabled()) {
			logger.debug("load journals begin...");
		}
		List journalRecords = new ArrayList();
		String path = getParentDir() + ContentResource.JOURNAL_DIR;
		File dir = new File(path);
		File[] journals = dir.listFiles();
		if (journals == null) {
			return journalRecords;
		}
		List journalFiles = FilePersistentStore.getPersistent(queueName, brokerName).getPManager().getFilesManager().getJournalManager().getJournalFileNames();
		for (File file : journals) {
			String name = file.getName();
			if (journalFiles.contains(name)) {
				continue;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("begin read journals from file " + name);
			}

			NIOReader journalReader = null;
			journalReader = new JournalNIOReader(file);
			for (byte[] record : journalReader.read()) {
				journalRecords.add(new Key(record));
			}
			if (logger.isDebugEnabled()) {
				// The count logged is the running total across the files read so far, not this
				// file's own count.
				logger.debug("read " + journalRecords.size() + " journal records from file " + name);
			}
			journalReader.destroy();
			

		}
		if (logger.isDebugEnabled()) {
			logger.debug("load journals end...");
		}
		return journalRecords;
	}

	private String getParentDir() {
		// For broker b1 and queue q this gives ROOT, b1 and q joined by the platform separator
		// with a trailing separator, to which the subdirectory constants are appended.
		String path = ContentResource.ROOT + File.separator + brokerName + File.separator + queueName + File.separator;
		return path;
	}

	/**
	 * loadMessages reads states, recoveryFiles and journalRecords, so the three loaders must run
	 * before it.
	 */
	private void init() throws IOException, ConfigurationException {
		// load states
		recoveryStates();

		// load persistent files
		loadPersistentFile();

		// load journal files
		journalRecords = getJournals();
		// load messages
		loadMessages();

	}

	private void loadMessages() throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("load old messages begin...");
		}

		for (int i = 0; i < recoveryFiles.size(); i++) {
			File file = (File) recoveryFiles.get(i);
			NIOReader reader = null;
			reader = new MessageNIOReader(file);

			List seqs = reader.read();
			for (int j = 0; j < seqs.size(); j++) {
				PersistentMessageImpl pMsg = new PersistentMessageImpl((byte[]) seqs.get(j));
				byte[] messageID = pMsg.getMessageID();
				// With states loaded, a message is kept only when its state is SAVE_STATE and no
				// journal record carries its id; an id absent from the states map gives null and
				// is skipped.
				if (states != null && states.get(messageID) == States.SAVE_STATE && !journalRecords.contains(new Key(messageID))) {
					messages.add(pMsg.getMessageWithSenderInfo());
				} else if (states == null && !journalRecords.contains(new Key(messageID))) {
					messages.add(pMsg.getMessageWithSenderInfo());
				}

			}
			reader.destroy();

		}

		if (logger.isDebugEnabled()) {
			logger.debug("load old messages end...");
		}
	}

	private void loadPersistentFile() throws ConfigurationException {
		if (logger.isDebugEnabled()) {
			logger.debug("load persistent files begin...");
		}
		String path = getParentDir() + ContentResource.MESSAGE_DIR;
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			// The store is looked up again for each file; a file is queued for recovery only when
			// the files manager returns a non-null list that lacks its name.
			PersistentStore store = FilePersistentStore.getPersistent(queueName, brokerName);
			if (store instanceof FilePersistentStore) {
				FilePersistentStore fileStore = (FilePersistentStore) store;

				FilesManager filesManager = fileStore.getPManager().getFilesManager();
				List fileNames = filesManager.getPersistentFileList();

				if (fileNames != null && !fileNames.contains(file.getName())) {

					recoveryFiles.add(file);
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("load persistent files end...");
		}

	}

	public void recoveryOffsets() throws IOException {
		throw new UnsupportedOperationException("already not implement...");
	}

	/**
	 * Loads states from the last file in name order other than the one the store writes now. With
	 * files s_1, s_2 and current s_3, s_1 is opened then destroyed and s_2 is the one read.
	 */
	public void recoveryStates() throws IOException, ConfigurationException {
		if (logger.isDebugEnabled()) {
			logger.debug("recovery statsfile begin...");
		}
		String stateFilePath = getParentDir() + ContentResource.STATE_DIR;
		File stateFile = new File(stateFilePath);
		NIOReader stateReader = null;
		FilePersistentStore store = FilePersistentStore.getPersistent(queueName, brokerName);
		String newStatesFileName = store.getPManager().getFilesManager().getStatesFileName();
		File[] files = stateFile.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);// statesFile_<time>: the last one read is the newest
		for (File file : files) {
			if (!file.getName().equals(newStatesFileName)) {
				// Each earlier reader is destroyed before the next is opened, so only the last
				// candidate stays open.
				if (stateReader != null) {
					stateReader.destroy();
				}
				stateReader = new StateNIOReader(file);
			}
		}

		if (stateReader == null) {
			return;
		}

		byte[] stateBytes = stateReader.read(0);
		this.states = new StatesMap(stateBytes);
		stateReader.destroy();
		if (logger.isDebugEnabled()) {
			logger.debug("recovery statsfile end...");
		}
	}

	private void retrySend(MessageWithSenderInfo message) throws IOException {
		queue.dispatch(message);
	}

	public void run() {

		while (messages.size() > 0) {

			if (logger.isDebugEnabled()) {
				logger.debug("size of messages to be recovered is " + messages.size());
			}

			// Taken off before sending; on failure it goes back to the head, so order is kept and
			// the same message is retried.
			MessageWithSenderInfo message = messages.removeFirst();
			try {
				retrySend(message);
			} catch (IOException e) {
				logger.error("retry delivery message with id " + message + " failed, try again in 1 second...", e);
				messages.addFirst(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// An interrupt ends recovery and leaves the remaining messages undelivered in
					// the list.
					break;
				}
			}
		}
		
	}

}
