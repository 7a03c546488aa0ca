/*
 * Keeps one TCP connection to a manager server and exchanges length-prefixed byte frames over it.
 * Outgoing frames go through send, and compositeBytes prefixes each with a 4-byte length. start
 * launches one daemon Reader thread that reads such frames and hands each payload to the
 * TransportListener. The isStarted flag is shared by the reader, send, stop and onError: a failure
 * while started closes the socket, clears the flag so the reader stops, and is reported to the
 * exception listener.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ManagerClientImpl implements IManagerClient {

	private class Reader implements Runnable {

		/**
		 * Fills the first length bytes of the buffer, looping because one read may return fewer
		 * bytes than asked; a 4-byte prefix arriving as 1 then 3 bytes takes remain from 4 to 3 to
		 * 0. End of stream before the buffer is full raises an IOException, treated as a closed
		 * connection.
		 */
		private void readInputStream(int length, byte[] lengthByte) throws IOException {
			int n;
			int offset = 0;
			int remain = length;
			while ((n = input.read(lengthByte, offset, remain)) != -1) {
				offset += n;
				remain -= n;
				if (remain == 0) {
					break;
				}
			}
			if (remain > 0) {
				throw new IOException("remote socket is closed...");
			}
		}

		@Override
		public void run() {
			// Each pass reads one frame, a 4-byte length and then that many payload bytes, until
			// onError or stop clears isStarted.
			while (isStarted.get() && !socket.isInputShutdown()) {

				final byte[] lengthByte = new byte[4];
				try {
					readInputStream(4, lengthByte);
					final int commandLength = IntByteConvertor.byte2Int(lengthByte);
					// Negative lengths and lengths at or above this bound are rejected before the
					// payload array is allocated.
					if (commandLength >= 0 && commandLength < 1246907721) {
						byte[] commandByte = new byte[commandLength];
						readInputStream(commandLength, commandByte);
						// A zero-length frame is handled like a closed connection.
						if (commandByte.length == 0) {
							throw new IOException("remote socket is closed...");
						}
						// The listener must be set before start, as it is called without a null
						// check.
						listener.onCommand(commandByte);
					} else {
						throw new IOException("invalid command length " + commandLength);
					}
				} catch (IOException e) {
					try {
						// onError closes the socket and clears isStarted, which ends this loop; an
						// IOException from that close is dropped.
						onError(e);
					} catch (IOException e2) {
					}
				}
			}
		}
	}

	private static Logger logger = Logger.getLogger(ManagerClientImpl.class);
	private static final int TIMEOUT = 60000;
	private InputStream input;
	private boolean isUseLocalHost = false;
	private TransportListener listener;
	private TransportExceptionListener exceptionListener;
	private OutputStream output;
	private URI serverURI;
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private Socket socket;

	public ManagerClientImpl(URI managerServerURI) throws ManagerException {
		this(managerServerURI, TIMEOUT);
	}

	/**
	 * Wraps a socket that is already connected; serverURI stays null and no connect is made.
	 */
	public ManagerClientImpl(Socket socket) throws ManagerException {
		this.socket = socket;
		try {
			this.socket.setTcpNoDelay(true);
		} catch (SocketException e1) {
			logger.warn("set TcpNoDelay to true failed! ", e1);
		}
		try {
			this.socket.setKeepAlive(true);
		} catch (SocketException e1) {
			logger.warn("set KeepAlive to true failed! ", e1);
		}
		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			throw new ManagerException(e);
		}
	}

	/**
	 * Connects to the URI's host and port, waiting at most timeout milliseconds; any failure,
	 * including an unresolved host, is rethrown as ManagerException.
	 */
	public ManagerClientImpl(URI managerServerURI, int timeout) throws ManagerException {
		this.serverURI = managerServerURI;
		socket = new Socket();
		try {
			socket.setTcpNoDelay(true);
		} catch (SocketException e1) {
			logger.warn("set TcpNoDelay to true failed! ", e1);
		}
		try {
			socket.setKeepAlive(true);
		} catch (SocketException e1) {
			logger.warn("set KeepAlive to true failed! ", e1);
		}
		try {
			String host = resolveHostName(serverURI.getHost());
			SocketAddress sockAddr = new InetSocketAddress(host, serverURI.getPort());
			socket.connect(sockAddr, timeout);

			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ManagerException(e);
		}
	}

	/**
	 * A 10-byte command becomes a 14-byte frame, with the length 10 encoded in bytes 0 to 3 and
	 * the command copied after it.
	 */
	private byte[] compositeBytes(byte[] src) {
		final int length = src.length;
		byte[] dest = new byte[length + 4];
		IntByteConvertor.int2Byte(length, dest, 0);
		System.arraycopy(src, 0, dest, 4, length);
		return dest;
	}

	private String resolveHostName(String host) throws UnknownHostException {
		String localName = InetAddress.getLocalHost().getHostName();
		// The host becomes localhost only when isUseLocalHost is set and the host equals this
		// machine's host name.
		if (localName != null && isUseLocalHost && localName.equals(host)) {
			return "localhost";
		} else {
			return host;
		}
	}

	@Override
	public void send(byte[] command) throws ManagerException {
		try {
			output.write(compositeBytes(command));
			output.flush();
			if (logger.isDebugEnabled()) {
				logger.debug("send commandbytes finished...");
			}
		} catch (SocketException e) {
			try {
				onError(e);
			} catch (IOException e1) {
			}
		} catch (IOException e) {
			try {
				onError(e);
			} catch (IOException e1) {
			}
		}
	}

	@Override
	public void start() throws ServerException {
		// compareAndSet lets only the first call start a Reader; as a daemon thread it does not
		// keep the JVM running.
		if (isStarted.compareAndSet(false, true)) {
			Thread t = new Thread(new Reader());
			t.setDaemon(true);
			t.start();
			if (logger.isInfoEnabled()) {
				logger.info("ManagerClient start finish...");
			}
		}
	}

	@Override
	public void stop() throws ServerException {
		// Only the call that moves the flag from true to false closes the socket; a read then
		// blocked in the Reader fails, and onError returns early because the flag is already
		// false.
		if (isStarted.compareAndSet(true, false)) {
			try {
				close();
			} catch (IOException e) {
				throw new ServerException(e.getLocalizedMessage());
			}
			if (logger.isInfoEnabled()) {
				logger.info("ManagerClient stop finish...");
			}
		}
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.listener = listener;
	}

	@Override
	public String getLocalAddress() {
		return socket.getLocalAddress().toString();
	}

	@Override
	public String getRemoteAddress() {
		return socket.getRemoteSocketAddress().toString();
	}

	private void close() throws IOException {
		socket.close();
		isStarted.compareAndSet(true, false);
	}

	@Override
	public void setTransportExceptionListener(TransportExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;

	}

	/**
	 * Errors arriving after the flag is cleared, for example from the reader after a failed send
	 * closed the socket, are not passed on.
	 */
	private void onError(Exception ioe) throws IOException {
		if(!isStarted.get()) {
			return;
		}
		close();
		if (exceptionListener != null) {
			exceptionListener.onAsyncException(ioe);
		}
	}

	@Override
	public TransportExceptionListener getTransportExceptionListener() {
		return exceptionListener;
	}

	@Override
	public boolean isClosed() {
		return !isStarted.get();
	}
}
