/*
 * Keeps a topic's subscribers in a concurrent map keyed by sole ID, or by durable key for durable
 * subscribers, plus a second map from selector string to subscriber. The constructor starts a
 * daemon thread that every 10 seconds removes subscribers whose transport is closed and drops that
 * transport from the shared TransportMap. registerSubscriber adds an entry, replays old messages
 * for durable subscribers through the topic's processor, and wakes threads blocked in
 * getSubscriber. getSubscriber hands out subscribers round-robin. removeSubscriber and unsubscribe
 * drop entries and stop transports that are still open.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class TopicRegister {
	private static Logger log = Logger.getLogger(QueueRegister.class);
	private String topicName;
	/**
	 * Round-robin index shared by all getSubscriber calls; it is reset to 0 once it reaches the
	 * current snapshot size.
	 */
	private AtomicInteger position = new AtomicInteger();
	// 注册的订户
	private ConcurrentHashMap<String, SubscriberObject> subscriberRegs = new ConcurrentHashMap<String, SubscriberObject>();
	// 注册的订户的选择器
	private ConcurrentHashMap<String, SubscriberObject> receiverWithSelector = new ConcurrentHashMap<String, SubscriberObject>();

	TopicRegister(String topicName) {
		this.topicName = topicName;
		final TransportMap instance = TransportMap.getInstance();
		Thread scan = new Thread(new Runnable() {
			@Override
			public void run() {

				for (;;) {
					// 获取已经注册的订户的数组
					Vector<SubscriberObject> subs = new Vector<SubscriberObject>(subscriberRegs.values());
					// 扫描已经注册的订户 如果订户所使用的通道已经关闭 堆已经注册的订户进行注销
					for (SubscriberObject tr : subs) {
						Transport transport = tr.getReceiver();
						if (transport != null && transport.isClosed()) {
							// The transport is already closed here, so removeSubscriber only
							// unregisters and does not call stop on it.
							removeSubscriber(tr);
							if (instance.contains(transport)) {
								instance.remove(transport);
							}
						}
					}
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// Daemon so the scan thread does not keep the JVM alive after other threads finish.
		scan.setDaemon(true);
		scan.start();

	}

	public void registerSubscriber(SubscriberObject regInfo) {
		if (regInfo == null) {
			log.error("receiver to be registed is null");
			return;
		}

		Transport receiver = regInfo.getReceiver();
		if (receiver != null) {
			MessageSelector selector = receiver.getSelector();
			if (selector != null) {
				// Keyed by the selector string, so a later subscriber with the same selector
				// replaces the earlier one here while both stay in subscriberRegs.
				receiverWithSelector.put(selector.getSelector(), regInfo);
			}
		}

		if (!regInfo.isDurableSubscriber()) {
			subscriberRegs.put(regInfo.getSoleID(), regInfo);
		} else {// durableSubscriber
			// Registering again with the same durable key replaces the entry; a failure to replay
			// old messages is only logged, and the registration stands.
			subscriberRegs.put(regInfo.getDurableKey(), regInfo);
			try {
				Topic topic = ServerManager.instance().getTopic(topicName);
				topic.getProcessor().oldMessageProcessor(regInfo);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// notifyAll must be called while holding the monitor; it releases threads waiting in
		// getSubscriber.
		synchronized (subscriberRegs) {
			subscriberRegs.notifyAll();
		}
		if (log.isInfoEnabled()) {
			log.info("regist receiver with id " + regInfo.getSoleID() + " on queue [" + topicName + "] finish...");
		}
	}

	public void clearSubscriber() {
		subscriberRegs.clear();
	}

	/**
	 * When the map is empty this waits once on subscriberRegs; after a notify or interrupt it
	 * returns null if no subscriber has been added yet.
	 */
	public SubscriberObject getSubscriber() {
		if (subscriberRegs.size() == 0) {
			synchronized (subscriberRegs) {
				if (subscriberRegs.size() == 0 && log.isDebugEnabled()) {
					log.debug("the count of receivers of queue " + topicName + " is 0,waiting...");
				}
				try {
					subscriberRegs.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		synchronized (subscriberRegs) {
			// 按轮询位置从当前订户快照中取一个
			Vector<SubscriberObject> subs = new Vector<SubscriberObject>(subscriberRegs.values());
			int size = subs.size();
			if (size == 0) {
				return null;
			}
			// Example: with 3 subscribers and position 3 (or more, after removals), position
			// resets to 0, subs[0] is returned and position becomes 1.
			if (position.get() >= size) {
				position.set(0);
			}
			return subs.get(position.getAndIncrement());
		}
	}

	/**
	 * Returns a copy, so changing the list does not register or remove anyone.
	 */
	public List<SubscriberObject> getSubscriberRegs() {
		return new Vector<SubscriberObject>(subscriberRegs.values());
	}

	public SubscriberObject getSubscriber(String selector) {
		return receiverWithSelector.get(selector);
	}

	public int getSubscriberCount() {
		return subscriberRegs.size();
	}

	/**
	 * The selector entry is removed only when this object is a value there; the transport is
	 * stopped only if an entry under its sole ID was removed and the channel is still open.
	 */
	public void removeSubscriber(SubscriberObject object) {
		if (receiverWithSelector.containsValue(object)) {
			MessageSelector messageSelector = object.getReceiver().getSelector();
			if (messageSelector != null) {
				String selector = messageSelector.getSelector();
				receiverWithSelector.remove(selector);
			}
		}

		if (subscriberRegs.remove(object.getSoleID()) != null) {
			// 断开该订户对应的通道
			log.info("remove receiver " + object + " finish.");
			Transport channel = object.getReceiver();
			if (!channel.isClosed()) {
				try {
					channel.stop();
				} catch (ServerException e) {
					log.error("stop receiver with address " + channel.getRemoteAddress() + " error,", e);
				}
			}
		}
	}

	public boolean beRemoved(SubscriberObject receiver) {
		return !subscriberRegs.contains(receiver);
	}

	/**
	 * Subscribers with no selector object are skipped; a null or empty selector string is counted
	 * under the key "null". Example: selectors "a", "a", "" give {a=2, null=1}.
	 */
	public Map<String, Integer> getSubscriberCountWithSelector() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		Vector<SubscriberObject> objs = new Vector<SubscriberObject>(subscriberRegs.values());
		for (SubscriberObject obj : objs) {
			MessageSelector selector = obj.getReceiver().getSelector();
			if (selector == null) {
				continue;
			}
			String selectorStr = selector.getSelector();
			if (null == selectorStr || selectorStr.length() == 0) {
				Integer integer = result.get("null");
				if (integer == null) {
					result.put("null", new Integer(1));
				} else {
					// integer++ unboxes and reboxes into a new Integer, so the put is needed to
					// store the new count.
					integer++;
					result.put("null", integer);
				}
				continue;
			}
			Integer integer = result.get(selectorStr);
			if (integer == null) {
				result.put(selectorStr, new Integer(1));
			} else {
				integer++;
				result.put(selectorStr, integer);
			}
		}

		return result;
	}

	/**
	 * name may be a sole ID or a durable key; the topic processor is told to unsubscribe it even
	 * when nothing was registered, in which case the log shows "null".
	 */
	public void unsubscribe(String name) {
		SubscriberObject object = subscriberRegs.remove(name);
		log.info("remove receiver " + object + " finish.");
		Transport channel = object == null ? null : object.getReceiver();
		if (channel != null && !channel.isClosed()) {
			try {
				channel.stop();
			} catch (ServerException e) {
				log.error("stop receiver with address " + channel.getRemoteAddress() + " error,", e);
			}
		}
		channel = null;
		try {
			Topic topic = ServerManager.instance().getTopic(topicName);
			topic.getProcessor().unsubscribe(name);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
