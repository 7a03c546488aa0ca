/*
 * Accepts messages for one topic into a bounded in-memory queue, and a single daemon dispatch
 * thread takes them one at a time and fans each out to the topic's current subscribers. Each
 * subscriber whose selector accepts the message gets it on a bounded pool thread. Durable
 * subscribers with no live transport, or whose send fails, have the message stored in a
 * DurableMessageQueue kept per durable key. oldMessageProcessor replays that store when such a
 * subscriber has an open transport, and unsubscribe releases it. The constructor starts the pool
 * and the dispatch thread, and stop ends both.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.TopicRegister;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.persistent.impls.file.PersistentMessageImpl;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.util.BoundedExecutors;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TopicMessageProcessorImpl implements CommandProcessor {
	
	/**
	 * Bounded buffer between process, the producer, and the dispatch thread, its only consumer
	 * here; its capacity is the topic's maxdepth.
	 */
	protected LinkedBlockingQueue<MessageWithSenderInfo> messages;
	private static Logger log = Logger.getLogger(MessageProcessorImpl.class);
	/**
	 * Default used when the configured transferThreadPool is not positive.
	 */
	private static final int TRANSFER_POOL_SIZE = 20;

	protected final String brokerName;
	private ErrorCodeConfig errorCodeConfig;
	/**
	 * Volatile so the dispatch loop sees the stop request without locking.
	 */
	private volatile boolean  isStopped = false;
	private final QueueBean queueInfo;
	protected final String topicName;
	private Executor threadPool = null;
	private Thread dispatchThread;
	private int transferPoolSize = TRANSFER_POOL_SIZE;
	// 存放DurableQueue
	private Map<String, DurableMessageQueue> allDurableQueue;

	public TopicMessageProcessorImpl(final String topicName) {
		this(topicName, ServerManager.getBrokerBean().getTopicByName(topicName));
	}

	public TopicMessageProcessorImpl(final String topicName, final QueueBean info) {
		brokerName = ServerManager.getBrokerBean().getBrokername();
		this.topicName = topicName;
		queueInfo = info;
		try {
			// A configuration load failure becomes an unchecked exception, so no half-built
			// processor is returned.
			errorCodeConfig = ErrorCodeConfig.getInstance();
		} catch (ConfigurationException ce) {
			log.error(ce.getErrorLog(), ce);
			throw new RuntimeException(ce.getErrorLog(), ce);
		}

		// maxdepth有可能大于Integer.MAX_VALUE，会溢出
		messages = new LinkedBlockingQueue<MessageWithSenderInfo>((int) queueInfo.getMaxdepth());
		// 通过topicname和transfer pool size，启动
		createSendThreadPool(topicName);
		startMessageDispatch();
		
		// Concurrent map because persistsMessage runs on pool threads while oldMessageProcessor
		// and unsubscribe run on callers' threads.
		allDurableQueue = new ConcurrentHashMap<String, DurableMessageQueue>();
	}

	/**
	 * 通过topic name,transfer pool size，创建分发消息所使用的线程池
	 * 
	 * @param topicName
	 */
	private void createSendThreadPool(final String topicName) {
		// Configured values replace the defaults only when positive: taskqueuesize 0 keeps the
		// 20000 bound, while 500 gives a bound of 500.
		int queueBound = 20000;
		if (queueInfo != null) {
			int poolSize = queueInfo.getTransferThreadPool();
			if (poolSize > 0) {
				this.transferPoolSize = poolSize;
			}

			int temp = queueInfo.getTaskqueuesize();
			if (temp > 0) {
				queueBound = temp;
			}

		}
		ThreadFactory tf = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "Transfer thread of queue " + topicName);
			}
		};
		threadPool = BoundedExecutors.newFixedThreadPool(this.transferPoolSize, queueBound, true, tf);
	}

	/**
	 * send分发消息，要等到消息发完，才处理下一个
	 */
	private void startMessageDispatch() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!isStopped) {
					try {
						// take blocks until a message arrives, and send finishes the fan-out of
						// one message before the next take, so messages are handed out in arrival
						// order. Pool deliveries to different subscribers can still complete in
						// any order.
						send(messages.take());
					} catch (Throwable e) {
						// After stop, the interrupt makes take throw, and that expected exception
						// is not logged.
						if (!isStopped) {
							e.printStackTrace();
							log.error("process message error!", e);
						}
					} // end try catch
				} // end while
			}
		}, "Messageprocessorimpl of topic [" + topicName + "] dispatch thread");
		// Daemon, so this loop alone does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		dispatchThread = thread;
	}

	protected void send(MessageWithSenderInfo msg) throws ConfigurationException, URISyntaxException, IOException {
		// The subscriber list is read again for every message, so a subscriber added between
		// messages receives the later ones.
		TopicRegister registerInfo = ServerManager.instance().getTopic(topicName).getTopicRegisterInfo();
		final List<SubscriberObject> allSubscriber = registerInfo.getSubscriberRegs();
		for (SubscriberObject subscriberObject : allSubscriber) {
			Transport transport = subscriberObject.getReceiver();
			if (null != transport) {

				// 如果订阅者带有过滤器
				MessageSelector selector = transport.getSelector();
				// With a selector, the message goes on only if its property equals the selector
				// value. With selector region=north, a message whose region is south, missing, or
				// unreadable is skipped.
				if (null != selector) {

					// 获取订阅者过滤器属性和值
					String msg_prop_value = null;
					String property = selector.getProperty();
					try {
						// 比较获取 Msg 对应该属性的值
						msg_prop_value = msg.getProperty(property);
					} catch (IOException e) {
						log.error("get messageSelector " + property + " error");
					}

					// 如果订阅者订阅的消息属性值 != Msg 对应的 property 属性值则只运行接收不转发
					if (null == msg_prop_value || !msg_prop_value.equals(selector.getValue())) {
						continue;
					}
				}
			}

			// Subscribers with no transport skip the filter and reach _transferMsg, which persists
			// the message only for durable ones.
			_transferMsg(registerInfo, msg, subscriberObject);
		}
	}

	/**
	 * 分发消息，分发线程池大小由后台配置信息决定
	 * 
	 * @param registerInfo
	 * @param first
	 * @param subscriberObject
	 */
	private void _transferMsg(final TopicRegister registerInfo, final MessageWithSenderInfo first,
			final SubscriberObject subscriberObject) {
		// Null messages and subscribers that the register reports as removed receive nothing.
		if (first != null && !registerInfo.beRemoved(subscriberObject)) {
			final Transport transport = subscriberObject.getReceiver();
			if (null != transport) {
				//     直接使用线程池对消息进行分发、
				threadPool.execute(new Runnable() {
					public void run() {
						router(registerInfo, first, subscriberObject, transport);
					}
				});
			} else if (subscriberObject.isDurableSubscriber()) {
				// An offline durable subscriber keeps the message for replay through
				// oldMessageProcessor.
				persistsMessage(first, subscriberObject);
			}
		}

	}

	// 只有订阅者是持久化订阅者，并且，当订阅者已经断开连接后，
	private void persistsMessage(MessageWithSenderInfo first, SubscriberObject subscriberObject) {
		// 获得订阅者的订阅关键字，存放持久化队列的key值
		String durableKey = subscriberObject.getDurableKey();

		try {
			// 在系统内部的对持久化订阅者队列管理的数据结构中，根据订阅Key值获得相应的持久化队列
			DurableMessageQueue queue = this.allDurableQueue.get(durableKey);
			// 将将要分发的消息，封装成消息对象，将消息对象转换成byte[]，然后持久化存放到该持久化队列中
			PersistentMessage pMessage = new PersistentMessageImpl(first);
			// The message is stored as the byte form produced by PersistentMessageImpl.
			queue.add(pMessage.getBytes());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public byte[] process(final MessageWithSenderInfo msg) throws IOException {
		// Oversize messages were already answered with error 100002 inside validate.
		if (validate(msg)) {
			try {
				// Waits up to one second for room. On timeout, the sender gets error 100001 as a
				// one-way reply. process returns null in every case.
				if (!messages.offer(msg, 1, TimeUnit.SECONDS)) {
					byte[] errorMsg = errorCodeConfig.getErrorInfo("100001", brokerName, topicName);
					_reply(errorMsg, msg);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected boolean validate(MessageWithSenderInfo msg) {
		long length = queueInfo.getMaxlength();
		// A message is rejected only when it is strictly longer than maxlength: with maxlength
		// 1024, 1024 bytes pass and 1025 bytes are rejected.
		if (msg.getCommand().length > length) {
			byte[] errorMsg = errorCodeConfig.getErrorInfo("100002", brokerName, topicName);
			_reply(errorMsg, msg);
			return false;// 说明消息体太长，退出
		}
		return true;
	}

	/**
	 * 向发送者返回错误消息
	 * 
	 * @param errorMsg
	 *            错误消息
	 * @param msg
	 *            原消息
	 */
	private void _reply(byte[] errorMsg, MessageWithSenderInfo msg) {
		try {
			Transport sender = msg.getSender();
			// One-way send with no reply awaited; an IOException is only logged.
			sender.sendOneWay(errorMsg);
		} catch (IOException e) {
			log.error("send response to sender error", e);
		}
	}

	public boolean isQueueFull(){
		long maxdepth = queueInfo.getMaxdepth();
		// Full once the size reaches maxdepth: with maxdepth 100, a size of 100 reports full.
		if (messages.size() < maxdepth) {
			return false;
		} else {
			return true;
		}
	}

	public void stop() {
		if(!isStopped){
			isStopped  = true;
			// The interrupt frees the dispatch thread from take. shutdown stops the pool from
			// accepting tasks but lets the ones already submitted run.
			dispatchThread.interrupt();
			((ExecutorService) threadPool).shutdown();
		}
	}

	/**
	 * Acts only when the subscriber's transport is open. The first call for a durable key only
	 * creates its queue, under a double check on this. Later calls drain the stored messages to
	 * the subscriber.
	 */
	public void oldMessageProcessor(SubscriberObject object)
			throws IOException {
		Transport transport = object.getReceiver();
		if (null != transport && !transport.isClosed()) {
			String durableKey = object.getDurableKey();
			DurableMessageQueue queue = this.allDurableQueue.get(durableKey);
			if (queue == null) {
				synchronized (this) {
					queue = this.allDurableQueue.get(durableKey);
					if (queue == null) {
						queue = new DurableMessageQueue(brokerName, topicName, durableKey);
						this.allDurableQueue.put(durableKey, queue);
					}
				}
			} else {
				byte[] bs = null;
				// remove returns null once the queue is empty, which ends the replay.
				while ((bs = queue.remove()) != null) {
					PersistentMessageImpl pMsg = new PersistentMessageImpl(
							bs);
					sendDurableMessage(queue, object, pMsg
							.getMessageWithSenderInfo());
				}
			}
		}
	}
	
	private void router(final TopicRegister registerInfo,
			final MessageWithSenderInfo first,
			final SubscriberObject subscriberObject, Transport transport) {
		try {
			// Sends the raw command bytes of the original message.
			transport.sendOneWay(first.getCommand());

		} catch (IOException e) {
			log.warn("_transferMsg message " + first + " error!");
			if (null != subscriberObject) {
				// On a failed send, a non-durable subscriber is dropped. A durable one has the
				// message stored and its receiver cleared, so later messages go straight to
				// storage in _transferMsg.
				if (!subscriberObject.isDurableSubscriber()) {
					registerInfo.removeSubscriber(subscriberObject);
				} else {
					// 当发现分发出错，持久化订阅者，需要将当前的Transport
					// 设置为null
					persistsMessage(first, subscriberObject);
					subscriberObject.setReceiver(null);
				}
			}
		}
	}
	
	
	
	/**
	 * 持久化订阅者消息分发
	 * 
	 * @param queue
	 * @param subscriber
	 * @param message
	 * @throws IOException
	 */
	public void sendDurableMessage(DurableMessageQueue queue,
			SubscriberObject subscriber, MessageWithSenderInfo message)
			throws IOException {
		// 发送消息
		Transport transport = subscriber.getReceiver();
		if (null != transport) {
			// The read index moves only after a successful send. An IOException propagates before
			// updateReadIndex, so the index stays where it was.
			transport.sendOneWay(message.getCommand());
			// 读取下一个消息
			queue.updateReadIndex();
		}

	}
	
	/**
	 * 根据订阅者的订阅关键字，获取当前持久化订阅者对应的队列， 将队列中剩余的消息释放，将该持久化订阅者在系数结构中删除
	 * 
	 * @param durableKey
	 */
	public void unsubscribe(String durableKey){
		// An unknown key is ignored. Otherwise resources are released first, and the entry is
		// removed even if the release fails.
		DurableMessageQueue queue = this.allDurableQueue.get(durableKey);
		if (null != queue) {
			// 队列中消息对象释放资源
			try {
				queue.releaseResource();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			// 持久化订阅者在持久化队列管理数据结构中删除
			this.allDurableQueue.remove(durableKey);
		}
	}
	// 获取 allDurableQueue 队列
	public Map<String, DurableMessageQueue> getAllDurableQueue(){
		// Returns the live map, so changes by callers affect this processor.
		return this.allDurableQueue;
	}
	
	public LinkedBlockingQueue<MessageWithSenderInfo> getMessageList(){
		// Returns the live queue that the dispatch thread consumes.
		return this.messages;
	}
	
	public int getMessageCount(){
		return this.messages.size();
	}
}
