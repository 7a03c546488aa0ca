/*
 * Writes messages to a message-store file and caps how many it may hold. Each write checks the
 * count against limitDepth, lets the base writer store the bytes and return their offset, then
 * bumps currentDepth. Once the count equals the limit, the base resources are released and the
 * listener, if one is set, is told the file is full. Constructors taking currentDepth let a
 * reopened file resume from an existing count.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.interfaces.FileFullListener;

import java.io.File;
import java.io.IOException;

public class MessageNIOWriter extends BaseNIOWriter {

	protected static final boolean APPEND = true;
	
	FileFullListener listener;
	// once reach this limitDepth, stop writing
	private long limitDepth = 0;
	/**
	 * Writes done so far, or the value given through a constructor or setCurrentDepth; compared
	 * for equality with limitDepth.
	 */
	private int currentDepth = 0;
	
	// 消息为"(消息长度)+消息内容+(消息ID长度)+消息ID"
	public MessageNIOWriter(String pathname, int limitDepth) throws IOException {
		super(pathname, APPEND);
		setLimitDepth(limitDepth);
	}
	
	public MessageNIOWriter(String pathname, int limitDepth, int currentDepth) throws IOException {
		this(pathname, limitDepth);
		setCurrentDepth(currentDepth);
	}

	public MessageNIOWriter(File file, int limitDepth) throws IOException {
		super(file, APPEND);
		setLimitDepth(limitDepth);
	}
	
	public MessageNIOWriter(File file, int limitDepth, int currentDepth) throws IOException {
		this(file, limitDepth);
		setCurrentDepth(currentDepth);
	}

	public MessageNIOWriter(String parent, String child, int limitDepth)
			throws IOException {
		super(parent, child, APPEND);
		setLimitDepth(limitDepth);
	}
	
	public MessageNIOWriter(String parent, String child, int limitDepth, int currentDepth)
			throws IOException {
		this(parent, child, limitDepth);
		setCurrentDepth(currentDepth);
	}

	public MessageNIOWriter(File directory, String fileName, int limitDepth)
			throws IOException {
		super(directory, fileName, APPEND);
		setLimitDepth(limitDepth);
	}
	
	public MessageNIOWriter(File directory, String fileName, int limitDepth, int currentDepth)
			throws IOException {
		this(directory, fileName, limitDepth);
		setCurrentDepth(currentDepth);
	}

	public MessageNIOWriter(String fileName, String brokerName,
			String queueName, long limitDepth) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.MESSAGE_DIR, APPEND);
		setLimitDepth(limitDepth);
	}
	
	public MessageNIOWriter(String fileName, String brokerName,
			String queueName, int limitDepth, FileFullListener listener) throws IOException {
		this(fileName, brokerName, queueName, limitDepth);
		setListener(listener);
	}
	
	public MessageNIOWriter(String fileName, String brokerName,
			String queueName, int limitDepth, FileFullListener listener, int currentDepth) throws IOException {
		this(fileName, brokerName, queueName, limitDepth, listener);
		setCurrentDepth(currentDepth);
	}
	
	public void setLimitDepth(long fullDepth) {
		this.limitDepth = fullDepth;
	}
	
	@Override
	public void setListener(FileFullListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized int write(byte[] bytes) throws IOException {
		// With limit 3 and count 2 a write still passes and makes the count 3; the next write
		// throws here. With the default limit 0 and count 0, the first write already throws.
		if(this.limitDepth == this.currentDepth) {
			throw new PersistentCountOverLimitException("The count of persistent messages "
					+ "has already reached the limit " + currentDepth + ". Filename is " 
					+ this.file.getName());
		}
		int offset = super.write(bytes);
		this.currentDepth ++;
		if(isFull()) {
			// Resources are released before the listener runs, so the listener receives a writer
			// that can no longer write.
			super.releaseResource();
			if(this.listener != null)
				this.listener.onFull(this);
		}
		return offset;
	}
	
	public void setCurrentDepth(int currentDepth) {
		this.currentDepth = currentDepth;
	}
	
	public boolean isFull() {
		return this.limitDepth == this.currentDepth;
	}
	
}
