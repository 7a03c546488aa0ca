/*
 * Encodes and decodes a selector-change order: a '_' byte, then sole ID, queue name, selector and
 * reset selector, each preceded by a two-byte short length. Built from fields, encode() fills
 * order; built from raw bytes, decode() fills the fields. decode skips the first byte unchecked
 * and validates each length against the bytes remaining, throwing IOException when it does not
 * fit.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.util.IntByteConvertor;

import java.io.IOException;

// '_'(1) len(2)soleid len(2)qname len(2)selector len(2)resetselector
public class ModifySelectorOrder {
	private String soleid;
	private String qname;
	private String selector;
	private byte[] order;
	/**
	 * Defaults to "" so encode works after the three-argument constructor; soleid, qname and
	 * selector have no default and must be set before encode.
	 */
	private String resetSelector = "";

	public String getResetSelector() {
		return resetSelector;
	}

	public void setResetSelector(String resetSelector) {
		this.resetSelector = resetSelector;
	}

	public ModifySelectorOrder(byte[] order) {
		this.order = order;
	}

	public ModifySelectorOrder(String soleid, String qname, String selector) {
		this.selector = selector;
		this.qname = qname;
		this.soleid = soleid;
	}

	public ModifySelectorOrder(String soleid, String qname, String selector, String resetSelector) {
		this.selector = selector;
		this.qname = qname;
		this.soleid = soleid;
		this.resetSelector = resetSelector;
	}

	public String getQname() {
		return qname;
	}

	public String getSoleid() {
		return soleid;
	}

	public String getSelector() {
		return selector;
	}

	public byte[] getOrder() {
		return order;
	}

	public void encode() {
		// getBytes here and new String in decode both use the platform default charset, so both
		// ends must share it.
		byte[] soleidb = soleid.getBytes();
		byte[] soleidib = getLengthBytes(soleidb);
		byte[] qnameb = qname.getBytes();
		byte[] qnamebib = getLengthBytes(qnameb);
		byte[] selectorb = selector.getBytes();
		byte[] selectorbib = getLengthBytes(selectorb);
		byte[] resetSelectorb = resetSelector.getBytes();
		byte[] resetSelectorbib = getLengthBytes(resetSelectorb);
		// Example: soleid "ab", qname "q", selector "" and reset "" give 1 + (2+2) + (2+1) + (2+0)
		// + (2+0) = 12 bytes.
		order = new byte[1 + soleidb.length + soleidib.length + qnameb.length + qnamebib.length + selectorb.length + selectorbib.length + resetSelectorb.length + resetSelectorbib.length];
		int offset = 0;
		byte[] prefix = new byte[1];
		prefix[0] = '_';
		System.arraycopy(prefix, 0, order, offset, prefix.length);
		offset += prefix.length;
		System.arraycopy(soleidib, 0, order, offset, soleidib.length);
		offset += soleidib.length;
		System.arraycopy(soleidb, 0, order, offset, soleidb.length);
		offset += soleidb.length;
		System.arraycopy(qnamebib, 0, order, offset, qnamebib.length);
		offset += qnamebib.length;
		System.arraycopy(qnameb, 0, order, offset, qnameb.length);
		offset += qnameb.length;
		System.arraycopy(selectorbib, 0, order, offset, selectorbib.length);
		offset += selectorbib.length;
		System.arraycopy(selectorb, 0, order, offset, selectorb.length);
		offset += selectorb.length;
		System.arraycopy(resetSelectorbib, 0, order, offset, resetSelectorbib.length);
		offset += resetSelectorbib.length;
		System.arraycopy(resetSelectorb, 0, order, offset, resetSelectorb.length);
	}

	private byte[] getLengthBytes(byte[] content) {
		// The length is cast to short, so content longer than 32767 bytes does not keep its
		// length.
		short contentLength = (short) content.length;
		return IntByteConvertor.short2Bytes(contentLength);
	}

	public void decode() throws IOException {
		// Offset 1 skips the '_' prefix.
		int offset = 1;
		byte[] length = new byte[2];
		checkLength(2, offset);
		length[0] = order[offset++];
		length[1] = order[offset++];
		short _length = IntByteConvertor.bytes2Short(length);
		// Rejects a negative length or one running past the end before arraycopy can fail.
		checkLength(_length, offset);
		byte[] soleid = new byte[_length];
		System.arraycopy(order, offset, soleid, 0, _length);
		offset += _length;
		this.soleid = new String(soleid);
		checkLength(2, offset);
		length[0] = order[offset++];
		length[1] = order[offset++];
		_length = IntByteConvertor.bytes2Short(length);
		checkLength(_length, offset);
		byte[] qname = new byte[_length];
		System.arraycopy(order, offset, qname, 0, _length);
		offset += _length;
		this.qname = new String(qname);
		checkLength(2, offset);
		length[0] = order[offset++];
		length[1] = order[offset++];
		_length = IntByteConvertor.bytes2Short(length);
		checkLength(_length, offset);
		byte[] selector = new byte[_length];
		System.arraycopy(order, offset, selector, 0, _length);
		offset += _length;
		this.selector = new String(selector);
		checkLength(2, offset);
		length[0] = order[offset++];
		length[1] = order[offset++];
		_length = IntByteConvertor.bytes2Short(length);
		checkLength(_length, offset);
		byte[] resetSelector = new byte[_length];
		System.arraycopy(order, offset, resetSelector, 0, _length);
		offset += _length;
		this.resetSelector = new String(resetSelector);
	}

	private void checkLength(int fieldLength, int offset) throws IOException {
		// Example: order length 10, offset 3, fieldLength 8: only 7 bytes remain, so it throws.
		if (fieldLength < 0 || fieldLength > order.length - offset) {
			throw new IOException("invalid field length " + fieldLength);
		}
	}

	public String toString() {
		return "soleid :" + soleid + ";" + " qname :" + qname + ";" + " selector :" + selector + ";" + " reset selector :" + resetSelector ;
	}
}
