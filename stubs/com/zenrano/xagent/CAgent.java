// Stand-in for the test-management agent, the program that loads the launcher: it is host code that
// can't be had here. It does the agent's part for one test and is this project's start.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xlauncher.sql_compare.CLauncherImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

public class CAgent {
	/** Usage: CAgent CONFIG.ini TEST_PATH TEST_NAME ENTRY... */
	public static void main(String[] args) throws IOException {
		System.exit(launch(args));
	}

	/** Returns the exit code: 1 when any call gave status 2, else 0. */
	public static int launch(String[] args) throws IOException {
		CLauncher launcher = new CLauncherImpl();
		String category = "";
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			line = line.trim();
			int equals = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]")) category = line.substring(1, line.length() - 1).trim();
			else if (equals > 0 && !line.startsWith(";") && !line.startsWith("#"))
				launcher.setParamValue(category, line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
		String testPath = args[1];
		String testName = args[2];
		if (!report(launcher, "initialize", launcher.initialize(1, "sut", ""))) return 1;
		boolean passed = report(launcher, "preRun", launcher.preRun(1, testPath, testName, new Vector<CAttribute>(), "sql_compare"));
		for (int i = 3; i < args.length; i++) {
			int entry = Integer.parseInt(args[i]);
			passed &= report(launcher, "run entry " + entry,
				launcher.run(1, testPath, testName, 0, entry, "sql_compare", new Vector<CParam>(), "."));
		}
		passed &= report(launcher, "postRun", launcher.postRun(1, testPath, testName));
		passed &= report(launcher, "terminate", launcher.terminate());
		return passed ? 0 : 1;
	}

	private static boolean report(CLauncher launcher, String call, CReturnStatus status) {
		System.out.println(call + ": status " + status.getStatus());
		for (CExecutionStep step : status.getExecutionSteps())
			System.out.println("  step " + step.getStatus() + ": " + step.getMessage());
		for (File attachment : launcher.takeAttachments())
			System.out.println("  attachment: " + attachment.getAbsolutePath());
		return status.getStatus() != 2;
	}
}
