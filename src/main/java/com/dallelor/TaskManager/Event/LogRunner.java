/*
 * Runs a background thread that drains a queue of pending log requests through Event.doLog. Each
 * 200 ms pass takes at most one entry from the front of logs, so entries are written in queue
 * order, at up to five per second. The thread is registered with ThreadWatchdog before it starts,
 * and stop only sets quit, which the loop checks after its current sleep.
 */
package com.dallelor.TaskManager.Event;

import com.dallelor.EmbeddedHelpers.ThreadWatchdog;

import java.util.Vector;

public class LogRunner implements Runnable
{
	Vector		logs	= new Vector();
	boolean		quit	= false;
	Thread		thd;
	
	/**
	 * Holds the arguments of one Event.doLog call, passed on unchanged.
	 */
	static class logEvent
	{
		String fileName;
		int max;
		String format;
		boolean mask;
		String io;
		int channelMask;
		String time;
		int outputStates;
		int inputStates;
	
		
		public logEvent(String fileName, int max, String format, boolean mask, String io, int channelMask, String time,int inStates, int outStates)
		{
			this.time 			= time;
			this.fileName 		= fileName;
			this.max 			= max;
			this.format 		= format;
			this.mask 			= mask;
			this.io 			= io;
			this.channelMask 	= channelMask;
			this.inputStates 	= inStates;
			this.outputStates 	= outStates;
		}
	}

	public LogRunner()
	{
		if(thd == null)
		{
			quit = false;
			thd = new Thread(this, "LogRunner");
			ThreadWatchdog.getInstance().addThread(thd);
			thd.start();
		}
	}
	
	public void stop()
	{
		quit = true;
	}
	
	public void run()
	{
		while(!quit)
		{
			if(logs.size() > 0)
			{
				logEvent le 	= (logEvent)logs.elementAt(0);
				logs.removeElementAt(0);
				if(le != null)
				{
					Event.doLog(le.fileName, le.max, le.format, le.mask, le.io, le.channelMask, le.time, le.inputStates, le.outputStates);
				}
			}
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException ie)
			{
				ie.printStackTrace(System.out);
			}
		}
	}	

}
