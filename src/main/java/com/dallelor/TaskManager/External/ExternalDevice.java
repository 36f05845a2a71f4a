/*
 * Reads raw byte blocks from external devices through the shared JniorOS handle of
 * EmbeddedBase.BASE. The constructor loads the address list once. read(String) finds an address by
 * its hex text, picks a subclass from the address's low byte and has that subclass read and decode
 * the block.
 */
package com.dallelor.TaskManager.External;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;

public class ExternalDevice
{
	protected byte[] b;
	protected int fullScaleMax = 0xFFFF;
	private long[] addresses;
	
	
	public ExternalDevice()
	{
		try
		{
			addresses = EmbeddedBase.BASE.m_jnioros.getExternalDeviceList();
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace(System.out);
		}
	}

	public ExternalDevice read(long address)
	{
		try
		{
			b = EmbeddedBase.BASE.m_jnioros.readDeviceBlock(address);
		} 
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return this;
	}
	public ExternalDevice read(String address)
	{
		long addr = 0;
		
		if(addresses == null)
			return null;

		for(int i = 0; i < addresses.length; i++)
		{
			System.out.println("" + addresses[i] +  " " + Long.toHexString(addresses[i]));
			// Long.toHexString writes no leading zeros, so the requested text must have none
			// either; letter case is ignored.
			if(Long.toHexString(addresses[i]).toUpperCase().equals(address.toUpperCase()))
			{
				addr = addresses[i];
				break;
			}
		}

		ExternalDevice ed = null;
		// An address not in the list leaves addr at 0, which matches no case, so null is returned.
		switch((int)(addr&0xFF))
		{
			case 0xFE:
				ed = new TypeFE();
				break;

			default:
				break;

		}
		if(ed != null)
			ed.read(addr);
		return ed;
	}
	
	public String getValue(String field)
	{
		return "";
	}
	
	protected double calcValue(int raw, int min, int max)
	{
		// Only the low 16 bits are used; the reading's fraction of fullScaleMax is mapped linearly
		// onto min to max.
		double d = (double)(raw & 0xFFFF)/fullScaleMax; 
		return d * (max - min) + min;
	}
	
	public String toString()
	{
		return "";
	}
}
