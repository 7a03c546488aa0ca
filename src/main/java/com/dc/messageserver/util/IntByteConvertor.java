/*
 * Writes and reads big-endian ints, shorts and longs, most significant byte first.
 */
package com.dc.messageserver.util;

/**
 * Big-endian conversion between numbers and bytes, as ByteBuffer reads them.
 */
public class IntByteConvertor {

	public static void int2Byte(int value, byte[] dest, int offset) {
		for (int i = 0; i < 4; i++) {
			// Example: 258, which is 0x00000102, gives the bytes 0, 0, 1, 2 at dest[offset] to
			// dest[offset+3].
			dest[offset + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	public static int byte2Int(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The mask stops sign extension: the byte -1 adds 255, not -1.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	public static byte[] short2Bytes(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static short bytes2Short(byte[] bytes) {
		return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	public static void long2Bytes(long value, byte[] dest, int offset) {
		for (int i = 0; i < 8; i++) {
			dest[offset + i] = (byte) (value >>> (56 - 8 * i));
		}
	}

}
