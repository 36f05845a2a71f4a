package dallelor.EmbeddedHelpers.Logging;

import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Time.QuickTime;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Background writer that queues entries in timestamp order and appends them to log files every 2
 * seconds, batching lines per file in memory.
 */
public class LogEngine implements Runnable
{
	private LogEvent			m_logEventListener = null;

	private static final byte[] CRLF = "\r\n".getBytes();

	// Default the Log File Size
	public static final int	MAX_LOG_FILE_SIZE = 32*1024;
	private int 			m_maxLogFileSize = MAX_LOG_FILE_SIZE;

	private Hashtable 			m_fileSizeHash = new Hashtable();

	private boolean 			m_quit = false;

	private Thread thd;
	public LogEngine() {
	}
	
	public LogEngine(int maxLogFileSize) {
		m_maxLogFileSize = maxLogFileSize;
	}

	public LogEngine(LogEvent logEvent) {
		m_logEventListener = logEvent;
	}
	
	public LogEngine(int maxLogFileSize, LogEvent logEvent) {
		m_maxLogFileSize = maxLogFileSize;
		m_logEventListener = logEvent;
	}
	
	public void setLogFileSize(String filename, int size) {
		//**********************************************
		// If we are passed a file name that starts
		// with '/' then strip it off because we do
		// not need on when running on LOCAL
		while (filename != null && filename.length() > 0 && filename.charAt(0) == '/') {
			filename = filename.substring(1);
		}
		//**********************************************

		if (m_fileSizeHash.containsKey(filename)) {
			m_fileSizeHash.remove(filename);
		}
		// Keys are stored without leading '/' so they match the stripped names LogFile opens; a
		// later call for the same name replaces the size.
		m_fileSizeHash.put(filename, new Integer(size));
	}

	public void start()
	{
		thd = new Thread(this, "Log Engine");
		thd.start();
	}

	public void stop()
	{
		try
		{
			// The loop only checks this flag between passes, so stop() can wait up to one 2 second
			// sleep (or the 60 second pause wait) before join returns.
			m_quit = true;
			
			if ( thd != null )
			{
				thd.join();
			}
		}
		catch ( InterruptedException e )
		{
			e.printStackTrace();
		}
	}

	private boolean _paused = false;
	public void pause() {
		_paused = true;
	}
	
	public void resume() {
		// Lock on this so the notify reaches the wait in run(); pause() only sets the flag, and
		// the worker notices it at the top of its next pass.
		synchronized (this) {
			_paused = false;
			notifyAll();
		}
	}
	
