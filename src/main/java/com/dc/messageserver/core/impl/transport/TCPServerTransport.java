/*
 * Non-blocking TCP listening endpoint. The constructor opens an unbound non-blocking
 * ServerSocketChannel and takes a SelectorThread from SelectorManager. start binds to localURI and
 * registers the channel for OP_ACCEPT with this object as the attachment, so the shared selector
 * loop accepts clients and passes each one to this transport's AcceptListener. setAcceptListener
 * should therefore be called before start. acceptChannel is a separate path that accepts one
 * pending connection directly.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * <p>
 * 基于TCP协议的服务端Transport
 * </p>
 * 
 */
class TCPServerTransport implements ServerTransport {

	private static Logger log = Logger.getLogger(TCPTransport.class);

	private AcceptListener acceptListener;
	private URI localURI;
	private SelectorThread selectorThread;

	private ServerSocket serverSocket;

	private ServerSocketChannel serverSocketChannel;

	/**
	 * 
	 * @param localURI
	 * @throws IOException
	 */
	TCPServerTransport(URI localURI) throws IOException {
		this.localURI = localURI;
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.configureBlocking(false);
		this.serverSocket = serverSocketChannel.socket();
		// The selector thread is shared through SelectorManager, and the channel is registered
		// with it only later, in bind.
		selectorThread = SelectorManager.getInstance().getSelector();
	}

	/**
	 * 绑定服务地址
	 * 
	 * @throws IOException
	 */
	private void bind() throws IOException {
		String host = localURI.getHost();
		SocketAddress localAddr = null;
		if (host.trim().equalsIgnoreCase("localhost")) {
			localAddr = new InetSocketAddress(localURI.getPort());
		} else {
			localAddr = new InetSocketAddress(host, localURI.getPort());
		}
		serverSocket.bind(localAddr);
		// Attaching this object lets the selector loop cast the key's attachment to
		// ServerTransport and reach the accept listener.
		selectorThread.registChannel(serverSocketChannel, SelectionKey.OP_ACCEPT, this);
		if (log.isInfoEnabled()) {
			log.info("listening at url [" + localAddr + "]");
		}
	}

	/**
	 * 关闭服务
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (serverSocketChannel != null) {
			serverSocketChannel.close();
			// 唤醒selector，使其注销已关闭的channel并释放端口
			selectorThread.getSelector().wakeup();
		}
		if (serverSocket != null) {
			// serverSocket is the channel's own socket, closed after the channel.
			serverSocket.close();
		}
	}

	/**
	 * 服务端与绑定地址进行连接
	 * 
	 * @throws IOException
	 */
	private void connect() throws IOException {
		if (this.localURI != null) {
			this.bind();
		} else {
			log.error("server cannot bind to local, because localURI is null...");
		}
	}

	/**
	 * 得到接受监听
	 * 
	 * @return AcceptListener
	 */
	public AcceptListener getAcceptListener() {
		return acceptListener;
	}

	public synchronized void acceptChannel() {
		try {
			// A non-blocking accept returns null when no connection is pending, so nothing is
			// created.
			SocketChannel clientChannel = serverSocketChannel.accept();
			if (clientChannel != null) {
				Transport client = new TCPTransport(clientChannel);
				getAcceptListener().onAccept(client);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setAcceptListener(AcceptListener listener) {
		acceptListener = listener;
	}

	public void start() throws ServerException {
		try {
			connect();
		} catch (Exception e) {
			log.error("Start TcpTransport failed. Please check the address [" + localURI + "] is enable.");
			// Only the cause's message is carried into the ServerException.
			throw new ServerException(e.getMessage());
		}
	}

	public void stop() {
		try {
			close();
		} catch (Throwable e) {
			// Any failure while closing is logged, so stop never throws.
			log.error("stop tcp transport failed...");
		}
	}

}
