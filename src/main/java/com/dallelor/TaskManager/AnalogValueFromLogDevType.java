/*
 * Maps an analog device type and 1-based channel to a registry key naming a module's address,
 * reads that hex address and passes it to readDeviceBlock, after which getAddressFromValue returns
 * -1. parseHex turns the registry's 16-digit hex text into a long.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;

public class AnalogValueFromLogDevType {
	
	private static final int EXT_420mA = 0;
	private static final int EXT_10V = 1;
	private static final int AIN_420mA = 2;
	private static final int AOUT_420mA = 3;
	private static final int AIN_10V = 4;
	private static final int AOUT_10V = 5;
	private static final int ATEMP = 6;
	private static final int ARTD = 7;

	
	public static double getAddressFromValue(int devtype,int channel)
	{
		String addressRegKey = null;
		if (devtype == AIN_420mA)
		{
			// Four channels per module: channels 1-4 give index 1, 5-8 give index 2.
			int deviceIndex = ((channel-1) / 4) + 1;
			addressRegKey = "externals/deviceorder/typeFE_"+deviceIndex;
		}
		else if (devtype == AOUT_420mA)
		{
			// Two channels per module, so channel 3 gives index 2.
			int deviceIndex = ((channel-1) / 2) + 1;
			addressRegKey =  "externals/deviceorder/typeFE_"+deviceIndex;
		}
		else if (devtype == AIN_10V)
		{
			int deviceIndex = ((channel-1) / 4) + 1;
			addressRegKey =  "externals/deviceorder/typeFD_"+deviceIndex;
		}
		else if (devtype == AOUT_10V)
		{
			int deviceIndex = ((channel-1) / 2) + 1;
			addressRegKey =  "externals/deviceorder/typeFD_"+deviceIndex;
		}
		else if (devtype == ATEMP)
		{
			addressRegKey =  "externals/deviceorder/type28_"+channel;
		}
		else if (devtype == ARTD)
		{
			int deviceIndex = ((channel-1) / 4) + 1;
			addressRegKey =  "externals/deviceorder/typeFC_"+deviceIndex;
		}
			
		// EXT_420mA and EXT_10V have no branch, so they leave the key null and skip the lookup.
		if (null != addressRegKey) {
			String addressString = EmbeddedBase.BASE.m_jnioros.getRegistryString(
					addressRegKey,"");
			System.out.println(addressRegKey+" = "+addressString);
			if (!"".equals(addressString)) {
				try {
					long address = parseHex(addressString);
					byte[] bytes = EmbeddedBase.BASE.m_jnioros.readDeviceBlock(address);
					if (null != bytes && 0 != bytes.length) {
						
					}
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return -1D;
		
	}

	public static long parseHex(String s)
	{
		if (s == null || s.length() != 16)
		{
			return 0;
		}

		// The 16 digits are parsed as two 8-digit halves, since a single 16-digit parse overflows
		// when the top digit is 8 or more; "0000000100000002" gives 1<<32 plus 2.
		long l = Long.parseLong(s.substring(0, 8), 16);
		l <<= 32;
		l += Long.parseLong(s.substring(8), 16);
		return l;
	}
}
