/*
 * Callback contract that is handed a queue and a message with its sender info.
 */
package com.dc.messageserver.core.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;

public interface IMessageTimeOutProcessor {
	void process(Queue queue,MessageWithSenderInfo message);
}
