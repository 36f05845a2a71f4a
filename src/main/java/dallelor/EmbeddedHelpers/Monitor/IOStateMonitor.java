package dallelor.EmbeddedHelpers.Monitor;

import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Message.MessagePump;

import java.io.IOException;
import java.util.Vector;

/**
 * 
 * The <code>IOStateMonitor</code> class polls the I/O signature and detects
 * input and output state changes.
 *
 * Input and output state change events are received by installing
 * an <code>IOStateListener</code> object for an input or output channel.
 * When a state change occurs (such as when inputStateMask != savedInputStateMask),
 * the listener's <code>ioStateChange</code> method will be invoked from a separate
 * IOStateListenerRunner thread that runs through a MessagePump.
 *
 */
public class IOStateMonitor implements java.lang.Runnable
{
	public static final int INPUT = 0; // Listen for an Input State change
	public static final int OUTPUT = 1; // Listen for an Output State change

	private java.lang.Thread thd;
	private volatile boolean running;
	private IOStateListenerRunner runner;
	private MessagePump msgPump;
	private EmbeddedBase base;

	protected Vector[] inputListeners = null;
	protected Vector[] outputListeners = null;

	protected long savedInputStateMask = 0;
	protected long savedOutputStateMask = 0;
	
	public long inputStateMask = 0;
	public long outputStateMask = 0;
	private long inputChangeMask = 0;
	private long outputChangeMask = 0;
	
	private int savedCounts[] = new int[12];
	private int deltaCounts[] = new int[12];

	private long lastIoSignature = 0;
	private int _scanRate = 500;

	/**
	* Creates a monitor that dispatches its events through the given message pump.
	*
	*/
	public IOStateMonitor(MessagePump msgPump)
	{
		base = EmbeddedBase.BASE;
		this.msgPump = msgPump;
		this.runner = new IOStateListenerRunner(msgPump);

    // The registry value overrides the 500 ms default; spaces in base.name become underscores in
    // the key.
    _scanRate = JANOS.getRegistryInt("AppData/" + base.name.replace(' ','_') + "/IOMonitorScanRate", _scanRate);
		base.printInfo("IO Monitor Scan Rate Set to " + _scanRate + " milliseconds");

		// Starting baselines, so the first scan reports only changes made after construction.
		savedInputStateMask = inputStateMask = JANOS.getInputStates();
		savedOutputStateMask = outputStateMask = JANOS.getOutputStates();
		for (int i = 0; i < 12; i++)
		{
			savedCounts[i] = JANOS.getInputCounter(i);
		}
	}

	/**
	 * Removes the given listener from the specified input or output channel.
	 * <p>
	 * @param l IOStateListener to remove
	 * @param type INPUT, or OUTPUT
	 * @param channel the listener was installed on, starting at 1
	 */
	@SuppressWarnings("unchecked")
	public void removeStateListener(IOStateListener l, int type, int channel)
	{
		// Channels are numbered from 1; channel 1 is index 0.
		channel--;

		if (type == INPUT)
			if (inputListeners != null)
				if (channel < inputListeners.length)
					if (inputListeners[channel] != null)
						if (inputListeners[channel].contains(l))
						{
							inputListeners[channel].removeElement(l);
						}

		if (type == OUTPUT)
			if (outputListeners != null)
				if (channel < outputListeners.length)
					if (outputListeners[channel] != null)
						if (outputListeners[channel].contains(l))
						{
							outputListeners[channel].removeElement(l);
						}
	}

