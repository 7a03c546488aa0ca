/*
 * Opens journal files with the append flag set, putting broker and queue files under the journal
 * directory; registering a full-file listener has no effect here.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.interfaces.FileFullListener;

import java.io.File;
import java.io.IOException;

public class JournalNIOWriter extends BaseNIOWriter {

	/**
	 * Passed as the append flag to every base constructor.
	 */
	protected static final boolean APPEND = true;
	
	public JournalNIOWriter(String pathname) throws IOException {
		super(pathname, APPEND);
	}

	public JournalNIOWriter(File file) throws IOException {
		super(file, APPEND);
	}

	public JournalNIOWriter(String parent, String child)
			throws IOException {
		super(parent, child, APPEND);
	}

	public JournalNIOWriter(File directory, String fileName)
			throws IOException {
		super(directory, fileName, APPEND);
	}

	public JournalNIOWriter(String fileName, String brokerName,
			String queueName) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.JOURNAL_DIR, APPEND);
	}

	@Override
	public void setListener(FileFullListener onFull) {
	}

}
