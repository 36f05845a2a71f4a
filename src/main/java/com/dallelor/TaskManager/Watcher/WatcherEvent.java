package com.dallelor.TaskManager.Watcher;

import java.util.EventObject;

/**
 * 
 * This event is fired when the watcher determines if an event needs to 
 * be fired.
 * 
 *
 */
public class WatcherEvent
	extends EventObject
{
	private String		eventName;

	/**
	 * Initializes the WatcherEvent.
	 * @param source	Class firing the event.
	 * @param eventName	The event set up on JWatch.
	 */
	public WatcherEvent( Watcher source, String eventName )
	{
		super( source );
		this.eventName = eventName;
	}

	/**
	 * Returns the event that needs to be fired.
	 * @return	Name of the event that needs to be fired.
	 */
	public String getEventName()
	{
		return eventName;
	}
}
