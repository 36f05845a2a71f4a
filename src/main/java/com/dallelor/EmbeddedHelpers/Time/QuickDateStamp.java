/*
 * Builds "MM/dd/yy HH:mm:ss.SSS" stamps from millisecond times, caching the date-through-minute
 * prefix in static fields shared by every caller. getDateStamp rebuilds the prefix through
 * InitRefs only when the time leaves the cached minute, then appends the seconds and milliseconds
 * counted from tRef.
 */
package com.dallelor.EmbeddedHelpers.Time;

import com.fenlavan.system.Clock;

import java.util.Calendar;
import java.util.Date;

public class QuickDateStamp {
	
	public QuickDateStamp ()
	{
		// Fills the static cache; the returned stamp is discarded.
		getDateStamp();
	}
	
	public static void
	invalidate ()
	{
		// Pushing tRef above any time forces the next call to rebuild the cached prefix.
		tRef = Long.MAX_VALUE;
	}

	public static String
	getDateStamp ()
	{
		return getDateStamp(Clock.getTickCount());
	}

	private static long tRef = 0;
	private static long nextMinute = 0;
	private static String sPrefix = null;
	
	public static String getDateStamp(long time)
	{
		// Rebuild when nothing is cached, when time is before the minute start, or when it has
		// reached the next minute boundary.
		if (null == sPrefix
			|| tRef > time || time >= nextMinute)
		{
			InitRefs(time);
		}

		// Offset inside the cached minute, e.g. delta 5234 gives rSecond 5 and rMillis 234,
		// printed as "05.234" by adding 100 or 1000 and dropping the leading 1.
		int delta = (int)(time - tRef);
		int rSecond = delta / 1000;
		int rMillis  = delta - (rSecond*1000);
		
		return sPrefix
			+ Integer.toString(rSecond + 100).substring(1)
			+ "." + Integer.toString(rMillis + 1000).substring(1);
	}

	private static void InitRefs(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		int rMonth = cal.get(Calendar.MONTH);
		int rDay = cal.get(Calendar.DAY_OF_MONTH);
		int rYear = cal.get(Calendar.YEAR);

		int rHour   = cal.get(Calendar.HOUR_OF_DAY);
		int rMinute = cal.get(Calendar.MINUTE);
		int rSecond = cal.get(Calendar.SECOND);
		int rMillis  = cal.get(Calendar.MILLISECOND);
		
		// tRef becomes the start of the calendar minute containing time.
		tRef = time - (rSecond*1000 + rMillis);
		nextMinute = time + 60000 - (time % 60000);
		
		StringBuffer buf = new StringBuffer(32);
		// Calendar.MONTH counts from 0, so adding 101 both shifts and pads it: January 0 becomes
		// "101", then "01".
		buf.append(Integer.toString(rMonth + 101).substring(1));
		buf.append("/");
		buf.append(Integer.toString(rDay + 100).substring(1));
		buf.append("/");
		buf.append(Integer.toString(rYear).substring(2));
		buf.append(" ");
		buf.append(Integer.toString(rHour + 100).substring(1));
		buf.append(":");
		buf.append(Integer.toString(rMinute + 100).substring(1));
		buf.append(":");
		sPrefix = buf.toString();
	}
}
