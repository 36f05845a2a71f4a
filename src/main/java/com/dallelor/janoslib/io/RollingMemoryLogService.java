package com.dallelor.janoslib.io;

import com.dallelor.janoslib.datastructures.Queue;

public class RollingMemoryLogService implements Runnable
{
	public static final RollingMemoryLogService Instance = new RollingMemoryLogService();
	static {
		// The worker thread starts the first time this class is loaded.
		Instance.start();
	}
	
	private Thread   _thread = null;
	private final Queue _waitingLogs = new Queue();


	public static void addWaitingLog( Log log )
	{
		synchronized ( Instance._waitingLogs )
		{
			Instance._waitingLogs.enqueue( log );
			Instance._waitingLogs.notifyAll();
		}
	}


	private void start()
	{
		if ( null == _thread ) {
			_thread = new Thread( this );
			_thread.setName("RollingMemoryLogService");
			_thread.setDaemon( true );
			_thread.start();
		}
	}


	public void run()
	{
		System.out.println(Thread.currentThread().getName() + " thread started");

		while ( true ) {
			try {
				synchronized ( _waitingLogs ) {
					if (_waitingLogs.isEmpty()) {
						try {
							// Waits only while the queue is empty; addWaitingLog's notifyAll wakes
							// it.
							_waitingLogs.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}

				if (!_waitingLogs.isEmpty()) {
					// Peek, write, then dequeue, so isBusy stays true until the entry has actually
					// been written.
					Log log = (Log) _waitingLogs.peek();
					log.logEntry();
					_waitingLogs.dequeue();
				}

				if (_waitingLogs.isEmpty()) {
					// After draining, the thread sleeps 10 s, and a notifyAll sent during the
					// sleep is not seen. New entries can therefore wait up to that long.
					Thread.sleep(10000);
				}
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * an indication to the application that log entries are still waiting
	 * to be written and that now is not a good time to stop the application
	 * or reboot the system.
	 *
	 * @return	true if logs are waiting to be written
	 */
	public static boolean isBusy()
	{
		boolean busy = (!Instance._waitingLogs.isEmpty());

		if (busy) {
			System.out.println("LogService is busy");
		}

		return busy;
	}
}
