package com.dallelor.janoslib.io;

/**
 * A log whose new lines wait in memory until RollingMemoryLogService writes them out.
 */
public interface Log
{
	/**
	 * Writes the waiting lines to the log's file.
	 */
	public void logEntry();
}
