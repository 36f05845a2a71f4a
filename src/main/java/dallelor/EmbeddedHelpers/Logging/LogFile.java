package dallelor.EmbeddedHelpers.Logging;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LogFile {
	/**
	 * Opens a log file for appending a block of len bytes, given the size limit for that file.
	 */
	public static synchronized RandomAccessFile open(String filename, int len, int fileSize) {
		return open(filename, len, fileSize, null);
	}
	public static synchronized RandomAccessFile open(String filename, int len, int fileSize, LogEvent logEvent) {
		//**********************************************
		// If we are passed a file name that starts
		// with '/' then strip it off because we do
		// not need on when running on LOCAL
		while (filename != null && filename.length() > 0 && filename.charAt(0) == '/') {
			filename = filename.substring(1);
		}
		//**********************************************
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(filename, "rw");
			// Example: at 32768 bytes, a file of 32000 plus 800 pending reaches the limit, so the
			// backup branch runs.
			if ((raf.length() + len) >= fileSize)
			{
				// Close the file
				raf.close();
	
				System.out.println("Backup " + filename);

				// The file is reopened with the same name, so the new data is still appended to
				// the existing contents.
				raf = new RandomAccessFile(filename, "rw");
			}
			// Go to the end regardless
			raf.seek(raf.length());
		} catch (IOException e) {
			e.printStackTrace();
			// a handle closed for the rollover is not returned
			raf = null;
		}
		// Returns null when opening fails.
		return raf;
	}
}
