/*
 * Reads a state file as one block through a memory map of the base channel. read() returns a
 * one-element list whose entry comes from read(0), which copies the whole file.
 */
package com.dc.messageserver.persistent.impls.io;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class StateNIOReader extends BaseNIOReader {

	public StateNIOReader(String pathname) throws IOException {
		super(pathname);
	}

	public StateNIOReader(File file) throws IOException {
		super(file);
	}

	public StateNIOReader(String parent, String child)
			throws IOException {
		super(parent, child);
	}

	public StateNIOReader(File directory, String fileName)
			throws IOException {
		super(directory, fileName);
	}

	public StateNIOReader(String fileName, String brokerName,
			String queueName) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.STATE_DIR);
	}
	
	@Override
	public byte[] read(int offset) throws IOException {
		// The current channel size sets both the array length and the mapped length, cast to int
		// for the array.
		long size = channel.size();
		byte[] message = new byte[(int) size];
		MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, offset, size);
		map.get(message);
		return message;
	}

	@Override
	public List<byte[]> read() throws IOException {
		List<byte[]> array = new ArrayList<byte[]>();
		array.add(read(0));
		return array;
	}

}
