/*
 * Stores a read index (a long at offset 0) and a size (an int at offset 8) in a 12-byte file
 * mapped into memory. The constructor opens and maps the file. Getters and synchronized setters
 * work directly on those offsets. releaseResource closes the file, unmaps the buffer and deletes
 * the file, so no accessor may be called after it.
 */
package com.dc.messageserver.persistent.impls.topic;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.Unsafe;

public class IndexFileHandler {
	
	private File indexFile;
	
	private RandomAccessFile inStream; 
	
	private FileChannel channel;
	
	private MappedByteBuffer mapBuffer;
	
	public IndexFileHandler(File indexFile) throws IOException{
		this.indexFile = indexFile;
		initResource();
	}
	
	protected void initResource() throws IOException {
		inStream = new RandomAccessFile(indexFile,"rw");
		channel = inStream.getChannel();
		// A new empty file gets 12 zero bytes so the mapping covers both fields, and both start at
		// zero.
		if(channel.size() == 0){
			channel.write(ByteBuffer.allocate(8 + 4));//readIndex + queueSize
		}
		channel.force(true);//must already make file
		// The whole current file length is mapped, but only the first 12 bytes are ever used.
		mapBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, indexFile.length());
	}
	
	public long getReadIndex(){
		return mapBuffer.getLong(0);
	}
	
	public int getQueueSize() {
		return mapBuffer.getInt(8);
	}
	public synchronized void setReadIndex(long index){
		mapBuffer.putLong(0, index);
		// This rewrites the size with its current value, so only the index actually changes.
		mapBuffer.putInt(8 , getQueueSize());
	}
	
	public synchronized void setQueueSize(int size) {
		mapBuffer.putLong(0, getReadIndex());
		mapBuffer.putInt(8, size);
	}
	
	public void releaseResource() throws IOException{
		if(channel != null)
			channel.close();
		if(inStream != null)
			inStream.close();
		// Unmapping uses Unsafe.invokeCleaner. Any failure is printed, not thrown, and the file is
		// deleted regardless.
		cleanMapBuffer(mapBuffer);
		indexFile.delete();
		
	}
	
	private void cleanMapBuffer(final MappedByteBuffer mapBuffer){
		
		AccessController.doPrivileged(
			new PrivilegedAction(){
	
				public Object run(){
					try{
						Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
						unsafeField.setAccessible(true);
						((Unsafe) unsafeField.get(null)).invokeCleaner(mapBuffer);
					}
					catch (Exception e){
						e.printStackTrace();
					}
					return null;
				}
				
			});
	}
}
