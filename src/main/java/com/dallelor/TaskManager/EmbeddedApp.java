/*
 * Writes an application's name, version and start time into the device registry, and offers
 * helpers for time-zone setup and duplicate-task checks. The constructor first adjusts the default
 * time zone. It then opens the shared JniorOS handle and writes three keys built from fixed
 * templates. If the handle can't be created, nothing is written, and a failed write is printed
 * without stopping construction.
 */
package com.dallelor.TaskManager;

import com.fenlavan.system.TINIOS;

import dallelor.JniorOS;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EmbeddedApp
{
	/**
	 * <PATH> in each template is replaced by appDataPath; e.g. appDataPath "Tasks" gives
	 * "AppData/Tasks/Name".
	 */
	private static final String REG_NAME		= "AppData/<PATH>/Name";
	private static final String REG_VERSION		= "AppData/<PATH>/Version";
	private static final String REG_STARTED		= "AppData/<PATH>/$Started";
	/**
	 * Static, so every instance shares one handle; it stays null until initJniorOS succeeds and is
	 * set back to null when it fails.
	 */
	public static JniorOS 		m_jnioros		= null;
	public  String 	name;
	public  String 	version;
	public String 	appDataPath;
	public long		appStartTime 	= System.currentTimeMillis();
	
	private static final String zones = "AST,PST,MST,CST,EST,CNT";
	
	public EmbeddedApp(String name, String version, String appDataPath)
	{
		// Runs before the start time is formatted below, so the $Started value uses the adjusted
		// default zone.
		checkTimeZones();
		this.name 			= name;
		this.version 		= version;
		this.appDataPath 	= appDataPath;
		System.out.println(this);
		if(!initJniorOS())
		{
			System.out.println("Unable to init JniorOS");
			return; // no handle to write the registry with
		}
		try 
		{
			m_jnioros.setRegistryString(replace(REG_NAME, 		"<PATH>", appDataPath), name);
			m_jnioros.setRegistryString(replace(REG_VERSION, 	"<PATH>", appDataPath), version);
			m_jnioros.setRegistryString(replace(REG_STARTED, 	"<PATH>", appDataPath), new Date(appStartTime).toString());
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}			
	}
	
	/**
	 * Counts task-table entries whose lowercased text contains appName; a single match gives
	 * false, and the loop returns true as soon as a second is found.
	 */
	protected boolean isDuplicateInstance(String appName)
	{
		int i;
		String[] tasks    = TINIOS.getTaskTable();
		int foundInstances = 0;
		
		for(i = 0; i < tasks.length; i++)
		{
			System.out.println(tasks[i]);
			if(tasks[i].toLowerCase().indexOf(appName) >= 0)
			{
				foundInstances++;
			}
			if(foundInstances > 1)
			{
				return true;
			}
		}
		return false;
	}

	public void checkTimeZones()
	{
		System.out.println("Checking Time Zone");
		// Matches when the OS zone name appears anywhere in the list; the new zone keeps the raw
		// offset and ID but uses the fixed DST rules.
		if(zones.indexOf(TINIOS.getTimeZone()) != -1)
		{
			TimeZone tz = TimeZone.getDefault();
			TimeZone.setDefault(new SimpleTimeZone(tz.getRawOffset(), tz.getID(),
	                Calendar.MARCH, 8, -1, 2 * 60 * 60 * 1000,        // DST switches on the second Sunday in March
	                Calendar.NOVEMBER, 1, -1, 2 * 60 * 60 * 1000));   // DST switches off at the first Sunday in November
			Calendar.getInstance();
	
		}
	}

	/**
	 * Replaces only the first occurrence of target; orig comes back unchanged when target is
	 * absent or equals replacement.
	 */
	private String replace(String orig, String target, String replacement)
	{
		int index;
		if(target.equals(replacement)) return orig; // <- if things are equal, no replacement is necessary
 
    	if((index = orig.indexOf(target)) >= 0) // <- returns index of target string if found
		{
			int end = (index + target.length());
        	// ^^ end will be index to the end of the target string
        	return (new StringBuffer(orig.substring(0, index)).append(replacement).append(orig.substring(end))).toString(); // <- replaces the string
    	}
    	return orig;
	}

	private boolean initJniorOS()
	{
		System.out.println("\r\nInitializing JniorOS.");
		try
		{
			m_jnioros = new JniorOS();
		}
		catch(IllegalAccessException ex)
		{
			ex.printStackTrace(System.out);
			m_jnioros = null;
			return false;
		}
		return true;
	}

	public String toString()
	{
		// Shows the time of this call, not appStartTime.
		return "\r\n" 			+
				name 			+
				" - " 			+
				version 		+
				"\r\n" 			+
				"   started @ "	+
				(new Date()) 	+
				"\r\n\n";
	}
}
