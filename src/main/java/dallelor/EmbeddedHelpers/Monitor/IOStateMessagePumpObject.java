package dallelor.EmbeddedHelpers.Monitor;

import java.util.Vector;

/**
 * One queued state change event, which carries the listeners to notify with it.
 */
public class IOStateMessagePumpObject
{
	/**
	 * The channel's live listener Vector, not a copy, so later add/remove calls change who is
	 * notified.
	 */
	public java.util.Vector listeners;
	public int io;
	public byte channel;
	public byte state;
	public long inputMask;
	public long outputMask;

	/** IOStateMessagePumpObject 
	* @param listeners Vector
	* @param io int
	* @param channel byte
	* @param state byte
	* @param inputMask long
	* @param outputMask long
	*/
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
