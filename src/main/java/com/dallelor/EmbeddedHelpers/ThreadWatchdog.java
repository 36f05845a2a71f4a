/*
 * Polls registered threads every 10 seconds, printing whether each is alive and how long since it
 * was last fed, dropping dead threads and reporting any not fed for over 20 seconds. A thread is
 * registered with addThread and then calls feedWatchdog from its own thread to reset its timer.
 * start launches the polling thread, which registers and feeds itself each pass; stop sets the
 * quit flag, interrupts the sleep and joins.
 */
package com.dallelor.EmbeddedHelpers;

import com.fenlavan.system.TINIOS;
import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ThreadWatchdog implements Runnable {

	private static ThreadWatchdog _instance = null;
	private Thread _thd = null;
	
	private boolean _stopThread = false;
	
	/**
	 * Watchdog starts at the uptime when the entry is made, so a newly added thread begins with a
	 * full 20 second window.
	 */
	class ThreadInfo {
		public int Inportance = 0;
		public long Watchdog = TINIOS.uptimeMillis();
	}
	
	private Hashtable _threads;
	private Vector _removeThreads;
	
	static {
		_instance = new ThreadWatchdog();
	}
	
	private ThreadWatchdog() {
		_threads = new Hashtable();
		_removeThreads = new Vector();
	}
	
	public static ThreadWatchdog getInstance() {
		return _instance;
	}
	
	public void addThread(Thread thd) {
		_threads.put(thd, new ThreadInfo());
	}
	
	public void feedWatchdog() {
		// Looked up by the calling thread, so a thread can only feed its own entry; unregistered
		// callers are ignored.
		ThreadInfo thdInfo = (ThreadInfo)_threads.get(Thread.currentThread());
		if (thdInfo != null) {
			thdInfo.Watchdog = TINIOS.uptimeMillis();
		}
	}
	
	public void start() {
		_thd = new Thread(this, "ThreadWatchdog");
		_thd.start();
	}
	
	public void stop() {
		_stopThread = true;
		_thd.interrupt();
		try {
			_thd.join();
		} catch (InterruptedException ex) {
			EmbeddedBase.BASE.logError("Error stopping ThreadWatchdog", ex);
		}
	}
	
	public void run() {
		addThread(_thd);

		while (!_stopThread) {
			if (_threads.size() > 0) {
				try {
					Enumeration threads = _threads.keys();
					while (threads.hasMoreElements()) {
						Thread thd = (Thread)threads.nextElement();
						ThreadInfo thdInfo = (ThreadInfo)_threads.get(thd);
						
						System.out.println(thd.getName() + " alive? " + thd.isAlive() + "   " + (TINIOS.uptimeMillis() - thdInfo.Watchdog));
						if (!thd.isAlive()) {
							System.out.println("Thread: " + thd.getName() + " has died!");
							// Dead threads are collected here and removed after the enumeration
							// ends, not while the keys are being walked.
							_removeThreads.addElement(thd);
						} else {
							// For example, fed at uptime 100000 and checked at 125000 gives 25000,
							// which is over 20000 and gets reported.
							if ((TINIOS.uptimeMillis() - thdInfo.Watchdog) > 20000) {
								System.out.println("Thread: " + thd.getName() + " is too busy?");
							}
						}
					}
					while (_removeThreads.size() > 0) {
						_threads.remove(_removeThreads.elementAt(0));
						_removeThreads.removeElementAt(0);
					}
					feedWatchdog();
				} catch (Exception ex) {
					EmbeddedBase.BASE.logError("Error in ThreadWatchdog", ex);
				}
				if (!_thd.isAlive()) {
		
				}
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
				EmbeddedBase.BASE.logError("", ex);
			}
		}
	}
	
}
