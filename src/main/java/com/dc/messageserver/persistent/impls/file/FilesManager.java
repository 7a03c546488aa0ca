/*
 * Maintains a pool of data-file writers and a list of readers over filled files for one queue,
 * plus a lazily created states file and the queue's journal manager. The constructor opens
 * defaultFilesCount writers; callers borrow a writer with getPersistentWriter and return it with
 * releasePersistentWriter. When a writer reports full, its listener swaps in a fresh writer and
 * moves the file to the readable list. deleteReader destroys a consumed file and again creates a
 * fresh writer, so files are replaced as they are used up.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.impls.io.MessageNIOWriter;
import com.dc.messageserver.persistent.impls.io.StateNIOWriter;
import com.dc.messageserver.persistent.interfaces.FileFullListener;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * manage the persistent file.
 */
public class FilesManager {
	private static Logger logger = Logger.getLogger(FilesManager.class);
	private String brokerName;

	// store the persistentfile that can be read.
	private LinkedList<NIOReader> canbeReaded = new LinkedList<NIOReader>();
	
	//store the persistent file that can be written.
	private LinkedList<NIOWriter> canbeWrited = new LinkedList<NIOWriter>();
	
	
	/**
	 * Number of data files created at start; also the upper bound for the sequence number in file
	 * names.
	 */
	private int defaultFilesCount;

	private long defaultMessageLimit;
	private int fileID = 0;
	
	JournalFileManager journalManager = null;

	
	private String queueName;

	private String statesFileName;
	
	private NIOWriter stateWriter;

	FilesManager(String queueName,int filesCount,long messageLimit) {
		this.queueName = queueName;
		this.brokerName = ServerManager.getBrokerBean().getBrokername();
		this.defaultFilesCount = filesCount;
		this.defaultMessageLimit = messageLimit;		
		this.journalManager = new JournalFileManager(queueName,brokerName);
		init();
		if(logger.isDebugEnabled()){
			logger.debug("init file resources for queue " + queueName + " finished ...");
		}
	}

	private void createPerFiles(){
		for(int i=0;i<defaultFilesCount;i++){
			try {
				createSingleWriter();
			} catch (IOException e) {
				logger.error("create persistent file failed...");
			}
		}
	}
	private void createSingleWriter() throws IOException {
		// Names combine a recycling sequence number with the current time, for example data_2_
		// followed by the milliseconds.
		String fileName = "data_" +getFileSequence(defaultFilesCount) + "_" + System.currentTimeMillis();
		NIOWriter writer = new MessageNIOWriter(fileName,brokerName,queueName,(int)defaultMessageLimit);
		// The listener runs deleteWriter when this writer reports it is full.
		writer.setListener(new FileFullListener() {
			
			@Override
			public void onFull(NIOWriter writer) {
				try {
					deleteWriter(writer);
				} catch (IOException e) {
					logger.error("create new persistent file error...", e);
				}
			}
		});
		synchronized(canbeWrited){
			canbeWrited.add(writer);
			// Wakes one thread blocked in getPersistentWriter waiting for a writer.
			canbeWrited.notify();
		}
		if(logger.isDebugEnabled()){
			logger.debug("create persistent file "+ fileName + " successfully...");
		}
	}
	
	public void deleteReader(NIOReader reader) throws IOException{
		synchronized(canbeReaded){
			if(canbeReaded.contains(reader)){
				canbeReaded.remove(reader);
			}
		}
		try {
			reader.destroy();
		} catch (IOException e) {
			logger.error("delete persistent file " + reader.getFileName() + " failed...");
		}
		try {
			// Each destroyed file is replaced by a new writer, keeping the pool topped up.
			createSingleWriter();
		} catch (IOException e) {
			logger.error("create persistent file failed ...");
		}
	}
	
	// delete messageNIOWriter and add its reader into the canbereaded list.
	private void deleteWriter(NIOWriter writer) throws IOException{
		synchronized(canbeWrited){
			canbeWrited.remove(writer);
			// The replacement is added before the full writer's resources are released, and the
			// same file name is then reopened for reading.
			createSingleWriter();
			writer.releaseResource();
		}
		synchronized(canbeReaded){
			canbeReaded.add(new MessageNIOReader(writer.getFileName(),writer.getBrokerName(),writer.getQueueName()));
		}
	}
	
	/**
	 * Counts 1 up to max, then returns 0 and restarts: with max 3, successive calls yield 1, 2, 3,
	 * 0, 1. The counter is per instance but guarded by the class lock.
	 */
	private int getFileSequence(int max) {
        int id = 0;
        synchronized(FilesManager.class){
            id = ++fileID;
        }
        if(id > max){
        	synchronized(FilesManager.class){
        		fileID = 0;
        		id = 0;
        	}
        }
        return id;
    }
	
	public List getPersistentFileList() {
		List<String> files = new ArrayList<String>();

		for(int i=0;i<canbeReaded.size();i++){
			NIOReader reader = canbeReaded.get(i);
			files.add(reader.getFileName());
		}
		for(int i=0;i<canbeWrited.size();i++){
			NIOWriter writer = canbeWrited.get(i);
			files.add(writer.getFileName());
		}
		return files;
	}
	
	/**
	 * Returns null when no filled file is waiting; otherwise removes and hands out the oldest one.
	 */
	public NIOReader getPersistentReader(){
		NIOReader reader = null;
		if(canbeReaded.size()>0){
			synchronized (canbeReaded) {
				if(canbeReaded.size()>0)
					reader = canbeReaded.removeFirst();
			}
		}
		return reader;
	}

	/**
	 * Blocks while the pool is empty. A writer taken off the pool that is already full is dropped
	 * and the loop tries again, so only a non-full writer is returned, and it stays out of the
	 * pool until released.
	 */
	public NIOWriter getPersistentWriter() {		
			NIOWriter writer = null;
			
			MessageNIOWriter msgWriter = null;
			while(true){
				synchronized(canbeWrited){
					while(canbeWrited.size()<=0){
						try{
							canbeWrited.wait();
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					if(canbeWrited.size()>0)
						writer = canbeWrited.removeFirst();
					if(writer != null){
						msgWriter = (MessageNIOWriter) writer;
						if(!msgWriter.isFull()){
							return writer;
						}
					}
				}
			}
	}
	
	public String getStatesFileName() {
		return statesFileName;
	}

	NIOWriter getStatesWriter() {
		// Created once on the first call; if creation fails the error is logged and null is
		// returned.
		if(this.stateWriter == null){
			statesFileName = "statesFile_" + System.currentTimeMillis();
			try {
				this.stateWriter = new StateNIOWriter(statesFileName,brokerName,queueName);
			} catch (IOException e) {
				logger.error("create states file failed ...",e);
			}
		}
		return this.stateWriter;
	}
	
	private void init(){
		createPerFiles();
	}
	
	public void releasePersistentReader(NIOReader reader){
		synchronized(canbeReaded){
			canbeReaded.addLast(reader);
		}
	}
	
	public void releasePersistentWriter(NIOWriter writer){
		MessageNIOWriter msgWriter = (MessageNIOWriter)writer;
		// Full writers are left out of the pool; the inner check repeats the test under the lock
		// before adding.
		if(msgWriter.isFull()){
			return;
		}				
		if(!msgWriter.isFull()){
			synchronized(canbeWrited){
				if(!msgWriter.isFull()){
					canbeWrited.add(writer);
					canbeWrited.notify();
				}
			}
		}
	}

	public JournalFileManager getJournalManager(){
		return this.journalManager;
	}
	
}
