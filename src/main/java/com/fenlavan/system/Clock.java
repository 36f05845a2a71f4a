package com.fenlavan.system;

/**
 * This class provides an interface to access the clock.  It returns
 * the current time in milliseconds since the epoch.
 *
 * @see java.lang.System
 */
public class Clock {

	/**  
	 *  Returns the value of the system clock in milliseconds.  This call is 
	 *  functionally equivalent to System.currentTimeMillis ( ) .  Please consider 
	 *  using that call for duplicate functionality.
	 *  
	 *  @return Number of system clock units
	 */
	public static long getTickCount() {
		// Gives wall clock time, not uptime; use TINIOS.uptimeMillis for intervals, because a
		// clock change shifts this value.
		return System.currentTimeMillis();
	}
}
