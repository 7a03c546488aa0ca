/*
 * Opens client connections to the admin port, by URI or from client.xml, and checks queue lookups,
 * that a failed sender creation leaves the connection working, and that the ports refuse
 * connections on another loopback address.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;

/**
 * Job 3: connecting to the admin port, by address and through client.xml.
 */
public class QueueConnectionTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void connectionByAddressLooksUpQueues() throws Exception {
		Connection connection = new ConnectionImpl(new URI("tcp://127.0.0.1:19100"));
		try {
			assertTrue(connection.existsQueue("queue1"));
			assertFalse(connection.existsQueue("nosuchqueue"));
			assertFalse(connection.isQueueFull("queue1"));
			assertNotNull(connection.createSession());
		} finally {
			connection.stop();
		}
		// stop() in the finally block must leave the connection reporting closed.
		assertTrue(connection.isClosed());
	}

	@Test(timeout = 15000)
	public void senderOfAnUnknownQueueFailsAndTheConnectionStillAnswers() throws Exception {
		Connection connection = new ConnectionImpl(new URI("tcp://127.0.0.1:19100"));
		try {
			// Any exception passes; what matters is that the same connection still answers below
			// within the 15 s limit.
			connection.createSession().createSender("nosuchqueue");
			fail("a sender of an unknown queue");
		} catch (Exception expected) {
		}
		try {
			assertTrue(connection.existsQueue("queue1"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void connectionFromClientXml() throws Exception {
		Connection connection = new ConnectionImpl();
		try {
			// The no-argument constructor takes the server address from client.xml, expected to
			// name port 19100.
			assertEquals(19100, connection.getServerAddress().getPort());
			assertTrue(connection.existsQueue("pqueue"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void adminAndQueuePortsListenOnlyOnTheirHost() throws Exception {
		// the connectors' host is 127.0.0.1; 127.0.0.2 is another loopback address
		for (int port : new int[] { 19100, 19101 }) {
			try {
				// ConnectException means nothing accepts there; a successful connect fails the
				// test.
				new Socket("127.0.0.2", port).close();
				fail("port " + port + " answers on 127.0.0.2");
			} catch (ConnectException expected) {
			}
		}
	}

}
