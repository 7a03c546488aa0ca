/*
 * Pools idle TopicPublisher instances by server address and topic so they can be reused instead of
 * rebuilt. getPublisher hands out the earliest pooled publisher for the key, or asks the
 * PublisherFactory for a new one when none is pooled. putCache returns a publisher to its list.
 * The shared map is guarded by its own monitor, and curCacheSize counts pooled entries across all
 * keys. Once that count equals cacheSize, putCache passes the entry to the ReplaceStrategy instead
 * of adding it.
 */
package com.dc.messageclient.impl.cache;

import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class PublisherCache {

	private static Logger log = Logger.getLogger(PublisherCache.class);
	
	private PublisherFactory factory = null;
	
	/**
	 * The constructor overwrites this 1000, so the default holds only until construction ends.
	 */
	private int cacheSize = 1000;
	
	/**
	 * Total pooled entries over every key. putCache raises it and getPublisher lowers it, both
	 * while holding the map's lock.
	 */
	private AtomicInteger curCacheSize = new AtomicInteger(0);
	
	private ReplaceStrategy strategy = null;
	
	/**
	 * Each key is the server URI text followed directly by the topic name. Lists keep insertion
	 * order, so removeFirst yields the earliest entry added.
	 */
	private  HashMap<String , LinkedList<PublisherResourceObject> > publisherCache = new HashMap<String , LinkedList<PublisherResourceObject> >();	

	
	
	public  PublisherCache(PublisherFactory factory,
            int cacheSize,ReplaceStrategy strategy) {
		this.factory = factory;
		this.cacheSize = cacheSize;
		this.strategy = strategy;
	}
	
	/**
	 * Lookup and removal share one synchronized block, so two callers can't receive the same
	 * pooled publisher. Creation runs outside the lock, so a slow connect doesn't hold up other
	 * threads.
	 */
	public TopicPublisher getPublisher(URI serverAddress,String topicName) throws IOException, URISyntaxException, ServerException { 
		
		String key = serverAddress.toString() + topicName;
		log.debug("get Publisher ["+key+"]");
		
		synchronized(publisherCache){
			
			if( publisherCache.containsKey(key)){
				
				LinkedList<PublisherResourceObject> publishers = publisherCache.get(key);
				// Once all of a key's publishers are taken, the key still maps to an empty list,
				// so the key being present is not enough.
				if( publishers.size() >0){
				
					PublisherResourceObject resource = publishers.removeFirst();
					curCacheSize.decrementAndGet();
					return resource.getPublisher();
				 
				}
			}	
			
		}
		
		log.debug("cache not contains Publisher["+key+"], create new Publisher!");
		return factory.newPublisher(serverAddress, topicName);

		
	} 
	
	
	public void putCache(TopicPublisher publisher) {
		
		String key = this.createKey(publisher);
		
		synchronized(publisherCache){
			
			
			// This is an equality test. With cacheSize 2 and two entries pooled, a third put goes
			// to strategy.replace, and the counter is not raised here.
			if( curCacheSize.get() == cacheSize){
				
				log.debug("put publisher["+key+"] to cache, but cache is full, use replace strategy.");
				strategy.replace(publisherCache, new PublisherResourceObject(key,publisher,System.currentTimeMillis()) );
				
			}else{
				
				LinkedList<PublisherResourceObject> publishers = publisherCache.get(key);
				if( publishers == null){
					
					publishers = new LinkedList<PublisherResourceObject>();
					publisherCache.put(key, publishers);
					
				}
				
				log.debug("put publisher["+key+"] to cache");
				publishers.add(new PublisherResourceObject(key,publisher,System.currentTimeMillis()));
				curCacheSize.incrementAndGet();
				
			}
		
		}
		
	}
	
	/**
	 * Must build the same string as getPublisher: URI text U and topic T give UT. Otherwise
	 * returned publishers would never be found again.
	 */
	private String createKey(TopicPublisher publisher){
		URI uri = publisher.getServerURI();
		String topicName = publisher.getTopicName();
		String key = uri.toString()+topicName;
		return key;
	}

	public int getCacheSize() {
		return this.cacheSize;
		
	}

	public int getCurCacheSize() {
		return this.curCacheSize.get();
	}
	
	/**
	 * Counts only idle publishers pooled under this key, not ones handed out. An unknown key gives
	 * 0.
	 */
	public int getPublisherCountByTopic(URI uri, String topicName) {
		
		String key = uri.toString() + topicName;
		synchronized (this.publisherCache) {
			
			if (this.publisherCache.containsKey(key)) {
				
				LinkedList<PublisherResourceObject> publishers = publisherCache
						.get(key);
				return publishers.size();
				
			}
			
			return 0;
			
		}
	}
	
}
