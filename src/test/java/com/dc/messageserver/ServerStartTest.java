/*
 * Checks that the in-process server accepts a TCP connection on the admin, queue, pqueue and topic
 * ports and on the JMX port.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

public class ServerStartTest {

	@Test
	public void serverAnswersOnAdminQueueAndTopicPorts() throws Exception {
		TestServer.start();
		for (int port : new int[] { 19100, 19101, 19102, 19103, TestServer.JMX_PORT }) {
			Socket socket = new Socket(TestServer.HOST, port);
			assertTrue(socket.isConnected());
			socket.close();
		}
	}

}
