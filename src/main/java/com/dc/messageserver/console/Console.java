/*
 * Applet that sizes itself to 800 by 600 and fills a BorderLayout with a View built from the
 * serverhost and serverport parameters.
 */
package com.dc.messageserver.console;

import java.applet.Applet;
import java.awt.BorderLayout;

public class Console extends Applet {

	private static final long serialVersionUID = -8098804249829276567L;

	public void init() {
		setSize(800, 600);
		this.setLayout(new BorderLayout());

		String serverHost = getParameter("serverhost");
		String serverPort = getParameter("serverport");
		// Integer.parseInt throws NumberFormatException if serverport is absent or not an integer.
		add(new View(serverHost, Integer.parseInt(serverPort)));
	}
}
