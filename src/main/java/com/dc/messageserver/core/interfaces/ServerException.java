/*
 * Checked base exception for these server exceptions; it only passes the message up.
 */
package com.dc.messageserver.core.interfaces;

public class ServerException extends Exception {

	public ServerException(String errorMessage) {
		super(errorMessage);
	}

}
