/*
 * Keeps two watchdogs: a registry value under AppData/<name>/$Watchdog that callers refresh
 * through triggerWatchdog, and a system Watchdog that a daemon thread, started once by start,
 * activates and then refreshes every 60 seconds.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.system.Watchdog;

import dallelor.JniorOS;

import java.io.IOException;

public class ApplicationWatchdog implements Runnable {

	private JniorOS m_jnioros=null;
	private String m_name;
	private String m_regWatchdog;
	private long m_lastWatchdogUpdate=0;
	
	private Watchdog	_watchdog	= null;
	private Thread		_thd;

	public ApplicationWatchdog(JniorOS jnioros, String name) {
		m_jnioros = jnioros;
		m_name = name;
		m_regWatchdog = "AppData/"+ m_name + "/$Watchdog";

		_watchdog = new Watchdog("Task");
		_watchdog.setAction(0);
	}
	
	public synchronized void triggerWatchdog() {
		triggerWatchdog(0L);
	}
	
	public synchronized void triggerWatchdog(long time) {
		/*
		 * The registry value is written at most every 30 seconds,
		 * or always when the given time is not positive
		 */
		try {
			// E.g. last update 10000 and time 45000: the difference of 35000 exceeds 30000, so the
			// value is written; the no-argument overload passes 0 and so always writes.
			if (time - m_lastWatchdogUpdate > 30000L || time <= 0L)
			{
				m_jnioros.setRegistryString(m_regWatchdog, String.valueOf(time));
				m_lastWatchdogUpdate = time;
			}
		} catch (IOException ex) {
			EmbeddedBase.BASE.logError("Error triggering watchdog", ex);
		}
	}


	public void start() {
		if (null != _watchdog) {
			// Prevents a second thread when start is called again.
			if (null == _thd) {
				_thd = new Thread(this);
				_thd.setName("Task Watchdog");
				_thd.setDaemon(true);
				_thd.start();
			}
		}
	}
	
	@Override
	public void run() {

		EmbeddedBase.BASE.log("Activate " + _watchdog.getText() + " watchdog");
		_watchdog.activate(120000);

		try {
			while (true) {	
				System.out.println("hit watchdog");
				_watchdog.refresh();
				// Refreshes every 60000, half the 120000 given to activate; an interrupt ends the
				// loop and refreshing stops.
				Thread.sleep(60000);	
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
