package com.dallelor.EmbeddedHelpers.Base;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.TINIOS;
import com.dallelor.EmbeddedHelpers.Logging.LogEngine;
import com.dallelor.EmbeddedHelpers.Time.QuickDateStamp;
import com.dallelor.EmbeddedHelpers.Time.QuickTime;

import dallelor.JniorOS;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * This class provides a set of interfaces that all embedded programs can make
 * use of without having to repeatedly re-write the code.
 * 
 * 
 */
public abstract class EmbeddedBase {

	/**
	 * INFO holds the banner template: '[' and ']' at the two ends with spaces between them;
	 * printInfo copies text into the spaces and reuses the template for each call.
	 */
	public static final byte [] CRLF	= "\r\n".getBytes();
	protected static final byte[] INFO	= new byte[60];
	protected static byte[] infoBytes	= new byte[INFO.length];

	public static EmbeddedBase BASE;

	// 1 minute interval
	private static final long GC_RATE = 60000; 
	
	// uptime at which gc() may next collect
	private long m_nextGC;

	/**
	 * A time zone name is matched as a substring of this list, so shorter strings that occur
	 * inside it also match.
	 */
	private static final String zones = "AST,PST,MST,CST,EST,CNT";

	/**
	 * Handle to the JNIOR OS system
	 */
	public JniorOS m_jnioros;

	
	/**
	 * This exists mostly for custom apps that need to get a manual hand on the
	 * ConfigBase.
	 */
	public ConfigBase m_config;
	
	
	/**
	 * The name for the log file.
	 */
	public String fileName;


	/**
	 * The simple name of the application
	 */
	public String name;


	/**
	 * The version of application.
	 */
	public String version;
	
	
	/**
	 * This value identifies when the application has been started.
	 */
	public long appStartTime;
	
	
	private String appName;

	/**
	 * This is used as alogic sentinel in various methods of iterating over
	 * code in a method.  This is used as the "while (m_quitApp == false)", 
	 */
	public boolean m_quitApp = false;


	/**
	 * The application log engine.
	 */
	public LogEngine m_appLog = null;


	/**
	 * A partial setup: it sets no name or fileName and does not start the log engine.
	 */
	private EmbeddedBase () {
		appStartTime = QuickTime.getTimeMillis ();
		checkTimeZones();
		QuickDateStamp.invalidate();
		BASE = this;
		m_appLog = new LogEngine();
		INFO[0] = '[';
		INFO[INFO.length - 1] = ']';
		ArrayUtils.arrayFill(INFO, 1, INFO.length - 1, (byte) ' ');

		try {
			printInfo ("Init JNIOR OS Interface");
			m_jnioros = new JniorOS ();
		} catch (IllegalAccessException ex) {
			ExitException ("Unable to init JniorOS");
			ex.printStackTrace ();
		}
	}
	/**
	 * Creates a new EmbeddedApplication base.  This base is the starting point
	 * for all embedded applications.  The name provided is used as it is on all
	 * logs, syslog, and other necessary locations.  This constructor will perform
	 * instantiation of certain class variables and prep the embedded enviroment for
	 * start up.
	 * <br />
	 * <i>Note: enough spaces will be provided to center the applications and version
	 * in the middle.  Use this class responsibly for blurbs about your app in the
	 * control consoles.</i>
	 * 
	 */
	
	public EmbeddedBase (String name, String version)
	{
		this( name, version, null );
	}


