<%@ page contentType="text/html; charset=UTF-8" import="com.dc.messageserver.core.impl.config.Config, com.dc.messageserver.core.impl.config.JmxContextBean" %>
<% JmxContextBean jmx = Config.getInstance().getJmxContext(); %>
<html>
<head><title>MessageServer console</title></head>
<body>
<applet code="com.dc.messageserver.console.Console" width="800" height="600">
	<param name="serverhost" value="<%= jmx.getHost() %>"/>
	<param name="serverport" value="<%= jmx.getPort() %>"/>
</applet>
</body>
</html>
