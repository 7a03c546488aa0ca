package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the real launcher and stopper in child processes, in a working
 * directory whose config/ is the project's with its ports moved by 20000.
 */
public class LauncherTest {

	private static final String CLASSPATH = classPath();

	private static String classPath() {
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains("test-classes")) {
				cp.append(entry).append(File.pathSeparator);
			}
		}
		return cp.toString();
	}

	private Process java(File dir, String mainClass, String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = CLASSPATH;
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	private boolean waitForLine(Process process, String text) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launcherStartsRefusesSecondStartAndStopperStopsIt() throws Exception {
		File dir = Files.createTempDirectory("launcher").toFile();
		Path config = new File(dir, "config").toPath();
		Files.createDirectories(config);
		for (File file : new File("../../config").listFiles()) {
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			text = text.replaceAll("port=\"9", "port=\"29").replace("webconsole=\"true\"", "webconsole=\"false\"");
			Files.write(config.resolve(file.getName()), text.getBytes("UTF-8"));
		}

		Process server = java(dir, "com.dc.messageserver.console.Main");
		try {
			assertTrue(waitForLine(server, "MessageServer is already started"));
			assertTrue(new File(dir, "file.lock").exists());

			Process second = java(dir, "com.dc.messageserver.console.Main");
			assertTrue(waitForLine(second, "There is already a messageServer in running"));
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));

			Process stopper = java(dir, "com.dc.messageserver.console.Stopper", "127.0.0.1", "29199");
			assertTrue(stopper.waitFor(30, TimeUnit.SECONDS));
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			assertFalse(new File(dir, "file.lock").exists());
		} finally {
			server.destroyForcibly();
		}
	}

}
