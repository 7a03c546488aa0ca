/*
 * Runs as a background thread that removes message files whose messages are all past SAVE_STATE.
 * Each cycle, scan takes readers from the files manager until it returns null, sorts them into
 * deletable and kept files, hands kept ones back, destroys deletable ones and drops the offsets
 * and states of their message ids. The journal writer is then switched, old journals recycled and
 * the states saved. stopScanner only sets a flag that the loop checks between cycles.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 扫描器定期扫描持久化消息文件：若文件中的消息均已不处于SAVE_STATE，则删除该文件并清除相应的状态和offset；
 * 随后切换并回收journal文件，并保存状态表。
 */
public class Scanner extends Thread {
	private static final int DEFAULT_INTERVAL_MILLIS = 5000;

	private static Logger logger = Logger.getLogger(Scanner.class);

	/**
	 * Deletable file readers mapped to the ids of the messages they hold; cleared at the start of
	 * every scan.
	 */
	private Hashtable<NIOReader, List> canbeDeleted = new Hashtable<NIOReader, List>();

	/**
	 * Readers handed back to the files manager, either because a message is still in SAVE_STATE or
	 * because reading failed.
	 */
	private List canNotbeDeleted = new ArrayList();

	private int interval = DEFAULT_INTERVAL_MILLIS;

	private AtomicBoolean isStopped = new AtomicBoolean();

	private JournalFileManager journalManager;

	private FilePersistentStore persistent;

	private String queueName;

	public Scanner(String queueName, String brokerName) throws ConfigurationException {
		this.queueName = queueName;
		persistent = FilePersistentStore.getPersistent(queueName, brokerName);
		journalManager = persistent.getPManager().getFilesManager().getJournalManager();

	}

	private void deletePersistentFile() {

		Enumeration keys = canbeDeleted.keys();
		while (keys.hasMoreElements()) {
			NIOReader reader = (NIOReader) keys.nextElement();
			List messageIDs = canbeDeleted.get(reader);
			try {
				reader.destroy();
			} catch (IOException e) {
				logger.error("delete persistent " + reader.getFileName() + " failed ...");
			}
			finally{
				// Offsets and states are dropped in finally, so they are removed even when
				// destroying the file fails.
				update(messageIDs);
			}

		}
	}

	public void run() {
		
		// The flag is read once per cycle, so a stop takes effect only after the current sleep and
		// steps finish.
		while (!isStopped.get()) {
			
			
			// An IOException skips the rest of the cycle; interrupts and runtime exceptions are
			// swallowed and the loop goes on to the next cycle.
			try {
				sleep(interval);
				scan();
				journalManager.switchWriter();
				journalManager.recycle();
				persistent.saveStates();
			} catch (IOException e) {
				logger.error("scan message error!", e);
				continue;
			} catch (InterruptedException e) {
			}catch (RuntimeException e) {
			}
			
		}
	}

	private void scan() {
		canbeDeleted.clear();
		canNotbeDeleted.clear();
		boolean shouldbeDeleted;
		/* loop through the persistent files that is not deleted */
		while (true) {
			NIOReader persistentReader = persistent.getPManager().getFilesManager().getPersistentReader();
			if (persistentReader == null) {
				break;
			}
			// A file is deletable only if every message in it has a state other than SAVE_STATE;
			// the first SAVE_STATE message stops reading that file.
			shouldbeDeleted = true;
			List messageIDs = new ArrayList();
			try {
				List msgSeqs = persistentReader.read();
				for (Iterator iterator = msgSeqs.iterator(); iterator.hasNext();) {
					byte[] msgSeq = (byte[]) iterator.next();
					PersistentMessageImpl message = new PersistentMessageImpl(msgSeq);
					byte[] messageID = message.getMessageID();
					byte state = persistent.queryMessageState(messageID);
					if (state != States.SAVE_STATE.byteValue()) {
						// message is sent!

						messageIDs.add(messageID);

					} else {
						// can not be deleted

						String fileName = persistent.getPManager().getLocation(messageID).getReader().getFileName();
						String warnInfo = " persistent message file named " + fileName + " of queue " + queueName + " should not be deleted with save state message...";
						logger.warn(warnInfo);
						shouldbeDeleted = false;
						break;
					}
				}
			} catch (IOException e) {
				String queueName = persistentReader.getQueueName();
				String fileName = persistentReader.getFileName();
				logger.warn("persistent file " + fileName + " of queue " + queueName + " cannot be deleted ", e);
				// A file that cannot be read is kept and released the same way as one holding
				// SAVE_STATE messages.
				canNotbeDeleted.add(persistentReader);

				continue;
			}
			if (!shouldbeDeleted) {
				canNotbeDeleted.add(persistentReader);
			} else {
				canbeDeleted.put(persistentReader, messageIDs);
			}

		}
		// Kept readers are released only after every file has been taken and sorted.
		for (Iterator it = canNotbeDeleted.iterator(); it.hasNext();) {
			NIOReader reader = (NIOReader) it.next();
			persistent.getPManager().getFilesManager().releasePersistentReader(reader);
		}
		deletePersistentFile();

	}

	public void stopScanner() {
		if (isStopped.compareAndSet(false, true)) {
			if (logger.isDebugEnabled()) {
				logger.debug("stop scanner for queue " + queueName + " successfully...");
			}
		}
	}

	/**
	 * Removes the cached offset and the in-memory state of each id from a deleted file.
	 */
	private void update(List messageIDs) {
		PersistentManager pManager = persistent.getPManager();

		/*
		 * 对于删除的备份过的消息，也要在内存中删除其状态，缓存中删除其 offset
		 */

		for (int i = 0; i < messageIDs.size(); i++) {
			byte[] messageID = (byte[]) messageIDs.get(i);
			pManager.removeOffset(messageID);
			pManager.removeState(messageID);
		}
	}
}
