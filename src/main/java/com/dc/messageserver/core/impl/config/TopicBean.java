/*
 * Topic settings: the queue settings plus a durable queue depth and a read max index.
 */
package com.dc.messageserver.core.impl.config;

public class TopicBean extends QueueBean {

	private int durableQueueDepth;
	private long readMaxIndex;

	public TopicBean() {
	}

	public TopicBean(String name, String connector, long maxdepth, long maxlength, int transferThreadPool,
			int durableQueueDepth, long readMaxIndex) {
		// A topic built this way gets persistence off, no persistence name, a zero timeout and no
		// time-out processor.
		super(name, connector, maxdepth, maxlength, transferThreadPool, false, null, 0L, null);
		this.durableQueueDepth = durableQueueDepth;
		this.readMaxIndex = readMaxIndex;
	}

	public int getDurableQueueDepth() {
		return durableQueueDepth;
	}

	public void setDurableQueueDepth(int durableQueueDepth) {
		this.durableQueueDepth = durableQueueDepth;
	}

	public long getReadMaxIndex() {
		return readMaxIndex;
	}

	public void setReadMaxIndex(long readMaxIndex) {
		this.readMaxIndex = readMaxIndex;
	}

}
