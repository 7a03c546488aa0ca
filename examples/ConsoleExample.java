import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import com.dc.messageserver.console.Console;

/**
 * Hosts the Console applet the way the browser's Java plug-in did: the
 * serverhost and serverport parameters are the jmxcontext host and port.
 * The console logs in with the jmxcontext username and password of the
 * messageserver.xml on the class path (config).
 * Usage: ConsoleExample <jmx host> <jmx port>
 */
public class ConsoleExample {

	@SuppressWarnings("removal")
	public static void main(final String[] args) {
		Console console = new Console();
		// The stub stands in for the browser plug-in; the console reads serverhost and serverport
		// through it, so it must be set before init().
		console.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				if (name.equals("serverhost")) {
					return args[0];
				}
				// The port is passed on as text; with fewer than two arguments this throws when
				// the console asks.
				return name.equals("serverport") ? args[1] : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		console.init();

		JFrame frame = new JFrame("MessageServer console");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(console);
		frame.setSize(800, 600);
		frame.setVisible(true);
		console.start();
	}

}
