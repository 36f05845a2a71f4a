package com.dallelor.EmbeddedHelpers.Logging;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LogFile 
{
	/**
	 * Returns the file positioned at its end, or null if opening failed.
	 */
	public static synchronized RandomAccessFile open(String filename, int lengthOfUpcommingRecord, int maxFileSize)
	{
		return open(filename, lengthOfUpcommingRecord, maxFileSize, null);
	}
	public static synchronized RandomAccessFile open(String filename, int lengthOfUpcommingRecord, int maxFileSize, LogEvent evtListener)
	{	
		while(filename != null && filename.length() > 0 && filename.charAt(0) == '/')	
			filename = filename.substring(1);
		
		RandomAccessFile log = null;
		try
		{
			log = new RandomAccessFile(filename,"rw");
			// Rolls over when the upcoming record would reach the limit: e.g. 32000 bytes present
			// plus a 768 byte record equals 32768, so the file is backed up first.
			if(log.length() + lengthOfUpcommingRecord >= maxFileSize)
			{
				// close the current file
				log.close();
				
				// back it up
				System.out.println("Backup " + filename);
				try
				{				
					// the following will backup a file only if it is on the embedded file system;
					// it throws an exception if it is not available, in which case
					// we fall back to a delete/rename
					
					EmbeddedBase.BASE.m_jnioros.backupFile(filename);
				}
				catch(Exception ex)
				{	
					// Only one backup generation is kept; an older ".bak" is deleted before the
					// rename.
					File SysLogFileBak = new File(filename+".bak");
					if(SysLogFileBak.exists()) SysLogFileBak.delete();
					File SysLogFile = new File(filename);
					SysLogFile.renameTo(SysLogFileBak);
					// The listener is notified only on the rename path, not when backupFile
					// succeeds.
					if(evtListener != null)
					{
						evtListener.onBackupCreated(SysLogFile, SysLogFileBak);
					}
				}
				
				//create the new file
				log = new RandomAccessFile(filename,"rw");
			}		
			log.seek(log.length());
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			// a handle closed for the rollover is not returned
			log = null;
		}

		return log;
	}
}
