/*
 * Checked IOException raised when a message file's count already equals its configured limit.
 */
package com.dc.messageserver.persistent.impls.io;

import java.io.IOException;

public class PersistentCountOverLimitException extends IOException {
	
	private static final long serialVersionUID = 4759741611512440699L;

	public PersistentCountOverLimitException(String description) {
		super(description);
	}
	
	public PersistentCountOverLimitException() {
		
	}
}
