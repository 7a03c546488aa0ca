/*
 * Queues incoming messages for one queue and delivers them to registered receivers. process
 * validates size and depth, then appends to the shared messages queue and wakes a dispatch thread
 * started in the constructor. That thread waits while newMessageCount is zero, then calls
 * send(null), which places each new message with a receiver chosen by its default_selector
 * property or by cycling receivers and matching their selectors; a message that no receiver takes
 * is marked old. Old messages go out when send is given a receiver (via OldMessageProcessor) or
 * when TimeoutScanner finds them timed out. Actual delivery runs on a bounded transfer thread
 * pool.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.BoundedExecutors;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class MessageProcessorImpl implements CommandProcessor {

	/**
	 * Runs send with one given receiver, so that the current message and old messages can be
	 * offered to it. setReceiver stores the receiver and calls run on the caller's own thread, not
	 * on a new one.
	 */
	public class OldMessageProcessor implements Runnable{
		/**
		 * Exposed through getLock; nothing in this class synchronizes on it.
		 */
		private byte[] lock=new byte[0];
		
		public byte[] getLock(){
			return lock;
		}
		private Transport currentReceiver=null;
		
		 
		/**
		 * Synchronized, so concurrent setReceiver calls on this instance run their sends one at a
		 * time.
		 */
		public synchronized void setReceiver(Transport receiver){
			   currentReceiver=receiver;
			   run();
		}
		public void run(){
			try{
				Transport temp=null;
				// The receiver is read and then cleared, so a later run without a new setReceiver
				// does nothing.
				temp = currentReceiver;
				currentReceiver = null;
				try {
					if (temp != null) {
						send(temp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("process old message error!", e);
				}
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The last new message the dispatch pass started to place. draw offers it to a receiver that
	 * send is given; it is written and read under currentMsgLock.
	 */
	private MessageWithSenderInfo currentMsg =null;
	private static Logger log = Logger.getLogger(MessageProcessorImpl.class);

	private static final int TRANSFER_POOL_SIZE = 20;

	protected final String brokerName;

	private ErrorCodeConfig errorCodeConfig;

	private volatile boolean isStopped = false;

	/**
	 * Waiting messages not marked old. The dispatch thread sleeps while this is zero. It is
	 * incremented in addMessage and decremented when a new message is transferred, dropped or
	 * marked old; a negative result is only reported with a printed stack trace.
	 */
	private AtomicInteger newMessageCount = new AtomicInteger();

	/**
	 * Accepted messages not yet delivered, guarded by synObj. process increments it after
	 * addMessage, and routing and dropInvalidMsg decrement it.
	 */
	protected int messageCountInQueue = 0;

	/**
	 * Adds, removals and the dispatch wait synchronize on this object itself, while send and the
	 * scanner iterate over toArray snapshots.
	 */
	protected ConcurrentLinkedQueue<MessageWithSenderInfo> messages = new ConcurrentLinkedQueue<MessageWithSenderInfo>();

	private OldMessageProcessor oldMessageProcessor=new OldMessageProcessor();
	
	public OldMessageProcessor getOldMessageProcessor(){
		return oldMessageProcessor;
	}
	
	/**
	 * The constructor does not start the scanner, so timeout handling runs only after this is
	 * called; the daemon thread does not keep the JVM alive.
	 */
	public void startTimeoutProcessor() {
		
		Thread timeoutscanner = new Thread(new TimeoutScanner(),
				"timeout message scanner thread");
		timeoutscanner.setDaemon(true);
		timeoutscanner.start();
	}

	private final QueueBean queueInfo;

	protected final String queueName;

	/**
	 * synObj guards messageCountInQueue; currentMsgLock guards currentMsg.
	 */
	protected byte[] synObj = new byte[0];
	protected byte[] currentMsgLock = new byte[0];

	private Executor threadPool = null;

	private int transferPoolSize = TRANSFER_POOL_SIZE;

	public MessageProcessorImpl(String queueName) {
		// Takes the queue's QueueBean from the broker configuration; a null bean leaves the pool
		// size and task bound at their defaults.
		this(queueName, ServerManager.getBrokerBean()
				.getQueueByName(queueName));
	}

	public MessageProcessorImpl(final String queueName, QueueBean info) {

		BrokerBean broker = ServerManager.getBrokerBean();
		this.brokerName = broker.getBrokername();
		this.queueName = queueName;
		this.queueInfo = info;

		try {
			this.errorCodeConfig = ErrorCodeConfig.getInstance();
		} catch (ConfigurationException ce) {
			log.error(ce.getErrorLog(), ce);
			// A missing error-code configuration makes construction fail with an unchecked
			// exception.
			throw new RuntimeException(ce.getErrorLog(), ce);
		}

		// Default bound of the transfer task queue. Positive transferThreadPool and taskqueuesize
		// values from the QueueBean replace the pool size of 20 and this bound; zero or negative
		// values keep the defaults.
		int queueBound = 20000;

		if (this.queueInfo != null) {
			int poolSize = this.queueInfo.getTransferThreadPool();

			if (poolSize > 0) {
				this.transferPoolSize = poolSize;
			}

			int temp = this.queueInfo.getTaskqueuesize();
			if (temp > 0) {
				queueBound = temp;
			}
		}

		ThreadFactory tf = new ThreadFactory() {

			public Thread newThread(Runnable r) {
				return new Thread(r, "Transfer thread of queue " + queueName);
			}

		};

		this.threadPool = BoundedExecutors.newFixedThreadPool(
				this.transferPoolSize, queueBound, true, tf);

		// The count check and the wait both happen while holding the messages monitor, and
		// addMessage notifies under that same monitor, so a new message cannot slip in between the
		// check and the wait. Each time it wakes, or finds a nonzero count, the loop runs one full
		// send(null) pass.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!MessageProcessorImpl.this.isStopped) {

					synchronized (messages) {
						int count = newMessageCount.get();
						if (log.isDebugEnabled()) {
							log.debug("new message count is :" + count);
						}
						if (count == 0) {
							try {
								// An interrupt is only printed; the loop goes on and checks
								// isStopped again.
								messages.wait();
							} catch (InterruptedException e) {

								e.printStackTrace();
							}
						}
					}
					try {
						send(null);
					} catch (Exception e) {
						e.printStackTrace();
						log.error("process message error!", e);
					}

				}

			}
		}, "Messageprocessorimpl of queue [" + queueName
				+ "] dispatch thread");
		
		thread.setDaemon(true);
		thread.start();
	}
	 class TimeoutScanner implements Runnable {

		/**
		 * Pause between scans in milliseconds. The scan.interval system property can replace the
		 * 1000 ms default; a value that does not parse silently keeps the default.
		 */
		long interval = 1000;

		public TimeoutScanner() {
			String _interval = System.getProperty("scan.interval");

			if (_interval != null && _interval.trim().length() > 0) {
				try {
					interval = Long.parseLong(_interval);
				} catch (Throwable e) {

				}
			}
		}

		/**
		 * A positive per-message timeout takes precedence over the queue timeout, and both
		 * non-positive means never. Example: messageTimeOut 0, queueTimeOut 5000, sent 6000 ms ago
		 * gives 6000 > 5000, so true; with messageTimeOut 10000 the same message gives false.
		 */
		private boolean isTimeOut(long messageTimeOut, long queueTimeOut,
				long sendTimeStamp) {
			if (messageTimeOut <= 0 && queueTimeOut <= 0) {
				return false;
			}
			if (messageTimeOut <= 0) {
				if (System.currentTimeMillis() - sendTimeStamp > queueTimeOut) {
					return true;
				}
			} else {
				if (System.currentTimeMillis() - sendTimeStamp > messageTimeOut) {
					return true;
				}
			}
			return false;
		}

		public void run() {
			while (!MessageProcessorImpl.this.isStopped) {
				try {
					Thread.sleep(this.interval);
					// The queue is looked up again on every pass, and the pass is skipped while it
					// isn't registered.
					com.dc.messageserver.core.impl.Queue queue = ServerManager.instance().getQueue(queueName);
					if (null == queue) {
						continue;
					}
					IMessageTimeOutProcessor timeOutProcessor = queue
							.getTimeoutProcessor();
					
						QueueRegister queueRegisterInfo = queue.getQueueRegisterInfo();

						Object[] messagesArray = null;

											messagesArray = messages.toArray();
						

						for (int i = 0; i < messagesArray.length; i++) {

							MessageWithSenderInfo first = (MessageWithSenderInfo) messagesArray[i];

							long queueTimeOut = queue.getInfo().getTimeOut();
							long messageTimeOut = first.getTimeOut();
							boolean timeOut = isTimeOut(messageTimeOut,
									queueTimeOut, first.getSendTimeStamp());
							// Timed-out messages go to the queue's timeout processor when it has
							// one. Otherwise only old ones are rerouted to the receiver from
							// getReceiver(-1), skipping the message when that is null; timed-out
							// new messages are left to the dispatch thread.
							if (timeOut && timeOutProcessor != null) {
								timeOutProcessor.process(queue, first);
							} else {
								if (first.isOld() && timeOut) {
									Transport receiver = queueRegisterInfo.getReceiver(-1);
									if (receiver == null) {
										continue;
									}
									transOldMsg(receiver, queueRegisterInfo, first);
									if (log.isInfoEnabled()) {
										log.info("route timeout message \n"
												+ first + " \n from queue ["
												+ queueName + "] finish!");
									}
								}
							}
						}
					
				} catch (Throwable e) {
					log.error("deal timeout message error!", e);
				}
			}
		}

	}

	/**
	 * Error bytes go one-way to the original sender; an IOException is only logged.
	 */
	private void _reply(byte[] errorMsg, MessageWithSenderInfo msg) {

		try {
			Transport sender = msg.getSender();
			sender.sendOneWay(errorMsg);
		} catch (IOException e) {
			log.error("send response to sender error", e);
		}

	}

	/**
	 * Old messages are appended without counting or notifying, so they never wake the dispatch
	 * thread and wait for a receiver-driven send or the scanner.
	 */
	protected void addMessage(MessageWithSenderInfo msg) {

		boolean isold = msg.isOld();

		if (!isold) {
			this.newMessageCount.addAndGet(1);
		}

		synchronized (messages) {
			this.messages.add(msg);

			if (!isold) {
				this.messages.notify();
			}

		}

	}

	/**
	 * Hands the message to the pool unless the register reports the receiver as removed, in which
	 * case the message goes back into messages. A failed send removes the receiver and re-adds the
	 * message; a re-added message not marked old counts as new again and wakes the dispatcher.
	 */
	private void _transferMsg(final QueueRegister queueRegisterInfo,
			final MessageWithSenderInfo first, final Transport receiver) {

		if (first != null) {
			if (!queueRegisterInfo.beRemoved(receiver)) {

				// What happens when the bounded task queue is full is decided by BoundedExecutors.
				threadPool.execute(new Runnable() {

					public void run() {

						try {
							routing(first, receiver);
						} catch (IOException e) {
							log.error("routing message " + first + " error!");

							if (receiver != null) {
								queueRegisterInfo.removeReceiver(receiver);
							}
							addMessage(first);
						}

					}

				});
			} else {
				addMessage(first);
			}
		}
	}

	/**
	 * Counters change only if the remove actually found the message, so a second call for the same
	 * message has no effect.
	 */
	private void dropInvalidMsg(MessageWithSenderInfo first,
			ConcurrentLinkedQueue<MessageWithSenderInfo> messages) {

		boolean removed = false;

		synchronized (messages) {

			removed = messages.remove(first);
		}

		if (removed) {

			synchronized (synObj) {

				messageCountInQueue--;

			}

			if (!first.isOld()) {

				int count = this.newMessageCount.decrementAndGet();

				if (count < 0) {
					new Exception("_" + count).printStackTrace();
				}
			}

			log.error("drop invalid message with senderid "
					+ first.getSender() + ",and length of body is "
					+ first.getCommand().length);
		}

	}

	/**
	 * A negative count is reported as 0.
	 */
	public int getMessageCount() {

		int messageCount = 0;
		synchronized (synObj) {

			messageCount = messageCountInQueue;
		}

		if (messageCount < 0) {

			messageCount = 0;
		}

		return messageCount;
	}

	public Queue<MessageWithSenderInfo> getQueueMessageList() {

		return this.messages;
	}

	/**
	 * Full once the size reaches maxdepth; ConcurrentLinkedQueue.size walks the whole queue to
	 * count.
	 */
	public boolean isQueueFull() {

		long maxdepth = this.queueInfo.getMaxdepth();

		if (this.messages.size() < maxdepth) {

			return false;
		}
		return true;
	}

	/**
	 * Always returns null; rejections reach the sender through validate's reply.
	 */
	public byte[] process(MessageWithSenderInfo msg) throws IOException {

		if (!validate(msg)) {
			// don't need process error code,validate have done it.
			return null;
		}

		addMessage(msg);
		synchronized (synObj) {
			// This increment happens after addMessage has already made the message visible to the
			// dispatcher, which is why getMessageCount clamps negatives.
			this.messageCountInQueue++;
		}
		return null;
	}

	/**
	 * The count drops only after sendOneWay returns; an IOException leaves it unchanged because
	 * _transferMsg re-adds the message.
	 */
	protected void routing(MessageWithSenderInfo command, Transport receiver)
			throws IOException {

		receiver.sendOneWay(command.getCommand());

		synchronized (synObj) {
			this.messageCountInQueue--;
		}
		if (log.isDebugEnabled()) {
			log.debug("routing message \n" + command + "\n"
					+ " finished. count of messages in queue " + queueName
					+ " is " + messageCountInQueue);
		}
		
	}
 
	
	/**
	 * With null, places new messages; with a receiver, first offers currentMsg through draw, then
	 * offers old messages to that receiver. It works on a snapshot, so messages added during the
	 * pass are seen on the next one.
	 */
	private void send(Transport modifiedReceiver)
			throws ConfigurationException, URISyntaxException, IOException {
		com.dc.messageserver.core.impl.Queue queue = ServerManager.instance().getQueue(queueName);
		QueueRegister queueRegisterInfo = queue.getQueueRegisterInfo();

		Object[] messagesArray = null;

		messagesArray = messages.toArray();

		if(modifiedReceiver!=null&&currentMsg!=null){
			if (log.isDebugEnabled()) {
				log.debug("begin to process current message .");
			}
			draw(modifiedReceiver, queueRegisterInfo);
			if (log.isDebugEnabled()) {
				log.debug("end to process current message .");
			}
		}
		
		for (int i = 0; i < messagesArray.length; i++) {

			MessageWithSenderInfo first = (MessageWithSenderInfo) messagesArray[i];

			boolean isold = first.isOld();

			if (isold) {

				if (modifiedReceiver != null) {

					// A closed receiver is removed and the whole pass ends, leaving the remaining
					// messages in place.
					if (modifiedReceiver.isClosed()) {
						if (log.isInfoEnabled()) {
							log.info("remove receiver with soldid "
									+ modifiedReceiver + " which status is closed.");
						}
						queueRegisterInfo.removeReceiver(modifiedReceiver);
						return;
					}

					if (first.timeout()) {
						transOldMsg(modifiedReceiver, queueRegisterInfo, first);
						if (log.isInfoEnabled()) {
							log.info("route timeout message \n" + first
									+ " \n from queue [" + queueName + "] finish!");
						}
					} else {
						// A selector matches when the message property it names equals its value;
						// a missing property or a read error skips the message.
						MessageSelector selector = modifiedReceiver.getSelector();
						if (selector != null) {
							String msg_prop_value = null;
							String property = selector.getProperty();
							try {
								msg_prop_value = first
										.getProperty(property);
							} catch (IOException e) {
								log.error("get messageSelector " +property+" error");
							}
							if (msg_prop_value != null
									&& msg_prop_value
											.equals(selector.getValue())) {
								transOldMsg(modifiedReceiver, queueRegisterInfo,
										first);
							} else {
								continue;
							}

						} else {
							transOldMsg(modifiedReceiver, queueRegisterInfo,
									first);
						}
					}

				}

			} else {
				// New messages are placed only in dispatch mode, when no receiver was given.
				if (modifiedReceiver == null) { // 针对新消息

					synchronized (currentMsgLock) {

						currentMsg = first;
					
					}
					// The default_selector value is the key for getReceiver. A missing or closed
					// receiver marks the message old, so it stops counting toward newMessageCount
					// but stays queued.
					boolean msgWithDefaultSelector = msgHasSelector( first);
					if(!msgWithDefaultSelector){
						iteratorReceiver(queueRegisterInfo, first);
					}
					else{
						Transport receiver = queueRegisterInfo.getReceiver(getSelectorFromMsg(first));
						if(receiver != null){
							if(receiver.isClosed()){
								first.setOld(true);
				
								int count = newMessageCount.decrementAndGet();

								if (count < 0) {
									new Exception("retry :_" + count).printStackTrace();
								}
							}else{
								transNewMsg(receiver, queueRegisterInfo, first);
							}
						}else{
							first.setOld(true);
							
							int count = newMessageCount.decrementAndGet();

							if (count < 0) {
								new Exception("retry :_" + count).printStackTrace();
							}
						}
						
					}
				
				}

			}
		}

	}

	

	private boolean msgHasSelector(MessageWithSenderInfo msg) throws IOException {
		return getSelectorFromMsg(msg)!=null;
	}
	
	/**
	 * Null when the message has no default_selector property.
	 */
	private String getSelectorFromMsg(MessageWithSenderInfo msg) throws IOException{
		return msg.getProperty("default_selector");
	}
	private void log(String id,String str){
		
		log.info(""+id+"->"+str);
	}
	/*
	 * 遍历queue中所有的receiver
	 */
	private void iteratorReceiver(QueueRegister queueRegisterInfo,
			MessageWithSenderInfo first) throws IOException {
		// Asks getReceiver(-1) for receivers again and again until one takes the message or the
		// retries go past the receiver count.
		Transport receiver=null;

		int retrySend = 0;
		// Receiver count taken at the start; the cap uses the larger of this and the current
		// count, so deregistrations during the loop don't lower it below the starting value.
		int receiverCount = queueRegisterInfo.getReceiverCount();
		if (log.isDebugEnabled()) {
			log.debug("count of receiver of queue " + queueName + " is "
					+ receiverCount);
		}
		while (true) {

			receiver = queueRegisterInfo.getReceiver(-1);
			retrySend++;

			if (receiver == null) {

				if (log.isDebugEnabled()) {
					log.debug("receiver is  null!");
				}
				// The null and closed paths continue before the cap check below.
				queueRegisterInfo.removeReceiver(receiver);
				continue;
			}

			if (receiver.isClosed()) {
				if (log.isInfoEnabled()) {
					log.info("remove receiver with soldid " + receiver
							+ " which status is closed.");
				}
				queueRegisterInfo.removeReceiver(receiver);
				continue;
			}
			boolean timeout = false;
			try {
				timeout = first.timeout();
			} catch (Throwable e) {
				// If reading the timeout throws, the message is dropped instead of delivered.
				dropInvalidMsg(first, messages);

				return;
			}

			// A timed-out message goes to the first open receiver without any selector check.
			if (timeout) {
				transNewMsg(receiver, queueRegisterInfo, first);
				if (log.isInfoEnabled()) {
					log.info("route timeout message \n" + first
							+ " \n from queue [" + queueName + "] finish!");
				}
				return;
			} else {

				int currentReceiverCount = queueRegisterInfo
						.getReceiverCount();

				int suitableCount = currentReceiverCount >= receiverCount ? currentReceiverCount
						: receiverCount;

				// Example: 3 receivers and no selector matches. Attempts 1 to 3 continue; on the
				// 4th, retrySend 4 > 3, so the message is marked old and newMessageCount drops,
				// but it stays in messages.
				if (retrySend > suitableCount) {

					if (log.isInfoEnabled()) {
						log.info(first.getProperty("correlationid")+"->RetrySend is "
								+ retrySend
								+ "; Original  receiverCount is "
								+ receiverCount + "; Current receiverCount is "
								+ currentReceiverCount);
					}
					first.setOld(true);

					int count = newMessageCount.decrementAndGet();

					if (count < 0) {
						new Exception("retry :_" + count).printStackTrace();
					}
					break;
				}

				MessageSelector selector = receiver.getSelector();
				if (selector != null) {
					log(first.getProperty("correlationid"),selector.toString());
					String msg_prop_value = null;
					String property = selector.getProperty();
					try {
						msg_prop_value = first.getProperty(property);
					} catch (IOException e) {
						log.error("get messageSelector " +property+" error");
					}
					if(msg_prop_value != null && msg_prop_value.equals(selector.getValue())){
						transNewMsg(receiver, queueRegisterInfo,
								first);
						break;
					} else {
						continue;
					}

				} else {
					transNewMsg(receiver, queueRegisterInfo,
							first);
					break;
				}

			}
		}
	}

	/**
	 * Under currentMsgLock, offers currentMsg to the given receiver. A closed receiver is removed;
	 * a timed-out message, a matching selector or no selector at all transfers it as old. A
	 * non-matching selector leaves it queued.
	 */
	private void draw(Transport modifiedReceiver, QueueRegister queueRegisterInfo) {
		synchronized (currentMsgLock) {
			if (modifiedReceiver.isClosed()) {
				if (log.isInfoEnabled()) {
					log.info("remove receiver with soldid "
							+ modifiedReceiver + " which status is closed.");
				}
				queueRegisterInfo.removeReceiver(modifiedReceiver);
				return;
			}

			if (currentMsg.timeout()) {
				transOldMsg(modifiedReceiver, queueRegisterInfo, currentMsg);
				if (log.isInfoEnabled()) {
					log.info("route timeout message \n" + currentMsg
							+ " \n from queue [" + queueName + "] finish!");
				}
				return;
			}

			MessageSelector selector = modifiedReceiver.getSelector();
			if (selector != null) {
				String msg_prop_value = null;
				String property = selector.getProperty();
				try {
					msg_prop_value = currentMsg
							.getProperty(property);
				} catch (IOException e) {
					log.error("get messageSelector " +property+" error");
				}
				if (msg_prop_value != null
						&& msg_prop_value.equals(selector.getValue())) {
					transOldMsg(modifiedReceiver, queueRegisterInfo,
							currentMsg);
				}

			} else {
				transOldMsg(modifiedReceiver, queueRegisterInfo,
						currentMsg);
			}

		}
	}

	private void transNewMsg(Transport modifiedReceiver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg) {

		transMsg(modifiedReceiver, queueRegisterInfo, msg, false);
	}

	private void transOldMsg(Transport modifiedReceiver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg) {

		transMsg(modifiedReceiver, queueRegisterInfo, msg, true);
	}

	/**
	 * The beold flag decides whether newMessageCount is decremented, and that happens even if the
	 * remove found nothing. Only a caller whose remove succeeded goes on to transfer, so a message
	 * is not handed over twice from this path.
	 */
	private void transMsg(Transport modifiedReceiver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg,
			boolean beold) {

		boolean exist = true;

		synchronized (messages) {
			exist = messages.remove(msg);
		}

		if (!beold) {

			int count = this.newMessageCount.decrementAndGet();

			if (count < 0) {
				new Exception("transMsg_" + count).printStackTrace();
			}
		}

		if (exist) {
			boolean timeout = msg.timeout();

			MessageSelector selector = modifiedReceiver.getSelector();
			// The receiver's selector is reset only after a send that did not time out, and only
			// when it asks for reset after send.
			if (selector != null && selector.isResetAfterSend() && !timeout) {
				selector.reset();
			}

			_transferMsg(queueRegisterInfo, msg, modifiedReceiver);
		}
	}

	/**
	 * The dispatch and scanner loops check this flag at the top of each iteration.
	 */
	public void stop() {

		if (!this.isStopped) {

			this.isStopped = true;

		}

	}

	/**
	 * A body longer than maxlength is answered with the error info for code 100002, and a full
	 * queue with 100001. Either case returns false, so process does not queue the message.
	 */
	protected boolean validate(MessageWithSenderInfo msg) {

		long length = this.queueInfo.getMaxlength();
		if (msg.getCommand().length > length) {
			byte[] errorMsg = this.errorCodeConfig.getErrorInfo("100002",
					brokerName, queueName);
			_reply(errorMsg, msg);
			return false;
		}
		if (isQueueFull()) {
			byte[] errorMsg = this.errorCodeConfig.getErrorInfo("100001",
					brokerName, queueName);
			_reply(errorMsg, msg);
			return false;
		}

		return true;
	}

}
