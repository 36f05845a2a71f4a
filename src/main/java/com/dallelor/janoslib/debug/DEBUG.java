/*
 * Holds a global debug flag and print helpers that write to standard output only while the flag is
 * on. A static block sets the flag once, at class load, from the JANOS environment. throwException
 * always throws an unchecked exception.
 */
package com.dallelor.janoslib.debug;

import com.dallelor.system.JANOS;

import java.util.Enumeration;
import java.util.Hashtable;

public class DEBUG
{
	static public boolean ON = false;

	static {
		// A failure here is printed rather than thrown, so the class still loads, with ON as set
		// so far.
		try {
			Hashtable systemEnv = JANOS.getCurrentEnvironment();
			Enumeration e = systemEnv.keys();
			while ( e.hasMoreElements() ) {
				String key = (String)e.nextElement();
				if ( key.equalsIgnoreCase("debug") ) {
					String value = (String)systemEnv.get(key);
					ON = value.equalsIgnoreCase("true");
				}
			}
			System.out.println("DEBUG.ON = "+ON);
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void print( String string )
	{
		if (ON)
			System.out.print( string );
	}

	public static void println( String string )
	{
		if (ON)
			System.out.println( string );
	}

	public static void throwException()
	{
		throw new RuntimeException();
	}

	public static void throwException( String message )
	{
		throw new RuntimeException( message );
	}
}
