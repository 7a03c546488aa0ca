/*
 * Before each insertion, one publisher is evicted from a map of publisher lists keyed by id. To
 * choose it, replace takes the head of every non-empty list, sorts those heads with
 * TimestampComparator and removes the first one. It then stops that publisher and appends the new
 * resource to the list for its id.
 */
package com.dc.messageclient.impl.cache.impl;

import com.dc.messageclient.impl.cache.PublisherResourceObject;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageserver.core.interfaces.ServerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublisherReplaceStrategy implements ReplaceStrategy {
	
	/**
	 * Scratch list of eviction candidates, cleared and refilled on every call, so no state carries
	 * between calls.
	 */
	private LinkedList<PublisherResourceObject> objectSet = new LinkedList<PublisherResourceObject>();
	
	@Override
	public void replace(Map cache, Object resource) {
		PublisherResourceObject resourceObject = (PublisherResourceObject) resource;
		HashMap<String, LinkedList<PublisherResourceObject>> publisherCache = (HashMap<String, LinkedList<PublisherResourceObject>>) cache;
		// Eviction runs before the add, so the newcomer is never the one removed.
		removeOldPublisher(publisherCache);
		LinkedList<PublisherResourceObject> set = publisherCache.get(resourceObject.getId());
		if (null == set) {
			set = new LinkedList<PublisherResourceObject>();
		}
		set.add(resourceObject);
		publisherCache.put(resourceObject.getId(), set);
	}
	
	private void removeOldPublisher(HashMap<String, LinkedList<PublisherResourceObject>> publisherCache) {
		objectSet.clear();
		for (Map.Entry<String,LinkedList<PublisherResourceObject>> entry : publisherCache.entrySet()) {
			if (!entry.getValue().isEmpty())
				objectSet.add(entry.getValue().getFirst());
		}
		Collections.sort(objectSet, new TimestampComparator());
		// At least one list must be non-empty here, otherwise getFirst throws
		// NoSuchElementException.
		PublisherResourceObject object = objectSet.getFirst();
		publisherCache.get(object.getId()).remove(object);
		try {
			// A ServerException from stop is only printed, and eviction still completes.
			object.getPublisher().stop();
		} catch (ServerException e) {
			e.printStackTrace();
		}		
		publisherCache.get(object.getId()).remove(object);
	}
	

}
