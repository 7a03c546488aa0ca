/*
 * Carries a broker message as a JMS BytesMessage, keeping the user properties and most JMS headers
 * as strings in one map and the body as bytes. A message built to send is written through a
 * DataOutputStream. onSend then serializes the map into the application header, stores that
 * header's length in the leading header bytes and snapshots the written bytes as the body, after
 * which getBytes concatenates header, application header and body. A received message is split the
 * other way in the constructor and can be read at once. Whether dataIn is null decides the mode:
 * null means write-only, non-null means the body can be read.
 */
package com.dc.messageclient.impl.jms.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.Topic;

import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.MessageServerQueue;
import com.dc.messageclient.impl.jms.topic.MessageServerTopic;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;

/**
 * A message of the broker as a JMS BytesMessage. Its application header holds
 * the properties and the JMS headers (under the names of MessageHeaderConstant),
 * its application body the bytes written to it.
 */
public class MessageServerBytesMessage extends DCMessage implements BytesMessage {

	/**
	 * Holds user properties and the JMS headers together as strings. Typed setters store
	 * String.valueOf(value) and typed getters parse it back, so a property set as an int can be
	 * read as a long or a String.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * For a message built to send, both stay empty until onSend fills them, and getBytes copies
	 * them as they stand.
	 */
	private byte[] appHeader = new byte[0];
	private byte[] appBody = new byte[0];

	/**
	 * Collects writes while the message is in write mode. clearBody replaces both streams, and
	 * takeWrittenBody copies bodyOut into appBody.
	 */
	private ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
	private DataOutputStream dataOut = new DataOutputStream(bodyOut);
	/**
	 * Null while the body is write-only. It is set by the receiving constructor and by reset,
	 * cleared by clearBody, and checked by in() and onSend.
	 */
	private DataInputStream dataIn;

	/**
	 * Destination and redelivered live outside the properties map, so onSend never puts them into
	 * the application header.
	 */
	private Destination destination;
	private boolean redelivered;

	/**
	 * a message to send
	 */
	public MessageServerBytesMessage() {
	}

	/**
	 * a message received: the 16-byte header, the application header, then
	 * the body
	 */
	public MessageServerBytesMessage(byte[] payload) {
		super(payload);
		// The int in header bytes 0-3 is the application header length, which splits getBody()
		// into appHeader and appBody. For example, a length of 10 with a 30-byte body gives a
		// 10-byte appHeader and a 20-byte appBody.
		byte[] lengthBytes = new byte[4];
		System.arraycopy(getHeader(), 0, lengthBytes, 0, 4);
		int headerLength = IntByteConvertor.byte2Int(lengthBytes);
		byte[] body = getBody();
		// A negative length, or one past the end of the body, would make the array copies below
		// fail, so it is rejected with its value in the message.
		if (headerLength < 0 || headerLength > body.length) {
			throw new IllegalArgumentException("invalid application header length " + headerLength);
		}
		appHeader = new byte[headerLength];
		appBody = new byte[body.length - headerLength];
		System.arraycopy(body, 0, appHeader, 0, headerLength);
		System.arraycopy(body, headerLength, appBody, 0, appBody.length);
		try {
			// A header that FormatHeaderUtil cannot decode turns into an IllegalArgumentException,
			// just as a bad length does above.
			properties = FormatHeaderUtil.getInstance().bytes2map(appHeader);
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid application header", e);
		}
		// Opening the reader here puts a received message straight into read mode, so the read
		// methods work without a reset().
		dataIn = new DataInputStream(new ByteArrayInputStream(appBody));
	}

