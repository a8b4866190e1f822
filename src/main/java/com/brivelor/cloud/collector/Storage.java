package com.brivelor.cloud.collector;

import android.content.Context;

import com.brivelor.cloud.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Line files of the collector, kept in the app's files folder. One lock guards every file, as
 * they are written from the main, scheduler, executor and send threads.
 */
public class Storage {

	public static File getLogFolder(Context context) {
		return new File(context.getFilesDir(), "collector");
	}

	public static File getCustomEventLog(Context context) {
		return new File(getLogFolder(context), "custom_events.log");
	}

	public static File getUsageLog(Context context) {
		return new File(getLogFolder(context), "usage.log");
	}

	/** Copy of every event sent one by one; never trimmed. */
	public static File getPermanentLogFile(Context context) {
		return new File(getLogFolder(context), "events.log");
	}

	/** Appends line and a newline, creating the file if needed. */
	public static synchronized void writeLine(File file, String line) {
		write(file, line + "\n", true);
	}

	/** All lines in order; an empty list when the file is missing or unreadable. */
	public static synchronized List<String> readLines(File file) {
		List<String> lines = new ArrayList<String>();
		if (!file.exists()) {
			return lines;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Utils.logError("readLines " + file, e);
		}
		return lines;
	}

	/** Drops the first n lines (the ones sent) and keeps the rest for a later upload. */
	public static synchronized void removeLineFromFile(File file, int n) {
		List<String> lines = readLines(file);
		StringBuilder rest = new StringBuilder();
		for (int i = n; i < lines.size(); i++) {
			rest.append(lines.get(i)).append('\n');
		}
		write(file, rest.toString(), false);
	}

	private static void write(File file, String text, boolean append) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Utils.logError("write " + file, e);
		}
	}
}
