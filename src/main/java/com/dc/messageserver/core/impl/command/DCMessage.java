/*
 * Abstract message with a fixed 16-byte header and a byte body. In the default header, bytes 0–3
 * hold the application header length, 4–5 the version, and 6–15 the system header, preset to -1.
 * The three-argument setHeader fills those fields, and the protected constructor splits a whole
 * wire message into header and body. The read-only flag blocks setBody and the three-argument
 * setHeader, but not setHeader(byte[]).
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.IDCMessage;
import com.dc.messageserver.util.IntByteConvertor;

import org.apache.log4j.Logger;

/**
 * 消息对象的抽象类 提供头操作
 * 
 */
public abstract class DCMessage implements IDCMessage {
	private static Logger log = Logger.getLogger(DCMessage.class);

	public static final int HEAD_LENGTH = 16;
	/**
	 * Bytes left for the system header: 16 minus 4 length bytes and 2 version bytes.
	 */
	private static final int HEAD_REMAIN = 10;

	private byte[] _header = { 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	private byte[] body;

	private boolean isReadOnly;

	public DCMessage() {

	}

	abstract public Object getAppBody();

	abstract public Object getAppHeader();

	abstract public byte[] getBytes();

	/**
	 * 获得Message的内容
	 * 
	 * @return byte[]
	 */
	public byte[] getBody() {
		return this.body;
	}

	/**
	 * 获得Message的头
	 * 
	 * @return byte[]
	 */
	public byte[] getHeader() {
		return this._header;
	}

	/**
	 * 设置此消息的内容
	 * 
	 * @param body
	 *            消息的内容
	 */
	public void setBody(byte[] body) {
		if (!this.isReadOnly) {
			this.body = body;
		} else {
			log.error("Status of message is readonly");
		}
	}

	/**
	 * 设置此消息的头
	 */
	public void setHeader(int appHeadLength, byte[] version, byte[] sysHeader) throws IlleageMessageHeaderException {

		if (this.isReadOnly) {
			log.error("Status of message is readonly");
			return;
		}

		// Writes the length into the header from offset 0, ahead of the version bytes at 4 and 5.
		IntByteConvertor.int2Byte(appHeadLength, this._header, 0);

		// version must have at least two elements.
		this._header[4] = version[0];
		this._header[5] = version[1];

		if (sysHeader != null) {
			int headsize = sysHeader.length;

			// A shorter sysHeader leaves the rest as it was: a 3-byte one fills indices 6–8, and
			// 9–15 keep their earlier values, -1 by default.
			if (headsize > HEAD_REMAIN) {
				throw new IlleageMessageHeaderException();
			}

			for (int i = 0; i < headsize; i++) {
				this._header[i + 6] = sysHeader[i];
			}
		}
	}

	/**
	 * Replaces the array itself, with no length check and regardless of the read-only flag.
	 */
	public void setHeader(byte[] header) {
		this._header = header;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	/**
	 * Returns a new array on each call, so callers may change it.
	 */
	public static byte[] getDefaultHeader() {

		return new byte[] { 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	}

	protected DCMessage(byte[] wholeMessage) {

		// Example: a 20-byte message yields a 16-byte header and a 4-byte body; exactly 16 bytes
		// yields an empty body.
		if (wholeMessage == null || wholeMessage.length < HEAD_LENGTH) {
			throw new IllegalArgumentException("message is shorter than header length " + HEAD_LENGTH);
		}
		byte[] header = new byte[HEAD_LENGTH];
		int length = wholeMessage.length - HEAD_LENGTH;
		byte[] body = new byte[length];
		System.arraycopy(wholeMessage, 0, header, 0, HEAD_LENGTH);
		System.arraycopy(wholeMessage, HEAD_LENGTH, body, 0, length);
		this._header = header;
		this.body = body;

	}
}
