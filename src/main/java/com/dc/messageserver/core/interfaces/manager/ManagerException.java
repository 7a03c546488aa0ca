/*
 * Checked exception for admin-channel failures, either wrapping a cause or carrying a description.
 */
package com.dc.messageserver.core.interfaces.manager;

public class ManagerException extends Exception {

	public ManagerException(Exception e) {
		super("admin channel exception", e);
	}

	public ManagerException(String desc) {
		super(desc);
	}
}
