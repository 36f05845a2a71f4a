/*
 * Holds one scheduled event's settings and loads them from the registry folder
 * "Schedule/Events/<name with whitespace removed>/". getData fills the fields in place: start and
 * end time in milliseconds since midnight, the action list split on ";;", then fields that depend
 * on the type "Time", "Event" or "Logical". Watcher and AnalogWatcher read the public fields
 * directly. clone gives a watcher its own copy with a fresh actions array. An endTime of -1 means
 * the event has no end time.
 */
package com.dallelor.TaskManager.Event;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.TaskManager.Logic;

import java.io.IOException;
import java.util.StringTokenizer;

public class EventData
	implements Cloneable
{
	public String		name;
	/**
	 * time and endTime are milliseconds since midnight, as returned by getTimeFromString. An
	 * endTime of -1 means no end time, and the watchers' time-window checks treat that as
	 * open-ended.
	 */
	public long		time, endTime = -1;
	/**
	 * isValidDay tests bit (day % 8) - 1, so day 1 is bit 0 and day 3 is bit 2.
	 */
	public int			daysMask;
	public String		action;
	/**
	 * Fixed capacity of 50. getData writes from index actionCount onward and never grows the
	 * array.
	 */
	public String[]		actions		 = new String[ 50 ];
	public int			actionCount	 = 0;
	public boolean		recurring	 = false;
	public long		interval;
	public String		type;
	public String		eventBasedType;
	/**
	 * Both are parsed from EventBasedType. eventIoNumber is the text after the last ':' and
	 * middleNumber the text between the first and last ':', so "x:25500:12" gives middleNumber
	 * 25500 and eventIoNumber 12. AnalogWatcher reads middleNumber as an alarm threshold in
	 * thousandths.
	 */
	public int			eventIoNumber, middleNumber;
	/**
	 * Read from the Misc key and left at 0 when the text is not an integer. The analog watchers
	 * use it as their reset threshold.
	 */
	public int			miscNumber = 0;

	public String		_logicalExpression;
	/**
	 * getData builds _logic only for "Logical" events and for "Event" events whose expression is
	 * non-empty.
	 */
	public Logic		_logic;


	public EventData() {}

	public EventData( String name, String daysmask, String action )
	{
		this.name = name;
	}

	/**
	 * The actions array is copied into a new array of the same length, so changing the copy's
	 * slots does not touch the original. The _logic object, however, is shared by both.
	 */
	public Object clone()
	{
		EventData ed = new EventData();
		ed.name = name;
		ed.time = time;
		ed.endTime = endTime;
		ed.daysMask = daysMask;
		ed.action = action;
		ed.recurring = recurring;
		ed.interval = interval;
		ed.type = type;
		ed.eventBasedType = eventBasedType;
		ed.eventIoNumber = eventIoNumber;
		ed.middleNumber = middleNumber;
		ed.actionCount = actionCount;
		ed.miscNumber = miscNumber;
		ed.actions = new String[ actions.length ];
		for ( int i = 0; i < actions.length; i++ )
		{
			ed.actions[ i ] = actions[ i ];
		}
		ed._logicalExpression = _logicalExpression;
		ed._logic = _logic;

		return ed;
	}


	/**
	 * Fills this object from the registry and returns it. It returns null when no action is
	 * configured or when a non-IO exception is thrown. On an IOException the partly filled object
	 * is still returned.
	 */
	public EventData getData()
	{
		try
		{
			String mydir;
			String newName = new String();
			// Removing the whitespace means "Lights On" is read from "Schedule/Events/LightsOn/".
			StringTokenizer st = new StringTokenizer( name );
			while ( st.hasMoreTokens() )
				newName = newName + st.nextToken();

			mydir = "Schedule/Events/" + newName + "/";
			time =
				getTimeFromString( EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir
					+ "Time", "00:00:00" ) );
			endTime =
				getTimeFromString( EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir
					+ "EndTime", "00:00:00" ) );
			// A missing EndTime defaults to "00:00:00", which parses to 0 and is stored as -1 (no
			// end time).
			if ( endTime == 0 )
				endTime = -1;
			action = "";
			// All values under the Action key are joined with commas into one string. If there are
			// none, action becomes "Nothing" and getData returns null.
			String[] regActions = EmbeddedBase.BASE.m_jnioros.getRegistryKey( mydir
				+ "Action" );
			if ( regActions != null && regActions.length > 0 )
			{
				for ( int i = 0; i < regActions.length; i++ )
				{
					if ( !action.equals( "" ) )
						action += ",";
					action += regActions[ i ];
				}
			}
			else
			{
				action = "Nothing";
			}

			System.out.println( "action: " + action );
			if ( action.equals( "Nothing" ) )
			{
				return null;
			}

			// Actions are split on ";;": "a ;; b" gives actions[0]="a", actions[1]="b"; one more
			// slot is filled after the loop, so with more than 50 parts the last one holds the rest.
			int lastPos = 0;
			int pos = action.indexOf( ";;", lastPos );
			// Because the test is pos > 0, a ";;" at the very start ends the split, and the whole
			// string is kept as one action.
			while ( pos > 0 && actionCount < actions.length - 1 )
			{
				actions[ actionCount++ ] = action.substring( lastPos, pos )
					.trim();
				System.out.println( "action " + actionCount + ": "
					+ actions[ actionCount - 1 ] );
				lastPos = pos + 2;
				pos = action.indexOf( ";;", lastPos );
			}
			actions[ actionCount++ ] = action.substring( lastPos )
				.trim();
			System.out.println( "action " + actionCount + ": "
				+ actions[ actionCount - 1 ] );

			type =
				EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir + "Type", "Time" );

			// Only a recurring "Time" event reads Interval. A non-recurring one always ends up
			// with endTime -1, whatever EndTime held.
			if ( type.equals( "Time" ) )
			{
				recurring =
					EmbeddedBase.BASE.m_jnioros.getRegistryBoolean( mydir
						+ "Recurring", false );
				if ( recurring )
				{
					String intervals =
						EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir + "Interval",
							"0 seconds" );
					// A bare count such as "30" gets " seconds" appended, giving "30 seconds".
					// setInterval needs the space to find where the number ends.
					if ( intervals.lastIndexOf( " " ) <= 0 )
						intervals += " seconds";
					setInterval( intervals );
				}
				else
				{
					endTime = -1;
				}
			}
			else if ( type.equals( "Event" ) )
			{
				eventBasedType =
					EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir
						+ "EventBasedType", "" );
				// If the text has no ':', lastIndexOf gives -1 and the whole string is parsed as
				// the IO number. A non-numeric value throws, and getData returns null.
				String ioNumber =
					eventBasedType.substring( eventBasedType.lastIndexOf( ':' ) + 1 );
				if ( !ioNumber.equals( "" ) )
					eventIoNumber = Integer.valueOf( ioNumber )
						.intValue();

				// With a single ':' the first and last positions are the same, so mNumber is empty
				// and middleNumber keeps its previous value.
				String mNumber =
					eventBasedType.substring(
						eventBasedType.indexOf( ':' ) + 1,
						eventBasedType.lastIndexOf( ':' ) );
				if ( !mNumber.equals( "" ) )
					middleNumber = Integer.valueOf( mNumber )
						.intValue();

				String miscText =
					EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir + "Misc", "" );
				try
				{
					miscNumber = Integer.parseInt( miscText );
				}
				catch ( NumberFormatException nfe )
				{
				}

				// An optional condition: the event only runs while it evaluates to 1.
				_logicalExpression =
					EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir
						+ "LogicalExpression", "" );
				if ( !_logicalExpression.equals( "" ) )
					_logic = new Logic( _logicalExpression );
			}
			else if ( type.equals( "Logical" ) )
			{
				_logicalExpression =
					EmbeddedBase.BASE.m_jnioros.getRegistryString( mydir
						+ "LogicalExpression", "" );
				_logic = new Logic( _logicalExpression );
			}

		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace( System.out );
		}
		catch ( Exception e )
		{
			e.printStackTrace( System.out );
			return null;
		}

		return this;
	}


	/**
	 * Parses "H:M:S" into milliseconds: "01:30:15" gives 3600000 + 1800000 + 15000 = 5415000.
	 * Missing fields count as 0, so "2:05" is 2 hours 5 minutes. Tokens without a ':' after their
	 * first character are ignored. A non-numeric field throws NumberFormatException.
	 */
	private static long getTimeFromString( String time )
		throws Exception
	{
		int hours = 0, mins = 0, seconds = 0;
		StringTokenizer st = new StringTokenizer( time );
		while ( st.hasMoreTokens() )
		{
			time = st.nextToken();
			if ( time.indexOf( ":" ) > 0 )
			{
				StringTokenizer tt = new StringTokenizer( time, ":" );
				int i = 0;
				while ( tt.hasMoreTokens() )
				{
					time = tt.nextToken();
					switch ( i )
					{
					case 0:
						hours = Integer.parseInt( time );
						break;
					case 1:
						mins = Integer.parseInt( time );
						break;
					case 2:
						seconds = Integer.parseInt( time );
						break;
					}
					i++;
				}
			}
		}
		return ( hours * 3600000 ) + ( mins * 60000 ) + ( seconds * 1000 );
	}


	public void setRecurring( boolean recurring )
	{
		this.recurring = recurring;
	}


	/**
	 * Converts "<count> <unit>" into milliseconds: "5 min" gives 300000 and "2 hours" gives
	 * 7200000. Units are checked in the order hour, min, second, and a unit matching none keeps
	 * the raw count. Without a space, substring(0, -1) throws.
	 */
	public void setInterval( String interval )
	{
		this.interval =
			Integer.parseInt( interval.substring( 0, interval.indexOf( " " ) ) );

		if ( interval.lastIndexOf( "hour" ) >= 0 )
			this.interval = this.interval * 3600000;
		else if ( interval.lastIndexOf( "min" ) >= 0 )
			this.interval = this.interval * 60000;
		else if ( interval.lastIndexOf( "second" ) >= 0 )
			this.interval = this.interval * 1000;
	}


	/**
	 * With daysMask 0b101, days 1 and 3 are valid and day 2 is not.
	 */
	public boolean isValidDay( int day )
	{
		boolean validDay = ( ( daysMask & ( 1 << ( ( ( day ) % 8 ) - 1 ) ) ) != 0 );

		return validDay;
	}


	private int getNextValidDay( int day )
	{
		int nextDay = day;
		if ( daysMask == 0 )
			return -1;
		int mask = daysMask >> day;
		while ( ( mask & 1 ) != 1 )
		{
			mask = mask >> 1;
			if ( mask == 0 )
				mask = daysMask;
			nextDay++;
			if ( ( nextDay % 7 ) == day )
				return -1;
		}

		return nextDay;
	}


	/**
	 * time and interval print as raw milliseconds, and daysMask prints as its integer value.
	 */
	public String toString()
	{
		String returnString = name + " will " + action + "\r\n";
		if ( recurring )
			returnString += "   every " + interval + " starting";
		returnString += " at " + time + " on " + daysMask + " days";
		return returnString;
	}
}
