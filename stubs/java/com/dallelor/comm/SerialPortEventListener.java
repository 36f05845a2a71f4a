/*
 * Stand-in for the device OS's serial port API (com.dallelor.comm), so that the programs run on
 * this machine.
 */
package com.dallelor.comm;

public interface SerialPortEventListener
{
	public void serialEvent(SerialPortEvent event);
}
