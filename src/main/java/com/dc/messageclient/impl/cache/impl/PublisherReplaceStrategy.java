package com.dc.messageclient.impl.cache.impl;

import com.dc.messageclient.impl.cache.PublisherResourceObject;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageserver.core.interfaces.ServerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublisherReplaceStrategy implements ReplaceStrategy {
	
	private LinkedList<PublisherResourceObject> objectSet = new LinkedList<PublisherResourceObject>();
	
	@Override
	public void replace(Map cache, Object resource) {
		PublisherResourceObject resourceObject = (PublisherResourceObject) resource;
		HashMap<String, LinkedList<PublisherResourceObject>> senderCache = (HashMap<String, LinkedList<PublisherResourceObject>>) cache;
		removeOldSender(senderCache);
		LinkedList<PublisherResourceObject> set = senderCache.get(resourceObject.getId());
		if (null == set) {
			set = new LinkedList<PublisherResourceObject>();
		}
		set.add(resourceObject);
		senderCache.put(resourceObject.getId(), set);
	}
	
	private void removeOldSender(HashMap<String, LinkedList<PublisherResourceObject>> senderCache) {
		objectSet.clear();
		for (Map.Entry<String,LinkedList<PublisherResourceObject>> entry : senderCache.entrySet()) {
			if (!entry.getValue().isEmpty())
				objectSet.add(entry.getValue().getFirst());
		}
		Collections.sort(objectSet, new TimestampComparator());
		PublisherResourceObject object = objectSet.getFirst();
		senderCache.get(object.getId()).remove(object);
		try {
			object.getPublisher().stop();
		} catch (ServerException e) {
			e.printStackTrace();
		}		
		senderCache.get(object.getId()).remove(object);
	}
	

}
