/*
 * Pools idle Sender instances by server address and queue so they can be reused instead of
 * rebuilt. getSender hands out the earliest pooled sender for the key, or asks the SenderFactory
 * for a new one when none is pooled. putCache returns a sender to its list. The map is guarded by
 * its own monitor, and curCacheSize counts pooled entries over all queues. At the limit, entries
 * go to the ReplaceStrategy, and setCacheSize changes the limit later puts compare against.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class SenderCache {

	private static Logger log = Logger.getLogger(SenderCache.class);
	
	private SenderFactory resourceFactory = null;
	
	private int cacheSize = 1000;
	
	private AtomicInteger curCacheSize = new AtomicInteger(0);
	
	private ReplaceStrategy strategy = null;
	
	/**
	 * Each key is the server URI text followed directly by the queue name. Lists keep insertion
	 * order, so removeFirst takes the earliest sender added.
	 */
	private  HashMap<String , LinkedList<SenderResourceObject> > senderCache = new HashMap<String , LinkedList<SenderResourceObject> >();	

	
	
	public  SenderCache(SenderFactory resourceFactory,
            int cacheSize,ReplaceStrategy strategy) {
		this.resourceFactory = resourceFactory;
		this.cacheSize = cacheSize;
		this.strategy = strategy;
	}
	
	/**
	 * Removal happens under the lock, so each pooled sender reaches only one caller. The factory
	 * call sits outside it, so opening a connection doesn't block other threads.
	 */
	public Sender getSender(URI serverAddress,String queueName) throws IOException, URISyntaxException, ServerException { 
		
		String key = serverAddress.toString() + queueName;
		log.debug("get Sender ["+key+"]");
		
		synchronized(senderCache){
			
			if( senderCache.containsKey(key)){
				
				LinkedList<SenderResourceObject> senders = senderCache.get(key);
				// A key stays mapped to an empty list after its senders are all taken, which is
				// why size is checked too.
				if( senders.size() >0){
				
					SenderResourceObject resource = senders.removeFirst();
					curCacheSize.decrementAndGet();
					return resource.getSender();
				 
				}
			}	
			
		}
		
		log.debug("cache not contains sender["+key+"], create new sender!");
		return resourceFactory.newSender(serverAddress, queueName);

		
	} 
	
	
	public void putCache(Sender sender) {
		
		String key = this.createKey(sender);
		
		synchronized(senderCache){
			
			
			// With cacheSize 3 and three senders pooled, the next put goes to strategy.replace,
			// and the count is not raised here.
			if( curCacheSize.get() == cacheSize){
				
				log.debug("put sender["+key+"] to cache, but cache is full, use replace strategy.");
				strategy.replace(senderCache, new SenderResourceObject(key,sender,System.currentTimeMillis()) );
				
			}else{
				
				LinkedList<SenderResourceObject> senders = senderCache.get(key);
				if( senders == null){
					
					senders = new LinkedList<SenderResourceObject>();
					senderCache.put(key, senders);
					
				}
				
				log.debug("put sender["+key+"] to cache");
				senders.add(new SenderResourceObject(key,sender,System.currentTimeMillis()));
				curCacheSize.incrementAndGet();
				
			}
		
		}
		
	}
	
	/**
	 * Must match getSender's key: URI text U plus queue Q gives UQ, or returned senders land under
	 * a key never looked up.
	 */
	private String createKey(Sender sender){
		URI uri = sender.getServerURI();
		String queueName = sender.getQueueName();
		String key = uri.toString()+queueName;
		return key;
	}

	/**
	 * Counts only idle senders pooled under this key. An unknown key gives 0.
	 */
	public int getSenderCountByQueue(URI serverAddress, String queueName) {
		
		String key = serverAddress.toString() + queueName;
		synchronized (this.senderCache) {
			
			if (this.senderCache.containsKey(key)) {
				
				LinkedList<SenderResourceObject> senders = senderCache
						.get(key);
				return senders.size();
				
			}
			
			return 0;
			
		}
	}

	public int getCurCacheSize() {
		return curCacheSize.get();
	}

	public int getCacheSize() {
		return cacheSize;
	}
	/**
	 * Takes effect on the next putCache comparison. No lock is taken here.
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

}
