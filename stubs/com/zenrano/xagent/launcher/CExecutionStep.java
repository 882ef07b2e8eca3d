// Stand-in for the agent SDK's execution step: the agent is host code that can't be had here.
package com.zenrano.xagent.launcher;

public class CExecutionStep {
	private final short status;
	private final String message;

	public CExecutionStep(short status, String message) {
		this.status = status;
		this.message = message;
	}

	public short getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
