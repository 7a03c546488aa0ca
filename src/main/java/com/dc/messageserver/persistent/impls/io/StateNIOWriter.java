/*
 * Keeps a state file holding only its latest snapshot. Each write rewinds the channel to position
 * 0, lets the base writer store the bytes, then truncates the file to their length.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.interfaces.FileFullListener;

import java.io.File;
import java.io.IOException;

public class StateNIOWriter extends BaseNIOWriter {

	protected static final boolean APPEND = false;
	
	public StateNIOWriter(String pathname) throws IOException {
		super(pathname, APPEND);
	}

	public StateNIOWriter(File file) throws IOException {
		super(file, APPEND);
	}

	public StateNIOWriter(String parent, String child)
			throws IOException {
		super(parent, child, APPEND);
	}

	public StateNIOWriter(File directory, String fileName)
			throws IOException {
		super(directory, fileName, APPEND);
	}

	public StateNIOWriter(String fileName, String brokerName,
			String queueName) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.STATE_DIR, APPEND);
	}

	@Override
	public synchronized int write(byte[] bytes) throws IOException {
		this.channel.position(0);
		super.write(bytes);
		// Without truncation, writing 8 bytes over a 20-byte snapshot would leave bytes 8 to 19 of
		// the old one behind.
		this.channel.truncate(bytes.length);
		// The offset field is reset, so callers always receive 0 from this method.
		this.offset = 0;
		return offset;
	}

	@Override
	public void setListener(FileFullListener onFull) {
	}

}