	/**
	 * Installs the IOStateListener into the specified 
	 * input or output.  A listener is installed at most once per channel,
	 * but the same listener may be installed on more than one channel.
	 * <p>
	 * Refer to <code>IOStateListener</code> doc for more info.
	 * 
	 * @param l IOStateListener to install
	 * @param mode is either INPUT or OUTPUT
	 * @param channel to install the listener on, starting at 1 (up to 12 inputs or 16 outputs)
	 */
	@SuppressWarnings("unchecked")
	public void addStateListener(IOStateListener l, int mode, int channel)
	{
		if (mode == INPUT)
		{
			// Only the upper bound is checked; a channel of 0 or less fails on the array index
			// instead.
			if (channel > 12)
			{
				throw new IllegalArgumentException("Channel Out of Range");
			}

			if (inputListeners == null)
			{
				inputListeners = new Vector[12];
			}

			if (inputListeners[channel - 1] == null)
			{
				inputListeners[channel - 1] = new Vector();
			}

			if (inputListeners[channel - 1].contains(l) == false)
			{
				inputListeners[channel - 1].addElement(l);
			}
		}
		else if (mode == OUTPUT)
		{
			if (channel > 16)
			{
				throw new IllegalArgumentException("Channel Out of Range");
			}

			if (outputListeners == null)
			{
				outputListeners = new Vector[16];
			}

			if (outputListeners[channel - 1] == null)
			{
				outputListeners[channel - 1] = new Vector();
			}

			if (outputListeners[channel - 1].contains(l) == false)
			{
				outputListeners[channel - 1].addElement(l);
			}
		}
	}

	/**
	 * overrides the default scan rate
	 * 
	 * @param rate scan interval in milliseconds
	 */
	public void setScanRate(int rate)
	{
		_scanRate = rate;
	}
	
	/**
	 * starts the IOStateMonitor
	 */
	public void start()
	{
		// The runner is started before the watcher thread, so it is already waiting before the
		// first event is queued.
		runner.start();

		// Set before the thread starts, so a stop() right after start() is not undone by run().
		running = true;
		thd = new java.lang.Thread(this, "IO State Watcher");
		thd.setDaemon(true);
		thd.start();
	}

	/**
	 * stops the IOStateMonitor
	 */
	public void stop()
	{
		try
		{
			//Stop watching
			running = false;
			System.out.println("Stopping IO Monitor");
      // This is the pump given to the constructor; it is stopped and joined here as well.
      runner.stop ();
			if (thd != null)
			{
				thd.join();
			}
		}
		catch (java.lang.InterruptedException e)
		{
			e.printStackTrace();
			EmbeddedBase.BASE.log(e.toString());
		}

    
	}

	public void run()
	{
		while (running == true)
		{
			try
			{
				long signature = JANOS.getIoSignature();
				// The masks and counters are read only when the I/O signature has moved since the
				// last scan.
				if (signature != lastIoSignature)
				{
					lastIoSignature = signature;
					inputChangeMask = getInputsChangeMask();
					outputChangeMask = getOutputsChangeMask();
					if ((inputChangeMask != 0) || (outputChangeMask != 0))
					{
						fireStateChanges();
					}
				}
				try
				{
					// One scan per _scanRate milliseconds; a new setScanRate value takes effect on
					// the next sleep.
					java.lang.Thread.sleep(_scanRate);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.out);
			}
		}
	}

	public synchronized long getInputsChangeMask() throws IOException
	{
		savedInputStateMask = inputStateMask;
		inputStateMask = JANOS.getInputStates();
		
		// XOR gives one set bit for each input whose level differs, e.g. 0b0101 ^ 0b0100 = 0b0001
		// marks input 1.
		inputChangeMask = savedInputStateMask ^ inputStateMask;
		
		for (int i = 0; i < 12; i++)
		{
			int currentCount = JANOS.getInputCounter(i);
			// if above didn't see a change, let's look at the counters
			if ((inputChangeMask & (1 << i)) == 0)
			{
				if (currentCount != savedCounts[i])
				{
					// A counter that goes back to zero still updates deltaCounts but does not mark
					// a change.
					if (currentCount != 0)
					{
						inputChangeMask |= 1 << i;
					}
				}
			}		
			// Kept for every input, so fireStateChanges reads the delta of this scan.
			deltaCounts[i] = currentCount - savedCounts[i];
			savedCounts[i] = currentCount;
		}
		
		return inputChangeMask;
	}
	
	public synchronized long getOutputsChangeMask() throws IOException
	{
		savedOutputStateMask = outputStateMask;
		outputStateMask = JANOS.getOutputStates();
		
		outputChangeMask = savedOutputStateMask ^ outputStateMask;
		
		return outputChangeMask;
	}
	
