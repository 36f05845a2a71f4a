/*
 * Receives the original and backup files after a rename-based rollover.
 */
package com.dallelor.EmbeddedHelpers.Logging;

import java.io.File;

public interface LogEvent 
{
	public void onBackupCreated(File orig, File bak);
}
