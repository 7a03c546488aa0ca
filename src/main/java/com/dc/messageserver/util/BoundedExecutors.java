package com.dc.messageserver.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed thread pool with a bounded task queue. When the queue is full the
 * caller waits for room: the task is never dropped.
 */
public class BoundedExecutors {

	public static ExecutorService newFixedThreadPool(int nThreads, int queueBound, boolean fair,
			ThreadFactory threadFactory) {
		return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(queueBound, fair), threadFactory, new RejectedExecutionHandler() {
					public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
						try {
							executor.getQueue().put(task);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new RejectedExecutionException(e);
						}
					}
				});
	}

}
