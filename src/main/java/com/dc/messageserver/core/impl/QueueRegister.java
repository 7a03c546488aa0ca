/*
 * Tracks the transports registered as receivers of one queue, hands them out in round-robin order
 * and indexes them by selector string. A daemon thread started by the constructor sweeps the list
 * at each scan interval and removes closed transports, also taking them out of the shared
 * TransportMap. The receiver list is guarded by its own monitor: getReceiver waits on it and
 * addReceiver notifies it.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class QueueRegister {
	private static Logger log = Logger.getLogger(QueueRegister.class);
	/**
	 * Index of the next receiver in the round robin; reset to 0 once it reaches the list size.
	 */
	private int position;
	private String queueName;
	private int scan_interval = 60 * 1000;

	private LinkedList<Transport> receivers = new LinkedList<Transport>();
	/**
	 * Keyed by selector string, so a later receiver with the same selector replaces the earlier
	 * one.
	 */
	private ConcurrentHashMap<String, Transport> receiverWithSelector = new ConcurrentHashMap<String, Transport>();

	QueueRegister(String queueName) {
		this.queueName = queueName;

		// The connector configured for this queue supplies the interval, replacing the one-minute
		// default.
		this.scan_interval = ServerManager.getBrokerBean()
				.getConnectorByQueueName(queueName).getInterval();

		final TransportMap instance = TransportMap.getInstance();

		Thread scan = new Thread(new Runnable() {

			public void run() {
				while (true) {
					// Loops over a copy so that removeReceiver can change the list during the
					// sweep; an interrupt ends the thread for good.
					for (Transport tr : new Vector<Transport>(receivers)) {
						if (tr.isClosed()) {
							removeReceiver(tr);
							if (instance.contains(tr))
								instance.remove(tr);
						}
					}
					try {
						Thread.sleep(scan_interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

			}

		});
		scan.setDaemon(true);
		scan.start();

	}

	public void addReceiver(Transport channel, String soleID) {
		if (channel == null) {
			log.error("receiver to be registed is null");
			return;
		}
		synchronized (receivers) {
			receivers.add(channel);
			// Wakes callers blocked in getReceiver(-1).
			receivers.notifyAll();
		}

		MessageSelector selector = channel.getSelector();
		if (selector != null) {
			receiverWithSelector.put(selector.getSelector(), channel);
		}

		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(this.queueName);
			// Also passes the new receiver to the queue's old-message processor; errors here are
			// printed and do not undo the registration.
			queue.getProcessor().getOldMessageProcessor().setReceiver(channel);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (log.isInfoEnabled())
			log.info("regist receiver with id " + soleID + " on queue ["
					+ queueName + "] finish...");
	}

	/**
	 * 清空所有的消息处理器记录
	 */
	public void clearReceiver() {
		synchronized (this.receivers) {
			this.receivers.clear();
		}
	}

	/**
	 * Only a waitTime of -1 blocks, until a receiver is added; any other value returns null at
	 * once when the list is empty, and a woken caller can still get null if the list is empty
	 * again. Example: with three receivers and position 2, the third is returned and position
	 * becomes 3, so the next call wraps to the first.
	 */
	public Transport getReceiver(int waitTime) {
		if (receivers.size() == 0) {
			synchronized (receivers) {
				if (receivers.size() == 0 && log.isDebugEnabled()) {
					log
							.debug("the count of receivers of queue "
									+ queueName + " is 0,waiting...");
				}
				if(waitTime == -1){
					try {
						receivers.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		synchronized (receivers) {
			int size = receivers.size();
			if (size == 0) {
				return null;
			}
			if (position >= size) {
				position = 0;
			}
			return receivers.get(position++);
		}
	}

	public Transport getReceiver(String selector) {
		return receiverWithSelector.get(selector);
	}

	public int getReceiverCount() {
		int size = 0;
		synchronized (receivers) {
			size = receivers.size();
		}
		return size;
	}

	public void removeReceiver(Transport channel) {
		if (receiverWithSelector.containsValue(channel)) {
			MessageSelector messageSelector = channel.getSelector();
			if (messageSelector != null) {
				String selector = messageSelector.getSelector();
				receiverWithSelector.remove(selector);
			}
		}
		if (receivers.contains(channel)) {
			synchronized (receivers) {
				if (receivers.contains(channel)) {
					receivers.remove(channel);
					// Moves the cursor back one whatever index was removed; for example, with
					// [A,B,C] and position 2, removing A leaves [B,C] with position 1, which still
					// points at C.
					if (position > 0)
						--position;
					log.info("remove receiver " + channel + " finish.");
					// 关闭
					if (!channel.isClosed()) {
						try {
							channel.stop();
						} catch (ServerException e) {
							log
									.error("stop receiver with address "
											+ channel.getRemoteAddress()
											+ " error,", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes only receivers that are already closed.
	 */
	public void removeReceiverAll() {
		for (Transport tr : new Vector<Transport>(receivers)) {
			if (tr.isClosed()) {
				removeReceiver(tr);
			}
		}

	}

	public boolean beRemoved(Transport receiver) {
		return (!receivers.contains(receiver));
	}

	public Map<String, Integer> getReceiverCountWithSelector() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		synchronized (this.receivers) {
			for (Transport receiver : receivers) {
				MessageSelector selector = receiver.getSelector();
				// Receivers with no selector object are skipped, while a null or empty selector
				// string is counted under the key "null".
				if (selector == null)
					continue;
				String selectorStr = selector.getSelector();
				if (null == selectorStr || selectorStr.length() == 0) {
					Integer integer = result.get("null");
					if (integer == null) {
						result.put("null", new Integer(1));
					} else {
						integer = integer.intValue() + 1;
						result.put("null", integer);
					}
					continue;
				}

				Integer integer = result.get(selectorStr);
				if (integer == null) {
					result.put(selectorStr, new Integer(1));
				} else {
					integer = integer.intValue() + 1;
					result.put(selectorStr, integer);
				}
			}
		}
		return result;
	}
}
