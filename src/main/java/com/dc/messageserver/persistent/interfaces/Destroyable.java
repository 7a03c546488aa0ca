package com.dc.messageserver.persistent.interfaces;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A file resource that can be released, or released and deleted.
 */
public interface Destroyable {

	/**
	 * deletes the files of destroyed resources in the background
	 */
	Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "file delete thread");
			// Daemon thread, so queued deletes never keep the JVM alive; files still waiting at
			// exit stay on disk.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Releases the resource and keeps its files.
	 */
	void releaseResource() throws IOException;

	/**
	 * Releases the resource and deletes its files.
	 */
	void destroy() throws IOException;

}
