package com.dallelor.janoslib.system;

import com.dallelor.system.Watchdog;

/**
 * Keeps an OS watchdog for the application alive from a thread of its own; the OS takes the
 * watchdog's action when the application stops refreshing it.
 */
public class ApplicationWatchdog implements Runnable
{
	/**
	 * In milliseconds. Refreshing every 60000 ms, half the timeout, leaves one missed pass before
	 * the OS acts.
	 */
	private static final int TIMEOUT = 120000;
	private final Watchdog _watchdog;

	public ApplicationWatchdog(int watchdogAction)
	{
		_watchdog = new Watchdog(Application.getAppName());
		_watchdog.setAction(watchdogAction);
	}

	public void start()
	{
		Thread thd = new Thread(this, "Application Watchdog");
		// A daemon, so this thread alone does not keep the VM alive.
		thd.setDaemon(true);
		thd.start();
	}

	public void run()
	{
		_watchdog.activate(TIMEOUT);
		try {
			while (true) {
				_watchdog.refresh();
				Thread.sleep(TIMEOUT / 2);
			}
		}
		catch (InterruptedException ex) {
			// Refreshing stops after an interrupt, so the OS takes its action once the timeout
			// passes.
			ex.printStackTrace();
		}
	}
}
