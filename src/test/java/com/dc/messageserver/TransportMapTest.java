/*
 * Checks that TransportMap.getTransport blocks each caller until add registers a transport for
 * that address, and that every waiting caller gets that one instance, not only the first.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

/**
 * The server's lookup of a client's transport by its address, waiting until
 * the client's connection is accepted.
 */
public class TransportMapTest {

	@Test
	public void twoCallersWaitingForOneAddressBothGetItsTransport() throws Exception {
		// A dynamic proxy whose every method returns null stands in for a Transport, since only
		// its identity is compared.
		final Transport transport = (Transport) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Transport.class }, (proxy, method, args) -> null);
		final Transport[] got = new Transport[2];
		Thread[] callers = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			callers[i] = new Thread(() -> got[n] = TransportMap.getInstance().getTransport("i14wait"));
			callers[i].setDaemon(true);
			callers[i].start();
		}
		// The pause lets both callers block before the add. The bounded join means a caller that
		// is never woken leaves null behind and fails the asserts instead of hanging.
		Thread.sleep(500);
		TransportMap.getInstance().add("i14wait", transport);
		for (Thread caller : callers) {
			caller.join(10000);
		}
		assertSame(transport, got[0]);
		assertSame(transport, got[1]);
	}

}
