/*
 * A JMSException with the fixed text "Unsupported jms operation.", thrown by the adapter methods
 * that have no implementation.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;

public class UnSupportedJmsOperationException extends JMSException {

	private static final long serialVersionUID = 3043175370855082323L;

	public UnSupportedJmsOperationException() {
		super("Unsupported jms operation.");
	}

}
