/*
 * Static logger that sends messages to Logcat and, while file writing is on, also appends them to
 * one shared log file. With DEBUG alone, output goes to Logcat only; DEBUG_WRITE sends it to both.
 * setDebugWrite opens and closes the file writer that write() uses.
 */
package com.selnovel.nightradiobuzzer;

import android.os.Debug;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class NBDebug {

	public static final String PREFIX = "";

	/**
	 * Single append-mode writer; set to null once file writing is turned off.
	 */
	private static BufferedWriter sFileOuput;

	public static boolean DEBUG = false;

	/**
	 * Starts true, so messages go to Logcat before the application applies the stored preference.
	 */
	private static boolean DEBUG_WRITE = true;

	/**
	 * HH counts hours 0 to 23.
	 */
	private static SimpleDateFormat DATEFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * A second enable keeps the writer that is already open, so a different path is ignored until
	 * writing is disabled first. IOExceptions from opening or closing reach the caller.
	 */
	public static void setDebugWrite(boolean value, String outputFile)
			throws IOException {
		DEBUG_WRITE = value;
		if (value) {
			initOutputLog(outputFile);
		} else {
			if (sFileOuput != null)
				sFileOuput.close();
			sFileOuput = null;
		}
	}

	private static void initOutputLog(String outputFile) throws IOException {
		if (sFileOuput == null) {
			sFileOuput = new BufferedWriter(new FileWriter(outputFile, true));
		}
	}

	private static final String getTimePrefix() {
		return DATEFORMAT.format(System.currentTimeMillis());
	}

	public static void waitForDebugger() {
		if (DEBUG)
			Debug.waitForDebugger();
	}

	public static void d(String tag, String msg) {
		if (DEBUG || DEBUG_WRITE)
			Log.d(PREFIX + tag, String.valueOf(msg));
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	/**
	 * In the Throwable overloads the trace goes to Logcat only; the file line holds just the tag
	 * and the message.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG || DEBUG_WRITE)
			Log.d(PREFIX + tag, String.valueOf(msg), tr);
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (DEBUG || DEBUG_WRITE)
			Log.e(PREFIX + tag, String.valueOf(msg));
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (DEBUG || DEBUG_WRITE)
			Log.e(PREFIX + tag, String.valueOf(msg), tr);
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG || DEBUG_WRITE)
			Log.i(PREFIX + tag, String.valueOf(msg));
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (DEBUG || DEBUG_WRITE)
			Log.i(PREFIX + tag, String.valueOf(msg), tr);
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (DEBUG || DEBUG_WRITE)
			Log.v(PREFIX + tag, String.valueOf(msg));
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (DEBUG || DEBUG_WRITE)
			Log.v(PREFIX + tag, String.valueOf(msg), tr);
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (DEBUG || DEBUG_WRITE)
			Log.w(PREFIX + tag, String.valueOf(msg));
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (DEBUG || DEBUG_WRITE)
			Log.w(PREFIX + tag, String.valueOf(msg), tr);
		if (DEBUG_WRITE)
			write(tag, msg);
	}

	/**
	 * Writes one line of the form "[yyyy-MM-dd HH:mm:ss] tag message" and flushes it at once.
	 * Exceptions are printed and not passed on to the caller.
	 */
	private static void write(String tag, String msg) {
		try {
			String line = String.format("[%s] %s %s\n", getTimePrefix(), tag,
					msg);
			sFileOuput.write(line);
			sFileOuput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the whole stack trace of the current thread
	 * 
	 * @param e
	 *            not used
	 */
	public static String getStackTrace(Exception e) {
		// Lists the frames of the calling thread, not those of the exception passed in, one "file
		// line method" line per frame.
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : st) {
			sb.append(ste.getFileName() + " " + ste.getLineNumber() + " "
					+ ste.getMethodName() + "\n");
		}
		return sb.toString();
	}
}
