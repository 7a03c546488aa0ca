/*
 * Runs each TCP read on a fixed worker pool, used for any JDK whose vendor string lacks IBM.
 * dealTcpTransport disables the ready key, queues a task that reads through the attached Transport
 * and then re-enables OP_READ. Unlike the IBM variant, enable sets the interest ops first and only
 * then wakes the selector, with no flag or notify.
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

public class SUNSelectorThread extends SelectorThread {

	private Executor threadPool;

	/**
	 * @param selector
	 */
	SUNSelectorThread(Selector selector) {
		super(selector);

		// Falls back to 20 workers if the broker bean lookup throws.
		int poolSize = 20;

		try {
			poolSize = ServerManager.getBrokerBean().getSelectorThreadPoolSize();
		} catch (Exception e) {
		}

		// Worker threads share one thread group and are numbered from 0, e.g.
		// pool-SUNSelectorThread-0, then -1.
		threadPool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			ThreadGroup tg = new ThreadGroup("pool-" + SUNSelectorThread.class.getSimpleName());
			int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(tg, r, "pool-" + SUNSelectorThread.class.getSimpleName() + "-" + count++);
			}
		});
		if (logger.isInfoEnabled()) {
			logger.info("create selectorThread for sun jdk finish,the threadpool size is " + poolSize);
		}

	}

	private static Logger logger = Logger.getLogger(SUNSelectorThread.class);

	@Override
	protected void enable(SelectionKey key, int opt) {
		if (key.isValid()) {
			// Validity is checked again inside the lock because the key can be cancelled while
			// this thread waits for it.
			synchronized (key) {
				if (key.isValid()) {
					key.interestOps(opt);
					// Waking the selector lets a blocked select pick up the new interest set.
					this.selector.wakeup();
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
