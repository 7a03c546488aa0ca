/*
 * A shared instance builds TCP server and client transports for a URI and attaches the given
 * listener before returning them. The transports are not started here, so the caller must start
 * them after this call.
 */
package com.dc.messageserver.core.impl.transport;

import java.io.IOException;
import java.net.URI;

import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

/**
 * Creates the TCP transports; the caller starts them.
 */
public class TransportFactory {

	private static final TransportFactory instance = new TransportFactory();

	public static TransportFactory getInstance() {
		return instance;
	}

	/**
	 * The listener is set before the transport is returned, so it is in place before the caller
	 * starts it; an IOException from building the transport reaches the caller.
	 */
	public ServerTransport getServerTransport(URI uri, AcceptListener listener) throws IOException {
		ServerTransport transport = new TCPServerTransport(uri);
		transport.setAcceptListener(listener);
		return transport;
	}

	public Transport getTransport(URI uri, TransportListener listener) throws IOException {
		Transport transport = new TCPTransport(uri);
		transport.setTransportListener(listener);
		return transport;
	}

}
