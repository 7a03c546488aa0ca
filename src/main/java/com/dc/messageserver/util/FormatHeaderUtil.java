/*
 * Converts a message header between a map of string properties and bytes. map2bytes writes each
 * entry as two writeUTF strings, name then value, and bytes2map reads such pairs back until the
 * bytes run out.
 */
package com.dc.messageserver.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The application header of a message: its properties, each written as a
 * name and a value in modified UTF-8 (DataOutputStream.writeUTF).
 */
public class FormatHeaderUtil {

	private static final FormatHeaderUtil instance = new FormatHeaderUtil();

	public static FormatHeaderUtil getInstance() {
		return instance;
	}

	public Map<String, String> bytes2map(byte[] header) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
		// A cut-off string or a name with no value throws EOFException, an IOException; a repeated
		// name keeps its last value.
		while (in.available() > 0) {
			map.put(in.readUTF(), in.readUTF());
		}
		return map;
	}

	public byte[] map2bytes(Map<String, String> map) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Entries follow HashMap order, so the byte order may vary but decoding gives the same
		// map; a null value throws NullPointerException.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue());
		}
		out.close();
		return bytes.toByteArray();
	}

}
