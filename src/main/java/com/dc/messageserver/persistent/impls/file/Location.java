/*
 * Pairs a writer with a fixed integer offset, so a caller can later open a reader on the same
 * file, broker and queue the writer names.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.IOException;

public class Location {
	/**
	 * Set once in the constructor and only read afterwards.
	 */
	private int offset;
	private NIOWriter writer;
	
	public Location(NIOWriter writer,int offset){
		this.writer = writer;
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}
	
	// opens a new reader on the writer's file each time.
	public NIOReader getReader() throws IOException{
		// Each call builds a separate reader that the caller owns.
		return new MessageNIOReader(writer.getFileName(), writer.getBrokerName(), writer.getQueueName());
	}
}
