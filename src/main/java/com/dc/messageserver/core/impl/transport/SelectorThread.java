/*
 * Runs one NIO selector loop on its own thread: it accepts TCP connections on registered server
 * channels and passes readable keys to the subclass through dealTcpTransport. Other threads add
 * channels through registChannel, which wakes the selector and registers while holding the
 * asynFlag monitor. The loop takes that monitor after every select, so it cannot re-enter select
 * while a registration is in progress. Each accepted connection becomes a TCPTransport that is
 * recorded in TransportMap, sent one zero byte, passed to the attached ServerTransport's accept
 * listener, and started.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * <p>
 * selector线程，以单线程运行作为selector loop
 * </p>
 * 
 */
abstract class SelectorThread implements IService, Runnable {

	private static Logger logger = Logger.getLogger(SelectorThread.class);

	Selector selector;
	/**
	 * Set only while a registChannel call holds asynFlag.
	 */
	protected AtomicBoolean isRegistered = new AtomicBoolean(false);
	/**
	 * Zero-length array used only as the registration monitor.
	 */
	protected byte[] asynFlag = new byte[0];
	private boolean stopped;
	/**
	 * Registration count, incremented under asynFlag and used for debug logging.
	 */
	int channelCount = 0;

	/**
	 * 
	 * @param selector
	 */
	SelectorThread(Selector selector) {
		this.selector = selector;
	}

	/**
	 * 向selector中注册SelectableChannel （异步注册）
	 * @param channel
	 * @param ops
	 * @param attach
	 * @return
	 * @throws ClosedChannelException
	 */
	public SelectionKey registChannel(SelectableChannel channel, int ops, Object attach) throws ClosedChannelException {
		SelectionKey key = null;
		int count;
		synchronized (asynFlag) {
			count = ++channelCount;
			isRegistered.set(true);
			// channel.register blocks while the selector is inside select. Waking it first lets
			// the register call proceed instead of waiting for the next I/O event.
			this.selector.wakeup();
			key = channel.register(this.selector, ops, attach);
			isRegistered.set(false);
			asynFlag.notify();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("channel " + channel + " register successfully." + "\n total channel size in selectorThread "
					+ this + " is " + count);
		}
		return key;
	}

	public void run() {

		while (!stopped) {
			int n = 0;
			try {
				n = selector.select();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Taking the monitor makes the loop wait for any registChannel call in progress to
			// finish before it selects again.
			synchronized (asynFlag) {
				// 已经注册了新的channel，需要先处理完注册，再开启select循环
				if (isRegistered.get()) {
					try {
						asynFlag.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// After a wakeup with no ready keys, select returns 0 and the loop simply selects
			// again.
			if (n == 0) {
				continue;
			}

			Set<SelectionKey> selectedKeys = selector.selectedKeys();
			Iterator<SelectionKey> it = selectedKeys.iterator();

			while (it.hasNext()) {
				SelectionKey key = it.next();
				// Removing the key from the selected set keeps it from being handled again on the
				// next pass.
				it.remove();
				// 注意加锁的问题
				synchronized (key) {
					try {
						// Keys that are not acceptable go to the subclass only if they are valid
						// and readable; others are ignored.
						if (!key.isValid() || !key.isAcceptable()) {
							// 可读事件交给tcp传输逻辑处理
							if (key.isValid() && key.isReadable()) {
								dealTcpTransport(key);
							}
							continue;
						}
						//接受请求
						try {
							ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
							SocketChannel clientChannel = serverSocketChannel.accept();
							TCPTransport transport = new TCPTransport(clientChannel);

							// 登记transport，并向客户端发送一个字节0
							String soleID = transport.getRemoteAddress();
							TransportMap.getInstance().add(soleID, transport);
							// The new client receives a single zero byte before the listener is
							// told about it.
							transport.sendOneWay(new byte[]{(byte) 0x0});

							// The attachment is the ServerTransport that was passed as attach when
							// its channel was registered.
							ServerTransport server = (ServerTransport) key.attachment();
							if (clientChannel != null) {
								server.getAcceptListener().onAccept(transport);
							}
							// The transport starts only after it is registered in TransportMap and
							// handed to the listener.
							transport.start();
						} catch (IOException e) {
						} catch (ServerException e) {
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.warn("key of channel " + key.channel() + " found exception,", e);
					}
				}

			}
			selectedKeys.clear();
		}
	}
	
	/**
	 * 处理tcp传输逻辑
	 */
	protected abstract void dealTcpTransport(SelectionKey key);

	@Override
	public void start() throws ServerException {
		if (stopped) {
			// Clears the flag so a stopped instance can run again. Each call starts a new thread
			// running this loop.
			stopped = false;
		}
		Thread thread = new Thread(null, this, "SelectorThread");
		thread.start();

		if (logger.isDebugEnabled()) {
			logger.debug("selector thread " + thread + " has been started.");
		}
	}

	@Override
	public void stop() throws ServerException {
		if (!stopped) {
			stopped = true;
		}
		try {
			this.selector.wakeup();
			// Wakeup returns a blocked select so the loop can observe stopped. Closing the
			// selector deregisters all its keys.
			this.selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停用select监听事件，将selectionkey的interestOps设置为0
	 * 
	 * @param key
	 */
	protected void disable(SelectionKey key) {
		if (key.isValid()) {
			synchronized (key) {
				// Checked again under the lock because the key may be cancelled in between, and
				// interestOps on a cancelled key throws.
				if (key.isValid()) {
					key.interestOps(0);
				}
			}
		}

	}

	/**
	 * 开启select监听，将selectionkey的interestOps设置为opt，一般设置为 继续监听read事件
	 * 
	 * @param key
	 * @param opt
	 */
	protected abstract void enable(SelectionKey key, int opt);

	/**
	 * @return Returns the selector.
	 */
	public Selector getSelector() {
		return selector;
	}
}
