package com.dc.messageserver;

import com.dc.messageserver.core.impl.ServerManager;

/**
 * Starts the server in this test JVM from the test configuration
 * (src/test/resources/messageserver.xml: admin port 19100, queue1 19101,
 * pqueue 19102, topic1 19103, JMX 19199). Each test class runs in its own JVM.
 */
public class TestServer {

	public static final String HOST = "127.0.0.1";
	public static final int ADMIN_PORT = 19100;
	public static final int JMX_PORT = 19199;

	/**
	 * Every test class calls this from its setup; synchronized, so two callers never run
	 * manager.start() at the same time.
	 */
	public static synchronized ServerManager start() throws Exception {
		ServerManager manager = ServerManager.instance();
		manager.start();
		return manager;
	}

}
