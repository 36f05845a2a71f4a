package com.dallelor.janoslib.io;

import com.dallelor.janoslib.system.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application log: each line goes to the console and to "<application name>.log", which is
 * kept within LOG_SIZE bytes.
 */
public class AppLog
{
	/**
	 * This is a byte count of UTF-8 text. RollingMemoryLog drops whole lines from the oldest end
	 * to stay within it.
	 */
	public static final int LOG_SIZE = 32768;

	private static RollingMemoryLog getLog()
	{
		// getLog returns one instance per file name, so only the size given on the first lookup
		// takes effect.
		return RollingMemoryLog.getLog(Application.getAppName() + ".log", LOG_SIZE);
	}

	public static void info(String message)
	{
		getLog().info(message);
	}

	public static void vital(String message)
	{
		// Written exactly like info. No separate level is recorded.
		getLog().info(message);
	}

	public static void error(String message)
	{
		getLog().info("ERROR: " + message);
	}

	public static void error(String message, Throwable ex)
	{
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// trim removes the trace's trailing line break, so the log adds only its own CRLF.
		error(message + ": " + trace.toString().trim());
	}

	/**
	 * @return true while log lines are still waiting to be written
	 */
	public static boolean isBusy()
	{
		return RollingMemoryLogService.isBusy();
	}
}
