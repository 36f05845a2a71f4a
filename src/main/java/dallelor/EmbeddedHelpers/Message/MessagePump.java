package dallelor.EmbeddedHelpers.Message;

import java.util.EventObject;
import java.util.Vector;

/**
*
* The MessagePump class behaves somewhat like a FIFO queue where objects ready
* to be be dispatched somewhere are batched up in a vector for later dispatch.
* The dispatch thread sleeps 50ms after each pass, so when a lot of messages
* are placed in it they may take a while before they are sent elsewhere.  If
* this is a problem then adjust the Thread.sleep() call in the run() method.
* <p>
* <p>
* Similar to Java Timers, the calling class must call start() in order
* for messages to be sent.
* <p>
* <p>
* Make sure you don't do too many things serially that the message pump has to
* wait on, since the call backs are processed one after another on the pump
* thread.
* <p>
* <p>
* You can specify inside your incomingMessage that you might not be finished
* with the object and allow the message pump to re-send it by returning false.
* <p>
* <p>
* You must also call stop() when you are finished with the message pump.  This
* will shut down the thread so that it can be garbage collected.
* <p>
* <p>
* Warning : If interrupt() is used, the message pump itself will still run.  You
* just 'give up' waiting on one object.  The next object still gets put through
* its dispatch cycle.
*
*/
public class MessagePump implements Runnable
{
	protected Vector contents = new Vector();

	private Vector pumpListeners = new Vector();
	private Thread runnit = null;
	public boolean StopTheTimer = false;
	public long watchDog = System.currentTimeMillis();

	private boolean threadDone = true;
	// Set by interrupt() to release a waiting get(); cleared when a get() returns null for it, so an
	// interrupt() made just before get() is entered is not lost.

	private boolean m_interrupted = false;
	protected int lastMaxCapacity = 0;

	/*****************************************************************************************************
	*
	* @return int : how many elements are in the FIFO queue
	*
	*****************************************************************************************************/
	public int size()
	{
		return contents.size();
	}

	/****************************************************************************************************
	*
	* Called to obtain an object to be dispatched.
	* @return Object
	*
	****************************************************************************************************/

	public synchronized Object get()
	{
		// A null queue ends the wait as well, so kill() releases a blocked caller.
		while ((contents != null) && (contents.isEmpty() == true) && (m_interrupted == false))
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		// Null means the queue was killed or interrupt() was called, not that an object was taken.
		if ((contents == null) || (m_interrupted))
		{
			m_interrupted = false;
			return (null);
		}

		// Wakes any other thread blocked in get() as well.
		notifyAll();

		// Another waiting thread may have taken the last element before this one ran, so the queue
		// can still be empty.
		if (contents.isEmpty())
		{
			return (null);
		}

		Object obj = contents.elementAt(0);
		contents.removeElementAt(0);
		return (obj);
	}

	/****************************************************************************************************
	*
	* Called to place an object on the dispatch queue.  Once get() is called,
	* object will be returned in the order it was placed here in FIFO order.
	* @param obj Object
	*
	****************************************************************************************************/
	public synchronized void put(Object obj)
	{
		try
		{
			if (contents == null)
			{
				contents = new Vector();
			}
			contents.addElement(obj);
			// Keeps the largest Vector capacity seen, not the largest element count.
			if (contents.capacity() > lastMaxCapacity)
			{
				lastMaxCapacity = contents.capacity();
			}
			// Wakes a get() blocked on an empty queue.
			notifyAll();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/****************************************************************************************************
	*
	* Deletes all objects sitting in the collections.  This resets the internal collections to indicate
	* it is brand new.
	*
	****************************************************************************************************/
	public synchronized void clear()
	{
		// Swaps in a new Vector rather than emptying the old one, which also clears the null state
		// left by kill().
		contents = new Vector();
	}

	/****************************************************************************************************
	*
	* Drops the queue and wakes any waiting get(), which then returns null.  A later put() creates a
	* new queue.
	*
	****************************************************************************************************/
	public synchronized void kill()
	{
		contents = null;
		notifyAll();
	}

	/****************************************************************************************************
	*
	* Forces current get() call to stop thus allowing stop() time to set all the internal conditions
	* properly.  Get() will return null;
	*
	****************************************************************************************************/
	public synchronized void interrupt()
	{
		m_interrupted = true;
		notifyAll();
	}

	/****************************************************************************************************
	*
	* Register a listener for item availability events.
	* @param listener MessagePumpListener
	*
	****************************************************************************************************/
	public void addListener(MessagePumpListener listener)
	{
		// Matches by identity (==), so a second add of the same listener is ignored.
		for (int i = 0; i < pumpListeners.size(); i++)
		{
			if (pumpListeners.elementAt(i) == listener)
			{
				return;
			}
		}
		pumpListeners.addElement(listener);
	}

	/****************************************************************************************************
	*
	* Waits until the queue is empty, then wakes the dispatch thread and waits for it to finish.
	*
	****************************************************************************************************/
	public void stop()
	{
		try
		{
			// Polls once a second with no timeout; if a listener keeps returning false, its object
			// is re-queued and this loop never ends.
			while ((contents != null) && (contents.isEmpty() == false))
			{
				java.lang.Thread.sleep(1000);
			}

			StopTheTimer = true;
			// Releases a get() blocked on an empty queue so the pump thread can see StopTheTimer.
			interrupt();
			if ((threadDone == false) && (runnit != null))
			{
				runnit.interrupt();
			}

			if (runnit != null)
			{
				// Waits for the dispatch loop to leave; run() clears runnit when it ends.
				runnit.join();
			}
		}
		catch (java.lang.InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/****************************************************************************************************
	*
	* Starts the dispatch thread if it is not already running.  The flag passed to start(boolean) is
	* not used.
	*
	****************************************************************************************************/
	public void start(){
	  start(false);
	}
	
	public void start(boolean priority)
	{
		// The same Thread object is reused until run() ends and clears it; a Thread cannot be
		// started twice.
		if (runnit == null)
		{
			runnit = new Thread(this,"Message Pump");
		}
		// Cleared before the thread is started, so the new thread does not see a stop flag left over
		// from a previous stop().
		StopTheTimer = false;
		// threadDone is set only by run(), so a second start() before the first run() begins also
		// calls runnit.start().
		if (threadDone)
		{
			runnit.start();
		}
	}

	/****************************************************************************************************
	*
	* Dispatch loop: hands each object returned from get() to the listeners and re-queues it once when
	* a listener did not accept it.
	*
	****************************************************************************************************/
	public void run()
	{
		Object msgIncoming;
		threadDone = false;

		while (StopTheTimer == false)
		{

			if ((msgIncoming = get()) != null)
			{
				boolean refused = false;
				for (int i = 0; (StopTheTimer == false) && (i < pumpListeners.size()); i++)
				{
					if (((MessagePumpListener)pumpListeners.elementAt(i)).incomingMessage(new EventObject(this),
					msgIncoming) == false)
					{
						refused = true;
					}
				}
				// The object goes to the back of the queue once, however many listeners refused it,
				// and is offered to every listener again on a later pass.
				if (refused)
				{
					put(msgIncoming);
				}
			}

			try
			{
				// Caps dispatch at about one object per 50 ms pass, so 20 queued objects take at
				// least a second.
				Thread.sleep(50);
			}
			catch (Exception e)
			{
			}
		}
		threadDone = true;
		// Lets a later start() create a new Thread.
		runnit = null;
	}

}
