// Stand-in for the agent SDK's error dialog: the agent is host code that can't be had here.
// It prints the dialog's text to standard error.
package com.zenrano.xcommon.utils;

public class CUtils {
	public static void showErrorMessage(Object parent, String title, String message, String solution, int type) {
		System.err.println(title + "\n" + message + "\n" + solution);
	}
}
