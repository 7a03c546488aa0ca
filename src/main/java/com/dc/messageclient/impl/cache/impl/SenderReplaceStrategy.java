/*
 * Adds a sender resource to a cache that maps ids to lists of senders, and evicts one existing
 * sender on every call before adding. replace first calls removeOldSender, which gathers the head
 * of each non-empty list into the shared senderList, sorts them with TimestampComparator, and
 * removes the first from its id's list. It then stops that sender and appends the new resource
 * under its id.
 */
package com.dc.messageclient.impl.cache.impl;

import com.dc.messageclient.impl.cache.SenderResourceObject;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageserver.core.interfaces.ServerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SenderReplaceStrategy implements ReplaceStrategy {
	
	/**
	 * Scratch list shared across calls and cleared at the start of each eviction, so it holds only
	 * that call's candidates.
	 */
	private LinkedList<SenderResourceObject> senderList = new LinkedList<SenderResourceObject>();

	@Override
	public void replace(Map cache, Object resource) {
		SenderResourceObject resourceObject = (SenderResourceObject) resource;
		HashMap<String, LinkedList<SenderResourceObject>> senderCache = (HashMap<String, LinkedList<SenderResourceObject>>) cache;
		// Eviction runs before the insert, so the incoming resource is never among the candidates.
		removeOldSender(senderCache);
		LinkedList<SenderResourceObject> set = senderCache.get(resourceObject.getId());
		if (null == set) {
			set = new LinkedList<SenderResourceObject>();
		}
		set.add(resourceObject);
		senderCache.put(resourceObject.getId(), set);
	}
	
	private void removeOldSender(HashMap<String, LinkedList<SenderResourceObject>> senderCache) {
		senderList.clear();
		for (Map.Entry<String,LinkedList<SenderResourceObject>> entry : senderCache.entrySet()) {
			// Only the first element of each list competes, and empty lists are skipped.
			if (!entry.getValue().isEmpty())
				senderList.add(entry.getValue().getFirst());
		}
		Collections.sort(senderList,new TimestampComparator());
		// If every list is empty or the map has no entries, removeFirst throws
		// NoSuchElementException and the new resource is not added.
		SenderResourceObject object = senderList.removeFirst();
		senderCache.get(object.getId()).remove(object);
		try {
			object.getSender().stop();
		} catch (ServerException e) {
			e.printStackTrace();
		}		
	}
	

}
