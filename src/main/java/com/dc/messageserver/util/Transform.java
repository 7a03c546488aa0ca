/*
 * Serializes an object to bytes with ObjectOutputStream and reads it back with ObjectInputStream,
 * so both sides need the same class available.
 */
package com.dc.messageserver.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the admin commands into bytes and back, by Java serialization.
 */
public class Transform {

	public static byte[] marshal(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		// Closing flushes the object stream, so the byte array taken next holds the whole object.
		objectOut.close();
		return out.toByteArray();
	}

	public static Object unmarshal(byte[] bytes) throws IOException {
		ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return objectIn.readObject();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found is reported as IOException, with the original as its
			// cause.
			throw new IOException(e.getMessage(), e);
		} finally {
			objectIn.close();
		}
	}

}
