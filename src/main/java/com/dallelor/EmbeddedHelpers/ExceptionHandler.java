package com.dallelor.EmbeddedHelpers;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * This class provides methods for controlling what happens when an exception
 * is encountered with the Thread running, and deciding what method of 
 * data collection to follow when an exception occurs.
 *  
 * 
 */
public final class ExceptionHandler extends ThreadGroup {

	/**
	 * Constructor for an Exception Handler
	 *
	 */
	public ExceptionHandler () {
		// Threads built with this group route their uncaught throwables to uncaughtException
		// below.
		super ("Exception Handler");
	}

	/**
	 * This method simply attaches a runnable to the ExceptionHandler thread group
	 * 
	 * @param runnable The object to watch
	 */
	public static void attachUncaughtHandler (Runnable runnable) {
		// Creating the thread in a new ExceptionHandler group is what sends an uncaught throwable
		// from runnable into the application log.
		Thread thd = new Thread(new ExceptionHandler(), runnable, "Uncaught Exception Handler");
		thd.start();
	}

	/* (non-Javadoc)
	 * @see java.lang.ThreadGroup#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	public void uncaughtException (Thread t, Throwable e) {
		// A code of -1 selects the "Uncaught Exception" prefix in logException.
		logException(-1, e);
	}

	/**
	 * These buffers are shared statics, so they are only touched from synchronized static methods
	 * to keep concurrent callers from mixing output.
	 */
	private final static StringBuffer sbException	= new StringBuffer ();
	private final static StringWriter sw			= new StringWriter (1024);
	private final static PrintWriter out			= new PrintWriter (sw, false);
	private final static StringBuffer sbStackTrace	= new StringBuffer ();
	/**
	 * This method flattens the message and the stack trace of a Throwable
	 * into a single line.
	 * 
	 * @param t The Throwable to parse
	 * @return A string containing the relevant stack trace
	 */
	public synchronized static String getRelevantStackTrace(Throwable t) {

		// Clear both shared buffers first, or this trace would be appended to the previous one.
		sw.getBuffer().setLength(0);

		sbStackTrace.setLength(0);

		String name = t.getClass().getName();

		// The printed frames show where t was thrown.
		t.printStackTrace(out);

		String m = t.getMessage();
		if (m != null) sbStackTrace.append(m);

		BufferedReader in = new BufferedReader(new StringReader(sw.toString()));

		boolean skip = false;

		try {
			String result;
			while ((result = in.readLine()) != null) {
				// skip starts false and is never set true, so every line of the printed trace is
				// kept; this check does not change the result.
				if (result.indexOf(name) >= 0) {
					skip = false;
				}

				if (skip == false) {
					if (sbStackTrace.length() != 0)
						sbStackTrace.append(' ');
					sbStackTrace.append(result.trim());
				}
			}
		} catch (IOException ex) {
			// A StringReader reads from memory, so this branch is not expected to run.
			throw new RuntimeException(ex.toString());
		}

		// Example: message "bad", trace lines "java.io.IOException: bad" and "at A.b(A.java:3)"
		// give "bad java.io.IOException: bad at A.b(A.java:3)".
		return sbStackTrace.toString();

	}

	/**
	 * This method is a simple shortcut for logException(code, null, t); 
	 * @param t The Throwable to parse
	 */
	public synchronized static void logException (int code, Throwable t) {
		logException (code, null, t);
	}

	/**
	 * This method parses a Throwable to a relevant stack trace and writes the
	 * stack trace to the application log and to standard out.
	 * 
	 * @param t The exception to log
	 */
	public synchronized static void logException (int code, String desc, Throwable t) {
		// The method is synchronized because sbException is a shared static buffer.
		sbException.setLength(0);

		// Any negative code is labelled as uncaught; a code of zero or more is printed in
		// parentheses, e.g. "Exception: (5) ".
		if (code < 0) {
			sbException.append("Uncaught Exception: ");
		}else{
			sbException.append("Exception: (");
			sbException.append(code);
			sbException.append(')');
			sbException.append(' ');
		}

		if (desc != null) {
			sbException.append("[");
			sbException.append(desc);
			sbException.append("] ");
		}

		sbException.append(getRelevantStackTrace (t));
		sbException.append( " in Thread: " + Thread.currentThread().getName());
		String str = sbException.toString ();
		// Requires EmbeddedBase.BASE to be set, so this fails if no EmbeddedBase has been
		// constructed yet.
		EmbeddedBase.BASE.log (str);
		System.out.println(str);
	}
}