	/**
	 * Queues state change events on the message pump for the listeners
	 * of every input and output whose state changed.
	 */
	public synchronized void fireStateChanges()
	{
		int chan = 0, chanVal = 0;
		
		if (inputListeners != null)
		{
			for (int i = 0; i < 12; i++)
			{
				chan = i + 1;
				
				if (inputListeners[i] != null)
				{
					chanVal = 1 << i;
					
					if ((inputChangeMask & chanVal) != 0)
					{
						// Was the previous state Low?
						if ((savedInputStateMask & chanVal) == 0)
						{
							// A positive delta means the input pulsed between scans, so the missed
							// edges are sent in order before the current level.
							if (deltaCounts[i] > 0)
							{
								// Is the current state now Low?
								if ((inputStateMask & chanVal) == 0)
								{
									// Current state is low -> Send high then low
									
									IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 1, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
									
									rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 0, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
								}
								else
								{
									// Current state is high -> Send a high
									
									IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 1, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
								}
							}
							else
							{
								// Send a high
								
								IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 1, inputStateMask, outputStateMask);
								msgPump.put(rawObject);
							}
						}
						// Was Previous State High?
						else
						{
							if (deltaCounts[i] > 0)
							{
								// Is Current State Low?
								if ((inputStateMask & chanVal) == 0)
								{
									// Current state is low -> Send low, high, then low
									
									IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 0, inputStateMask, outputStateMask);
					  				msgPump.put(rawObject);
					  				
									rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 1, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
									
									rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 0, inputStateMask, outputStateMask);
					  				msgPump.put(rawObject);
								}
								else
								{
									// Current state is high -> Send low then high
									
									IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 0, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
									
									rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 1, inputStateMask, outputStateMask);
									msgPump.put(rawObject);
								}
							}
							else
							{
								// Send a low
								IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(inputListeners[i], INPUT, (byte) chan, (byte) 0, inputStateMask, outputStateMask);
								msgPump.put(rawObject);
							}
						}
					}
				}
			}
		}

		if (outputListeners != null)
		{
			for (int i = 0; i < 16; i++)
			{
				chan = i + 1;
				
				if (outputListeners[i] != null)
				{
					if ((outputChangeMask & (1 << i)) != 0)
					{
						// The state byte is bit i of the output mask, 0 or 1.
						IOStateMessagePumpObject rawObject = new IOStateMessagePumpObject(outputListeners[i], OUTPUT, (byte) chan, (byte) ((outputStateMask >> i) & 1), inputStateMask, outputStateMask);
					  	msgPump.put(rawObject);
					}
				}
			}
		}
	}

	private void fireWatcherEvent(Vector livelisteners, int mode, byte channel, byte state, long inputMask, long outputMask)
	{
		// The channel is made zero-based here and one-based again for the listener, so listeners
		// receive it unchanged.
		channel--;

		int itemCount = livelisteners.size();
		IOStateListener l;
		for (int i = 0; i < itemCount; i++)
		{
			try
			{
				// A listener that throws is logged and the others are still called.
				l = (IOStateListener)livelisteners.elementAt(i);
				if (l != null)
				{
					l.ioStateChange(mode, (byte)(channel + 1), state, inputMask, outputMask);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes events off the pump and calls the listeners, so slow listeners do not delay scanning.
	 */
	class IOStateListenerRunner implements Runnable
	{
		private MessagePump msgPump = null;
		private java.lang.Thread thd = null;
		private volatile boolean quit = false;

		public IOStateListenerRunner(MessagePump msgPump)
		{
			this.msgPump = msgPump;
		}

		public void start()
		{
			quit = false;
			thd = new java.lang.Thread(this, "IO State Monitor Runner");
			thd.setDaemon(true);
			thd.start();
		}

		public void stop()
		{
			try
			{
				quit = true;
        msgPump.stop ();

				if (thd != null)
				{
					thd.join();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				EmbeddedBase.BASE.log(e.toString());
			}
		}

		public void run()
		{
			while (quit == false)
			{
				IOStateMessagePumpObject _ioObj;
				// Returns null when interrupted or killed; the loop then checks quit again.
				Object _obj = msgPump.get();

				if (_obj != null)
				{
					_ioObj = (IOStateMessagePumpObject)_obj;
					fireWatcherEvent(_ioObj.listeners, _ioObj.io, _ioObj.channel, _ioObj.state, _ioObj.inputMask, _ioObj.outputMask);
				}
			}
		}
	}
}
