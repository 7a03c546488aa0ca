/*
 * Names a data root and the subdirectories used for journal, state, message and topic files.
 */
package com.dc.messageserver.persistent.impls.io;

public interface ContentResource {

	static final String ROOT = "data";
	
	public static final String JOURNAL_DIR = "journal";
	public static final String STATE_DIR = "state";
	public static final String MESSAGE_DIR = "messagesstore";
	public static final String TOPIC_DIR = "topic";
	
}
