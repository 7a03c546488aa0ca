/*
 * Configuration-failure server exception that can also carry error-log text and a causing
 * exception; the one-argument constructor keeps the default log text and leaves the cause null.
 */
package com.dc.messageserver.core.interfaces;

public class ConfigurationException extends ServerException {
	
	private Exception exception;
	private String errorLog="MessageServer Configuration Exception";

	public ConfigurationException(String msg) {
		super(msg);		
	}
	
	public ConfigurationException(String msg,String errorLog,Exception e) {
		super(msg);
		this.errorLog=errorLog;
		exception=e;
	}
	public Exception getException()
	{
		return exception;
	}
	
	public String getErrorLog()
	{
		return errorLog;
	}
	
}
