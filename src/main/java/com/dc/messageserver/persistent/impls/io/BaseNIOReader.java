/*
 * Opens a file for reading through a FileChannel and gives subclasses the shared setup, close and
 * delete steps, while subclasses supply the read methods that decode records from channel. Each
 * constructor fixes file and directory first and then calls initResource, so the stream and
 * channel are open once construction returns, and a missing file makes the constructor throw.
 * destroy closes both and then hands deletion to executor, which retries once a second until the
 * file is gone.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.interfaces.NIOReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class BaseNIOReader implements NIOReader {

	private String fileName;
	private String brokerName;
	private String queueName;
	private String typeName;
	
	private Logger logger = Logger.getLogger(BaseNIOReader.class);
	
	protected File file;
	protected File directory;
	protected FileInputStream inStream;
	protected FileChannel channel;

	public BaseNIOReader(String pathname) throws IOException {
		this.file = new File(pathname);
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource();
	}

	public BaseNIOReader(File file) throws IOException {
		this.file = file;
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource();
	}

	public BaseNIOReader(String parent, String child) throws IOException {
		this.file = new File(parent, child);
		this.fileName = file.getName();
		this.directory = file.getParentFile();
		initResource();
	}

	public BaseNIOReader(File directory, String fileName) throws IOException {
		this.file = new File(directory, fileName);
		this.fileName = fileName;
		this.directory = directory;
		initResource();
	}
	
	/**
	 * Builds the path as root/broker/queue/type and keeps all four names; the other constructors
	 * leave brokerName, queueName and typeName null, so their getters return null.
	 */
	public BaseNIOReader(String fileName, String brokerName, 
			String queueName, String typeName) throws IOException {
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
		initResource();
	}
	
	/**
	 * Called from every constructor, so a subclass override runs before that subclass's own field
	 * initializers.
	 */
	protected void initResource() throws IOException {
		this.inStream = new FileInputStream(file);
		this.channel = inStream.getChannel();
	}
	
	@Override
	public void releaseResource() throws IOException {
		if(channel != null)
			channel.close();
		if(inStream != null)
			inStream.close();
	}
	
	@Override
	public void destroy() throws IOException {
		releaseResource();
		// Copied into final locals so the anonymous task can capture them.
		final File _remove = this.file;
		final Logger _logger = this.logger;
		final String _fileName = this.fileName;
		final String _queueName = this.queueName;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				do {
					try {
						// A failed delete still ends the task if the file no longer exists;
						// otherwise it sleeps one second and tries again, with no limit on
						// attempts.
						if(_remove.delete() || !_remove.exists()) {
							if(_logger.isDebugEnabled())
								_logger.debug("Delete file " + _fileName + " finished...");
							return;
						} else {
							_logger.warn("try to delete persistent file " 
											+ _fileName + " of queue " + _queueName + " again in 1 second...");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					} catch(RuntimeException e) {
						// A runtime error from delete or exists is logged and the loop retries at
						// once, skipping the one-second pause.
						_logger.warn("delete persistent file "
										+ _fileName + " of queue " 
										+ _queueName + " failed...", e);
					}
				} while (true);
			}
		});
	}
	
	@Override
	public abstract byte[] read(int offset) throws IOException;
	
	@Override
	public abstract List<byte[]> read() throws IOException;
	
	@Override
	public String getFileName() {
		return this.fileName;
	}

	@Override
	public String getBrokerName() {
		return this.brokerName;
	}

	@Override
	public String getQueueName() {
		return this.queueName;
	}

	public String getTypeName() {
		return typeName;
	}
	
}
