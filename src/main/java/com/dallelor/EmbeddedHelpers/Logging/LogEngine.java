/*
 * Queues log entries in timestamp order and writes them from a background thread, appending each
 * entry's text to the file it names. logEntry inserts entries into a shared vector kept sorted by
 * timestamp. run() wakes every two seconds, takes ready entries from the head, and batches
 * consecutive lines for one file in a buffer. A batch goes to disk through LogFile.open when the
 * file name changes, when the 30-second force interval has passed, or when the drain ends. Nothing
 * is written until start() is called.
 */
package com.dallelor.EmbeddedHelpers.Logging;

import com.fenlavan.system.TINIOS;
import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.EmbeddedHelpers.Time.QuickTime;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class LogEngine implements Runnable
{
	/**
	 * Default byte cap per file before LogFile.open rolls it over; setLogFileSize overrides it for
	 * single files.
	 */
	public static final int MAX_LOG_FILE_SIZE = 32768;

	private static final byte[] CRLF = "\r\n".getBytes();
	private  int m_maxLogFileSize = MAX_LOG_FILE_SIZE;
	/**
	 * Per-file caps as Integer values, keyed by the name with leading slashes removed.
	 */
	private  Hashtable m_fileSizeHash = new Hashtable();
	private  boolean m_quit = false;
	private  Thread thd;
	private  LogEvent m_logEventListener = null;
	/**
	 * Pending entries in ascending timestamp order; the writer thread and logEntry both lock this
	 * vector while using it.
	 */
	private Vector orderEnforcedVector = new Vector();

	public LogEngine()
	{
		
	}
	public LogEngine(int maxFileSize)
	{
		m_maxLogFileSize = maxFileSize;
	}
	
	public LogEngine(LogEvent evtListener)
	{
		m_logEventListener = evtListener; 
	}
	
	public LogEngine(int maxFileSize, LogEvent evtListener)
	{
		m_maxLogFileSize = maxFileSize;
		m_logEventListener = evtListener;
	}
	
	
	/**
	 * Leading slashes are stripped so the key matches the name LogFile.open uses; run() strips the
	 * entry's name the same way to look the size up.
	 */
	public void setLogFileSize(String filename, int size)
	{
		while(filename != null && filename.length() > 0 && filename.charAt(0) == '/')	
			filename = filename.substring(1); 
		
		if(m_fileSizeHash.containsKey(filename))
			m_fileSizeHash.remove(filename);	
		m_fileSizeHash.put(filename, new Integer(size));	
	}
	
	public void start()
	{
		thd = new Thread(this,"Log Engine");
		thd.start();
	}


	
	public void stop()
	{
		try
		{
			// The flag is read only at the top of each pass, so join() may wait out the two-second
			// sleep or a pause wait of up to a minute.
			m_quit = true;
			if(thd != null)
				thd.join();	
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private boolean _paused = false;
	public void pause()
	{
		
		// While set, each pass writes at most one entry, and the next pass waits on this object
		// until resume() or a minute passes.
		_paused = true;
	}
	
	public void resume()
	{
		synchronized(this)
		{
			_paused = false;
			this.notifyAll();
		}
	}
	
	
	
	public void run()
	{
		
		final StringBuffer sb = new StringBuffer(128);
		String lastFilename = null;
		int lastCapacity = 0;
		// the entry at the head of the queue that is not ready yet, and since when
		LogEntry waiting = null;
		long waitingSince = 0;
		// Milliseconds a batch may stay open within one drain before it is flushed ahead of the
		// next line, even for the same file.
		int ensureLoggingDuration = 30000;
		long nextForceLogging = TINIOS.uptimeMillis() + ensureLoggingDuration;
		while(!m_quit)
		{
			if(_paused)
			{
				synchronized(this)
				{
					try 
					{
						System.out.println("Pausing " + Thread.currentThread().getName());
						this.wait(1000*60);
						System.out.println("Resuming " + Thread.currentThread().getName());
					} 
					catch (InterruptedException ex) 
					{
						ex.printStackTrace();
					}
				}
			}
			
			try 
		    {
				synchronized(orderEnforcedVector) 
				{
					if(orderEnforcedVector.size() > 0)
					{
						Object obj = orderEnforcedVector.elementAt(0);
						// An unready head blocks every entry behind it, which keeps output in
						// timestamp order.
						while(obj != null)
						{
							LogEntry le = (LogEntry) obj;
							if(le != null)
							{
								// An entry queued with the default timestamp -1 sorts ahead of
								// every real time, so it holds the queue until updateEntry
								// re-sorts it or the one-minute drop below removes it.
								if(le._timestamp == -1 || le._message == null)
								{
									System.out.println("Object not ready - " + le._message);
									// if the item has been in the queue for more than 1 minute,
									// the timestamp was presumably never set and will
									// never be set...therefore drop it so the rest of the
									// entries can be logged
									if(le != waiting)
									{
										waiting = le;
										waitingSince = System.currentTimeMillis();
									}
									if((System.currentTimeMillis() - waitingSince) > (1000*60))
									{
										orderEnforcedVector.removeElementAt(0);										
									}
									break;
								}
								else
								{	
									orderEnforcedVector.removeElementAt(0);	
									// if the entry is not a .log file
									// do not write it to the file
									if(le._filename.indexOf(".log") > 0)
									{
										// A null lastFilename means no batch is open.
										if(lastFilename != null && (!le._filename.equals(lastFilename) || TINIOS.uptimeMillis() > nextForceLogging))
										{
											int maxSize = m_maxLogFileSize;
											// sizes are kept under the name without its leading '/'
											String sizeKey = lastFilename.replaceFirst("^/+", "");
											if(m_fileSizeHash.containsKey(sizeKey))
												maxSize = ((Integer)m_fileSizeHash.get(sizeKey)).intValue();	
										
											
												
											String str = sb.toString();
											// The batch length is passed so LogFile.open can roll
											// the file over before this write would reach maxSize.
											RandomAccessFile log = LogFile.open(lastFilename, str.length(), maxSize);
												
											// null when the file could not be opened (LogFile printed why)
											if(log != null)
											{
												try
												{
													log.seek(log.length());
													log.write(str.getBytes());
												}
												finally
												{
													log.close();
												}
											}
													
											
											sb.setLength(0);
											lastFilename = null;
											// MAX_VALUE marks no open batch; the next added line
											// re-arms the deadline.
											nextForceLogging = Integer.MAX_VALUE;
										}
									
										
									
										
										// Each line is the entry's date stamp and message, ended
										// by CRLF.
										String str = le.toString();
										sb.append(str);
										sb.append("\r\n");
										if(sb.capacity() > lastCapacity)
										{
											lastCapacity = sb.capacity();
										}
									
										
										lastFilename = le._filename;
										if(nextForceLogging == Integer.MAX_VALUE)
												nextForceLogging = TINIOS.uptimeMillis() + ensureLoggingDuration;
									
									}
								}
							}
							
							if(!_paused && orderEnforcedVector.size() > 0)
								obj = orderEnforcedVector.elementAt(0);
							else
								obj = null;														
						}	
						
						// Whatever batch remains is written now, so no line stays buffered across
						// the sleep.
						if(sb.length() > 0)
						{
							int maxSize = m_maxLogFileSize;
							// sizes are kept under the name without its leading '/'
							String sizeKey = lastFilename.replaceFirst("^/+", "");
							if(m_fileSizeHash.containsKey(sizeKey))
								maxSize = ((Integer)m_fileSizeHash.get(sizeKey)).intValue();	
							
							
							String str = sb.toString();
							RandomAccessFile log = LogFile.open(lastFilename, str.length(), maxSize);
								
							// null when the file could not be opened (LogFile printed why)
							if(log != null)
							{
								try
								{
									log.seek(log.length());
									log.write(str.getBytes());
								}
								finally
								{
									log.close();
								}
							}
								
							
							sb.setLength(0);
							lastFilename = null;
							nextForceLogging = Integer.MAX_VALUE;							
						}
					}
		    	}		
		    	// The sleep runs outside the vector lock, so producers can insert meanwhile.
		    	Thread.sleep(1000*2);
		    }
		    catch (InterruptedException ex) 
		    {
		    	ex.printStackTrace();
		    }
		    catch (IOException ex) 
		    {
		    	ex.printStackTrace();
			}
		}
	}
	
	public synchronized LogEntry logEntry(String filename, String message)
	{
		return logEntry(filename, message, QuickTime.getTimeMillis());
	}
	
	/**
	 * The returned object is the queued one, so a caller can change it and pass it to updateEntry.
	 */
	public synchronized LogEntry logEntry(String filename, String message, long timestamp)
	{
		LogEntry le = new LogEntry();
		le._filename = filename;
		le._message = message;
		le._timestamp = timestamp;
		logEntry(le);
		return le;
	}	
	
	/**
	 * Reinserting moves a changed timestamp to its sorted place; an entry already written is no
	 * longer queued, so it is queued and written again.
	 */
	public void updateEntry(LogEntry le)
	{
		synchronized(orderEnforcedVector) 
		{
			orderEnforcedVector.removeElement(le);
		}
		logEntry(le);
	}
	
	public synchronized void logEntry(LogEntry le)
	{	
		try 
		{
			synchronized(orderEnforcedVector) 
			{
				int count = orderEnforcedVector.size();			
				int i = 0;
				// Stops at the first later timestamp; with 100, 200, 200, 300 queued, a new 200
				// lands before 300, so equal times keep arrival order.
				for(i = 0; i < count; i++)
				{
					LogEntry leFromVector = (LogEntry) orderEnforcedVector.elementAt(i);
					if(le._timestamp < leFromVector._timestamp)
						break;
				}
				orderEnforcedVector.insertElementAt(le, i);			
			}
		} 
		catch (Throwable t) 
		{
			EmbeddedBase.BASE.log("Exception in logEntry() - " + t.toString());	
		}
	}
}
