/*
 * Wraps one raw message from a sender together with the sender's id. On the first property lookup
 * it parses the application header into a property map. The bytes hold a 4-byte header length at
 * the start, the header from offset DCMessage.HEAD_LENGTH onward, and the body in the remaining
 * bytes. Timeout, send timestamp and delivery mode are read from header properties and cached in
 * fields after the first read.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MessageWithSenderInfo {
	private static Logger log = Logger.getLogger(MessageWithSenderInfo.class);

	private byte[] command;
	private byte[] persistentID;
	/**
	 * Null until loadProperties succeeds, and still null after a failed parse, so the next lookup
	 * tries the parse again.
	 */
	private Map properties = null;
	private String soleID;
	/**
	 * -1 means not yet read; after that it holds milliseconds, and 0 means no timeout.
	 */
	private long timeout = -1;
	private long sendTime;
	// 对于持久化的消息，这个标志是判断该消息是否是从上次持久化异常中断中的消息
	private boolean isold;
	private int bodyLength;

	/**
	 * Example: an MXSD_TIMEOUT of 5000 and a send timestamp of 1000 make this true once the clock
	 * passes 6000; a timeout that is missing, blank or unparsable gives 0, which never expires.
	 */
	public boolean timeout() {
		long timeout = this.getTimeOut();
		if (timeout == 0) {// 不考虑超时
			return false;
		}

		long currentTime = System.currentTimeMillis();
		return currentTime - this.getSendTimeStamp() > timeout;

	}

	/**
	 * Without a usable MXSD_SENDTIMESTAMP, or when the message cannot be parsed, the time of this
	 * first call is used, so the timeout counts from the first check.
	 */
	public long getSendTimeStamp() {
		if (this.sendTime == 0) {// 第一次执行这个方法判断是否超时
			try {
				String property = this.getProperty("MXSD_SENDTIMESTAMP");
				if (property == null || property.trim().length() <= 0) {
					this.sendTime = System.currentTimeMillis();
					if (log.isInfoEnabled()) {
						log
								.info("use first judge timeout time as value of property named MXSD_SENDTIMESTAMP");
					}
				} else {
					this.sendTime = Long.parseLong(property);
				}
			} catch (Exception e1) {
				this.sendTime = System.currentTimeMillis();
				if (log.isInfoEnabled()) {
					log.info("use first judge timeout time as value of property named MXSD_SENDTIMESTAMP");
				}
			}
		}
		return this.sendTime;
	}

	public long getTimeOut() {
		if (this.timeout == -1) {
			// This value stays only when getProperty throws, so a malformed message gets no
			// timeout.
			String timeout = "0";
			try {
				timeout = this.getProperty("MXSD_TIMEOUT");
			} catch (IOException e1) {
			}
			if (timeout == null || timeout.trim().length() <= 0) {
				this.timeout = 0;
			} else {
				try {
					this.timeout = Long.parseLong(timeout);
				} catch (Throwable e) {
					this.timeout = 0;
				}
			}
		}
		return this.timeout;
	}

	public MessageWithSenderInfo(byte[] command, String soleID)
			throws IOException {
		this.soleID = soleID;
		this.command = command;
	}

	public byte[] getCommand() {
		return command;
	}

	public byte[] getPersistentID() {
		return persistentID;
	}

	/**
	 * Returns null for absent keys, and throws IOException when the header fails the length checks
	 * in loadProperties.
	 */
	public String getProperty(String prop) throws IOException {
		if (this.properties == null) {
			loadProperties();
		}
		return (String) this.properties.get(prop);
	}

	public Transport getSender() {
		return TransportMap.getInstance().getTransport(this.soleID);
	}

	/**
	 * A missing or empty MESSAGESERVER_DELIVERY_MODE, or a parse failure, counts as persistent;
	 * any other value is persistent only if it reads "true", ignoring case.
	 */
	public boolean isPersistent() {
		try {
			String property = this
					.getProperty("MESSAGESERVER_DELIVERY_MODE");
			if (property == null || property.equals("")) {
				return true;
			}
			return Boolean.parseBoolean(property);
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	private void loadProperties() throws IOException {

		if (command.length < DCMessage.HEAD_LENGTH) {
			throw new IOException("message too short: " + command.length
					+ " bytes");
		}
		byte[] headerLength = new byte[4];
		System.arraycopy(command, 0, headerLength, 0, headerLength.length);
		int appHeaderLength = IntByteConvertor.byte2Int(headerLength);
		// Rejects negative lengths and headers that would run past the end, which keeps the copy
		// below in bounds.
		if (appHeaderLength < 0 || appHeaderLength > command.length - DCMessage.HEAD_LENGTH) {
			throw new IOException("invalid header length " + appHeaderLength
					+ " for message of " + command.length + " bytes");
		}
		if (appHeaderLength == 0) {
			this.properties = new HashMap();
		} else {
			byte[] appHeader = new byte[appHeaderLength];
			System.arraycopy(command, DCMessage.HEAD_LENGTH, appHeader, 0, appHeaderLength);

			FormatHeaderUtil util = FormatHeaderUtil.getInstance();
			properties = util.bytes2map(appHeader);
		}
		bodyLength = command.length - DCMessage.HEAD_LENGTH - appHeaderLength;
		if (log.isDebugEnabled()) {
			log.debug("properties in message is "
					+ this.properties.toString());
		}
	}

	public void setPersistentID(byte[] persistentID) {
		this.persistentID = persistentID;
	}

	public boolean isOld() {
		return isold;
	}

	public void setOld(boolean isold) {
		this.isold = isold;
	}

	public String toString() {
		if (this.properties == null) {
			try {
				this.loadProperties();
			} catch (IOException e) {
				return "invalid message: " + e.getMessage();
			}
		}
		// The body is the last bodyLength bytes, decoded with the platform default charset.
		byte[] appBody = new byte[bodyLength];
		System.arraycopy(command, command.length - bodyLength, appBody, 0,
				bodyLength);
		return "*********************message content********************************\n"
				+ "Properties :\n"
				+ this.properties.toString()
				+ "Body :"
				+ "\n"
				+ new String(appBody)
				+ "\n"
				+ "********************************************************************";
	}

}
