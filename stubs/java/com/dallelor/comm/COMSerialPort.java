/*
 * Stand-in for the device OS's RS232 (console) serial port, so that the programs run on this
 * machine. Its wire is the TCP port named by JANOS_RS232_PORT (default 9301) on 127.0.0.1; see
 * SerialPort.
 */
package com.dallelor.comm;

public class COMSerialPort extends SerialPort
{
	private static boolean bootDialog = true;

	public COMSerialPort()
	{
		super("RS232", "JANOS_RS232_PORT", 9301);
	}

	/** whether the OS talks on this port at boot; kept, there is no boot dialog here */
	public static void setBootDialog(boolean enabled)
	{
		bootDialog = enabled;
	}
}
