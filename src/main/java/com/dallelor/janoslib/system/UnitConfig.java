package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * What the unit is: its serial number and model, read once.
 */
public class UnitConfig
{
	/**
	 * Both values are read once, at class initialisation. MODEL is empty when the key is absent.
	 */
	public static final int SERIAL_NUMBER = JANOS.getSerialNumber();
	public static final String MODEL = JANOS.getRegistryString("$Model", "");
}
