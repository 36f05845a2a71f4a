/*
 * Watches one source and tells a WatcherListener when the linked event should run. The source can
 * be a registry string changing, an input counter or usage meter reaching a set point, a digital
 * channel changing state, or an analog reading crossing a set point. State watchers on system
 * version 4 or later register with the shared IOStateMonitor, which then calls ioStateChange.
 * Every other watcher polls in its own thread every 250 ms until stop clears running. Every
 * trigger passes through fireWatcherEvent, which only notifies inside the event's time window and
 * only when a listener is set.
 */
package com.dallelor.TaskManager.Watcher;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.EmbeddedHelpers.Monitor.IOStateListener;
import com.dallelor.EmbeddedHelpers.Monitor.IOStateMonitor;
import com.dallelor.EmbeddedHelpers.ThreadWatchdog;
import com.dallelor.TaskManager.Event.EventData;
import com.dallelor.TaskManager.TaskManager;

import dallelor.JniorOS;

import java.io.IOException;

public class Watcher
	implements IOStateListener, Runnable
{
	/**
	 * running is volatile so the polling loop sees a stop made from another thread.
	 */
	private Thread		thd;
	private volatile boolean	running;

	public static final int	REGISTRY_WATCHER		= 0;
	public static final int	STATE_WATCHER			= 3;
	public static final int	COUNTER_WATCHER			= 1;
	public static final int	USAGE_WATCHER			= 4;
	public static final int	ANALOGUP_WATCHER		= 5;
	public static final int	ANALOGDOWN_WATCHER	= 6;

	// device types (ioNumber / 8) and external module ids
	public static final int	INT_DIN					= 0;
	/**
	 * getIOFromNumber takes the device type from ioNumber / 8 and the channel from ioNumber % 8,
	 * so ioNumber 66 is device 8 (EXT_420mAIN), channel 2.
	 */
	public static final int	INT_ROUT				= 1;
	public static final int	EXT_8TEMP				= 2;
	public static final int	EXT_8TEMP_ID			= 0x10;
	public static final int	EXT_12TEMP				= 3;
	public static final int	EXT_12TEMP_ID			= 0x28;
	public static final int	EXT_ROUT				= 4;
	public static final int	EXT_ROUT_ID				= 0xfb;
	public static final int	EXT_RTD					= 5;
	public static final int	EXT_RTD_ID				= 0xfc;
	public static final int	EXT_10vIN				= 6;
	public static final int	EXT_10vIN_ID			= 0xfd;
	public static final int	EXT_10vOUT				= 7;
	public static final int	EXT_10vOUT_ID			= 0xfd;
	public static final int	EXT_420mAIN				= 8;
	public static final int	EXT_420mAIN_ID			= 0xfe;
	public static final int	EXT_420mAOUT			= 9;
	public static final int	EXT_420mAOUT_ID			= 0xfe;
	public static final int	INT_DIN_9_12   			= 10;


	public static final double	maxxy						= 65520;

	/**
	 * For a state watcher, setPoint holds one of these values. Rising fires when the channel turns
	 * on, falling when it turns off, and either on any change.
	 */
	public static final int			STATE_RISING			= 1;
	public static final int			STATE_FALLING			= 2;
	public static final int			STATE_EITHER			= 3;

	int								type;
	String							key;
	String							value;
	/**
	 * Only the four-argument constructor sets setPoint. There it is the threshold for counter and
	 * usage watchers and a STATE_* edge selector for state watchers.
	 */
	int								setPoint;
	int								ioNumber;
	long							prevValue;
	/**
	 * Arms the analog watchers. It is cleared when they fire and set again once the reading passes
	 * event.miscNumber.
	 */
	boolean							reset						= true;

	/**
	 * Taken from TaskManager.exts when the polling thread starts. Entries 0 and 1 are compared
	 * with the *_ID constants to choose channel offsets.
	 */
	private int[]					exts;
	public EventData				event;

	private WatcherListener	listener;


	/**
	 * Registry watcher. Its event is loaded through TaskManager.loadEvent from the event's
	 * registry folder.
	 */
	public Watcher( int type, String key, String EventName )
	{
		this.type = type;
		this.key = key;
		event =
			TaskManager.loadEvent( "Schedule/Events/" + EventName + "/" );
	}


	// Watcher for onboard state and counters
	public Watcher( int t, int ioNumber, int value, EventData evt )
	{
		type = t;
		// Stored 0-based: an ioNumber of 1 becomes 0, which start and getIOFromNumber treat as the
		// first internal input. The event is cloned so each watcher has its own copy.
		this.ioNumber = ioNumber - 1;
		setPoint = value;
		event = ( EventData ) evt.clone();
	}


	// for analog usage
	public Watcher( int t, int ioNumber, EventData evt )
	{
		type = t;
		// Stored as given, unlike the constructor above, which subtracts 1. setPoint stays 0, and
		// the event is shared rather than cloned.
		this.ioNumber = ioNumber;
		event = evt;
	}


	public void setWatcherListener( WatcherListener wl )
	{
		listener = wl;
	}


	public void start()
	{

		int[] vers = null;
		try
		{
			vers =
				EmbeddedBase.BASE.m_jnioros.getVersion();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}

		// State watchers on version 4 or later use the IOStateMonitor, all others poll in a thread
		if ( type == STATE_WATCHER
			&& vers != null
			&& vers[ 0 ] >= 4 )
		{
			System.out.println( "IOStateMonitor " + ioNumber );
			// Maps the 0-based ioNumber to monitor channels. 0-7 are inputs 1-8. 80 and above are
			// inputs from 9 (80 gives 9). 8-79 are outputs from 1 (8 gives 1).
			if ( 8 > ioNumber )
			{
				IOStateMonitor.getInstance()
					.addStateListener( this, IOStateMonitor.INPUT, ioNumber + 1 );
			}
			else if ( 80 <= ioNumber )
			{
				IOStateMonitor.getInstance()
					.addStateListener( this, IOStateMonitor.INPUT, ioNumber - 71 );
			}
			else
			{
				IOStateMonitor.getInstance()
					.addStateListener( this, IOStateMonitor.OUTPUT, ioNumber - 7 );
			}
		}
		else
		{
			// The polling thread is registered with the ThreadWatchdog before it starts.
			thd = new Thread( this, "Watcher" );
			ThreadWatchdog.getInstance()
				.addThread( thd );
			exts = TaskManager.exts;
			// Set before the thread starts, so a stop() right after start() is not undone by run().
			running = true;
			thd.start();
		}
	}


	/**
	 * Uses the same channel mapping as start(); the shared IOStateMonitor keeps running for the
	 * other listeners.
	 */
	public void stop()
	{
		if ( 8 > ioNumber )
		{
			IOStateMonitor.getInstance()
				.removeStateListener( this, IOStateMonitor.INPUT, ioNumber + 1 );
		}
		else if ( 80 <= ioNumber )
		{
			IOStateMonitor.getInstance()
				.removeStateListener( this, IOStateMonitor.INPUT, ioNumber - 71 );
		}
		else
		{
			IOStateMonitor.getInstance()
				.removeStateListener( this, IOStateMonitor.OUTPUT, ioNumber - 7 );
		}

		// The loop ends after its current 250 ms sleep. run then prints a stop message and
		// returns.
		running = false;
	}


	/*
	 * Reads the current value of the IO selected by the ioNumber.
	 */
	private long getIOFromNumber( int iONumber )
		throws IOException
	{
		// Digital devices return the masked bit, so an on channel yields 1 << channel rather than
		// 1. Analog devices return the reading times 1000 (RTD times 100) cut to a long. Unknown
		// device types return -1.
		int halfmax = 3; // max IO's devided by 2
		int devtype = iONumber / 8;
		int channel = iONumber % 8;
		// Each analog branch subtracts extoff from the channel before the module read, choosing it
		// from the two ids in exts.
		int extoff = 0;

		long channelMask = 0;

		if ( devtype == INT_DIN )
		{
			return ( EmbeddedBase.BASE.m_jnioros.getInputStates() & ( 1 << channel ) );
		}
		else if ( devtype == INT_DIN_9_12 )
		{
			// + binds tighter than <<, so this is 1 << (channel + 8), and channel 2 tests bit 10
			// of the input states.
			channelMask = 1 << channel + 8;
			return ( EmbeddedBase.BASE.m_jnioros.getInputStates() & channelMask );
		}
		else if ( devtype == INT_ROUT )
		{
			return ( EmbeddedBase.BASE.m_jnioros.getOutputStates() & ( 1 << channel ) );
		}
		else if ( devtype == EXT_ROUT )
		{
			return ( EmbeddedBase.BASE.m_jnioros.getOutputStates() & ( 1 << ( channel - extoff + 8 ) ) );
		}
		else if ( devtype == EXT_420mAIN )
		{
			// When either slot is not a 4-20 mA input module, channels 4-7 are read as 0-3. When
			// both are, channel 6 is read as 6.
			if ( ( exts[ 1 ] != EXT_420mAIN_ID ) || exts[ 0 ] != EXT_420mAIN_ID )
			{
				if ( channel > halfmax )
				{
					extoff = halfmax + 1;
				}
			}

			double analog = EmbeddedBase.BASE.m_jnioros.get420In( channel - extoff );

			// scale by 1000
			analog *= 1000;
			return ( ( long ) analog );
		}
		else if ( devtype == EXT_420mAOUT )
		{
			// When both slots hold this output module, channels above 3 are offset by 2, so
			// channel 5 reads 3. Otherwise channels up to 3 read directly and higher ones are
			// offset by 4.
			if ( ( exts[ 1 ] == EXT_420mAOUT_ID && exts[ 0 ] == EXT_420mAOUT_ID )
				|| channel <= halfmax )
			{
				if ( channel > halfmax )
				{
					extoff = 2;
				}
			}
			else
			{
				extoff = halfmax + 1;
			}

			double analog = EmbeddedBase.BASE.m_jnioros.get420Out( channel - extoff );

			// scale by 1000
			analog *= 1000;
			return ( ( long ) analog );
		}
		else if ( devtype == EXT_10vIN )
		{
			if ( ( exts[ 1 ] != EXT_10vIN_ID || exts[ 0 ] != EXT_10vIN_ID )
				&& channel > halfmax )
			{
				extoff = halfmax + 1;
			}

			double analog = EmbeddedBase.BASE.m_jnioros.get10vIn( channel - extoff );

			// convert to milli Volts
			analog *= 1000;
			return ( ( long ) analog );
		}
		else if ( devtype == EXT_10vOUT )
		{
			if ( ( exts[ 1 ] == EXT_10vOUT_ID && exts[ 0 ] == EXT_10vOUT_ID )
				|| channel <= halfmax )
			{
				if ( channel > halfmax )
				{
					extoff = 2;
				}
			}
			else
			{
				extoff = halfmax + 1;
			}
			double analog = EmbeddedBase.BASE.m_jnioros.get10vOut( channel - extoff );
			// convert to milli Volts
			analog *= 1000;
			return ( ( long ) analog );
		}
		else if ( devtype == EXT_8TEMP || devtype == EXT_12TEMP )
		{
			// When either slot is not a temperature module, channels above 3 are offset by 4. When
			// both are temperature modules the offset is 3, so channel 5 reads 2.
			if ( ( ( exts[ 1 ] != EXT_8TEMP_ID && exts[ 1 ] != EXT_12TEMP_ID )
				|| ( exts[ 0 ] != EXT_8TEMP_ID && exts[ 0 ] != EXT_12TEMP_ID ) )
				&& channel > halfmax )
			{
				extoff = halfmax + 1;
			}
			else if ( channel > halfmax )
			{
				extoff = 3;
			}
			double analog = 0;
			try
			{
				// A failed temperature read is printed and treated as 0, so the polling loop keeps
				// going.
				analog = EmbeddedBase.BASE.m_jnioros.getTemp( channel - extoff );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			// scale by 1000
			analog *= 1000;

			return ( ( long ) analog );
		}
		else if ( devtype == EXT_RTD )
		{
			if ( ( exts[ 1 ] != EXT_RTD_ID || exts[ 0 ] != EXT_RTD_ID )
				&& channel > halfmax )
			{
				extoff = halfmax + 1;
			}

			// Scaled by 100 rather than 1000, so set points for RTD channels are in hundredths.
			double analog = EmbeddedBase.BASE.m_jnioros.getRtdIn( channel - extoff );

			// scale by 100
			analog *= 100;
			return ( ( long ) analog );
		}
		else
		{
			return -1;
		}
	}


	/**
	 * The first reading primes prevValue, so the first poll compares against the current value
	 * instead of firing. An IOException from any read ends the loop and the thread.
	 */
	public void run()
	{
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;
		long intTemp;
		String stringTemp = new String();


		System.out.println( "TYPE: " + type );
		System.out.println( "IO NUMBER: " + ioNumber );
		try
		{
			switch ( type )
			{
				case REGISTRY_WATCHER:
					value = jnioros.getRegistryString( key, "" );
					break;
				case COUNTER_WATCHER:
					prevValue = jnioros.getInputCounter( ioNumber );
					break;
				case STATE_WATCHER:
					prevValue = getIOFromNumber( ioNumber );
					break;
				case USAGE_WATCHER:
					prevValue = jnioros.getUsageMeter( ioNumber );
					break;
				case ANALOGUP_WATCHER:
					prevValue = getIOFromNumber( ioNumber );
					break;
				case ANALOGDOWN_WATCHER:
					prevValue = getIOFromNumber( ioNumber );
					break;
			}

			while ( running )
			{
				switch ( type )
				{
					case REGISTRY_WATCHER:
						stringTemp = EmbeddedBase.BASE.m_jnioros.getRegistryString( key, "" );
						if ( !stringTemp.equals( value ) )
						{
							fireWatcherEvent();
							value = stringTemp;
						}
						break;
					case COUNTER_WATCHER:
						intTemp = EmbeddedBase.BASE.m_jnioros.getInputCounter( ioNumber );
						// Fires only on the poll where the count crosses setPoint from below. With
						// setPoint 10, going 9 to 10 fires; going 10 to 11 does not.
						if ( ( ( prevValue != intTemp )
							&& ( prevValue < setPoint ) )
							&& ( intTemp >= setPoint ) )
						{
							fireWatcherEvent();
						}
						prevValue = intTemp;
						break;
					case STATE_WATCHER:
						intTemp = getIOFromNumber( ioNumber );
						if ( prevValue != intTemp )
						{
							System.out.println( "State Changed" );
							// Any non-zero reading counts as on, because getIOFromNumber returns
							// the masked bit.
							if ( intTemp != 0
								&& setPoint != STATE_FALLING )
							{
								fireWatcherEvent();
							}
							else if ( intTemp == 0
								&& setPoint != STATE_RISING )
							{
								fireWatcherEvent();
							}
						}
						prevValue = intTemp;
						break;
					case USAGE_WATCHER:
						intTemp = EmbeddedBase.BASE.m_jnioros.getUsageMeter( ioNumber );
						if ( ( ( prevValue != intTemp )
							&& ( prevValue < setPoint ) )
							&& ( intTemp >= setPoint ) )
						{
							fireWatcherEvent();
						}
						prevValue = intTemp;
						break;
					case ANALOGUP_WATCHER:
						intTemp = getIOFromNumber( ioNumber );
						// fire once, then wait for the value to drop below the reset value
						if ( intTemp != prevValue )
						{
							// Example with setPoint 30000 and miscNumber 28000. A reading going
							// from 29000 to 31000 fires and disarms. A change to 32000 or 29500
							// does nothing. A drop to 27000 re-arms, so the next rise past 30000
							// fires again.
							if ( intTemp >= setPoint && prevValue < setPoint && reset )
							{
								fireWatcherEvent();
								reset = false;
							}
							else if (intTemp < event.miscNumber) // below the reset value, so it can go off again
							{
								reset = true;
							}
						}
						prevValue = intTemp;
						break;
					case ANALOGDOWN_WATCHER:
						intTemp = getIOFromNumber( ioNumber );
						if ( intTemp != prevValue )
						{
							// Mirrors the up case: fires when the reading falls below setPoint,
							// and re-arms once it is back at or above event.miscNumber.
							if ( ( intTemp < setPoint ) && ( prevValue >= setPoint ) && reset )
							{
								fireWatcherEvent();
								reset = false;
							}
							else if ( intTemp >= event.miscNumber )
							{
								reset = true;
							}
						}
						prevValue = intTemp;
						break;
				}
				try
				{
					// Polling interval. An interrupt is printed, and the loop continues while
					// running is true.
					Thread.sleep( 250 );
				}
				catch ( Exception e )
				{
					e.printStackTrace( System.out );
				}
			}
		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace( System.out );
		}
		System.out.println( "Stopping watcher for " + event.name );
		return;
	}


	private void fireWatcherEvent()
	{
		// The daily window is after time and before endTime, with no upper limit when endTime is
		// -1. Outside it the trigger is dropped, although callers have already updated their own
		// state.
		long dayTime = TaskManager.getDayTime();
		if ( ( event.endTime == -1 || event.endTime > dayTime ) && event.time < dayTime )
		{
			if ( listener != null && event != null )
			{
				listener.WatcherTriggered( new WatcherEvent( this, event.name ) );
			}
		}
	}


	// Invoked by the IOStateMonitor when a watched channel changes state
	public void ioStateChange( int io,
										byte channel,
										byte state,
										long inputStateMask,
										long outputsStateMask )
	{

		// Monitor-driven watchers never prime prevValue, so it starts at 0 and a first report of
		// state 1 counts as a change.
		System.out.println( "State Changed " + prevValue + " " + state );

		if ( prevValue != state )
		{
			System.out.println( "State Changed" );

			if ( setPoint == STATE_EITHER )
			{
				fireWatcherEvent();
			}
			else if ( state == 1 && setPoint == STATE_RISING )
			{
				fireWatcherEvent();
			}
			else if ( state == 0 && setPoint == STATE_FALLING )
			{
				fireWatcherEvent();
			}
		}

		// Stored even when nothing fired, so the next call compares against this report.
		prevValue = state;
	}

}
