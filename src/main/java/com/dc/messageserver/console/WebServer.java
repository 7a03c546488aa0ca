/*
 * Runs the embedded web console on Jetty. start reads host, port and context path from the
 * configuration, serves the web application under ./console/ relative to the working directory,
 * and keeps the Server for stop, which closes each connector and then stops the server. Failures
 * in either method are logged, not thrown; calling stop without an earlier start fails inside its
 * try block and is only logged.
 */
package com.dc.messageserver.console;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.WebconsoleBean;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {
    public static Logger log = Logger.getLogger(WebServer.class);
    
	/**
	 * Defaults, replaced by the configured values on each start.
	 */
	private String host = "localhost";
	private int port = 7777;
	private String contextPath = "/";
	private Server server;
	
	public void start(){
		try{
			WebconsoleBean webConsole = Config.getInstance().getWebConsole();
			this.host = webConsole.getHost();
			this.port = webConsole.getPort();
			this.contextPath = webConsole.getContextpath();
		    server = new Server();
		    SelectChannelConnector connector = new SelectChannelConnector();
		    
		    connector.setHost(host);
		    connector.setPort(port);
		    connector.setServer(server);
		    
	        WebAppContext context = new WebAppContext();
		    context.setResourceBase("./console/");
		    context.setContextPath(contextPath);
		    // A request for the context root serves index.jsp.
		    context.setWelcomeFiles(new String[]{"index.jsp"});
		    context.setServer(server);
		    server.setHandler(context);      
		    server.setConnectors(new Connector[]{connector});
		    server.start();
		}catch(Exception e){
		    log.error("web console error : \n"+e);
        }
	}
	
	public void stop(){
		try {
			Connector[] connectors = server.getConnectors();
		    for (int i = 0; i < connectors.length; i++) {
			    connectors[i].close();
		    }
		    server.stop();
		} catch (Exception e) {
			log.error("stop web console error : \n"+e);
		}
		if (log.isDebugEnabled()){
	       log.debug("stop webconsole finished...");
		}
	}
	

}
