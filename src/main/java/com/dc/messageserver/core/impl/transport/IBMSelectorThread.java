/*
 * Runs each TCP read on a fixed worker pool, used when the JDK vendor string contains IBM.
 * dealTcpTransport takes the Transport attached to a ready key, disables the key and queues a task
 * that calls readMessage and then enable to restore OP_READ. enable wakes the selector before
 * changing interest ops, sets isRegistered around the change and notifies one waiter on asynFlag
 * afterwards.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class IBMSelectorThread extends SelectorThread {

	private Executor threadPool;

	/**
	 * @param selector
	 */
	IBMSelectorThread(Selector selector) {
		super(selector);

		// Falls back to 20 workers if the broker bean lookup throws.
		int poolSize = 20;

		try {
			poolSize = ServerManager.getBrokerBean().getSelectorThreadPoolSize();
		} catch (Exception e) {
		}

		// Worker threads share one thread group and are numbered from 0, e.g.
		// pool-IBMSelectorThread-0, then -1.
		threadPool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			ThreadGroup tg = new ThreadGroup("pool-" + IBMSelectorThread.class.getSimpleName());
			int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(tg, r, "pool-" + IBMSelectorThread.class.getSimpleName() + "-" + count++);
			}
		});
		if (logger.isInfoEnabled()) {
			logger.info("create selectorThread for sun jdk finish,the threadpool size is " + poolSize);
		}

		if (logger.isInfoEnabled()) {
			logger.info("create selectorThread for ibm jdk finish...");
		}
	}

	private static Logger logger = Logger.getLogger(IBMSelectorThread.class);

	@Override
	protected void enable(SelectionKey key, int opt) {
		if (key.isValid()) {
			// Validity is checked again inside the lock because the key can be cancelled while
			// this thread waits for it.
			synchronized (key) {
				if (key.isValid()) {
					isRegistered.compareAndSet(false, true);

					//leader需要添加一下，唤醒select方法
					this.selector.wakeup();
					// A failure here is logged and swallowed, so the flag reset and the notify
					// below still run.
					try {
						key.interestOps(opt);
					} catch (Exception e) {
						e.printStackTrace();
						logger.warn("key of channel " + key.channel() + " found exception,", e);
					}
					isRegistered.compareAndSet(true, false);
					synchronized (asynFlag) {
						asynFlag.notify();
					}
				}
			}
		}
	}

	@Override
	protected void dealTcpTransport(SelectionKey key) {
		final Transport transport = (Transport) key.attachment();
		// The key stays disabled from here until the worker has finished readMessage and calls
		// enable.
		disable(key);
		threadPool.execute(new Runnable() {
			public void run() {
				transport.readMessage();
				enable(key, SelectionKey.OP_READ);
			}
		});
	}
}
