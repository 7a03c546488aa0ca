/*
 * Keeps one process-wide registry of transports keyed by id, where getTransport blocks a caller
 * until add supplies a transport for an id not yet registered. A waiting caller parks on a lock
 * object shared through asynTable, and add swaps that object for the transport and wakes it. The
 * waiter then moves the transport into map.
 */
package com.dc.messageserver.util;

import com.dc.messageserver.core.interfaces.transport.Transport;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TransportMap {
	
	private static TransportMap instance = new TransportMap();
	
	private static Logger log = Logger.getLogger(TransportMap.class);
	
	public static TransportMap getInstance() {
		return instance;
	}
	
	private TransportMap(){
		
	}
	
	private Hashtable<String, Object> asynTable = new Hashtable<String, Object>();
	private ConcurrentHashMap<String, Transport> map = new ConcurrentHashMap<String, Transport>();
	
	/**
	 * Synchronized on this, like the bookkeeping blocks in getTransport, so a wait object cannot
	 * be registered between this lookup and the put.
	 */
	public synchronized void add(String id, Transport transport) {
		Object obj = asynTable.get(id);
		if(obj != null) {
			// Replacing the wait object with the transport is what ends the waiters' loop. They
			// copy it into map themselves.
			asynTable.put(id, transport);
			synchronized(obj) {
				obj.notifyAll();
			}
		} else {
			map.put(id, transport);
		}
		if(log.isInfoEnabled()) {
			log.info("add client transport of remote address is [" + id + "] successfully ");
		}
	}
	
	public Transport getTransport(String id) {
		if(log.isDebugEnabled()) {
			log.debug("get receiver with id " + id);
		}
		if(map.get(id) == null) {
			Object obj = new byte[0];
			synchronized(this) {
				// callers waiting for one id share one wait object; add() may have run since the check above
				Object waiting = asynTable.putIfAbsent(id, obj);
				if(waiting != null) {
					obj = waiting;
				}
			}
			synchronized(obj) {
				// Either condition releases the waiter: a swapped-in transport, or one put
				// straight into map before the wait object was registered. Interrupts are printed
				// and the wait resumes.
				while(!(asynTable.get(id) instanceof Transport) && map.get(id) == null) {
					try {
						obj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			synchronized(this) {
				// into the map before it leaves asynTable, so another waiter's check sees it in one of them
				Object transport = asynTable.get(id);
				if(transport instanceof Transport) {
					map.put(id, (Transport) transport);
				}
				asynTable.remove(id);
			}
		}
		return map.get(id);
	}
	
	public boolean contains(String host,int port) {
		// For host a and port 1 the match text is a:1, tested as a substring of each address.
		String url = host + ":" + port;
		boolean b = false;
		Set<String> keySet = map.keySet();
		Iterator<String> it = keySet.iterator();
		while(it.hasNext()) {
			String next = it.next();
			Transport transport = map.get(next);
			// Closed transports are dropped from map as a side effect of the search.
			if(transport.isClosed()) {
				it.remove();
				continue;
			}
			String localAddr = transport.getLocalAddress();
			String remoteAddr = transport.getRemoteAddress();
			if(localAddr.contains(url) || remoteAddr.contains(url)) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	public void remove(Transport transport) {
		if(map.values().contains(transport)) {
			Set<Map.Entry<String, Transport>> set = map.entrySet();
			for (Map.Entry<String, Transport> entry : set) {
				Transport t = entry.getValue();
				String soleID = entry.getKey();
				// Matches by identity and keeps scanning, so every id bound to this object is
				// removed.
				if(t == transport) {
					map.remove(soleID);
					if(log.isInfoEnabled()) {
						log.info("remove transport " + transport + " finish. size of map is " + map.size());
					}
				}
			}
		}
	}

	public boolean contains(Transport t) {
		return map.containsValue(t);
	}
}
