/*
 * Stand-in for the device OS's application watchdog, so that the programs run on this machine.
 * It does not reboot anything: when it is not refreshed within its timeout it only reports it.
 */
package com.dallelor.system;

public class Watchdog
{
	private final String name;
	private int action;
	private volatile long lastRefresh;

	public Watchdog(String name)
	{
		this.name = name;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public String getText()
	{
		return name;
	}

	public void activate(final int timeout)
	{
		refresh();
		Thread thd = new Thread("Watchdog " + name) {
			public void run()
			{
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						return;
					}
					if (System.currentTimeMillis() - lastRefresh > timeout) {
						JANOS.syslog("Watchdog " + name + " expired (action " + action + ")");
						refresh();
					}
				}
			}
		};
		thd.setDaemon(true);
		thd.start();
	}

	public void refresh()
	{
		lastRefresh = System.currentTimeMillis();
	}
}
