/*
 * Converts between a queued message and the byte record written to a data file. Built from a
 * message, it creates a 12-byte ID and serializes lazily in getBytes. Built from stored bytes, it
 * reads only the length up front and extracts the ID and body on demand through read.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PersistentMessageImpl implements PersistentMessage{
	
	private int count;
	private MessageWithSenderInfo message;
	private byte[] messageID;
	private int messageLength;
	
	/**
	 * the bytes of this message is : messageLength(int:len=4)+messageID(byte[]:len=12)+messageBody(byte[],which is
	 * stored in the MessageWithSenderInfo object).
	 */
	private byte[] bytes = null;

	/**
	 * only persistent the messageBody.
	 * get messageID which consists of 12 bytes:long+int
	 * @param message
	 */
	public PersistentMessageImpl(MessageWithSenderInfo message){
		this.message = message;
		createMessageID();
		this.messageLength = message.getCommand().length;
		
	}
	
	/**
	 * rebuild a message from its stored bytes.
	 * @param bytes byte[]
	 */
	public PersistentMessageImpl(byte[] bytes) throws IOException{
		this.bytes = bytes;
		byte[] messageLengthBytes = new byte[LENGTH_BYTES];
		read(messageLengthBytes,0,LENGTH_BYTES);
		messageLength = IntByteConvertor.byte2Int(messageLengthBytes);
	}
	
	public PersistentMessageImpl(byte[] messageID,byte[] command){
		try {
			// Sender info is null, and a failure is only printed, leaving message null.
			this.message = new MessageWithSenderInfo(command,null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.messageID = messageID;
		this.messageLength = command.length;
	}
	
	/**
	 * create messageID from this.
	 */
	private void createMessageID(){
		messageID = new byte[ID_BYTES];
		// The ID is the current time in milliseconds at offset 0 followed by this object's hash
		// code at offset 8, so IDs made in the same millisecond are told apart by hash code alone.
		int seq = this.hashCode();
		IntByteConvertor.long2Bytes(System.currentTimeMillis(),messageID,0);
		IntByteConvertor.int2Byte(seq,messageID,8);
	}
	
	@Override
	public byte[] getBytes(){
		if(bytes == null){
			// 16 is the header size, length plus ID; a 10-byte body gives a 26-byte record with
			// the body at positions 16 to 25.
			bytes = new byte[16+messageLength];
			byte[] lengthBytes = new byte[LENGTH_BYTES];
			IntByteConvertor.int2Byte(messageLength, lengthBytes, 0);
			System.arraycopy(lengthBytes,0,bytes,0,LENGTH_BYTES);
			System.arraycopy(messageID,0,bytes,LENGTH_BYTES,ID_BYTES);
			System.arraycopy(message.getCommand(), 0, bytes, 16, messageLength);
		}
		return bytes;
	}
	
	@Override
	public byte[] getMessageID(){
		if(messageID == null){
			messageID = new byte[ID_BYTES];
			try {
				read(messageID, LENGTH_BYTES, ID_BYTES);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return messageID;
	}
	
	
	@Override
	public MessageWithSenderInfo getMessageWithSenderInfo(){
		if(this.message == null){
			// The body is copied from offset 16 for messageLength bytes, the length decoded in the
			// byte-array constructor.
			byte[] command = new byte[messageLength];
			try {
				read(command, 16, messageLength);
				message = new MessageWithSenderInfo(command,null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	private void read(byte[] dest,int offset,int length) throws IOException{
		// Copies length bytes of the record, starting at offset, into dest.
		InputStream in = new ByteArrayInputStream(bytes,offset,length);
		in.read(dest,0,length);
		in.close();
	}
}