	public void run()
	{		
		StringBuffer buff = new StringBuffer(128);
		String	f = null;

		int capacity = 0;
		// the entry at the head of the queue that is not ready yet, and since when
		LogEntry waiting = null;
		long waitingSince = 0;
		int flushInterval = 30*1000; //milliseconds
		long flushTime = JANOS.uptimeMillis() + flushInterval;
		
		// Each pass drains the queue under its lock, writes whatever was batched, then sleeps 2
		// seconds.
		while ( !m_quit )
		{			
			if (_paused) {
				synchronized (this) {	
					try {						
						System.out.println("Pausing " + Thread.currentThread().getName());
						// Bounded wait: even without resume() the worker wakes after 60 seconds,
						// and if still paused simply waits again next pass.
						wait (60000);
						System.out.println("Resuming " + Thread.currentThread().getName());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}
			
			try 
			{		 		
				/*
				 * Now check to see that we can log things in the same order that they were passed...
				 */				
				synchronized (orderEnforcedVector) 
				{
					Object obj = null;
					if (orderEnforcedVector.size() > 0) 
					{
						obj = orderEnforcedVector.elementAt(0);
						while (obj != null) 
						{
							LogEntry le = (LogEntry)obj;
							if (le != null) 
							{
									//Wait till timestamp is good!								
								if ((le._timestamp == -1) || le._message == null)
								{									
									System.out.println("Object not ready - " + le._message);
									// An entry with no timestamp or message blocks the queue so
									// later entries keep their order; it is dropped only once it
									// has waited 60 seconds.
									if (le != waiting) {
										waiting = le;
										waitingSince = System.currentTimeMillis();
									}
									if ((System.currentTimeMillis() - waitingSince) > 60000) {
										orderEnforcedVector.removeElementAt(0);
									}

									break;					
								}
								orderEnforcedVector.removeElementAt(0);	
								// Only file names containing ".log" after the first character are
								// written; other entries are removed from the queue and discarded.
								if (le._filename.indexOf(".log") > 0) {
			
									// Flush when the target file changes or the flush interval has passed
									if (f != null && (!le._filename.equals(f) || JANOS.uptimeMillis() > flushTime))
									{
										int fileSize = m_maxLogFileSize;
										// sizes are kept under the name without its leading '/'
										String sizeKey = f.replaceFirst("^/+", "");
	
										if (m_fileSizeHash.containsKey(sizeKey)) {
											fileSize = ((Integer)m_fileSizeHash.get(sizeKey)).intValue();
										}
			
										String p = buff.toString();
										RandomAccessFile raf = LogFile.open(f, p.length(), fileSize);
										// null when the file could not be opened (LogFile printed why)
										if (raf != null) {
											try {
												// Go to the end regardless
												raf.seek(raf.length());
												raf.write(p.getBytes());
											} finally {
												raf.close();
											}
										}
										buff.setLength(0);
										f = null;
										// Integer.MAX_VALUE marks "no batch pending"; the next
										// appended line restarts the 30 second flush timer.
										flushTime = Integer.MAX_VALUE;
									}
			
									buff.append(le.toString());
									buff.append("\r\n");
									int cap = buff.capacity();
									if (cap > capacity) {
										capacity = cap;
									}
									f = le._filename;
									if (flushTime == Integer.MAX_VALUE) {
										flushTime = JANOS.uptimeMillis() + flushInterval;
									}
								}
							}
							// A pause stops draining mid-queue; what is already batched is still
							// written below.
							if (!_paused && orderEnforcedVector.size() > 0) {
								obj = orderEnforcedVector.elementAt(0);
							}
							else {
								obj = null;
							}
						}
						
						// Write the last batch every pass so queued lines reach disk at most one
						// sleep later.
						if (buff.length() > 0) {
							int fileSize = m_maxLogFileSize;
							// sizes are kept under the name without its leading '/'
							String sizeKey = f.replaceFirst("^/+", "");

							if (m_fileSizeHash.containsKey(sizeKey)) {
								fileSize = ((Integer)m_fileSizeHash.get(sizeKey)).intValue();
							}
							
							String p = buff.toString();
							RandomAccessFile raf = LogFile.open(f, p.length(), fileSize);
							// null when the file could not be opened (LogFile printed why)
							if (raf != null) {
								try {
									// Go to the end regardless
									raf.seek(raf.length());
									raf.write(p.getBytes());
								} finally {
									raf.close();
								}
							}
							buff.setLength(0);
							f = null;
							flushTime = Integer.MAX_VALUE;
						}
					}
					
				}
				Thread.sleep( 2000 );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Entry stamped with the current time; it is queued after any entries with an equal timestamp.
	 */
	public synchronized LogEntry logEntry(String filename, String entry) {
		long now = QuickTime.getTimeMillis();
		return logEntry(filename, entry, now);
	}

	public synchronized LogEntry logEntry(String filename, String entry, long ts) {
		LogEntry le = new LogEntry();
		le._filename = filename;
		le._message = entry;
		le._timestamp = ts;
		
		logEntry(le);
		return le;
	}

	/*
	 * Adding some functionality to ensure order of events to this LogEngine
	 */
	private Vector orderEnforcedVector = new Vector();
	
	/**
	 * Removes the entry and reinserts it by its current timestamp, so an entry logged early with
	 * timestamp -1 can be finished later and moved to its place.
	 */
	public void updateEntry(LogEntry le) {
		synchronized (orderEnforcedVector) {
		orderEnforcedVector.removeElement(le);
		}
		logEntry(le);
	}
	
	/**
	 * Keeps the queue sorted by timestamp, inserting after equal timestamps so same-time entries
	 * keep arrival order.
	 */
	public synchronized void logEntry(LogEntry le) {
		try {
			/*
			 *  Insert logEntry at appropriate position based on timestamp
			 */
			synchronized (orderEnforcedVector) {
				int position = 0;
				int num = orderEnforcedVector.size();
				for (position = 0; position < num; position++) {
					LogEntry fle = (LogEntry)orderEnforcedVector.elementAt(position);
					if (le._timestamp < fle._timestamp) {
						break;
					}
				}
				orderEnforcedVector.insertElementAt(le, position);
			}
		} catch (Throwable tr) {
			EmbeddedBase.BASE.log("Exception in logEntry() - " + tr.toString());
		}
	}
	
}
