package dallelor.EmbeddedHelpers.Logging;

import java.io.File;

/**
 * Callback for when a log backup file is created beside its log file.
 */
public interface LogEvent
{
	/**
	 * 
	 * @param bu - backup file
	 * @param lf - log file
	 */
	public void onBackupCreated( File bu, File lf );
}
