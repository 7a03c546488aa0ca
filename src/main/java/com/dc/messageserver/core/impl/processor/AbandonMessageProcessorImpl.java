/*
 * Drops a timed-out message from its queue's pending message list while holding that list's
 * monitor, so the removal cannot interleave with other code synchronizing on the same list.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;

import org.apache.log4j.Logger;

public class AbandonMessageProcessorImpl implements IMessageTimeOutProcessor {
	private static Logger log = Logger.getLogger(AbandonMessageProcessorImpl.class);
	@Override
	public void process(Queue queue, MessageWithSenderInfo message) {
		java.util.Queue<MessageWithSenderInfo> messages = queue.getProcessor().getQueueMessageList();
		synchronized (messages) {
			// Removal uses equals; if the message is already gone, the list is left unchanged.
			messages.remove(message);
			if (log.isDebugEnabled()) {
				log.debug("message timeOut! remove message /n"
						+ message + "/n  from queue " + queue.getQueueName() + " !");
			}
		}
	}

}
