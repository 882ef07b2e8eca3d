// Stand-in for the agent SDK's command runner: the agent is host code that can't be had here.
// It runs the command line on this machine.
package com.zenrano.xagent.launcher.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRunner {
	// a double-quoted part is one argument, anything else splits on white space
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private final String name;
	private final String commandLine;

	public CRunner(String name, String commandLine) {
		this.name = name;
		this.commandLine = commandLine;
	}

	/** Runs the command line and waits for it: 1 when it exits 0, 2 when it exits otherwise or can't start. */
	public short requestAction(short action, short timeout) {
		List<String> arguments = new ArrayList<String>();
		Matcher matcher = ARGUMENT.matcher(commandLine);
		while (matcher.find()) arguments.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		try {
			Process process = new ProcessBuilder(arguments).inheritIO().start();
			return process.waitFor() == 0 ? (short) 1 : (short) 2;
		} catch (Exception e) {
			System.err.println(name + ": " + e.getMessage());
			return 2;
		}
	}
}
