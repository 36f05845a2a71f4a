/*
 * Stand-in for the device OS's serial port API (com.dallelor.comm), so that the programs run on
 * this machine. Nothing raises these events here: the wire has no control lines.
 */
package com.dallelor.comm;

public class SerialPortEvent
{
	private final int eventType;
	private final boolean newValue;

	public SerialPortEvent(int eventType, boolean newValue)
	{
		this.eventType = eventType;
		this.newValue = newValue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getNewValue()
	{
		return newValue;
	}
}
