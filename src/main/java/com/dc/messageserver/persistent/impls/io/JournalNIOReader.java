/*
 * Reads a journal file as a run of fixed 12-byte records through memory-mapped regions of the base
 * class's channel. read(offset) maps the single record starting at that byte offset, while read()
 * maps the whole file and copies it out record by record.
 */
package com.dc.messageserver.persistent.impls.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class JournalNIOReader extends BaseNIOReader {

	private static final int ID_BYTES = 12;
	
	ByteBuffer readBuffer = ByteBuffer.allocate(ID_BYTES);
	
	public JournalNIOReader(String pathname) throws IOException {
		super(pathname);
	}

	public JournalNIOReader(File file) throws IOException {
		super(file);
	}

	public JournalNIOReader(String parent, String child)
			throws IOException {
		super(parent, child);
	}

	public JournalNIOReader(File directory, String fileName)
			throws IOException {
		super(directory, fileName);
	}

	public JournalNIOReader(String fileName, String brokerName,
			String queueName) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.JOURNAL_DIR);
	}
	
	// 每条记录为固定长度的ID
	@Override
	public byte[] read(int offset) throws IOException {
		readBuffer.clear();
		byte[] message = new byte[ID_BYTES];
		readBuffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, ID_BYTES);
		readBuffer.get(message);
		return message;
	}

	@Override
	public List<byte[]> read() throws IOException {
		List<byte[]> array = new ArrayList<byte[]>();
		long length = this.file.length();
		MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, 0, length);
		// Whole records only: a 30-byte file gives 30 / 12 = 2 records, and its last 6 bytes are
		// never read.
		for(int i = 0; i < length / ID_BYTES; i ++) {
			byte[] temp = new byte[ID_BYTES];
			map.get(temp);
			array.add(temp);
		}
		map = null;
		return array;
	}

}
