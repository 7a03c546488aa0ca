/*
 * Fixed set of senders for one queue, all created at construction through the session and lent out
 * through a blocking queue. getSender waits until a sender is free, and releaseSender puts it
 * back. Each borrowed sender must therefore be released, or later callers may block indefinitely.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class SenderPool {
	private static final Logger log = Logger.getLogger(SenderPool.class);
	private static final int DEFAULT_POOL_SIZE = 10;
	private String queueName;
	private Session session;	
	private int poolSize = DEFAULT_POOL_SIZE;	
	BlockingQueue freeSenders = new LinkedBlockingQueue();
	
	public SenderPool(String queueName, Session session,int size) throws IOException, URISyntaxException, ServerException{
		this.queueName = queueName;
		this.session = session;		
		// A size of zero or less keeps the default of 10.
		if(size > 0){
			this.poolSize = size;
		}
		try {
			initSenders();
		} catch (Exception e) {
			log.error("init sender pool error.");
			throw e;
		}
	}
	
	public SenderPool(String queueName, Session session) throws IOException, URISyntaxException, ServerException{
		this(queueName,session,DEFAULT_POOL_SIZE);
	}
	

	private void initSenders() throws IOException, URISyntaxException, ServerException {
		// Senders are created one after another; an exception from the session aborts construction
		// and is logged and rethrown.
		for(int i=0;i<poolSize;i++){
			Sender sender = session.createSender(queueName);
			freeSenders.add(sender);
			if(log.isDebugEnabled()){
				log.debug("create sender finish for sequence "+i);
			}
		}
	}
	
	
	public Sender getSender(){
		if(log.isDebugEnabled()){
			log.debug("pool size before get = "+freeSenders.size());
		}
		Sender sender = null;
		try {
			// Blocks while every sender is borrowed; if the thread is interrupted, the trace is
			// printed and null is returned.
			sender = (Sender)freeSenders.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sender ;
	}
	
	public void releaseSender(Sender sender){
		try {
			// The queue has no set capacity, so put returns at once in practice.
			freeSenders.put(sender);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
