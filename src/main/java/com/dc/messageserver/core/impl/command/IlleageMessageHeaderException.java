/*
 * A checked exception signalling an invalid message header, always with a fixed message.
 */
package com.dc.messageserver.core.impl.command;

public class IlleageMessageHeaderException extends  Exception {
private static final long serialVersionUID = 1L;

public IlleageMessageHeaderException()
{
	super("The message header is longer than 10 bytes");
}
}
