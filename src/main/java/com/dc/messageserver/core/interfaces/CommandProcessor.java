/*
 * Declares one command-handling step: take a message with its sender information and return bytes,
 * letting IOException propagate.
 */
package com.dc.messageserver.core.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;

import java.io.IOException;

public interface CommandProcessor {
	/**
	 * 
	 * <p>Description:<p>命令处理
	 * @param msg
	 * @return
	 * @throws IOException
	 */
	public byte[] process(MessageWithSenderInfo msg)throws IOException;
}
