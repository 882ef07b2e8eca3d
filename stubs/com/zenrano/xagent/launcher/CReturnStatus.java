// Stand-in for the agent SDK's return status: the agent is host code that can't be had here.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus {
	private final short status;
	private final Vector<CExecutionStep> executionSteps;

	public CReturnStatus(short status) {
		this(status, new Vector<CExecutionStep>());
	}

	public CReturnStatus(short status, Vector<CExecutionStep> executionSteps) {
		this.status = status;
		this.executionSteps = executionSteps;
	}

	public short getStatus() {
		return status;
	}

	public Vector<CExecutionStep> getExecutionSteps() {
		return executionSteps;
	}
}
