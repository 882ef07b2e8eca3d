// Stand-in for the agent SDK's configuration error: the agent is host code that can't be had here.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {
	public CParamParsingException(String message) {
		super(message);
	}
}
