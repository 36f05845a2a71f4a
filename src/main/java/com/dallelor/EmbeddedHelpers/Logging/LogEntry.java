/*
 * One queued log line; the engine waits on it while _timestamp is -1 or _message is null.
 */
package com.dallelor.EmbeddedHelpers.Logging;

import com.dallelor.EmbeddedHelpers.Time.QuickDateStamp;

public class LogEntry
{
	public long _timestamp = -1;
	public String _message;
	public String _filename;
	
	public LogEntry(){}
	
	public String toString()
	{
		return QuickDateStamp.getDateStamp(_timestamp) + ", " + _message;
	}
}
