package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.persistent.impls.io.JournalNIOWriter;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Synchronize state file manager.
 * use to write the message ID that has been send successfully to files.
 * init adn switch in synchronized mode.
 */
public class JournalFileManager {
	/**
	 * The journal keeps main, which takes entries; bak, a file made ahead of time; and temp, the
	 * previous main that is kept until its borrowers finish.
	 */
	private static final Logger logger = Logger.getLogger(JournalFileManager.class);
	private String brokerName ;
	private String queueName ;
	
	private int fileID = 0;
	private NIOWriter mainWriter;
	private NIOWriter bakWriter;
	private NIOWriter tempWriter;
	
	public JournalFileManager(String queueName,String brokerName){
		this.brokerName = brokerName;
		this.queueName = queueName;
		createJournals();
	}
	
	/**
	 * recycle a file .
	 */
	public synchronized void recycle() throws IOException{
		// Requires a prior switchWriter so tempWriter is set. The method waits, rechecking every 5
		// s, until every borrower of temp has paid it back, then destroys the file.
		while(true){
			if(tempCount > 0){
				try {
					wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				try {
					tempWriter.destroy();
					tempWriter = null;
					break;
				}catch(IOException e){
					throw e;
				}
			}
		}
	}
	
	/**
	 * Count of getWriter calls not yet paid back, per writer; changed only under this monitor.
	 */
	private volatile int mainCount = 0;
	private volatile int tempCount = 0;
	
	private void createJournals(){
		try {
			mainWriter = createSingleJournal();
		} catch (IOException e) {
			logger.error("create journal file failed ...",e);
		}
		try {
			bakWriter = createSingleJournal();
		} catch (IOException e) {
			logger.error("create journal file failed ...",e);
		}
	}
	
	private NIOWriter createSingleJournal() throws IOException{
		// With max 1 the sequence alternates 1, 0, 1…, so the timestamp keeps the names distinct.
		String journalName = "journal_" + getFileSequence(1) + "_" + System.currentTimeMillis();
		NIOWriter journal = null;
		journal = new JournalNIOWriter(journalName, brokerName, queueName);
		return journal;
	}
	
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
	
	/**
	 * move the mainWriter to tempWriter.
	 * move the bakWriter to mainWriter.
	 * create a new bakWriter.
	 */
	public synchronized void switchWriter(){
		tempWriter = mainWriter;
		// The outstanding count moves with the old main, so later pay-backs of it decrement
		// tempCount.
		tempCount = mainCount;
		mainWriter = bakWriter;
		mainCount = 0;
		try {
			bakWriter = createSingleJournal();
		}catch(IOException e){
			logger.error("create journal file " + bakWriter.getFileName() + " failed while changing the journal file...",e);
		}
	}
	
	/**
	 * return the mainWriter.
	 * @return
	 */
	public synchronized NIOWriter getWriter(){
		// Each call must be matched by payBackWriter.
		mainCount ++;
		return mainWriter;
	}
	
	/**
	 * pay back the @see mainWriter or @see tempWriter
	 * @param writer
	 */
	public synchronized void payBackWriter(NIOWriter writer){
		if(writer == mainWriter){
			mainCount--;
		}
		// Wakes recycle so it can recheck tempCount.
		if(writer == tempWriter){
			tempCount--;
			this.notify();
		}
	}
	
	/**
	 * get Names in a list.
	 * @return
	 */
	public List getJournalFileNames(){
		List list = new ArrayList();
		// The temp writer is not listed.
		list.add(mainWriter.getFileName());
		list.add(bakWriter.getFileName());
		return list;
	}
}
