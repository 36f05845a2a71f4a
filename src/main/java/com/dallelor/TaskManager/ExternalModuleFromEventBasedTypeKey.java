/*
 * Resolves a flat IO number to a channel on an external module. getExternalModuleFromIoNumber
 * splits the number into a device type and a channel, turns those into a registry key and reads
 * the module's address string from it. It then wraps a module object in an ExternalChannelInfo;
 * each module object is created once per address and kept in the static _deviceHash.
 * clearDeviceHash empties that shared cache so that later lookups build fresh module objects.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.TaskManager.externals.ExternalChannelInfo;
import com.dallelor.TaskManager.externals.ExternalModuleInfo;
import com.dallelor.TaskManager.externals.Type28Info;
import com.dallelor.TaskManager.externals.TypeFcInfo;
import com.dallelor.TaskManager.externals.TypeFdInfo;
import com.dallelor.TaskManager.externals.TypeFeInfo;

import java.util.Hashtable;

public class ExternalModuleFromEventBasedTypeKey {
	
	public static final int INT_DIN = 0;
	public static final int INT_ROUT = 1;
	public static final int EXT_8TEMP = 2;
	public static final int EXT_12TEMP = 3;
	public static final int EXT_ROUT = 4;
	public static final int EXT_RTD = 5;
	public static final int EXT_10vIN = 6;
	public static final int EXT_10vOUT = 7;
	public static final int EXT_420mAIN = 8;
	public static final int EXT_420mAOUT = 9;
	
	/**
	 * The cache is keyed only by address string, so a hit returns whichever module type first
	 * stored that address.
	 */
	private static Hashtable <String, ExternalModuleInfo> _deviceHash = new Hashtable<String, ExternalModuleInfo> ();
	
	public static void clearDeviceHash() {
		_deviceHash.clear();
	}

	public static ExternalChannelInfo getExternalModuleFromIoNumber (int ioNumber) {
		
		System.out.println("IONumber: "+ioNumber);

		/*
		 * Each device type occupies a block of 8 IO numbers;
		 * the channel is the 1-based position within that block
		 */
		int devtype = (ioNumber-1) / 8;	
		// E.g. ioNumber 45: devtype 44/8 = 5 (EXT_RTD), channel 44%8+1 = 5.
		int channel = ((ioNumber-1) % 8)+1;
		System.out.println("Type: "+devtype+" Channel: "+channel);	

		/**
		 * Translate IONumber to registry path
		 */
		String addressRegKey = null;
		// INT_DIN, INT_ROUT, EXT_ROUT and any devtype above 9 (ioNumber over 80) match no case, so
		// the key stays null and the method returns null.
		switch (devtype) {
			case EXT_RTD:
				// Four channels per module, so channels 1-4 select the first module and 5-8 the
				// second.
				if (channel<=4)
					addressRegKey = "Externals/DeviceOrder/TypeFC_1";
				else
					addressRegKey =  "Externals/DeviceOrder/TypeFC_2";
				break;
			case EXT_10vIN:
				if (channel<=4)
					addressRegKey =  "Externals/DeviceOrder/TypeFD_1";
				else
					addressRegKey =  "Externals/DeviceOrder/TypeFD_2";
				break;
			case EXT_10vOUT:
				// Outputs have two channels per module; only channels 1-2 select the first module.
				if (channel<=2)
					addressRegKey =  "Externals/DeviceOrder/TypeFD_1";
				else
					addressRegKey =  "Externals/DeviceOrder/TypeFD_2";
				break;
			case EXT_420mAIN:
				if (channel<=4)
					addressRegKey = "Externals/DeviceOrder/TypeFE_1";
				else
					addressRegKey = "Externals/DeviceOrder/TypeFE_2";
				break;
			case EXT_420mAOUT:
				if (channel<=2)
					addressRegKey = "Externals/DeviceOrder/TypeFE_1";
				else
					addressRegKey = "Externals/DeviceOrder/TypeFE_2";
				break;
			case EXT_8TEMP:
				addressRegKey = "Externals/DeviceOrder/Type10_"+channel;
				break;
			case EXT_12TEMP:
				addressRegKey = "Externals/DeviceOrder/Type28_"+channel;
				break;
		}
			
		// The address string read here serves both as the cache key and as the argument to each
		// module constructor.
		if (null != addressRegKey) {
			String addressString = EmbeddedBase.BASE.m_jnioros.getRegistryString(
					addressRegKey,"");
			System.out.println(addressRegKey+" = "+addressString);
			
			/**
			 * Get From the Cache
			 */
			ExternalModuleInfo externalModuleInfo = null;
			if (_deviceHash.containsKey(addressString)) {
				System.out.println("get cached module");
				externalModuleInfo = _deviceHash.get(addressString);
			}
			switch (devtype) {
				case EXT_RTD:	
					if (null==externalModuleInfo) {
						externalModuleInfo = new TypeFcInfo (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					// Channel within the module: continuing ioNumber 45, ((5-1)%4)+1 = 1, the
					// first RTD channel of TypeFC_2.
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%4)+1);
				case EXT_10vIN:
					if (null==externalModuleInfo) {
						externalModuleInfo = new TypeFdInfo (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%4)+1);

				case EXT_10vOUT:
					if (null==externalModuleInfo) {
						externalModuleInfo = new TypeFdInfo (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%2)+1);
				case EXT_420mAIN:
					if (null==externalModuleInfo) {
						externalModuleInfo = new TypeFeInfo (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%4)+1);

				case EXT_420mAOUT:
					if (null==externalModuleInfo) {
						externalModuleInfo = new TypeFeInfo (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					// Only this case passes 1 as the second argument; every other case passes 0.
					return new ExternalChannelInfo(externalModuleInfo,1,((channel-1)%2)+1);

				case EXT_8TEMP:
					if (null==externalModuleInfo) {
						externalModuleInfo = new Type28Info (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					// ((channel-1)%1)+1 is always 1, because each temperature key names one module
					// per channel.
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%1)+1);
				case EXT_12TEMP:
					if (null==externalModuleInfo) {
						externalModuleInfo = new Type28Info (addressString);
						_deviceHash.put(addressString, externalModuleInfo);
					}
					return new ExternalChannelInfo(externalModuleInfo,0,((channel-1)%1)+1);
			}
		}
		return null;
	}
}
