/*
 * Reads length-prefixed records back from a message file. Each record is a 4-byte int length, that
 * many body bytes and 12 further bytes, and read(offset) returns the whole record including the
 * length field. read() walks the file from offset 0, stepping by each record's size, until a
 * record is missing or cut off.
 */
package com.dc.messageserver.persistent.impls.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageNIOReader extends BaseNIOReader {

	protected static final int LENGTH_BYTES = 4;
	protected static final int ID_BYTES = 12;
	
	protected ByteBuffer lenBuffer = ByteBuffer.allocate(LENGTH_BYTES);
	/**
	 * Holds one chunk; a record at least this large is read in several chunks by readMessage.
	 */
	protected ByteBuffer readBuffer = ByteBuffer.allocate(10260);

	private static final Logger log = Logger.getLogger(MessageNIOReader.class);
	
	public MessageNIOReader(String pathname) throws IOException {
		super(pathname);
	}

	public MessageNIOReader(File file) throws IOException {
		super(file);
	}

	public MessageNIOReader(String parent, String child)
			throws IOException {
		super(parent, child);
	}

	public MessageNIOReader(File directory, String fileName)
			throws IOException {
		super(directory, fileName);
	}

	public MessageNIOReader(String fileName, String brokerName,
			String queueName) throws IOException {
		super(fileName, brokerName, queueName, ContentResource.MESSAGE_DIR);
	}
	
	// 读入时，消息为"消息长度+消息内容+消息ID长度+消息ID"
	@Override
	public byte[] read(int offset) throws IOException {
		int msgLength = readMessageLength(offset);
		if(msgLength == -1)
			return null;
		// Example: a stored length of 100 gives 100 + 4 + 12 = 116 bytes read from offset.
		int length = msgLength + LENGTH_BYTES + ID_BYTES;
		if(offset + length > channel.size())	// 最后一条消息未写完整
			return null;
		return readMessage(length, offset);
	}

	private byte[] readMessage(int length, int offset) throws IOException {
		byte[] message = new byte[length];
		int capacity = readBuffer.capacity();
		
		// Strictly greater: a record exactly the capacity goes to the chunked branch, which reads
		// it as one full chunk with no remainder.
		if(capacity > length)	// 一次读完即可
			readBuffer(message, length, 0, readBuffer, offset);
		else {	// 需要分多次读
			int i = 0;
			// With capacity 10260 and length 25000, this reads full chunks at 0 and 10260, then
			// 4480 bytes from 20520.
			for(; i < length / capacity; i ++) {
				readBuffer(message, capacity, i * capacity, readBuffer, offset + i * capacity);
			}
			
			int leftStart = i * capacity;
			int left = length - leftStart;
			if(left > 0)
				readBuffer(message, left, leftStart, readBuffer, offset + leftStart);
		}
		
		readBuffer.clear();
		
		return message;
	}

	/**
	 * 读取一个消息的长度，以此得出消息体的大小
	 * @param offset	消息开始的偏移量
	 * @return
	 * @throws IOException
	 */
	private int readMessageLength(int offset) throws IOException {
		lenBuffer.clear();
		int eof = channel.read(lenBuffer, offset);
		// A short read means the offset is at or past the end, or the length field is only partly
		// written; -1 makes read(int) return null.
		if(eof < LENGTH_BYTES) {// EOF，或长度未写完整
			return -1;
		}
		lenBuffer.flip();
		int length = lenBuffer.getInt();
		lenBuffer.clear();
		return length;
	}
	
	private void readBuffer(byte[] msg, int limited, int bytesOffset, ByteBuffer buffer, int messageOffset) throws IOException {
		int total = 0;
		buffer.clear();
		// The limit makes the positional read fetch only this chunk, and a positional read leaves
		// the channel's own position unchanged.
		buffer.limit(limited);
		try {
			total += channel.read(buffer, messageOffset);
		} catch (IOException e) {
			log.error("MessageNIOReader read message error...");
			throw e;
		}
		buffer.flip();
		buffer.get(msg, bytesOffset, limited);
	}
	
	@Override
	public List<byte[]> read() throws IOException {
		List<byte[]> list = new ArrayList<byte[]>();
		int hasRead = 0;
		byte[] message;
		// Null ends the scan, so a trailing partial record is not included.
		while((message = read(hasRead)) != null) {
			list.add(message);
			hasRead += message.length;
		}
		return list;
	}
}
