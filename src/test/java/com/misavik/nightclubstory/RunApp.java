/*
 * Launches the game once and prints the first screen. Then, for each line of the file named by the
 * script property that is neither blank nor starting with #, it runs the line as a host step and
 * prints the screen after it. At the end it stops the host.
 */
package com.misavik.nightclubstory;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README): runs the game under Robolectric against the stand-in server,
 * plays the script of user steps named by -Dscript=FILE and prints the screen after each step.
 * Its name keeps it out of a normal test run.
 */
@RunWith(AppTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		AppHost host = AppHost.withSeedServer().launch();
		System.out.println(host.screen());
		// Without -Dscript, only the first screen is printed.
		String script = System.getProperty("script");
		if (script != null) {
			for (String line : Files.readAllLines(Paths.get(script))) {
				// the step is named before it runs, so what it prints on the way (an outside intent)
				// stands under it
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					System.out.println("> " + line.trim());
					host.step(line);
					System.out.println(host.screen());
				}
			}
		}
		host.stop();
	}
}
