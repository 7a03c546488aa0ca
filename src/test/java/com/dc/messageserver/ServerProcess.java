package com.dc.messageserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the real launcher (and stopper) in child processes, in a temporary
 * working directory whose config/ is the project's with its ports moved.
 */
public class ServerProcess {

	private static final String CLASSPATH = classPath();

	/**
	 * Test-classes entries are left out, so the child does not see the test classes or test
	 * resources such as messageserver.xml.
	 */
	private static String classPath() {
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains("test-classes")) {
				cp.append(entry).append(File.pathSeparator);
			}
		}
		return cp.toString();
	}

	/**
	 * A new working directory holding the project's config/ with every port
	 * 9xxx moved to portPrefix9xxx, the web console off, and each pair of
	 * replacements (text, new text) applied.
	 */
	public static File workDir(String portPrefix, String... replacements) throws IOException {
		File dir = Files.createTempDirectory("launcher").toFile();
		Path config = new File(dir, "config").toPath();
		Files.createDirectories(config);
		// Resolved against the test JVM's working directory; if the directory is missing,
		// listFiles returns null and this loop throws NullPointerException.
		for (File file : new File("../../config").listFiles()) {
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// replaceAll treats portPrefix as a replacement string, where $ and \ are special, so
			// the prefix should be digits only. With prefix "1", port="9100" becomes port="19100".
			text = text.replaceAll("port=\"9", "port=\"" + portPrefix + "9").replace("webconsole=\"true\"", "webconsole=\"false\"");
			// Pairs of text and new text; an odd last entry has no partner and is ignored.
			for (int i = 0; i + 1 < replacements.length; i += 2) {
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			Files.write(config.resolve(file.getName()), text.getBytes("UTF-8"));
		}
		return dir;
	}

	public static Process java(File dir, String mainClass, String... args) throws IOException {
		// Four fixed entries (java, -cp, class path, main class), then the caller's arguments.
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = CLASSPATH;
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	/**
	 * Reads the process's output until a line holds text, then keeps
	 * draining it so that the process never blocks on a full pipe.
	 */
	public static boolean waitForLine(Process process, String text) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.contains(text)) {
				Thread drain = new Thread(new Runnable() {
					public void run() {
						try {
							while (reader.readLine() != null) {
							}
						} catch (IOException e) {
						}
					}
				});
				// Daemon, so the drain never keeps the test JVM alive after the tests end.
				drain.setDaemon(true);
				drain.start();
				return true;
			}
		}
		// The stream ended, meaning the process exited without ever printing the line.
		return false;
	}

	/** Starts the launcher in dir and waits until the server is up. */
	public static Process start(File dir) throws IOException {
		Process server = java(dir, "com.dc.messageserver.console.Main");
		// No time limit: this blocks until the line appears or the process closes its output.
		if (!waitForLine(server, "MessageServer is already started")) {
			throw new IOException("the server in " + dir + " did not start");
		}
		return server;
	}

}
