/*
 * Tests the SQL-compare launcher against two in-memory H2 databases, with its query scripts
 * written into a JUnit temporary directory. params builds a full working configuration that each
 * test changes in a few places, launcher hands it over through setParamValue, and initialized also
 * requires initialize to return status 1. queries writes the pair of scripts for one entry, and
 * run and steps call run and pull out its step messages. The first test drives the whole agent
 * sequence through CAgent.launch and an INI file while capturing standard output; the others call
 * the launcher directly and check statuses (1 success, 2 failure), step messages and attachments.
 */
package com.zenrano.xlauncher.sql_compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xagent.CAgent;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in target/ (Surefire's working directory), where the logs land and drivers/ holds the driver jars. */
class CLauncherImplTest {
	/**
	 * A new directory for each test serves as the SQL script root, so scripts written by one test
	 * are never seen by another.
	 */
	@TempDir
	Path root;

	/** "Category/name", value pairs over a working configuration; a null value drops the parameter. */
	private Map<String, String> params(String... changes) {
		// Insertion order keeps each category's parameters together, which lets the INI writer in
		// the first test emit each header once; a changed key keeps its place, a new key goes
		// last.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SQL/sql script root path", root.toString());
		for (String connection : new String[] { "Connection1", "Connection2" }) {
			// Each connection gets its own named in-memory database, for example
			// jdbc:h2:mem:Connection1.
			params.put(connection + "/connection url", "jdbc:h2:mem:" + connection);
			params.put(connection + "/username", "sa");
			params.put(connection + "/password", "");
			// Relative to the working directory, which the class comment gives as target/.
			params.put(connection + "/driver jar", "drivers/h2.jar");
			params.put(connection + "/driver classpath", "org.h2.Driver");
			params.put(connection + "/write all values", "false");
		}
		params.put("Scripts/run command remotely before running test", "false");
		params.put("Scripts/plink executable", new File("../stubs/plink").getAbsolutePath());
		params.put("Scripts/remote host", "localhost");
		params.put("Scripts/username", "tester");
		params.put("Scripts/password", "secret");
		params.put("Scripts/command", "true");
		// Changes come in key/value pairs, so changes[0] is a key and changes[1] its value; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < changes.length; i += 2) params.put(changes[i], changes[i + 1]);
		// Collection.remove drops one entry mapped to null, which is how a change such as
		// ("Connection2/driver jar", null) removes that parameter.
		params.values().remove(null);
		return params;
	}

	private CLauncherImpl launcher(String... changes) {
		CLauncherImpl launcher = new CLauncherImpl();
		// The key splits at "/" into category and name, so a key without a slash would throw here.
		params(changes).forEach((key, value) -> launcher.setParamValue(key.split("/")[0], key.split("/")[1], value));
		return launcher;
	}

	private CLauncherImpl initialized(String... changes) {
		CLauncherImpl launcher = launcher(changes);
		// Fails the calling test at once if the connections can't be opened, before the behaviour
		// under test is reached.
		assertEquals(1, launcher.initialize(1, "sut", "").getStatus());
		return launcher;
	}

	/**
	 * Scripts are named t_<entry>_a.sql for the first query and t_<entry>_b.sql for the second; a
	 * null query leaves its file out to simulate a missing script.
	 */
	private void queries(String testPath, int entry, String query1, String query2) throws IOException {
		Files.createDirectories(root.resolve(testPath));
		if (query1 != null) Files.writeString(root.resolve(testPath).resolve("t_" + entry + "_a.sql"), query1);
		if (query2 != null) Files.writeString(root.resolve(testPath).resolve("t_" + entry + "_b.sql"), query2);
	}

	private static CReturnStatus run(CLauncherImpl launcher, int entry) {
		// An empty test path makes the launcher look for scripts directly under root, and the test
		// name "t" matches the t_ prefix that queries writes.
		return launcher.run(1, "", "t", 0, entry, "id", new Vector<CParam>(), ".");
	}

	private static List<String> steps(CReturnStatus status) {
		return status.getExecutionSteps().stream().map(CExecutionStep::getMessage).collect(Collectors.toList());
	}

	@Test
	void startRunsEachEntryAndReportsStatusesStepsAndLogs() throws IOException {
		// Entry 1 returns the same row twice; entry 2 differs only in the second column, 'x'
		// against 'y'.
		queries("suite", 1, "SELECT 1 AS n, 'x' AS s", "SELECT 1 AS n, 'x' AS s");
		queries("suite", 2, "SELECT 1 AS n, 'x' AS s", "SELECT 1 AS n, 'y' AS s");
		StringBuilder ini = new StringBuilder();
		String category = "";
		// Writes "[category]" whenever the category changes, then "name = value"; the empty
		// password becomes "password = ", which the agent's parser trims back to "".
		for (Map.Entry<String, String> param : params().entrySet()) {
			String[] key = param.getKey().split("/");
			if (!key[0].equals(category)) ini.append("[").append(category = key[0]).append("]\n");
			ini.append(key[1]).append(" = ").append(param.getValue()).append("\n");
		}
		Path config = Files.writeString(root.resolve("config.ini"), ini);
		// Deleting the old log first means the read at the end proves this run wrote it.
		Files.deleteIfExists(Path.of("sqlCompare_log2.txt"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The agent reports only through System.out; the finally block restores it even if launch
		// throws.
		System.setOut(new PrintStream(out, true));
		int exitCode;
		try {
			exitCode = CAgent.launch(new String[] { config.toString(), "suite", "t", "1", "2" });
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		// Exit code 1 is expected because entry 2 fails; the printed text serves as the failure
		// message.
		assertEquals(1, exitCode, printed);
		assertTrue(printed.contains("initialize: status 1\n  step 1: successfully connected to both sql databases\n"), printed);
		// "Test sucess" is a second line inside the step message, so it follows the step without
		// the step prefix.
		assertTrue(printed.contains("run entry 1: status 1\n  step 1: results are equals\n Test sucess\n"
			+ "  attachment: " + new File("sqlCompare_log1.txt").getAbsolutePath() + "\n"), printed);
		assertTrue(printed.contains("run entry 2: status 2\n  step 2: results differ at line #1and column #2 where x != y\n"
			+ "  step 2: first correct results: [1]\n  attachment: " + new File("sqlCompare_log2.txt").getAbsolutePath() + "\n"), printed);
		// H2 upper-cases the unquoted alias s, so the log of entry 2 names the column S.
		assertTrue(Files.readString(Path.of("sqlCompare_log2.txt")).contains("S (query 2)=y"));
	}

	@Test
	void initializeFailsOnAMissingParameterOrAFailedConnection() {
		// Dropping one parameter makes initialize report a single step naming it.
		CReturnStatus missing = launcher("Connection2/driver jar", null).initialize(1, "sut", "");
		assertEquals(2, missing.getStatus());
		assertEquals(1, steps(missing).size());
		assertTrue(steps(missing).get(0).contains("driver jar"), steps(missing).toString());

		// Each connection is reported separately: an unknown URL scheme breaks connection 1, an
		// unknown driver class breaks connection 2.
		CReturnStatus failed1 = launcher("Connection1/connection url", "jdbc:none:x").initialize(1, "sut", "");
		assertEquals(2, failed1.getStatus());
		assertEquals(List.of("couldn't connect to sql database 1"), steps(failed1));

		CReturnStatus failed2 = launcher("Connection2/driver classpath", "org.h2.NoDriver").initialize(1, "sut", "");
		assertEquals(2, failed2.getStatus());
		assertEquals(List.of("couldn't connect to sql database 2"), steps(failed2));
	}

	@Test
	void preRunRunsTheCommandThroughPlinkWhenEnabled() {
		String enabled = "Scripts/run command remotely before running test";
		// The command "test a = a" is expected to succeed through the configured plink executable
		// and "test a = b" to fail, so the status follows the command's result.
		CReturnStatus completed = initialized(enabled, "true", "Scripts/command", "test a = a")
			.preRun(1, "", "t", new Vector<CAttribute>(), "id");
		assertEquals(1, completed.getStatus());
		assertTrue(steps(completed).get(0).startsWith("plink completed in "), steps(completed).toString());

		CReturnStatus failed = initialized(enabled, "true", "Scripts/command", "test a = b")
			.preRun(1, "", "t", new Vector<CAttribute>(), "id");
		assertEquals(2, failed.getStatus());
		assertTrue(steps(failed).get(0).startsWith("plink failed in "), steps(failed).toString());

		// With the switch left at false, the command is never reported on: status 1 and no steps.
		CReturnStatus off = initialized("Scripts/command", "false").preRun(1, "", "t", new Vector<CAttribute>(), "id");
		assertEquals(1, off.getStatus());
		assertEquals(List.of(), steps(off));
	}

	@Test
	void runFailsWhenAScriptIsMissing() throws IOException {
		queries("", 3, null, "SELECT 1");
		queries("", 4, "SELECT 1", null);
		CLauncherImpl launcher = initialized();

		CReturnStatus noScript1 = run(launcher, 3);
		assertEquals(2, noScript1.getStatus());
		assertEquals(List.of(root + "/t_3_a.sql script 1 not found"), steps(noScript1));

		CReturnStatus noScript2 = run(launcher, 4);
		assertEquals(2, noScript2.getStatus());
		assertEquals(List.of(root + "/t_4_b.sql script 2 not found"), steps(noScript2));
	}

	@Test
	void runStopsAtTheFirstDifferenceUnlessAllValuesAreWritten() throws IOException {
		// Both rows differ in column 1: 1 against 10, then 2 against 20.
		queries("", 5, "SELECT X FROM SYSTEM_RANGE(1, 2)", "SELECT X * 10 FROM SYSTEM_RANGE(1, 2)");
		CLauncherImpl stopping = initialized();
		CReturnStatus stopped = run(stopping, 5);
		assertEquals(2, stopped.getStatus());
		// By default only the first differing row is reported, and the list of correct results is
		// empty because no row matched before it.
		assertEquals(List.of("results differ at line #1and column #1 where 1 != 10", "first correct results: []"), steps(stopped));
		assertEquals(List.of(new File("sqlCompare_log5.txt")), stopping.takeAttachments());

		// Removed first so the read below checks this run's output.
		Files.deleteIfExists(Path.of("Results1_log5.txt"));
		// Enabling write all values on Connection1 alone makes run report the second row too and
		// attach Results1_log5.txt, which holds the first query's values, such as X(query 1)=2 for
		// row 2.
		CLauncherImpl writing = initialized("Connection1/write all values", "true");
		CReturnStatus scanned = run(writing, 5);
		assertEquals(2, scanned.getStatus());
		assertEquals(List.of("results differ at line #1and column #1 where 1 != 10", "first correct results: []",
			"results differ at line #2and column #1 where 2 != 20", "first correct results: []"), steps(scanned));
		assertEquals(List.of(new File("sqlCompare_log5.txt"), new File("Results1_log5.txt")), writing.takeAttachments());
		assertTrue(Files.readString(Path.of("Results1_log5.txt")).contains("X(query 1)=2"));
	}

	@Test
	void runFailsOnAColumnOrRowCountMismatchOrAFailingQuery() throws IOException {
		// Entry 6 has one column against two, entry 7 queries a missing table, and entry 8 has two
		// rows against three.
		queries("", 6, "SELECT 1 AS n", "SELECT 1 AS n, 2 AS m");
		queries("", 7, "SELECT 1 AS n", "SELECT n FROM no_such_table");
		queries("", 8, "SELECT X FROM SYSTEM_RANGE(1, 2)", "SELECT X FROM SYSTEM_RANGE(1, 3)");
		CLauncherImpl launcher = initialized();

		CReturnStatus mismatch = run(launcher, 6);
		assertEquals(2, mismatch.getStatus(), steps(mismatch).toString());
		assertEquals("1st query Results have 1 column(s) and 2nd query Results have 2 column(s) => cannot compare", steps(mismatch).get(0));

		CReturnStatus moreRows = run(launcher, 8);
		assertEquals(2, moreRows.getStatus(), steps(moreRows).toString());
		// A single step is expected, with no per-row steps, even though rows 1 and 2 match.
		assertEquals(List.of("1st query Results have 2 line(s) and 2nd query Results have more => cannot compare"), steps(moreRows));

		CReturnStatus failing = run(launcher, 7);
		assertEquals(2, failing.getStatus());
		// Only the end of the message is checked; its start is not asserted.
		assertTrue(steps(failing).get(0).endsWith(" / parsing error during comparison at entry 1"), steps(failing).toString());
	}
}
