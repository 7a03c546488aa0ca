package com.dc.messageserver.persistent.impls.file;

import java.util.Arrays;

/**
 * A message ID as a map key, equal by content.
 */
public class Key {

	private final byte[] messageID;

	public Key(byte[] messageID) {
		this.messageID = messageID;
	}

	public byte[] get() {
		return messageID;
	}

	public boolean equals(Object obj) {
		return obj instanceof Key && Arrays.equals(messageID, ((Key) obj).messageID);
	}

	public int hashCode() {
		return Arrays.hashCode(messageID);
	}

}
