/*
 * JMX operations to verify credentials and to change a password given the old one.
 */
package com.dc.messageserver.jmx;

public interface AuthenticateMBean {

	public boolean checking(String username, String password);

	public boolean resetPassword(String username, String oldPW, String newPW);

}
