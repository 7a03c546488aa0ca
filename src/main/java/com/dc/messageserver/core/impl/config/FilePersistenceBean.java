/*
 * A file persistence: the name kept by PersistenceBean plus a file count and a message number, all
 * set once by the constructor, with VAL_TYPE_FILE as its type.
 */
package com.dc.messageserver.core.impl.config;

public class FilePersistenceBean extends PersistenceBean {

	private static final long serialVersionUID = 1L;

	private int files;
	private long messageNumber;

	public FilePersistenceBean(String name, int files, long messageNumber) {
		super(name);
		this.files = files;
		this.messageNumber = messageNumber;
	}

	public String getType() {
		return VAL_TYPE_FILE;
	}

	public int getFiles() {
		return files;
	}

	public long getMessageNumber() {
		return messageNumber;
	}

}