	public EmbeddedBase (String name, String version, String instanceName)
	{
		appStartTime = QuickTime.getTimeMillis ();

		checkTimeZones ();

		QuickDateStamp.invalidate ();

		// BASE is set before anything else runs, because printInfo, ExitException and ConfigBase
		// all read the static BASE.
		BASE = this;

		this.name = name;
		// Example: name "My App" gives log file "my_app.log"; the instance suffix added next is
		// not part of the file name.
		fileName = name.toLowerCase ().replace (' ', '_') + ".log";
		if (instanceName != null && !instanceName.equals( "" ) )
			this.name += "_" + instanceName;
		this.version = version;
		m_appLog = new LogEngine ();
		// The log engine must be running before printInfo, which writes every banner line to the
		// log.
		m_appLog.start ();
		INFO [0] = '[';
		INFO [INFO.length - 1] = ']';
		ArrayUtils.arrayFill (INFO, 1, INFO.length - 1, (byte)' ');
		printInfo ();
		printInfo ();

		try {
			printInfo ("Init JNIOR OS Interface");
			m_jnioros = new JniorOS ();
		} catch (IllegalAccessException ex) {
			// ExitException calls System.exit, so the printStackTrace and return after it are only
			// reached if exit does not end the process.
			ExitException ("Unable to init JniorOS");
			ex.printStackTrace ();
			return;
		}

		// Called again now that JniorOS is available, so the zone name is read once more.
		checkTimeZones ();

		String startInfo = name + " - v." + version;
		printInfo (startInfo);
		printInfo (new Date (QuickTime.getTimeMillis()).toString());
		printInfo ();


		startInfo = name + " - v." + version;

		m_jnioros.syslog (startInfo);


		try {
			// Spaces become underscores in the registry path, e.g. "My App" gives
			// "AppData/My_App/Name".
			appName = name.replace(' ', '_');
			// publish the application's details in the registry
			m_jnioros.setRegistryString ("AppData/" + appName + "/Name",        name);
			m_jnioros.setRegistryString ("AppData/" + appName + "/Version",     version);
			m_jnioros.setRegistryString ("AppData/" + appName + "/$Started",    new Date(appStartTime).toString());
			m_jnioros.setRegistryString ("AppData/" + appName + "/$Quit",       "false");
			m_jnioros.setRegistryString ("AppData/" + appName + "/$AppDone",    "");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Adds a line to the local log file.  This method uses the logEntry method of
	 * the internal log engine.
	 * 
	 * @param text The text to write to the log.
	 */
	public void log (String text) {
		m_appLog.logEntry(fileName, text);
	}
	
	
	/**
	 * Logs an error, this is functionally a shortcut to
	 * error: <text> -- <ex.toString ()>
	 * 
	 * The stack trace is also written to standard error.  This method can be
	 * overriden in real applications to provide other means of reporting.
	 * 
	 * @param error Describes what phase the application was in during the error
	 * @param ex The exception that was caught
	 */
	public void logError(String error, Exception ex)
	{
		log( error + ": " + ex.toString() );
		StringWriter sw = new StringWriter();
		ex.printStackTrace( new PrintWriter( sw ) );
		String exceptionAsString = sw.toString();
		System.err.println( error + "\r\n" + exceptionAsString );
	}

	protected boolean isDuplicateInstance (String appName) {
		String[] tasks = TINIOS.getTaskTable ();
		int foundInstances = 0;
		for (int i = 0; i < tasks.length; i++) {
			// The match is a case insensitive substring test, and the running application itself
			// is in the table, so a second match means another instance is running.
			if (tasks[i].toLowerCase().indexOf (appName.toLowerCase ()) >= 0) {
				foundInstances++;
			}
			if (foundInstances > 1) {
				return true;
			}
		}
		return false;
	}

	public void checkTimeZones () {
		// Only the listed zones get the rebuilt daylight rules; any other default zone is left as
		// it is.
		if ( zones.indexOf (TINIOS.getTimeZone ()) != -1) {

			// Month and day 8 with a negative SUNDAY means the first Sunday on or after the 8th,
			// which is the second Sunday of March; day 1 gives the first Sunday of November;
			// 7200000 ms is 2:00.
			TimeZone tz = TimeZone.getDefault ();
			// daylight time from the second Sunday of March to the first Sunday of November, at 2:00
			TimeZone newTZ = new SimpleTimeZone (tz.getRawOffset (), 
					tz.getID (), 
					Calendar.MARCH, 
					8, 
					-Calendar.SUNDAY, 
					7200000, 
					Calendar.NOVEMBER, 
					1, 
					-Calendar.SUNDAY, 
					7200000);

			TimeZone.setDefault (newTZ);
		}
	}

	/**
	 * Placeholder for pausing the application until a user keypress.
	 * It currently does nothing.
	 */
	public void waitForUserInput () {
	}


	/**
	 * A hook for main to trigger a certain action in response to a user input.
	 */
	public abstract void onUserInput (int value);


	/**
	 * Flags the application to quit and stops the application log.
	 */
	public void stopApp () {
		try {
			printInfo ("Stopping Application");
			m_quitApp = true;
		} catch (Exception ex) {
			ex.printStackTrace ();
		}

		try {
			// The engine is stopped but kept, so a late log call is dropped instead of failing.
			if (m_appLog != null) {
				printInfo ("Stopping Application Log");
				m_appLog.stop ();
			}
		} catch (Exception ex) {
			ex.printStackTrace ();
		}

		gc ();
	}


	protected void printActiveThreads () {
		ThreadGroup group = Thread.currentThread ().getThreadGroup ();
		int numThreads = group.activeCount ();
		System.out.println ("   Active Threads : " + numThreads);
		// The array is twice the estimated count because threads can start between activeCount and
		// enumerate, and enumerate drops any threads that do not fit.
		Thread [] threads = new Thread [numThreads * 2];

		numThreads = group.enumerate (threads, false);
		// Enumerate each thread in `threads'
		for (int i = 0; i < numThreads; i++) {
			// Get thread
			Thread thread = threads [i];
			System.out.println("   " + thread.toString() + ", " + threads [i].getClass ().toString () + (thread.isDaemon () ? " - DAEMON" : ""));
		}
	}

	public String printInfo () {
		return printInfo ("", JUSTIFY_CENTER);
	}


	public String printInfo (String info) {
		return printInfo (info, JUSTIFY_CENTER);
	}

	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_CENTER = 1;
	public static final int JUSTIFY_RIGHT = 2;

	public synchronized String printInfo (String info, int justification) {

		int staticInfoLength	= INFO.length;
		// Text is cut to leave room for the two brackets: for a 60 byte INFO at most 58 characters
		// are shown.
		int infoLen				= Math.min (info.length(), staticInfoLength - 2);
		// Example: a 10 character text in 60 bytes starts at 25 and ends at 35.
		int start				= (int) ((staticInfoLength - infoLen) / 2.0 );
		int end					= start + infoLen;
		
		switch (justification) {
		case JUSTIFY_LEFT:
			// Left and right justify keep one space next to each bracket, so the text sits between
			// 2 and 58.
			infoLen = Math.min (infoLen, staticInfoLength - 4);
			start = 2;
			end = start + infoLen;
			break;

		case JUSTIFY_RIGHT:
			infoLen = Math.min (infoLen, staticInfoLength - 4);
			end = staticInfoLength - 2;
			start = end - infoLen;
			break;
		}
		
		try {
			ArrayUtils.arraycopy(INFO, 0, infoBytes, 0, start);
			// The text's bytes come from getBytes, so a character that encodes to more than one
			// byte can make the shown text differ from the counted length.
			ArrayUtils.arraycopy(info.getBytes (), 0, infoBytes, start, end - start);
			ArrayUtils.arraycopy(INFO, end, infoBytes, end, staticInfoLength - end);

			System.out.write (infoBytes, 0, infoBytes.length);
			System.out.write(CRLF);
		}catch (Exception ex) {
			ex.printStackTrace ();
		}

		
		try {
			// The private constructor prints a banner before the log engine is started, so the log
			// call is guarded.
			if (m_appLog!= null) {
				m_appLog.logEntry(fileName, new String (infoBytes), QuickTime.getTimeMillis ());
			}
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
		
		// infoBytes is a shared static, so it is rebuilt only inside this synchronized method.
		return new String (infoBytes);
	}


	private String replace (String orig, String target, String replacement) {
		if (target.equals (replacement)) return orig;

		int p1, p2;

		if ((p1 = orig.indexOf (target)) >= 0) {
			p2 = p1 + target.length ();

			return orig.substring (0, p1) + replacement + orig.substring (p2);
		}else{
			return orig;
		}
	}

	protected void finalize () throws Throwable {
		try {
			m_jnioros = null;
		}
		finally {
			super.finalize ();
		}
	}

	public static void gc() {
		// Collection is skipped while uptime is before m_nextGC; m_nextGC starts at 0, so the
		// first call always collects. After that a call does work at most once per 60 seconds.
		if (TINIOS.uptimeMillis() >= BASE.m_nextGC) {
			System.gc();
			BASE.m_nextGC = TINIOS.uptimeMillis() + GC_RATE;
		}
	}
	
	// just to make life easier on the developer
	public static boolean sleep (long millis) {
		try {
			// A negative time would make Thread.sleep throw, so it is raised to 1 ms.
			if(millis < 0)
				millis = 1;
			Thread.sleep (millis);
			return true;
		}catch (InterruptedException ex) {}
		// false means the sleep was interrupted; the interrupt is absorbed here, so callers must
		// check this result to notice it.
		return false;
	}

	/**
	 * Logs the error to stderr, the log file and syslog as each is available, then ends the
	 * process with status -1.
	 */
	public static void ExitException (String error) {
		System.err.println (BASE.name + ": " + error);
		if (BASE.m_appLog != null) {
			BASE.m_appLog.logEntry (BASE.fileName, error);
		}

		if (BASE.m_jnioros != null) {
			BASE.m_jnioros.syslog (BASE.name.toLowerCase ().replace (' ', '_') + ": " + error);
		}

		BASE.m_quitApp = true;

		gc();
		System.exit(-1);
	}

	public static String hexDump (byte[] bytes) {
		return hexDump (bytes, 0, bytes.length);
	}
	private static StringBuffer sb = new StringBuffer ();
	private static StringBuffer chars = new StringBuffer ();
	/**
	 * The buffers are shared statics, so this method is synchronized; offset only moves the start
	 * of the data, and rows count from zero.
	 */
	public synchronized static String hexDump (byte[] bytes, int offset, int length) {
		sb.setLength(0);
		chars.setLength(0);
		int i;

		for (i = 0; i < length; i++) {
			if (i %16 == 0) {
				// Unlike Utils.hexDump, no break is written before the first row, so the output
				// starts right at the first hex byte.
				if (chars.length () > 0) {
					sb.append("  ");
					sb.append(chars.toString());
					// chars is replaced with a new buffer here, so the shared static buffer is
					// only cleared by setLength at the start of the next call.
					chars = new StringBuffer();
					sb.append ("\r\n");
				}
			}else
			if (i %16 == 8) {
				chars.append (" ");
				sb.append ("  ");
			}
			byte b = bytes[i + offset];
			if (b >= 0x20) {
				chars.append((char)b);
			}else{
				chars.append ('.');
			}
			sb.length ();
			sb.append(Integer.toHexString((b & 0xff) / 0x10));
			sb.append(Integer.toHexString((b & 0xff) % 0x10));
			sb.append (" ");
		}
		int mod = i %16;
		if (mod != 0) {
			if (mod <= 8) sb.append ("  ");
			for (i = 16 - mod; i > 0; i--) {
				sb.append ("   ");
			}
			sb.append("  ");
			sb.append(chars.toString());
		}else
		if (chars.length () > 0) {
			// a full last row still gets its characters
			sb.append("  ");
			sb.append(chars.toString());
		}
		return sb.toString();
	}
}
