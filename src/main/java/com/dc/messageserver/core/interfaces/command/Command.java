/*
 * Base contract for every message: a correlation ID, a body written as bytes but read back as
 * Object, and an admin flag.
 */
package com.dc.messageserver.core.interfaces.command;

import java.io.Serializable;

public interface Command extends Serializable {

	public boolean isAdminMessage();
	
	
	public String getCorrelationID();
	
	
	public void setCorrelationID(String correlationID);
	
	
	public Object getBody();
	
	
	public void setBody(byte[] body);
	
	
	public void clearBody();
	
}
