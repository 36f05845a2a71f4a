/*
 * Stand-in for the device OS's serial port API (com.dallelor.comm), so that the programs run on
 * this machine.
 */
package com.dallelor.comm;

public class PortInUseException extends Exception
{
	public PortInUseException() {}

	public PortInUseException(String message)
	{
		super(message);
	}
}
