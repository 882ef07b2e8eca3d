// Stand-in for the agent SDK's time helpers: the agent is host code that can't be had here.
package com.zenrano.xcommon.utils;

public class CCalendarUtils {
	/** e.g. 3723045 gives "1h 2m 3.045s" */
	public static String millisTimeToDurationString(long millis) {
		long seconds = millis / 1000;
		String rest = (seconds % 60) + "." + String.format("%03d", millis % 1000) + "s";
		if (seconds >= 3600) return (seconds / 3600) + "h " + (seconds / 60 % 60) + "m " + rest;
		if (seconds >= 60) return (seconds / 60) + "m " + rest;
		return rest;
	}
}
