/*
 * Sets this application's identity fields in AssemblyBase when the class is initialized, for
 * Application.init to read.
 */
package com.lanlarex.daltaro;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase
{
	static {
		NAME = "TCP_to_Serial";
		UUID = "SERETH23";
		VERSION = "5./*++*/3./*//*/41";

		BUILD_TIME = "build-time:9/11/2018 11:54:17 AM";
	}
}
