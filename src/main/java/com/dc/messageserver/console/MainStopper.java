/*
 * Command-line tool that asks a running broker to stop through RMIClient. With exactly two
 * arguments they are read as host and JMX port; any other count passes a null host and port 0 to
 * RMIClient.getInstance.
 */
package com.dc.messageserver.console;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class MainStopper {
	
	private static Logger logger = Logger.getLogger( MainStopper.class );
	
	public static void main( String[] args ) throws MalformedObjectNameException, 
		NullPointerException, IOException, InstanceNotFoundException, 
		MBeanException, ReflectionException
	{
		if (logger.isInfoEnabled()) {
			logger.info("begin to stop broker...");
		}
		
		String serverHost = null;
		int serverPort = 0;
		
		if (args.length == 2) {
			serverHost = args[0].trim();	
			String portText = args[1].trim();
			if (logger.isDebugEnabled()) {
				logger.debug("the serverHost is " + serverHost);
				logger.debug("the jmx port is " + portText);
			}
			// A non-numeric port throws NumberFormatException out of main before any stop request.
			serverPort = Integer.parseInt(portText);
		}
		
		RMIClient client = RMIClient.getInstance(serverHost, serverPort);
		client.stopBroker();	
		
		if (logger.isInfoEnabled()) {
			logger.info("stop broker finished...");
		}
	}
	
}
