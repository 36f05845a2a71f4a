/*
 * Bundles one I/O state change (io, channel, state, input and output masks) with a listener
 * vector; the constructor stores each argument as given, the vector by reference.
 */
package com.dallelor.EmbeddedHelpers.Monitor;

import java.util.Vector;

public class IOStateMessagePumpObject 
{
	public Vector listeners;
	public int io; 
	public byte channel; 
	public byte state;
	public long inputMask; 
	public long outputMask;
	
	public IOStateMessagePumpObject(Vector listeners, int io, byte channel, byte state, long inputMask, long outputMask)
	{
		this.listeners = listeners;
		this.io = io;
		this.channel = channel;
		this.state = state;
		this.inputMask = inputMask;
		this.outputMask = outputMask;
	}		
}
