/*
 * Drives the console View headlessly against the in-process TestServer over its JMX port, reaching
 * private fields and validation methods by reflection. start boots the server and waits until the
 * JMX connector accepts a login; only then does it build the View. The helpers fill text fields,
 * invoke checks, dispatch clicks and select tree nodes. The config file is snapshotted first and
 * written back after all tests, because adding a queue rewrites it.
 */
package com.dc.messageserver.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.TestServer;
import com.dc.messageserver.jmx.JmxOperationsTest;

/**
 * The console's View against the in-process server, headless: its tree, its
 * buttons and its checks, without the dialogs that need a screen.
 */
public class ViewTest {

	private static File file;
	private static byte[] original;
	private static View view;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the View is built, so AWT works without a display.
		System.setProperty("java.awt.headless", "true");
		file = new File(Thread.currentThread().getContextClassLoader().getResource("messageserver.xml").toURI());
		original = Files.readAllBytes(file.toPath());
		TestServer.start();
		// Waits until the JMX connector accepts a login before the View connects to it.
		JmxOperationsTest.connect().close();
		view = new View(TestServer.HOST, TestServer.JMX_PORT);
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		Files.write(file.toPath(), original);
	}

	private static Object field(String name) throws Exception {
		Field field = View.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	/**
	 * Values go to the fields by position, so each call passes seven. The validation messages show
	 * that the second is the max length, the fifth the host and the sixth the port.
	 */
	private static void fill(String... values) throws Exception {
		String[] fields = { "textField", "textField_1", "textField_2", "textField_3", "textField_6", "textField_7",
				"textField_8" };
		for (int i = 0; i < fields.length; i++) {
			((JTextField) field(fields[i])).setText(values[i]);
		}
	}

	/**
	 * toString lets a check that returns a message and one that returns true be compared the same
	 * way, as text.
	 */
	private static String check(String method) throws Exception {
		Method check = View.class.getDeclaredMethod(method);
		check.setAccessible(true);
		return check.invoke(view).toString();
	}

	private static void click(String button) throws Exception {
		Component source = (Component) field(button);
		// dispatchEvent delivers the click straight to the component, so its mouse listeners run
		// on this thread without an event queue or a screen.
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
	}

	/**
	 * Falls back to the root when no child's user object matches; select("") relies on that to
	 * select the root.
	 */
	private static QueueNode select(String userObject) throws Exception {
		JTree tree = (JTree) field("nodeTree");
		QueueNode root = (QueueNode) tree.getModel().getRoot();
		QueueNode found = root;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (((QueueNode) root.getChildAt(i)).getUserObject().equals(userObject)) {
				found = (QueueNode) root.getChildAt(i);
			}
		}
		tree.setSelectionPath(new TreePath(found.getPath()));
		return found;
	}

	@Test
	public void treeShowsQueueDetailsAndRefreshShowsTheMessageCount() throws Exception {
		QueueNode queue1 = select("queue_queue1");
		assertEquals("queue1", queue1.getQueueName());
		assertEquals(1000L, queue1.getQueueDepeth());
		assertEquals("19101", ((JTextField) field("textField_7")).getText());

		ConnectionImpl connection = new ConnectionImpl(URI.create("tcp://127.0.0.1:19100"));
		Sender sender = connection.createSession().createSender("i6view");
		for (int i = 0; i < 2; i++) {
			MessageServerBytesMessage message = new MessageServerBytesMessage();
			message.writeBytes(new byte[] { 1 });
			message.onSend();
			sender.send(message);
		}
		select("queue_i6view");
		JTextField count = (JTextField) field("textField_10");
		// Refresh (button_1) is clicked every 100 ms, up to 50 times, until the count field shows
		// both messages, since the first read may come before the server has counted them.
		for (int i = 0; i < 50 && !count.getText().equals("2"); i++) {
			Thread.sleep(100);
			click("button_1");
		}
		assertEquals("2", count.getText());
		connection.stop();
	}

	@Test
	public void addRefusesEmptyMalformedAndTakenValuesWithAMessage() throws Exception {
		fill("", "", "", "", "", "", "");
		assertTrue(check("addDataValidate").contains("Queue name is required."));

		fill("i6new", "12x", "100", "5", "300.0.0.1", "19165", "i6new");
		String message = check("formatValidate");
		assertTrue(message.contains("Max length must be a positive number."));
		assertTrue(message.contains("Host must be an IPv4 address."));
		fill("i6new", "1024", "100", "5", "127.0.0.1", "70000", "i6new");
		assertEquals("Port must be at most 65535. ", check("formatValidate"));

		fill("queue1", "1024", "100", "5", "127.0.0.1", "19165", "queue1");
		assertEquals("queue1 already exists. ", check("uniqueValidate"));
		fill("i6new", "1024", "100", "5", "127.0.0.1", "19101", "i6new");
		assertEquals("queue1 already uses port 19101. ", check("uniqueValidate"));
		fill("i6new", "1024", "100", "5", "127.0.0.1", "19165", "i6new");
		assertEquals("true", check("uniqueValidate"));
	}

	@Test
	public void addButtonAddsANodeAndAQueueOnItsPort() throws Exception {
		// The root is selected before add is clicked, and the new node is then expected as its
		// last child.
		QueueNode root = select("");
		fill("i6swing", "1024", "100", "5", "127.0.0.1", "19164", "i6swing");
		try {
			// The node and the queue are expected to exist even though the click ends in
			// HeadlessException.
			click("button");
		} catch (HeadlessException e) {
			// the "Queue added." dialog needs a screen
		}
		assertEquals("i6swing", ((QueueNode) root.getLastChild()).getQueueName());
		// Opening a socket proves the added queue listens on 19164; the constructor throws if
		// nothing does.
		new Socket(TestServer.HOST, 19164).close();
		// The add also persists the queue to messageserver.xml, which restoreConfig undoes.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("name=\"i6swing\""));
	}

}
