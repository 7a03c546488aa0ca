/*
 * Starts the message server as a single instance per working directory by taking a lock on
 * file.lock under user.dir, and starts ServerManager only if that lock is obtained. A shutdown
 * hook stops the manager and then releases the lock in a finally block, so the lock is freed even
 * if stop throws.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.console.FileLockImpl;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Main {
	public static final Logger log = Logger.getLogger(Main.class);
	private static String lockFileName = "file.lock";
	private static String lockFilePath = System.getProperty("user.dir");

	public static void main(String[] args) {

		try {
			String filepath = lockFilePath + File.separator + lockFileName;
			final FileLockImpl lock = new FileLockImpl(filepath);
			boolean isFree = lock.obtain();
			if (isFree) {
				try {
					final ServerManager instance = ServerManager.instance();
					// The hook is registered before start, so a process exit during startup still
					// runs stop and release.
					Runtime.getRuntime().addShutdownHook(new Thread() {
						@Override
						public void run() {
							try {
								instance.stop();
							} finally {
								try {
									lock.release();
								} catch (IOException ignore) {
								}
							}
						}
					});
					instance.start();
				} catch (ConfigurationException ce) {
					log.fatal("MessageServer Startup failed.", ce);
				} catch (Throwable e) {
					log.fatal("MessageServer Startup Error: ", e);
				}

			} else {
				System.err
						.println("There is already a messageServer in running with a same lock on file "
								+ filepath);

			}
		} catch (IOException e1) {
			log.error("start messageServer failed!", e1);
		}
	}
}
