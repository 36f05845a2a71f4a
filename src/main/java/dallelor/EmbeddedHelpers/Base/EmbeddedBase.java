package dallelor.EmbeddedHelpers.Base;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Logging.LogEngine;
import com.dallelor.EmbeddedHelpers.Time.QuickDateStamp;
import dallelor.EmbeddedHelpers.Time.QuickTime;

import java.io.IOException;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public abstract class EmbeddedBase 
{
	/**
	 * This constructor leaves name and fileName null, so log and ExitException need the public
	 * constructors.
	 */
	private EmbeddedBase ()
	{
		checkTimeZones();
		
		QuickDateStamp.invalidate();
		
		BASE = this;
		
		// The log engine is created but not started here
		m_appLog = new LogEngine();
		
		INFO[0] = '[';
		INFO[INFO.length-1] = ']';
		ArrayUtils.arrayFill(INFO, 1, INFO.length-1, (byte)0x20);
	}
	
	
	public EmbeddedBase (String name, String version, String instanceName)
	{
		checkTimeZones();
		
		QuickDateStamp.invalidate();
		
		BASE = this;
		
		// Preserve the application name
		this.name = name;
		
		// The log file uses the bare name: "My App" gives "my_app.log", even when an instance name
		// is appended to name.
		this.fileName = new StringBuffer()
							.append(name.toLowerCase().replace(' ', '_'))
							.append(".log").toString();
		
		if (instanceName != null && !instanceName.equals(""))
			this.name = new StringBuffer().append(this.name).append("_").append(instanceName).toString();
		
		// Preserve the application version
		this.version = version;
		
		// Instantiate and start the application log
		m_appLog = new LogEngine();
		m_appLog.start();
		
		// Print the application info to stdout
		INFO[0] = '[';
		INFO[INFO.length-1] = ']';
		ArrayUtils.arrayFill(INFO, 1, INFO.length-1, (byte)0x20);
		// Two blank framed lines, the name and version, the start time and another blank line form
		// the banner.
		printInfo();
		printInfo();
		checkTimeZones();
		printInfo(new StringBuffer().append(name).append(" - v.").append(version).toString());
		printInfo(new Date(QuickTime.getTimeMillis()).toString());
		printInfo();

		// Create a syslog entry
		JANOS.syslog(new StringBuffer().append(name).append(" - v.").append(version).toString());
		
		// Publish the application state in the registry
		appName = name.replace(' ', '_');
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/Name").toString(), name);
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/Version").toString(), version);
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/$Started").toString(), new Date(appStartTime).toString());
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/$Quit").toString(), "false");		
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/$AppDone").toString(), "");		
		
	}	// Constructor()
	
	
	public EmbeddedBase (String name, String version)
	{
		this (name, version, null);
	}
	
	
	public void log (String message)
	{
		// Log the message to the wrapped log.
		m_appLog.logEntry(fileName, message);
	}

	
	/**
	 * The current process is in the task table too, so a duplicate needs a second match. procName
	 * is compared with lowercased entries and must itself be lowercase.
	 */
	protected boolean isDuplicateInstance (String procName)
	{
		// Search the task table to see if there's already a tenant.
		String[] taskTable = JANOS.getTaskTable();
		int count = 0;
		for (int i = 0; i < taskTable.length; i++) {
			if (taskTable[i].toLowerCase().indexOf(procName) >= 0 )
				count ++;
			if (count > 1)
				return true;
		}		
		return false;
		
	}	// isDuplicateInstance()
	
	
	private static final String zones = "AST,PST,MST,CST,EST,CNT";
	
	public void checkTimeZones() 
	{
		// For the listed zones, install explicit DST rules on the default timezone.
		String timezone = JANOS.getTimeZone();		
		
		// This is a substring test, so any zone id contained in the list, such as "ST", also
		// matches.
		if (zones.indexOf(timezone) != -1)
		{
			SimpleTimeZone z;
			TimeZone old = TimeZone.getDefault();
			
			// All listed zones share the same DST rules:
			// start on the second Sunday in March at 2 AM
			// and end on the first Sunday in November at 2 AM.
			z = new SimpleTimeZone (old.getRawOffset(), old.getID(),
									2 /* March */, 8, -1 /* Sunday */, /* 2:00am */2 * 3600000, 
  								    10 /* November */, 1, -1 /* Sunday */, /* 2:00am */2 * 3600000);
			TimeZone.setDefault (z);
		}
		
	}	// checkTimeZones()
	
	
	public abstract void onUserInput (int ch);
	
	
	public void stopApp ()
	{
		try {

			this.printInfo("Stopping Application");
			m_quitApp = true;			
			
		} catch (Exception e) {
			e.printStackTrace ();			
		}
		
		try {
			
			// Shut down the application log
			if (m_appLog != null) {
				this.printInfo("Stopping Application Log");
				m_appLog.stop();
				m_appLog = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		// Perform some final clean up
		gc();
	}
	
	
	/**
	 * Provides a wait point for the App to check for user input.
	 */
	public void waitForUserInput()
	{	
		System.out.println ("Press 'q' to exit.");
		
		// Clean up anything prior to waiting...
		gc ();
		
		// Registry quit checks and GC run about once per 10 seconds, measured from this mark.
		long lastJackedUpTime = JANOS.uptimeMillis();
		
		// Let's set the dedicated thread name to something more appropriate 
		// so that if there's an exception, you'll see the easily-identified thread
		// as the source of the fault.
		Thread.currentThread ().setName ("Wait for user input");
		this.log("Wait for user input");
		
		do {
			try {
			
				if (System.in != null && System.in.available() > 0) {
					
					int ch = System.in.read();
					
					// 'x' exits the VM immediately, 'q' stops the application.
					if (ch == 'x') {
						System.exit(0);
					} else if (ch == 'q') {					
						stopApp();
					} // if (ch == 'q')
					
					// Thread Info...
					else if (ch == '#') {
						printActiveThreads();
					} else 
					{
						onUserInput (ch);
					}
				
				} // if available...
				
			} catch (IOException e) {
				e.printStackTrace(System.out);
				log("Stop waiting for user input.");
				System.out.println("Stop waiting for user input.");
				// After a read error System.in is set to null, so the null check above stops
				// further reads.
				System.setIn(null);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace(System.out);
			}

			if ( (JANOS.uptimeMillis() - lastJackedUpTime) > 10000 )
			{
				
				// Has a quit been requested through the registry?
				if (JANOS.getRegistryBoolean(	new StringBuffer().append("AppData/").append(appName).append("/$Quit").toString(), 
												false)) {
					stopApp();
				}

				// About every 10 seconds or so, need to make sure that the GC
				// gets called.
				lastJackedUpTime = JANOS.uptimeMillis();
				gc();
			}
				
		} while (!m_quitApp);
	
		// Clean up any allocated resources prior to exit.
		gc();

		// Record in the registry that the application has fully shut down.
		JANOS.setRegistryString(new StringBuffer().append("AppData/").append(appName).append("/$AppDone").toString(), "true");

	}	// waitForUserInput()
	
	
	protected void printActiveThreads() 
	{
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		int activeThreadCount = tg.activeCount();
		System.out.println("   Active Threads : " + activeThreadCount);
		// The array is doubled in case threads start between counting and enumerating.
		Thread[] thds = new Thread[activeThreadCount * 2];
		int got = tg.enumerate(thds, false);
		
		for (int i = 0; i < got; i++) {
			Thread t = thds[ i ];
			System.out.println(
								"   " + t.toString() 
								+ ", " + thds[i].getClass().toString()
								+ (t.isDaemon() ? " - DAEMON" : ""));
		}
				
	}	// printActiveThreads()
	
	
	public String printInfo()
	{
		return printInfo("", JUSTIFY_CENTER);
	}
	
	
	public String printInfo(String s)
	{
		return printInfo(s, JUSTIFY_CENTER);
	}
	
	
	public synchronized String printInfo(String s, int justifyWay)
	{
		int len = INFO.length;
		// Text is clipped to 58 bytes so the brackets stay in place. Example: a 20-char string
		// centres at (60-20)/2 = 20, filling bytes 20 to 39.
		int strLen = Math.min(s.length(), len - 2);
		
		// Calculate and print out the line
		int center = (int)((len - strLen) / 2.0) ;
		int strStart = center;
		int strEnd = strStart + strLen;
		
		switch (justifyWay)
		{
			case JUSTIFY_LEFT:
				// one space is kept next to each bracket, so at most 56 bytes are shown
				strLen = Math.min(strLen, len - 4);
				strStart = 2;
				strEnd = strStart+strLen;
				break;
			
			case JUSTIFY_RIGHT:
				strLen = Math.min(strLen, len - 4);
				strEnd = len - 2;
				strStart = strEnd - strLen;
				break;
		}			
				
		try
		{
			ArrayUtils.arraycopy(INFO, 0, infoBytes, 0, strStart);
			// The copy length comes from the char count, so multi-byte characters may be cut off.
			ArrayUtils.arraycopy(s.getBytes(), 0, infoBytes, strStart, strEnd - strStart);
			ArrayUtils.arraycopy(INFO, strEnd, infoBytes, strEnd, len - strEnd);
			// infoBytes is shared static state; the method is synchronized on this instance only.
			System.out.write(infoBytes, 0, infoBytes.length);
			System.out.write(CRLF);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		try
		{
			if (m_appLog != null)
				m_appLog.logEntry(fileName, new String(infoBytes), QuickTime.getTimeMillis());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		return new String (infoBytes);
		
	}	// printInfo()
	
	
	private String replace (String a, String b, String c) 
	{
		if (b.equals(c))
			return a;

		int pos = a.indexOf(b);
		if (pos >= 0) {
			int bl = b.length();
			int al = pos + bl;
			String a_left = a.substring(0, pos);
			String a_right = a.substring(al);
			a = a_left + c + a_right;
		}
		return a;
	}
	
	
	public static void gc ()
	{
		// BASE must already be set by a constructor. Calls closer than GC_RATE (60 s) apart do
		// nothing.
		if (JANOS.uptimeMillis() >= BASE.m_nextGC) 
		{
			System.gc();
			BASE.m_nextGC = JANOS.uptimeMillis() + GC_RATE;
		}
		
	}	// gc()
	
	
	public static boolean sleep (long ms)
	{
		try
		{
			// Negative delays become 1 ms. Returns false if interrupted.
			if (ms < 0)
				ms = 1;
			
			Thread.sleep(ms);
			
			return true;
		}
		catch (InterruptedException ie)
		{
		}
		return false;
	}

	public static void ExitException (String e)
	{
		System.err.println(BASE.name + ": " + e);
		if (BASE.m_appLog != null)
			BASE.m_appLog.logEntry(BASE.fileName, e);
				
		JANOS.syslog (BASE.name.toLowerCase().replace(' ', '_') + ": " + e);

		// Flag the app to quit
		BASE.m_quitApp = true;
		
		BASE.gc ();

		// Terminate the VM with an error status
		System.exit(-1);
	}
	
	public static String hexDump (byte[] b)
	{
		return hexDump(b, 0, b.length);
	}
	
	private static StringBuffer sb = new StringBuffer();
	private static StringBuffer chars = new StringBuffer();
	/**
	 * Each row holds 16 bytes as hex, with an extra gap after byte 8, then the printable
	 * characters; bytes below 0x20 show as '.'.
	 */
	public static synchronized String hexDump(byte[] b, int off, int rsize)
	{
		sb.setLength(0);

		// Clear the "chars" StringBuffer
		chars.setLength(0);
		
		int x = 0;

		while (x < rsize) 
		{
			if ((x % 16) == 0) 
			{
				// IF the "chars" SB has contents, then wipe out the old
				// "chars" StringBuffer and start fresh, appending this
				// new info to the main StringBuffer
				if (chars.length() > 0) 
				{
					sb.append("  ");
					sb.append(chars.toString());
					chars = new StringBuffer();
					sb.append("\r\n");
				}
			}
			else if ((x % 16) == 8) 
			{
				// Give us a little pad after the first 8 characters
				chars.append(" ");
				sb.append("  ");
			}
			
			// Append as hex & keep track of the char value
			int val = b[x + off];
			// val is signed, so bytes 0x80 and above are negative and shown as '.'.
			if ( val >= 0x20 ) {
				chars.append ((char)val);
			} else {
				chars.append ('.');
			}
			sb.append(Integer.toHexString(((val & 0xFF) / 16)));
			sb.append(Integer.toHexString(((val & 0xFF) % 16)));
			sb.append(" ");
			x++;
		}

		// A short last row is padded with three spaces per missing byte so its characters line up
		// with full rows.
		int x1 = x % 16;
		if (x1 != 0) 
		{
			// Handle last line's padding
			if (x1 <= 8)
				sb.append("  ");

			while (x1 < 16) 
			{
				sb.append("   ");
				x1++;
			}

			sb.append("  ");
			sb.append(chars.toString());
		}
		else if (chars.length() > 0)
		{
			// a full last row still gets its characters
			sb.append("  ");
			sb.append(chars.toString());
		}
		return sb.toString();
    }
    
    public static EmbeddedBase BASE;
	public ConfigBase m_config;

	/** Template for info lines: bracketed and filled with spaces. */
	protected static final byte [] INFO = new byte[60];
	
	/** Our app info buffer... */
	protected static byte []infoBytes = new byte[INFO.length];

	/** Garbage collection variables */
	private static final long GC_RATE = 60000L;
	private long m_nextGC;

	/** Constants used for printInfo... */
    public static final int JUSTIFY_LEFT 	= 0;
    public static final int JUSTIFY_CENTER	= 1;
    public static final int JUSTIFY_RIGHT 	= 2;

    public static final byte [] CRLF = "\r\n".getBytes();

    public long appStartTime = QuickTime.getTimeMillis();

	public String 	version;
	private String 	appName;
	public boolean 	m_quitApp = false;

	public LogEngine 		m_appLog = null;
	public String name, fileName;
	};
