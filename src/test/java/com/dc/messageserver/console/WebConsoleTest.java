/*
 * Starts a ServerManager from the test config with the web console switched on, then fetches the
 * console's index page over HTTP. The page must embed the console applet with the server's JMX
 * host and port. index.jsp is first copied from the project into ./console, the folder the web
 * server serves.
 */
package com.dc.messageserver.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import com.dc.messageserver.core.impl.ServerManager;

/**
 * The web console of a server started with webconsole="true": WebServer
 * serves ./console/ (the project's, copied into the working directory).
 */
public class WebConsoleTest {

	private static InputStream resource(String name) {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
	}

	@Test
	public void indexPageEmbedsTheConsoleWithTheJmxHostAndPort() throws Exception {
		// Tells Jasper not to use the JSR 199 compiler API when it compiles index.jsp.
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
		new File("console").mkdirs();
		Files.copy(new File("../../console/index.jsp").toPath(), new File("console/index.jsp").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String xml = new String(resource("messageserver.xml").readAllBytes(), "UTF-8");
		// Only this attribute is flipped. Every other setting, including the JMX port 19199
		// expected in the page, comes from the test config.
		xml = xml.replace("webconsole=\"false\"", "webconsole=\"true\"");
		ServerManager.instance(new ByteArrayInputStream(xml.getBytes("UTF-8")), resource("messageserver.xsd"),
				resource("errorcode.xml"), resource("errorcode.xsd")).start();

		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:19180/").openConnection();
		connection.setReadTimeout(30000);
		assertEquals(200, connection.getResponseCode());
		String page = new String(connection.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(page.contains("code=\"com.dc.messageserver.console.Console\""));
		assertTrue(page.contains("<param name=\"serverhost\" value=\"127.0.0.1\"/>"));
		assertTrue(page.contains("<param name=\"serverport\" value=\"19199\"/>"));
	}

}
