/*
 * Decodes an 8-byte block into four 16-bit channel readings and reports each one scaled to 0 to
 * 100 against a full scale of 0xFFF0.
 */
package com.dallelor.TaskManager.External;

public class TypeFE extends ExternalDevice
{
	public int channelA;
	public int channelB;
	public int channelC;
	public int channelD;
	
	public TypeFE()
	{
		System.out.println("4 - 20 module.");
		fullScaleMax = 0xFFF0;
	}
	
	public ExternalDevice read(long address)
	{
		int pos 	= 0;
		super.read(address);
		System.out.println(b.length);
		// Four channels need 8 bytes; a shorter block, or none when the read failed, returns null
		// and leaves the earlier channel values unchanged.
		if(b == null || b.length < 8)
			return null;

		// Each channel takes two bytes, high byte first; e.g. bytes 0x7F and 0xF8 give 32760.
		channelA 	= (b[pos++] & 0xFF) * 256 + (b[pos++] & 0xFF);
		channelB 	= (b[pos++] & 0xFF) * 256 + (b[pos++] & 0xFF);
		channelC 	= (b[pos++] & 0xFF) * 256 + (b[pos++] & 0xFF);
		channelD 	= (b[pos++] & 0xFF) * 256 + (b[pos++] & 0xFF);
		return this;
	}
	
	/**
	 * Ch1 to Ch4 map to channels A to D; e.g. 32760 / 65520 (0xFFF0) is 0.5, giving "50.0", and
	 * any other name gives an empty string.
	 */
	public String getValue(String field)
	{
		String		retVal 	= "";
		if(field.equals("Ch1"))
		{
			retVal = "" + calcValue(channelA, 0, 100);
		}
		else if(field.equals("Ch2"))
		{
			retVal = "" + calcValue(channelB, 0, 100);
		}
		else if(field.equals("Ch3"))
		{
			retVal = "" + calcValue(channelC, 0, 100);
		}
		else if(field.equals("Ch4"))
		{
			retVal = "" + calcValue(channelD, 0, 100);
		}
		
		return retVal;
	}
	
	public String toString()
	{
		return "" + channelA + " " + channelB + " " + channelC + " " + channelD;
	}
}
