/*
 * Runs the server Main as a child JVM in a fresh working directory, checks its start line and
 * file.lock, checks that a second launch there reports a running server and exits, then runs
 * Stopper and expects exit code 0 and the lock removed.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.dc.messageserver.ServerProcess.java;
import static com.dc.messageserver.ServerProcess.waitForLine;
import static com.dc.messageserver.ServerProcess.workDir;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the real launcher and stopper in child processes, in a working
 * directory whose config/ is the project's with its ports moved by 20000.
 */
public class LauncherTest {

	@Test
	public void launcherStartsRefusesSecondStartAndStopperStopsIt() throws Exception {
		File dir = workDir("2");

		Process server = java(dir, "com.dc.messageserver.console.Main");
		try {
			assertTrue(waitForLine(server, "MessageServer is already started"));
			assertTrue(new File(dir, "file.lock").exists());

			// Same working directory as the running server, so this launch must refuse and end
			// within 30 s.
			Process second = java(dir, "com.dc.messageserver.console.Main");
			assertTrue(waitForLine(second, "There is already a messageServer in running"));
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));

			Process stopper = java(dir, "com.dc.messageserver.console.Stopper", "127.0.0.1", "29199");
			assertTrue(stopper.waitFor(30, TimeUnit.SECONDS));
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			assertFalse(new File(dir, "file.lock").exists());
		} finally {
			// Kills the child if an assertion failed; after a normal exit this does nothing.
			server.destroyForcibly();
		}
	}

}
