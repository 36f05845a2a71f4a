/*
 * One queued log line: its target file, message and timestamp, written out as "date stamp,
 * message".
 */
package dallelor.EmbeddedHelpers.Logging;

import com.dallelor.EmbeddedHelpers.Time.QuickDateStamp;

public class LogEntry {
	public String _filename = null;
	public String _message = null;
	/**
	 * -1 means unset; LogEngine holds the entry back until both this and the message are set.
	 */
	public long _timestamp = -1;
	
	public String toString() {
		return QuickDateStamp.getDateStamp(_timestamp) + ", " + _message;
	}
}
