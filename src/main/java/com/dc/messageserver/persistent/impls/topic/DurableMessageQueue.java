/*
 * Keeps a durable subscriber's pending messages in a buffer file on disk. New messages are
 * appended through a writer, and messages are read back by byte offset through a reader. An
 * index-file handler persists the queue size and the committed read offset, so a queue can be
 * rebuilt from existing files. Each successful remove must be followed by updateReadIndex to
 * commit it. When the committed offset reaches the buffer's end, the files are replaced by fresh
 * ones; past a size limit, the unread tail is copied into a new buffer.
 */
package com.dc.messageserver.persistent.impls.topic;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.persistent.impls.file.PersistentMessageImpl;
import com.dc.messageserver.persistent.impls.io.ContentResource;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.impls.io.MessageNIOWriter;
import com.dc.messageserver.persistent.impls.io.PersistentCountOverLimitException;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

public class DurableMessageQueue {
	
	
	/**
	 * Cap on uncommitted messages. isFull compares queueSize against it for equality, and it is
	 * also handed to every writer; a positive topic setting replaces it.
	 */
	private int maxDepth=100000;//最大深度
	/**
	 * Read offset beyond which remove compacts the buffer; the default is 104857600 bytes.
	 */
	private long readMaxIndex=1024*1024*100;//最大读取长度100m
	
	private int queueSize = 0;
	/**
	 * Offset just past the last message handed out by remove; it is stored only by
	 * updateReadIndex.
	 */
	private long curReadIndex = 0;
	
	private File bufferFile;
	private MessageNIOWriter bufferWrite;
	private MessageNIOReader bufferRead;
	
	private File directory;
	private IndexFileHandler handler;
	private String durableKey;
	
	private AtomicInteger seq = new AtomicInteger();
	
	/**
	 * Creates a queue under ROOT/brokerName/TOPIC_DIR/topicName with freshly named empty files;
	 * topic settings override the defaults only when greater than zero.
	 */
	public DurableMessageQueue(String brokerName,String topicName, String durableKey) throws IOException {
		this.durableKey = durableKey;
		
		String path = ContentResource.ROOT + File.separator + brokerName + File.separator + ContentResource.TOPIC_DIR + File.separator + topicName ;
		this.directory = new File(path);
		
		
		TopicBean topicBean = ServerManager.getBrokerBean().getTopics().get(topicName);
		int maxDepth=topicBean.getDurableQueueDepth();
		long readm=topicBean.getReadMaxIndex();
		if(readm>0){
			this.readMaxIndex=readm;
		}
		if(maxDepth>0){
			this.maxDepth = maxDepth;
		}		
		
		initResource();
	}
	
	/**
	 * Reopens a queue from existing files. The durable key is the text between the first and
	 * second underscores of the buffer name, and size and read offset are restored from the index
	 * file.
	 */
	public DurableMessageQueue(String topicName,File bufferFile, File indexFile) throws IOException {
		TopicBean topicBean = ServerManager.getBrokerBean().getTopics().get(topicName);
		
		int maxDepth=topicBean.getDurableQueueDepth();
		long readm=topicBean.getReadMaxIndex();
		if(readm>0){
			this.readMaxIndex=readm;
		}
		if(maxDepth>0){
			this.maxDepth = maxDepth;
		}	
		
		this.durableKey = bufferFile.getName().split("_")[1];
		this.directory = bufferFile.getParentFile();
		
		this.bufferFile = bufferFile;
		bufferWrite = new MessageNIOWriter(bufferFile, this.maxDepth);
		bufferRead = new MessageNIOReader(bufferFile);
		handler = new IndexFileHandler(indexFile);
		
		queueSize = handler.getQueueSize();
		curReadIndex = handler.getReadIndex();
		
	}
	
	/**
	 * Appends one message and persists the incremented count; once queueSize equals maxDepth,
	 * further adds throw instead of writing.
	 */
	public synchronized void add(byte[] message) throws IOException {
		if(isFull()){
			throw new PersistentCountOverLimitException("The count of persistent messages has already reached the limit " 
								+ queueSize + ". Filename is " + bufferFile.getName() );
		}
		
		bufferWrite.write(message);
		handler.setQueueSize(++queueSize);
	}

	/**
	 * Reads at the committed offset without committing, so two removes without updateReadIndex
	 * return the same message. Returns null when the buffer is empty or fully consumed.
	 */
	public synchronized byte[] remove() throws IOException {
		if(isEmpty()){
			return null;
		}
		
		curReadIndex = handler.getReadIndex();
		// Everything written has been consumed, so both files are discarded and new empty ones
		// take over, which also resets queueSize to zero.
		if(curReadIndex == bufferFile.length()){
			releaseResource();
			initResource();
			return null;
		}
		// With the default limit, a committed offset of 104857700 moves the bytes from that offset
		// on into a new buffer, and reading restarts at 0.
		if(curReadIndex > readMaxIndex) {
			switchFile(curReadIndex);
			curReadIndex = 0 ;
		}
		byte[] message = bufferRead.read((int)curReadIndex);
		curReadIndex += message.length;
		return message;
	}
	
	
	/**
	 * Commits the last remove by decrementing the persisted count and storing the advanced offset.
	 */
	public synchronized void updateReadIndex() {
		handler.setQueueSize(--queueSize);
		handler.setReadIndex(curReadIndex);
	}
	