	/**
	 * Makes the message ready to go: the properties become the application
	 * header, whose length goes into header bytes 0-3, and what was written
	 * becomes the body.
	 */
	public void onSend() throws JMSException {
		try {
			// The timestamp is added before the map is serialized so that it travels in the
			// application header. An existing one, such as that of a received message, is kept.
			if (!properties.containsKey(MessageHeaderConstant.TIMESTAMP)) {
				setJMSTimestamp(System.currentTimeMillis());
			}
			// a header or property set to null is not sent
			properties.values().removeAll(Collections.singleton(null));
			// Serialization happens after the null values are dropped. The resulting byte length,
			// not the number of properties, is what int2Byte stores at offset 0.
			appHeader = FormatHeaderUtil.getInstance().map2bytes(properties);
			IntByteConvertor.int2Byte(appHeader.length, getHeader(), 0);
			// Only a message still in write mode takes its written bytes. A received or reset
			// message keeps the appBody it already has.
			if (dataIn == null) {
				takeWrittenBody();
			}
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	private void takeWrittenBody() throws IOException {
		// Flushes before copying so that any bytes held in dataOut reach bodyOut. toByteArray
		// returns a snapshot, so later writes do not change appBody.
		dataOut.flush();
		appBody = bodyOut.toByteArray();
	}

	public Object getAppBody() {
		return appBody;
	}

	public Object getAppHeader() {
		return appHeader;
	}

	public byte[] getBytes() {
		// Lays out HEAD_LENGTH header bytes, then the application header, then the body; a 10-byte
		// appHeader and a 20-byte appBody give HEAD_LENGTH + 30 bytes. Before onSend on a built
		// message both parts are empty, so only the header is returned.
		byte[] bytes = new byte[HEAD_LENGTH + appHeader.length + appBody.length];
		System.arraycopy(getHeader(), 0, bytes, 0, HEAD_LENGTH);
		System.arraycopy(appHeader, 0, bytes, HEAD_LENGTH, appHeader.length);
		System.arraycopy(appBody, 0, bytes, HEAD_LENGTH + appHeader.length, appBody.length);
		return bytes;
	}

	// ---------------------------------------------------------------- body

	private DataInputStream in() throws JMSException {
		// Every read method goes through here, so reading a message in write mode fails with the
		// JMS IllegalStateException rather than a NullPointerException.
		if (dataIn == null) {
			throw new javax.jms.IllegalStateException("the message body is write-only until reset()");
		}
		return dataIn;
	}

	private JMSException readFailed(IOException e) {
		// Running off the end of the body maps to MessageEOFException, as JMS expects of the read
		// methods. Any other I/O error is wrapped.
		if (e instanceof EOFException) {
			return new MessageEOFException("end of the message body");
		}
		return JMSExceptionSupport.create(e);
	}

	public long getBodyLength() throws JMSException {
		// Called only for its mode check: in write mode the length is refused even though appBody
		// exists.
		in();
		return appBody.length;
	}

	public void reset() throws JMSException {
		// From write mode, the written bytes become appBody first. From read mode, appBody is left
		// as it is and the new reader simply starts again at its first byte.
		if (dataIn == null) {
			try {
				takeWrittenBody();
			} catch (IOException e) {
				throw JMSExceptionSupport.create(e);
			}
		}
		dataIn = new DataInputStream(new ByteArrayInputStream(appBody));
	}

	public void clearBody() throws JMSException {
		// Emptying the body and creating fresh streams puts the message back in write mode.
		// Properties and headers are left untouched.
		appBody = new byte[0];
		bodyOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(bodyOut);
		dataIn = null;
	}

	public boolean readBoolean() throws JMSException {
		try {
			return in().readBoolean();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public byte readByte() throws JMSException {
		try {
			return in().readByte();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public int readUnsignedByte() throws JMSException {
		try {
			return in().readUnsignedByte();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public short readShort() throws JMSException {
		try {
			return in().readShort();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public int readUnsignedShort() throws JMSException {
		try {
			return in().readUnsignedShort();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public char readChar() throws JMSException {
		try {
			return in().readChar();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public int readInt() throws JMSException {
		try {
			return in().readInt();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public long readLong() throws JMSException {
		try {
			return in().readLong();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public float readFloat() throws JMSException {
		try {
			return in().readFloat();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public double readDouble() throws JMSException {
		try {
			return in().readDouble();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public String readUTF() throws JMSException {
		try {
			return in().readUTF();
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public int readBytes(byte[] value) throws JMSException {
		return readBytes(value, value.length);
	}

	public int readBytes(byte[] value, int length) throws JMSException {
		try {
			// DataInputStream.read may return fewer than length bytes. Once the body is exhausted
			// it returns -1 instead of throwing, which matches the BytesMessage contract of -1 at
			// the end.
			return in().read(value, 0, length);
		} catch (IOException e) {
			throw readFailed(e);
		}
	}

	public void writeBoolean(boolean value) throws JMSException {
		try {
			dataOut.writeBoolean(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeByte(byte value) throws JMSException {
		try {
			dataOut.writeByte(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeShort(short value) throws JMSException {
		try {
			dataOut.writeShort(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeChar(char value) throws JMSException {
		try {
			dataOut.writeChar(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeInt(int value) throws JMSException {
		try {
			dataOut.writeInt(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeLong(long value) throws JMSException {
		try {
			dataOut.writeLong(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeFloat(float value) throws JMSException {
		try {
			dataOut.writeFloat(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeDouble(double value) throws JMSException {
		try {
			dataOut.writeDouble(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeUTF(String value) throws JMSException {
		try {
			dataOut.writeUTF(value);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeBytes(byte[] value) throws JMSException {
		writeBytes(value, 0, value.length);
	}

	public void writeBytes(byte[] value, int offset, int length) throws JMSException {
		try {
			dataOut.write(value, offset, length);
		} catch (IOException e) {
			throw JMSExceptionSupport.create(e);
		}
	}

	public void writeObject(Object value) throws JMSException {
		// Dispatches on the wrapper type to the matching typed write, so a Character takes two
		// bytes and a String goes through writeUTF with its length prefix. Null fails every
		// instanceof test and ends in the MessageFormatException.
		if (value instanceof Boolean) {
			writeBoolean((Boolean) value);
		} else if (value instanceof Byte) {
			writeByte((Byte) value);
		} else if (value instanceof Short) {
			writeShort((Short) value);
		} else if (value instanceof Character) {
			writeChar((Character) value);
		} else if (value instanceof Integer) {
			writeInt((Integer) value);
		} else if (value instanceof Long) {
			writeLong((Long) value);
		} else if (value instanceof Float) {
			writeFloat((Float) value);
		} else if (value instanceof Double) {
			writeDouble((Double) value);
		} else if (value instanceof String) {
			writeUTF((String) value);
		} else if (value instanceof byte[]) {
			writeBytes((byte[]) value);
		} else {
			throw new MessageFormatException("unsupported object type " + value);
		}
	}

	// ---------------------------------------------------------- properties

	private String property(String name) throws JMSException {
		// Shared by the numeric getters, so a missing property raises MessageFormatException
		// there. For the same name, getBooleanProperty yields false and getStringProperty yields
		// null.
		String value = properties.get(name);
		if (value == null) {
			throw new MessageFormatException("no property " + name);
		}
		return value;
	}

	private JMSException notConvertible(String name) {
		// Used when a stored string does not parse in the requested type; for example, "300" read
		// by getByteProperty overflows the byte range and lands here.
		return JMSExceptionSupport.create(new MessageFormatException("property " + name + " is not a number"));
	}

	/**
	 * Keeps only the eight header keys listed below. User properties go, but a message ID,
	 * timestamp or reply-to set earlier survives.
	 */
	public void clearProperties() throws JMSException {
		// the JMS headers are kept in the same map
		properties.keySet().retainAll(Arrays.asList(MessageHeaderConstant.JMSMESSAGEID, MessageHeaderConstant.TIMESTAMP,
				MessageHeaderConstant.CORRELATIONID, MessageHeaderConstant.JMS_DELIVERY_MODE, MessageHeaderConstant.JMS_REPLY_TO,
				MessageHeaderConstant.JMS_PRIORITY, MessageHeaderConstant.JMS_EXPIRATION, MessageHeaderConstant.JMS_TYPE));
	}

	public boolean propertyExists(String name) throws JMSException {
		return properties.containsKey(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		// Boolean.parseBoolean gives true only for "true" in any letter case. A missing or any
		// other value reads as false rather than failing.
		return Boolean.parseBoolean(properties.get(name));
	}

	public byte getByteProperty(String name) throws JMSException {
		try {
			return Byte.parseByte(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public short getShortProperty(String name) throws JMSException {
		try {
			return Short.parseShort(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public int getIntProperty(String name) throws JMSException {
		try {
			return Integer.parseInt(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public long getLongProperty(String name) throws JMSException {
		try {
			return Long.parseLong(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public float getFloatProperty(String name) throws JMSException {
		try {
			return Float.parseFloat(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public double getDoubleProperty(String name) throws JMSException {
		try {
			return Double.parseDouble(property(name));
		} catch (NumberFormatException e) {
			throw notConvertible(name);
		}
	}

	public String getStringProperty(String name) throws JMSException {
		return properties.get(name);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return properties.get(name);
	}

	/**
	 * The names come from the shared map, so header keys such as the timestamp appear among the
	 * property names.
	 */
	public Enumeration getPropertyNames() throws JMSException {
		return Collections.enumeration(properties.keySet());
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setShortProperty(String name, short value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setIntProperty(String name, int value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setLongProperty(String name, long value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	public void setStringProperty(String name, String value) throws JMSException {
		properties.put(name, value);
	}

	/**
	 * String.valueOf turns null into the four-character string "null". Unlike with
	 * setStringProperty(name, null), the entry therefore survives onSend and is sent.
	 */
	public void setObjectProperty(String name, Object value) throws JMSException {
		properties.put(name, String.valueOf(value));
	}

	// --------------------------------------------------------- JMS headers

	public String getJMSMessageID() throws JMSException {
		return properties.get(MessageHeaderConstant.JMSMESSAGEID);
	}

	public void setJMSMessageID(String id) throws JMSException {
		properties.put(MessageHeaderConstant.JMSMESSAGEID, id);
	}

	public long getJMSTimestamp() throws JMSException {
		String timestamp = properties.get(MessageHeaderConstant.TIMESTAMP);
		// An absent timestamp reads as 0. A stored string that is not a number escapes as an
		// unchecked NumberFormatException.
		return timestamp == null ? 0L : Long.parseLong(timestamp);
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		properties.put(MessageHeaderConstant.TIMESTAMP, String.valueOf(timestamp));
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		String id = getJMSCorrelationID();
		// Converts with the platform default charset, as setJMSCorrelationIDAsBytes does in the
		// other direction.
		return id == null ? null : id.getBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		setJMSCorrelationID(new String(correlationID));
	}

	public String getJMSCorrelationID() throws JMSException {
		return properties.get(MessageHeaderConstant.CORRELATIONID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		properties.put(MessageHeaderConstant.CORRELATIONID, correlationID);
	}

	public int getJMSDeliveryMode() throws JMSException {
		// Only the exact string "false" means NON_PERSISTENT. An absent header or any other value
		// reads as PERSISTENT.
		return "false".equals(properties.get(MessageHeaderConstant.JMS_DELIVERY_MODE)) ? DeliveryMode.NON_PERSISTENT
				: DeliveryMode.PERSISTENT;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		// Stored as "true" or "false": PERSISTENT gives "true", while NON_PERSISTENT or any other
		// int gives "false".
		properties.put(MessageHeaderConstant.JMS_DELIVERY_MODE, String.valueOf(deliveryMode == DeliveryMode.PERSISTENT));
	}

	public Destination getJMSReplyTo() throws JMSException {
		String replyTo = properties.get(MessageHeaderConstant.JMS_REPLY_TO);
		if (replyTo == null) {
			return null;
		}
		return replyTo.startsWith("topic://") ? new MessageServerTopic(replyTo.substring("topic://".length()))
				: new MessageServerQueue(replyTo.substring("queue://".length()));
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		// Topic is tested before Queue, so a destination implementing both is stored as a topic.
		// Null or any other Destination removes the header.
		if (replyTo instanceof Topic) {
			properties.put(MessageHeaderConstant.JMS_REPLY_TO, "topic://" + ((Topic) replyTo).getTopicName());
		} else if (replyTo instanceof Queue) {
			properties.put(MessageHeaderConstant.JMS_REPLY_TO, "queue://" + ((Queue) replyTo).getQueueName());
		} else {
			properties.remove(MessageHeaderConstant.JMS_REPLY_TO);
		}
	}

	public Destination getJMSDestination() throws JMSException {
		return destination;
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		this.destination = destination;
	}

	public boolean getJMSRedelivered() throws JMSException {
		return redelivered;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this.redelivered = redelivered;
	}

	public String getJMSType() throws JMSException {
		return properties.get(MessageHeaderConstant.JMS_TYPE);
	}

	public void setJMSType(String type) throws JMSException {
		properties.put(MessageHeaderConstant.JMS_TYPE, type);
	}

	public long getJMSExpiration() throws JMSException {
		String expiration = properties.get(MessageHeaderConstant.JMS_EXPIRATION);
		return expiration == null ? 0L : Long.parseLong(expiration);
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		properties.put(MessageHeaderConstant.JMS_EXPIRATION, String.valueOf(expiration));
	}

	public int getJMSPriority() throws JMSException {
		String priority = properties.get(MessageHeaderConstant.JMS_PRIORITY);
		// An absent priority falls back to DEFAULT_PRIORITY, and a non-numeric value throws
		// NumberFormatException.
		return priority == null ? DEFAULT_PRIORITY : Integer.parseInt(priority);
	}

	public void setJMSPriority(int priority) throws JMSException {
		properties.put(MessageHeaderConstant.JMS_PRIORITY, String.valueOf(priority));
	}

	public void acknowledge() throws JMSException {
	}

}
