/*
 * Stand-in for the device OS's AUX serial port, so that the programs run on this machine. Its
 * wire is the TCP port named by JANOS_AUX_PORT (default 9300) on 127.0.0.1; see SerialPort.
 */
package com.dallelor.comm;

public class AUXSerialPort extends SerialPort
{
	public AUXSerialPort()
	{
		super("AUX", "JANOS_AUX_PORT", 9300);
	}
}
