// Stand-in for the agent SDK's launcher base class: the agent is host code that can't be had here.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class CLauncher {
	private final String traceHeader;
	// category -> (parameter name -> value), as the agent's configuration holds them
	private final Map<String, Map<String, String>> configuration = new LinkedHashMap<String, Map<String, String>>();
	private final Vector<File> attachments = new Vector<File>();
	private int sutId;
	private String sutName;
	private String sutDetails;

	public CLauncher(String traceHeader) {
		this.traceHeader = traceHeader;
	}

	public abstract CReturnStatus initialize(int sutId, String sutName, String sutDetails);

	public abstract CReturnStatus preRun(int testId, String testPath, String testName, Vector<CAttribute> attributes, String launcherId);

	public abstract CReturnStatus run(int testId, String testPath, String testName, int maxRunTime, int testEntry, String launcherId, Vector<CParam> attributes, String logsPath);

	public abstract CReturnStatus postRun(int testId, String testPath, String testName);

	public abstract CReturnStatus terminate();

	public void traceln(short level, String message) {
		System.out.println(traceHeader + message);
	}

	public void setSutDetails(int sutId, String sutName, String sutDetails) {
		this.sutId = sutId;
		this.sutName = sutName;
		this.sutDetails = sutDetails;
	}

	/** Called by the agent to hand over one configuration parameter. */
	public void setParamValue(String category, String name, String value) {
		configuration.computeIfAbsent(category, c -> new LinkedHashMap<String, String>()).put(name, value);
	}

	public void printConfiguration() {
		for (Map.Entry<String, Map<String, String>> category : configuration.entrySet()) {
			traceln((short) 3, "[" + category.getKey() + "]");
			for (Map.Entry<String, String> param : category.getValue().entrySet())
				traceln((short) 3, param.getKey() + " = " + (param.getKey().contains("password") ? "****" : param.getValue()));
		}
	}

	public String getStringParamValue(String category, String name) throws CParamParsingException {
		String value = configuration.getOrDefault(category, Map.of()).get(name);
		if (value == null) throw new CParamParsingException("missing parameter [" + category + "] " + name);
		return value;
	}

	public boolean getBooleanParamValue(String category, String name) throws CParamParsingException {
		return Boolean.parseBoolean(getStringParamValue(category, name));
	}

	public void addAttachment(File file) {
		attachments.add(file);
	}

	/** Called by the agent after each call: the files attached since the last time. */
	public Vector<File> takeAttachments() {
		Vector<File> taken = new Vector<File>(attachments);
		attachments.clear();
		return taken;
	}
}
