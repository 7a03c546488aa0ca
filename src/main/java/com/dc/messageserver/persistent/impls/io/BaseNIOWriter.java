/*
 * Opens a file for appending or overwriting through a FileChannel, creating missing parent
 * directories and the file itself, and tracks in offset the byte position where the next write
 * lands. write stores a byte array and returns where it began, a value a reader can later take as
 * its read offset. Construction sets file and directory, then initResource opens the stream;
 * destroy closes it and retries deletion on executor each second until the file is gone.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.interfaces.FileFullListener;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public abstract class BaseNIOWriter implements NIOWriter {

	private Logger logger = Logger.getLogger(BaseNIOWriter.class);
	
	private String fileName;
	private String brokerName;
	private String queueName;
	private String typeName;
	
	protected FileOutputStream outStream;
	protected FileChannel channel;
	protected File file;
	protected File directory;
	/**
	 * Set from the file size after opening; a non-append FileOutputStream truncates the file, so
	 * in that case it starts at 0.
	 */
	protected int offset = 0;
	
	public BaseNIOWriter(String pathname, boolean append) throws IOException {
		this.file = new File(pathname);
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource(append);
	}

	public BaseNIOWriter(File file, boolean append) throws IOException {
		this.file = file;
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource(append);
	}

	public BaseNIOWriter(String parent, String child, boolean append) throws IOException {
		this.file = new File(parent, child);
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource(append);
	}

	public BaseNIOWriter(File directory, String fileName, boolean append) throws IOException {
		this.file = new File(directory, fileName);
		this.fileName = fileName;
		this.directory = directory;
		initResource(append);
	}
	
	public BaseNIOWriter(String fileName, String brokerName, 
			String queueName, String typeName, boolean append) throws IOException {
		this.fileName = fileName;
		this.brokerName = brokerName;
		this.queueName = queueName;
		this.typeName = typeName;
		String path = ContentResource.ROOT + File.separator 
				+ brokerName + File.separator 
				+ queueName + File.separator 
				+ typeName;
		directory = new File(path);
		this.file = new File(directory, fileName);
		initResource(append);
	}
	
	protected void initResource(boolean append) throws IOException {
		// The parent is taken from the absolute path because a bare relative name has a null
		// getParentFile.
		if(!file.getAbsoluteFile().getParentFile().exists())
			file.getAbsoluteFile().getParentFile().mkdirs();
		if(!file.exists())
			file.createNewFile();
		this.outStream = new FileOutputStream(file, append);
		this.channel = outStream.getChannel();
		// In append mode the next write starts at the current end, e.g. an existing 500-byte file
		// gives offset 500.
		this.offset = (int) this.channel.size();
	}
	
	@Override
	public void destroy() throws IOException {
		releaseResource();
		final File _remove = this.file;
		final Logger _logger = this.logger;
		final String _fileName = this.fileName;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Stops once delete succeeds or the file is already absent; each failed try waits
				// one second, with no limit on attempts.
				while(!_remove.delete() && _remove.exists()) {
					if(_logger.isDebugEnabled())
						_logger.debug("try to delete " + _fileName + " again...");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				if(_logger.isDebugEnabled())
					_logger.debug("Delete file " + _fileName + " finished...");
			}
		});
	}
	
	@Override
	public void releaseResource() throws IOException {
		if(channel != null)
			channel.close();
		if(outStream != null)
			outStream.close();
	}

	@Override
	public synchronized int write(byte[] bytes) throws IOException {
		int lengthBeforeWrite = this.offset;
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		this.channel.write(buffer);
		this.offset += bytes.length;
		return lengthBeforeWrite;
	}
	
	@Override
	public abstract void setListener(FileFullListener listener);
	
	@Override
	public String getFileName() {
		return this.fileName;
	}

	@Override
	public String getBrokerName() {
		return brokerName;
	}

	@Override
	public String getQueueName() {
		return queueName;
	}

	public String getTypeName() {
		return typeName;
	}
	
}
