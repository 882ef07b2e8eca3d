package com.zenrano.xlauncher.sql_compare;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CDriverWrapper;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Launcher that runs a pair of SQL scripts, one on each configured connection, and compares the
 * two result sets cell by cell as strings. Status 1 means success and 2 means failure throughout.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults  {
	// ----------------------------
	// Constants
	// ----------------------------
	final static String TRACE_HEADER = "{sql_compare   }  ";


	// ----------------------------------
	// Attributs
	// ----------------------------------
	// [SQL]
	private String sqlScriptRootPath;	// eg: d:\dev\queries
	// [Connection1]
	private String connectionUrl1;		// eg: jdbc:oracle:thin:@host:1521:ORCL11
	private String username1;			// eg: user
	private String password1;			// eg:password
	private String driverJar1;			// eg: d:\dev\driver\ojdbc14.jar
	private String driverClassPath1;	// eg: oracle.jdbc.driver.OracleDriver
	private boolean writeAllValues1;
	// [Connection2]
	private String connectionUrl2;		// eg: jdbc:oracle:thin:@host:1521:ORCL11
	private String username2;			// eg: user
	private String password2;			// eg:password
	private String driverJar2;			// eg: d:\dev\driver\ojdbc14.jar
	private String driverClassPath2;	// eg: oracle.jdbc.driver.OracleDriver
	private boolean writeAllValues2;
	// [Scripts]
	private boolean runCommandRemotelyBeforeRunningTest;
	private String plinkExe;			// eg: C:\PuTTy\plink.exe
	private String plinkRemoteHost;		// eg: remotehost
	private String plinkUsername;		// eg: username
	private String plinkPassword;		// eg: password
	private String command;

	private Connection connection1 = null;
	private Connection connection2 = null;
	
	File resultLogFile1 = null;
	File resultLogFile2 = null;

	// ----------------------------------
	// Constructor
	// ----------------------------------
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	// ----------------------------------
	// Functions
	// ----------------------------------
	@Override
	public CReturnStatus initialize(int sutId, String sutName, String sutDetails) {
		setSutDetails(sutId, sutName, sutDetails);
		printConfiguration();

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// Any missing parameter aborts initialization with status 2 before either connection is
		// attempted.
		try {
			sqlScriptRootPath = getStringParamValue("SQL", "sql script root path");

			connectionUrl1 = getStringParamValue("Connection1", "connection url");
			username1 = getStringParamValue("Connection1", "username");
			password1 = getStringParamValue("Connection1", "password");
			driverJar1 = getStringParamValue("Connection1", "driver jar");
			driverClassPath1 = getStringParamValue("Connection1", "driver classpath");
			writeAllValues1 = getBooleanParamValue("Connection1", "write all values");
			
			connectionUrl2 = getStringParamValue("Connection2", "connection url");
			username2 = getStringParamValue("Connection2", "username");
			password2 = getStringParamValue("Connection2", "password");
			driverJar2 = getStringParamValue("Connection2", "driver jar");
			driverClassPath2 = getStringParamValue("Connection2", "driver classpath");
			writeAllValues2 = getBooleanParamValue("Connection2", "write all values");

			runCommandRemotelyBeforeRunningTest = getBooleanParamValue("Scripts", "run command remotely before running test");
			plinkExe = getStringParamValue("Scripts", "plink executable");
			plinkRemoteHost = getStringParamValue("Scripts", "remote host");
			plinkUsername = getStringParamValue("Scripts", "username");
			plinkPassword = getStringParamValue("Scripts", "password");
			command = getStringParamValue("Scripts", "command");
		} catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			executionSteps.add(new CExecutionStep((short) 2, e.getMessage()));
			CUtils.showErrorMessage(null, "Error: Outdated configuration",
				"At least one launcher is requiring some missing configuration parameters.<br/>" +
				"This may happen when a launcher is updated and needs new or modified parameters.",
				"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>" +
				"(and of course select this new configuration)", 0);
			return new CReturnStatus((short) 2, executionSteps);
		}

		// Connect to database1
		try {
			// Load a Java class (load the driver class)
			URL driverUrl = new File(driverJar1).toURI().toURL();
			// Each driver jar gets its own class loader, with the launcher's loader as parent, so
			// the two connections can use different drivers or driver versions.
			URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { driverUrl }, CLauncherImpl.class.getClassLoader());
			Class<?> driverClass = Class.forName(driverClassPath1, true, classLoader);

			// Create a new instance of the given driver
			Driver driver = (Driver)driverClass.newInstance();

			// Create a new instance of my driver wrapper and pass it the newly created driver instance
			CDriverWrapper driverWrapper = new CDriverWrapper(driver);

			// Register the driver wrapper with DriverManager
			DriverManager.registerDriver(driverWrapper);

			// Establish connection
			traceln((short) 3, "connecting to " + connectionUrl1 + " with " + username1 + ":****...");
			// DriverManager only hands out drivers visible to the caller's class loader. That is
			// why the driver from the jar was registered through a wrapper. The connection is kept
			// open and reused by every run().
			connection1 = DriverManager.getConnection(connectionUrl1, username1, password1);
		} catch (Exception e) {
			traceln((short) 1, Arrays.toString(e.getStackTrace()));
			traceln((short) 1, "connection to sql database 1 failed: " + e.getMessage());
			executionSteps.add(new CExecutionStep((short) 2, "couldn't connect to sql database 1"));
			return new CReturnStatus((short) 2, executionSteps);
		}

		// Connect to database2
		try {
			// Load a Java class (load the driver class)
			URL driverUrl = new File(driverJar2).toURI().toURL();
			URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { driverUrl }, CLauncherImpl.class.getClassLoader());
			Class<?> driverClass = Class.forName(driverClassPath2, true, classLoader);

			// Create a new instance of the given driver
			Driver driver = (Driver)driverClass.newInstance();

			// Create a new instance of my driver wrapper and pass it the newly created driver instance
			CDriverWrapper driverWrapper = new CDriverWrapper(driver);

			// Register the driver wrapper with DriverManager
			DriverManager.registerDriver(driverWrapper);

			// Establish connection
			traceln((short) 3, "connecting to " + connectionUrl2 + " with " + username2 + ":****...");
			// Connect through driver 2 itself: DriverManager would hand out the first registered driver
			// that accepts the url, which is driver 1 when both urls are of the same database type.
			Properties info = new Properties();
			info.put("user", username2);
			info.put("password", password2);
			connection2 = driverWrapper.connect(connectionUrl2, info);
			if (connection2 == null) throw new SQLException("No suitable driver found for " + connectionUrl2);
		} catch (Exception e) {
			traceln((short) 1, "connection to sql database 2 failed: " + e.getMessage());
			traceln((short) 1, Arrays.toString(e.getStackTrace()));
			executionSteps.add(new CExecutionStep((short) 2, "couldn't connect to sql database 2"));
			terminate(); // closes connection 1
			return new CReturnStatus((short) 2, executionSteps);
		}

		executionSteps.add(new CExecutionStep((short) 1, "successfully connected to both sql databases"));
		return new CReturnStatus((short) 1, executionSteps);
	}
	


	@Override
	public CReturnStatus preRun(int testId, String testPath, String testName, Vector<CAttribute> attributes, String launcherId) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// Execute plink (optional)
		if (runCommandRemotelyBeforeRunningTest) {
			traceln((short) 3, "running the command remotely...");
			CRunner runner = new CRunner("[" + testId + "] " + testPath + ":" + testName,
			plinkExe + " " + plinkRemoteHost + " -l " + plinkUsername + " -pw " + plinkPassword + " " + "\"" + command + "\"");
			Calendar startTime = Calendar.getInstance();
			// Only a result of 2 is treated as a failure. Any other value counts as plink having
			// completed.
			short result = runner.requestAction((short) 0, (short) -2);
			Calendar endTime = Calendar.getInstance();
			// Elapsed wall-clock time of the remote command, in milliseconds, used only in the
			// step message.
			long delay = endTime.getTimeInMillis() - startTime.getTimeInMillis();
			if (result == 2) {
				executionSteps.add(new CExecutionStep(result, "plink failed in " + CCalendarUtils.millisTimeToDurationString(delay)));
				return new CReturnStatus((short) 2, executionSteps);
			} else executionSteps.add(new CExecutionStep((short) 1, "plink completed in " + CCalendarUtils.millisTimeToDurationString(delay)));
		}

		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public CReturnStatus run(int testId, String testPath, String testName, int maxRunTime, int testEntry, String launcherId, Vector<CParam> attributes, String logsPath) {
		// Relative name, so the file is created in the working directory, one per testEntry.
		// writeLog appends, so entries from earlier runs with the same testEntry stay in the file.
		File resultLogFile = new File("sqlCompare_log" + testEntry + ".txt"); 
		//The following log files isn't usual because you can generate a big file
		//If we want see all values in each query we need select "true" for field "write all values" in configuration,
		//then we can see all values 
		// These fields keep their File from earlier runs. Every write to them is guarded by the
		// matching writeAllValues flag.
		if(writeAllValues1) resultLogFile1 = new File("Results1_log" + testEntry + ".txt");
		if(writeAllValues2) resultLogFile2 = new File("Results2_log" + testEntry + ".txt");
		traceln((short) 3, "run testId=" + testId + " testPath=" + testPath + ":" + testName + " testcaseIndex=" + testEntry + "...");
		writeLog("\n\n\nExecuting test: "+testName+" testcaseIndex="+ testEntry, resultLogFile);
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		File file = null;

		// Load sql script 1
		// For example, root d:\dev\queries, testPath "suite", testName "t" and testEntry 3 give
		// d:\dev\queries/suite/t_3_a.sql. An empty testPath drops that path segment.
		String scriptFilePath1 = sqlScriptRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName + "_" + testEntry + "_a.sql";
		file = new File(scriptFilePath1);
		if (!file.exists()) {
			executionSteps.add(new CExecutionStep((short) 2, scriptFilePath1 + " script 1 not found"));
			return new CReturnStatus((short) 2, executionSteps);
		}
		String query1 = CFileUtils.FileToString(file).trim();
		writeLog("Query 1:"+query1, resultLogFile);
		if(writeAllValues1) writeLog("Query 1:"+query1, resultLogFile1);

		// Load sql script 2
		String scriptFilePath2 = sqlScriptRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName + "_" + testEntry + "_b.sql";
		file = new File(scriptFilePath2);
		if (!file.exists()) {
			executionSteps.add(new CExecutionStep((short) 2, scriptFilePath2 + " script 2 not found"));
			return new CReturnStatus((short) 2, executionSteps);
		}
		String query2 = CFileUtils.FileToString(file).trim();
		writeLog("Query: 2"+query2, resultLogFile);
		if(writeAllValues2) writeLog("Query 2:"+query2, resultLogFile2);

		// Execute both requests and compare results
		Vector<Object> correctValues = new Vector<Object>();
		int line = 1;
		boolean differenceFound = false;
		// Closing the statements closes their result sets too, on every way out of the block.
		try (Statement statement1 = connection1.createStatement();
				Statement statement2 = connection2.createStatement()) {
			ResultSet resultSet1 = statement1.executeQuery(query1);
			ResultSet resultSet2 = statement2.executeQuery(query2);
			ResultSetMetaData metaData1 = resultSet1.getMetaData();
			int columnCount1 = metaData1.getColumnCount();
			ResultSetMetaData metaData2 = resultSet2.getMetaData();
			int columnCount2 = metaData2.getColumnCount();
			// The mismatch is recorded as a failed step and fails the run. The row loop below still
			// runs using columnCount1.
			differenceFound = columnCount1 != columnCount2;
			if(columnCount1 != columnCount2) executionSteps.add(new CExecutionStep((short) 2,"1st query Results have "+
					columnCount1+" column(s) and 2nd query Results have "+columnCount2+" column(s) => cannot compare"));
			// Rows are paired by position and the loop is driven by result set 1 only, so the
			// number of rows compared is the number query 1 returns. Rows that query 2 returns
			// beyond those fail the run after the loop.
			while (resultSet1.next()) {
				resultSet2.next();
				traceln((short) 3,"[Record at line: "+line+"]");
				writeLog("\nRecord at line: "+line, resultLogFile);
				writeResults("\nRecord at line: "+line);
				// JDBC columns are numbered from 1. The column count of query 1 sets how many
				// columns are read from both sides.
				for (int i = 1; i <= columnCount1; i++) {
					String columnName1 = metaData1.getColumnName(i);
					String columnName2 = metaData2.getColumnName(i);
					String value1 = resultSet1.getString(i);
					String value2 = resultSet2.getString(i);
					// SQL NULL becomes the text "null" so that equals() can be called, and a NULL
					// on both sides counts as a match.
					if(value1==null) value1 = "null";
					if(value2==null) value2 = "null";
					traceln((short) 3,"> "+columnName1+" (query 1)="+value1);
					writeLog(columnName1+" (query 1)="+value1, resultLogFile);
					if(writeAllValues1) writeLog(columnName1+"(query 1)="+value1, resultLogFile1);
					traceln((short) 3,"> "+columnName2+" (query 2)="+value2);
					writeLog(columnName2+" (query 2)="+value2, resultLogFile);
					if(writeAllValues2) writeLog(columnName2+" (query 2)="+value2, resultLogFile2);
					traceln((short) 3,"\n");
					writeLog("", resultLogFile);
					writeResults("");
					// The comparison uses the driver's getString form, so two drivers that format
					// the same number or date differently will report a difference.
					if (value1.equals(value2)) {
						// Holds every matching value across all rows so far. It is reported after
						// the first mismatch so the last agreeing cells can be seen.
						correctValues.add(value1);
					} else {
						executionSteps.add(new CExecutionStep((short) 2,
								"results differ at line #" + line + "and column #" + i + " where " + value1 + " != " + value2));
						writeLog("ERROR: results differ at line #" + line + "and column #" + i + " where " + value1 + " != " + value2, resultLogFile);
						executionSteps.add(new CExecutionStep((short) 2, "first correct results: " + correctValues));
						writeLog("first correct results: " + correctValues, resultLogFile);
						differenceFound = true;
						// The run stops at the first difference only when neither full value log
						// is enabled. Otherwise the scan goes on so every value gets written, and
						// differenceFound carries the failure to the end.
						if(!writeAllValues1 && !writeAllValues2){
							addAttachment(resultLogFile);
							return new CReturnStatus((short) 2, executionSteps);
						}
							
					}
				}
				line++;
			}
			if (resultSet2.next()) {
				differenceFound = true;
				executionSteps.add(new CExecutionStep((short) 2, "1st query Results have " + (line - 1) +
						" line(s) and 2nd query Results have more => cannot compare"));
			}
		} catch (SQLException e) {
			traceln((short) 1, e.getMessage() + " / parsing error during comparison at entry " + line);
			executionSteps.add(new CExecutionStep((short) 2, e.getMessage() + " / parsing error during comparison at entry " + line));
			addAttachment(resultLogFile);
			if(writeAllValues1) addAttachment(resultLogFile1);
			if(writeAllValues2) addAttachment(resultLogFile2);
			return new CReturnStatus((short) 2, executionSteps);
		}
		// Attachments are added before the final status so they come with both the passing and the
		// failing outcome.
		addAttachment(resultLogFile);
		if(writeAllValues1) addAttachment(resultLogFile1);
		if(writeAllValues2) addAttachment(resultLogFile2);
		
		
		// Success is reported only when no cell differed anywhere in the scan.
		if(!differenceFound){
			executionSteps.add(new CExecutionStep((short) 1, "results are equals\n Test sucess"));
			writeLog("results are equals\n Test sucess", resultLogFile);
			return new CReturnStatus((short) 1, executionSteps);			
		}

		return new CReturnStatus((short) 2, executionSteps);
	}

	@Override
	public CReturnStatus postRun(int testId, String testPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep((short) 1, "post-run successful"));
		return new CReturnStatus((short) 1, executionSteps);
	}

	@Override
	public CReturnStatus terminate() {
		try {
			if (connection1 != null) connection1.close();
			if (connection2 != null) connection2.close();
		} catch (SQLException e) {
			traceln((short) 1, "closing the sql connections failed: " + e.getMessage());
		}
		return new CReturnStatus((short) 1);
	}
	
	//Just write in resultLogFile1 and resultLogFile2 if
	//"writeAllValues1" and "writeAllValues2"
	//are "true" in configuration.
	private void writeResults(String data){
		if(writeAllValues1) 
			writeLog(data, resultLogFile1);
		if(writeAllValues2) 
			writeLog(data, resultLogFile2);
	}


	//Here we write things in our log files.
	private void writeLog(String data, File file) {
	
		try {
			// Append mode, and the file is opened and closed on every call, so each line is on
			// disk even if the run ends early.
			FileWriter fw = new FileWriter(file, true);
			//Add the characters of the string and then go to next lines
			fw.write(data+System.getProperty("line.separator"));
			fw.flush(); // To ensure that all bytes get transferred to destination 
			fw.close();
		} catch (IOException e1) {
			// A logging failure is only traced and never changes the test status.
			traceln((short) 3, "Problem with log file...");
		}
	}	
}
