/*
 * Maps message ids to state bytes, always keyed by Key wrappers, and converts the map to and from
 * a flat byte array holding the id bytes followed by one state byte for each entry.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

public class StatesMap extends HashMap {
	public StatesMap() {

	}

	public StatesMap(byte[] bytes) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// The record count uses a fixed width of 13 bytes and drops any remainder, so 27 bytes
		// give two records and the last byte is ignored.
		int count = bytes.length / 13;
		for (int i = 0; i < count; i++) {
			byte[] key = new byte[PersistentMessage.ID_BYTES];
			in.read(key, 0, key.length);
			byte[] value = new byte[1];
			in.read(value, 0, value.length);
			put(key, value[0]);
		}
		in.close();
	}

	/**
	 * Raw ids are wrapped in Key before reaching the HashMap, so every stored key is a Key, which
	 * getBytes relies on when it casts.
	 */
	public Object put(byte[] messageID, Byte value) {
		synchronized (this) {

			return put(new Key(messageID), value);
		}

	}

	public synchronized Byte get(byte[] messageID) {

		Object object = get(new Key(messageID));

		if (object == null) {
			return null;
		}
		return (Byte) object;
	}

	/**
	 * Writes each entry as its Key bytes and then one state byte, in key-set order, in the layout
	 * the byte-array constructor reads back.
	 */
	public synchronized byte[] getBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(out);
		Object[] keys;
		synchronized (this) {
			keys = keySet().toArray();
		}
		/*
		 * if key does not exist, then states is SAVE_STATE
		 */

		for (int i = 0; i < keys.length; i++) {
			Key key = (Key) keys[i];
			byte[] keyBytes = key.get();
			stream.write(keyBytes);
			Byte storedState = (Byte) get(key);
			byte value;
			if (storedState == null) {
				value = States.SAVE_STATE;
			} else {
				value = storedState.byteValue();
			}
			stream.write(value);
		}

		stream.close();
		out.close();
		return out.toByteArray();
	}

	/**
	 * 
	 * @param messageId
	 * @return 如果该key类型的对象不存在，则返回null
	 */
	public Object remove(byte[] messageId) {
		synchronized (this) {

			return remove(new Key(messageId));
		}

	}
}
