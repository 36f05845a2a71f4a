package com.dallelor.EmbeddedHelpers.Message;

import java.util.EventObject;
import java.util.Vector;

/**
 * A FIFO queue with a thread that hands each item to all registered listeners.
 */
public class MessagePump implements Runnable
{

	// used as a FIFO queue: first in, first out
	protected Vector contents = new Vector();

	private Vector pumpListeners = new Vector();

	private Thread runnit = null;

	public boolean StopTheTimer = false;

	public long watchDog = System.currentTimeMillis();

	private boolean threadDone = true;
	private boolean m_interrupted = false;

	protected int lastMaxCapacity = 0;

	public int size()
	{
		return contents.size();
	}

	/**
	 * Blocks until an item arrives, the pump is killed, or interrupt() is called; the last two
	 * return null.
	 */
	public synchronized Object get()
	{
		// m_interrupted is cleared only when a get() returns null for it, so an interrupt() made
		// just before get() is entered is not lost.
		while (contents != null && contents.isEmpty() && !m_interrupted)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
			}

		}
		if (contents == null || m_interrupted)
		{
			m_interrupted = false;
			return null;
		}
		
		// notify any writers...
		notifyAll();

		// remove first item in the Vector and return it...
		if (contents.isEmpty()) return null;

		Object obj = contents.elementAt(0);

		contents.removeElementAt(0);
		return obj;
	}

	public synchronized void put(Object value)
	{
		try
		{
			if (contents == null) contents = new Vector();

			contents.addElement(value);
			if (contents.capacity() > lastMaxCapacity)
			{
				lastMaxCapacity = contents.capacity();
			}
			notifyAll();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public synchronized void clear()
	{
		contents = new Vector();
	}

	/**
	 * Setting contents to null wakes every waiting get(), which then returns null.
	 */
	public synchronized void kill()
	{
		contents = null;
		notifyAll();
	}

	public synchronized void interrupt()
	{
		m_interrupted = true;
		notifyAll();
	}


	/**
	* Registers for events.
	* @param l The listener to register.
	*/
	public void addListener(MessagePumpListener l)
	{
		for (int i = 0; i < pumpListeners.size(); i++)
			if (pumpListeners.elementAt(i) == l) return;
		pumpListeners.addElement(l);
	}

	/**
	* Waits until the queue is empty, then stops the runnit thread.
	*/
	public void stop()
	{
		try
		{
			while (contents != null && !contents.isEmpty())
			{
				Thread.sleep(1000);
			}
			StopTheTimer = true;
			interrupt();
			if (!threadDone && runnit != null)
			{
				runnit.interrupt();
			}
			if (runnit != null) runnit.join();


		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	* Starts the runnit thread.
	*/
	public void start()
	{
		start(false);
	}

	/**
	* Starts the runnit thread.
	* @param fireAtStart Unused.
	*/
	public void start(boolean fireAtStart)
	{
		if (runnit == null) runnit = new Thread(this, "Message Pump");

		// Cleared before the thread is started, so it does not see a stop flag left from stop().
		StopTheTimer = false;
		// threadDone is true until run() begins, so a second start() before the thread runs could
		// call start on the same Thread twice.
		if (threadDone) runnit.start();
	}

	/**
	* Implements Runnable interface for the pump thread.
	*/
	public void run()
	{
		threadDone = false;
		while (!StopTheTimer)
		{
			Object obj = get();
			if (obj != null)
			{
				boolean refused = false;
				for (int i = 0; !StopTheTimer && i < pumpListeners.size(); i++)
				{
					MessagePumpListener l = (MessagePumpListener) pumpListeners.elementAt(i);
					if (!l.incomingMessage(new java.util.EventObject(this), obj))
						refused = true;
				}
				// A refused item is requeued once at the tail, however many listeners refused it, so
				// it is retried after other items and may be delivered again to listeners that
				// accepted it.
				if (refused) put(obj);
			}
			try
			{
				Thread.sleep(50);
			}catch(Exception ex) {}
		}

		threadDone = true;
		runnit = null;
	}

}
