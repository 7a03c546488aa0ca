/*
 * A message whose body is an application header followed by an application body, with the
 * application header length stored in the first four bytes of the base header. One constructor
 * builds it from the two parts, and the other parses raw bytes and splits the body back into them.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.IDCMessage;
import com.dc.messageserver.util.IntByteConvertor;

public class DCMessageImpl extends DCMessage implements IDCMessage {
	private final int appHeaderLength;

	private final byte[] appHeader;
	private final byte[] appBody;

	public DCMessageImpl(byte[] appHeader, byte[] appBody) throws IlleageMessageHeaderException {
		int headerLength = 0;
		if (appHeader != null) {
			headerLength = appHeader.length;
		}
		this.appHeaderLength = headerLength;
		this.appHeader = appHeader;
		this.appBody = appBody;
		// The header records the application header length, which is zero when appHeader is null,
		// followed by two two-byte zero fields.
		super.setHeader(appHeaderLength, new byte[] { 0, 0 }, new byte[] { 0, 0 });
		super.setBody(connect(appHeader == null ? new byte[0] : appHeader, appBody == null ? new byte[0] : appBody));

	}

	/**
	 * The length read from the header must lie between zero and the body length. For example, a
	 * 10-byte body with length 3 splits into a 3-byte application header and a 7-byte application
	 * body.
	 */
	public DCMessageImpl(byte[] message) {
		super(message);
		byte[] headerLength = new byte[4];
		System.arraycopy(super.getHeader(), 0, headerLength, 0, headerLength.length);
		int appHeaderLength = IntByteConvertor.byte2Int(headerLength);
		if (appHeaderLength < 0 || appHeaderLength > super.getBody().length) {
			throw new IllegalArgumentException("invalid application header length " + appHeaderLength);
		}
		this.appHeaderLength = appHeaderLength;
		this.appHeader = new byte[appHeaderLength];
		System.arraycopy(super.getBody(), 0, appHeader, 0, appHeader.length);
		this.appBody = new byte[super.getBody().length - appHeaderLength];
		System.arraycopy(super.getBody(), appHeaderLength, appBody, 0, appBody.length);
	}

	@Override
	public Object getAppBody() {
		return appBody == null ? new byte[0] : appBody;
	}

	@Override
	public Object getAppHeader() {
		return appHeader;
	}

	private byte[] connect(byte[] prefix, byte[] postfix) {
		byte[] body = new byte[prefix.length + postfix.length];
		System.arraycopy(prefix, 0, body, 0, prefix.length);
		System.arraycopy(postfix, 0, body, prefix.length, postfix.length);
		return body;
	}

	@Override
	public byte[] getBytes() {
		return connect(super.getHeader(), super.getBody());
	}

}
