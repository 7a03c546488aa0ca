<%@ page contentType="text/html; charset=UTF-8" import="com.dc.messageserver.core.impl.config.Config, com.dc.messageserver.core.impl.config.JmxContextBean" %>
<% JmxContextBean jmx = Config.getInstance().getJmxContext(); %>
<html>
<head><title>MessageServer console</title></head>
<body>
<applet code="com.dc.messageserver.console.Console" archive="message-server-1.0.jar,log4j-1.2.17.jar" width="800" height="600">
	<param name="serverhost" value="<%= jmx.getHost() %>"/>
	<param name="serverport" value="<%= jmx.getPort() %>"/>
</applet>
</body>
</html>
