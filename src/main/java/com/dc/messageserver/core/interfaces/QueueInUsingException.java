/*
 * Checked server exception that carries only an error message.
 */
package com.dc.messageserver.core.interfaces;

public class QueueInUsingException extends ServerException {

	public QueueInUsingException(String errorMessage) {
		super(errorMessage);
	}

}