	public int getSize() {
		return queueSize;
	}
	
	public boolean isFull(){
		if(queueSize == maxDepth)
			return true;
		return false;
	}
	public boolean isEmpty(){
		// Only a zero-length buffer counts as empty; a consumed but non-empty buffer is handled in
		// remove instead.
		if(bufferFile.length() == 0)
			return true;
		return false;
	}
	
	
	private void initResource() throws IOException{
		long time = System.currentTimeMillis();
		// Each name draws its own sequence number, so the pair differs even within one
		// millisecond; a counter at 4 gives suffixes 5 and 6.
		String bufferName = "buffer" + '_' + durableKey + '_' + time + '_' + getFileSeq();
		String indexName = "index" + '_' + durableKey + '_' + time + '_' + getFileSeq();
		
		bufferFile = new File(directory, bufferName);
		if(! bufferFile.getParentFile().exists() ){
			bufferFile.getParentFile().mkdirs();
		}
		if(! bufferFile.exists() ){
			bufferFile.createNewFile();
		}
		
		bufferWrite = new MessageNIOWriter(bufferFile, maxDepth);
		bufferRead = new MessageNIOReader(bufferFile);
		
		File indexFile = new File(directory, indexName);
		if(! indexFile.getParentFile().exists() ){
			indexFile.getParentFile().mkdirs();
		}
		if(! indexFile.exists() ){
			indexFile.createNewFile();
		}
		handler = new IndexFileHandler(indexFile);
		
		queueSize=0;
		curReadIndex=0;
	}
	
	public void releaseResource() throws IOException{
		bufferWrite.releaseResource();
		bufferRead.releaseResource();
		bufferFile.delete();
		
		handler.releaseResource();
	}
	
	/**
	 * The copy runs first, so a failed copy throws before anything is closed or deleted. Only the
	 * buffer file is replaced; the index file stays and its read offset is reset to 0.
	 */
	private void switchFile(long index) throws IOException{
		long time = System.currentTimeMillis();
		String bufferName = "buffer" + '_' + durableKey + '_' + time + '_' + getFileSeq();
		File tempFile = new File(directory, bufferName);
		
		copyFile(bufferFile, index, tempFile);//复制失败时原始文件及其读写保留
		bufferWrite.releaseResource();
		bufferRead.releaseResource();
		bufferFile.delete();//删除原始的文件
		
		handler.setReadIndex(0);//重置读取位置
		bufferFile = tempFile;
		
		bufferWrite = new MessageNIOWriter(bufferFile, maxDepth);
		bufferRead = new MessageNIOReader(bufferFile);
	}
	
	private void copyFile(File fromFile, long fromIndex, File dscFile) throws IOException{
		RandomAccessFile in = null;
		FileOutputStream out = null;
		try {
			byte[] buffer = new byte[1024];
			in = new RandomAccessFile(fromFile,"r");
			// Opened in append mode, so bytes go after any existing content; switchFile passes a
			// freshly named file.
			out = new FileOutputStream(dscFile, true);
			
			in.seek(fromIndex);
			int length = 0;
			while((length = in.read(buffer)) != -1){
				out.write(buffer, 0, length);
			}
		} 
		catch (IOException e) {
			close(out);
			dscFile.delete();//不留下不完整的副本
			throw e;
		}
		finally{
			close(in);
			close(out);
		}
		
	}
	
	/**
	 * A failure on close is printed, not rethrown, so it cannot replace an exception already being
	 * thrown from copyFile.
	 */
	public static void close(Closeable closeable) {

		try {

			if (null != closeable) {
				closeable.close();
				closeable = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private int getFileSeq() {
		int i = seq.incrementAndGet();

		// Wraps the counter back to 0 after 99999, keeping the suffix at no more than five digits.
		if (i > 99999) {
			seq.set(0);
			i = 0;
		}
		return i;
	}

	
	
	
	/**
	 * Demo that stores 1000 messages built from 1024-byte arrays with a zero 4-byte header and 16
	 * 'a' bytes. It then drains them, committing after each remove, and prints the count.
	 */
	public static void main(String[] args) throws Exception {
		DurableMessageQueue queue = new DurableMessageQueue("broker", "test", "tt");
		for(int i=0;i<1000;i++){
			
			byte[] head=new byte[PersistentMessage.LENGTH_BYTES];
			byte[] m=new byte[1024];
			
			System.arraycopy(head, 0, m, 0, head.length);
			System.arraycopy("aaaaaaaaaaaaaaaa".getBytes(), 0, m, PersistentMessage.LENGTH_BYTES, 16);
			MessageWithSenderInfo message = new MessageWithSenderInfo(m,System.currentTimeMillis()+"");
			PersistentMessage pMessage = new PersistentMessageImpl(message);
			queue.add(pMessage.getBytes());
			
		}
		int i=0;
		byte[] message;
		while ((message = queue.remove()) != null) {
			PersistentMessage message2 = new PersistentMessageImpl(message);
			System.out.println(new String(message2.getBytes()));
			queue.updateReadIndex();
			i++;
		}
		System.out.println(i);
	}

}
