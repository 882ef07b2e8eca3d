// Stand-in for the agent SDK's file helpers: the agent is host code that can't be had here.
package com.zenrano.xcommon.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class CFileUtils {
	public static String FileToString(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
