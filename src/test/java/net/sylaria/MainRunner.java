package net.sylaria;

import java.io.File;
import java.io.InputStream;

/** Runs a main program of the project in its own JVM, in a given folder, and returns what it printed. */
public class MainRunner {
	public static String run(File folder, String mainClass, String... args) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(folder).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		String out = new String(in.readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}
}
