/*
 * Turns a cause into the JMSException the JMS layer throws, keeping it both as the Java cause and,
 * when it is an Exception, as the linked exception.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;

/**
 * Wraps a cause in a JMSException.
 */
public class JMSExceptionSupport {

	public static JMSException create(String msg, Throwable cause) {
		JMSException exception = new JMSException(msg);
		exception.initCause(cause);
		if (cause instanceof Exception) {
			exception.setLinkedException((Exception) cause);
		}
		return exception;
	}

	/**
	 * A JMSException is returned as it is, not wrapped again; otherwise the new message is the
	 * cause's message, or "null" when it has none.
	 */
	public static JMSException create(Throwable cause) {
		if (cause instanceof JMSException) {
			return (JMSException) cause;
		}
		return create(String.valueOf(cause.getMessage()), cause);
	}

}
