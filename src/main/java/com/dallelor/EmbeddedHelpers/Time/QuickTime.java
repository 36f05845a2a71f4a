package com.dallelor.EmbeddedHelpers.Time;

import com.fenlavan.system.TINIOS;

/**
 * Time of day taken as boot time plus uptime, with the boot reference rechecked at most every 15
 * seconds.
 */
public class QuickTime {

	private static int SYNC_INTERVAL = 15000;
	private static long BOOT_TIME = 0;
	private static long NEXT_TIME_SYNC = 0;
	
	public static long getTimeMillis()
	{
		long upTimeMillis = TINIOS.uptimeMillis();
		if (upTimeMillis > NEXT_TIME_SYNC)
		{
			/*
			 * Only move the boot time reference when it has
			 * drifted by more than 50 ms from the time of day
			 */
			long bt = System.currentTimeMillis() - TINIOS.uptimeMillis();
			// Small differences are ignored so the returned time does not jitter back and forth.
			long delta = bt - BOOT_TIME;
			if (delta < -50 || delta > 50)
			{
				BOOT_TIME = bt;
			}
			NEXT_TIME_SYNC = upTimeMillis + SYNC_INTERVAL;
		}
		return BOOT_TIME + upTimeMillis;
	}
}
