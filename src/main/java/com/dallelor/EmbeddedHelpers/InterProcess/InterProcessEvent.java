package com.dallelor.EmbeddedHelpers.InterProcess;

import java.util.EventObject;

/**
 * Event for triggering a call back when a command is received
 *
 */
public interface InterProcessEvent
{
	/**
	* this is where we are notified that something has happened
	* @param source the event source
	* @param commandName the name of the received command
	* @param arguments the arguments of the command
	*/
	public void onInterProcessEvent(EventObject source, String commandName, InterProcessArgument[] arguments);
}
