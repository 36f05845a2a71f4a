/*
 * Holds process-wide application identity in static fields, which init fills and the getters read.
 * init builds a registry root, writes the version, library version and build time under it, and
 * logs a startup banner. exit waits for pending log output before stopping the JVM.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.JanosLib;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.io.RollingMemoryLog;
import com.dallelor.system.JANOS;

public class Application
{
	private static String _name;
	private static String _version;
	private static String _instanceName = null;
	private static String _uuid;
	private static String _buildTime = "";
	private static String _registryRoot = "";

	public static void init(AssemblyBase assemblyInfo)
	{
		init(assemblyInfo, null);
	}

	public static void init(AssemblyBase assemblyInfo, String instanceName)
	{
		// These are static reads, not reads of the argument. The values come from whichever
		// subclass static block has run, such as the one run when the caller constructs the
		// AssemblyInfo passed in.
		_name = AssemblyBase.getName();
		_version = AssemblyBase.getVersion();
		_uuid = AssemblyBase.getUUID();
		_buildTime = AssemblyBase.getBuildTime();
		_instanceName = instanceName;

		// Example: name App with instance A gives AppData/App/A/, and App alone gives
		// AppData/App/.
		_registryRoot = "AppData/" + _name + "/";
		if (null != _instanceName) {
			_registryRoot += _instanceName + "/";
		}
		JANOS.setRegistryString(_registryRoot + "$Version", _version);
		JANOS.setRegistryString(_registryRoot + "$JanosLibVersion", JanosLib.getVersion());
		JANOS.setRegistryString(_registryRoot + "$BuildTime", _buildTime);

		logBanner();
	}

	public static String getAppName()
	{
		return _name;
	}

	public static String getAppInstanceName()
	{
		// Example: App with instance A gives App-A; with no instance it stays App.
		String name = _name;
		if (null != _instanceName) {
			name += "-" + _instanceName;
		}
		return name;
	}

	public static String getAppVersion()
	{
		return _version;
	}

	public static String getInstanceName()
	{
		return _instanceName;
	}

	public static String getUuid()
	{
		return _uuid;
	}

	public static String getRegistryRoot()
	{
		return _registryRoot;
	}

	private static void logBanner()
	{
		RollingMemoryLog applicationBootLog = RollingMemoryLog.getLog(getAppName()+"_boot.log", 8192);
		applicationBootLog.setEcho(false);

		String versionString = getAppInstanceName() + " v" + _version;
		AppLog.vital(versionString);
		applicationBootLog.info(versionString);

		// This is empty when the build-time string has nothing after its colon, and then both
		// build-time lines are skipped.
		if( ! _buildTime.equals("") ) {
			AppLog.vital( " build-time: " + _buildTime);
			applicationBootLog.info( " build-time: " + _buildTime);
		}

		AppLog.vital(" using Janos Lib v" + JanosLib.getVersion());
		applicationBootLog.info(" Janos Lib: v" + JanosLib.getVersion());

		AppLog.vital(" running on JANOS " + JANOS.getVersion());
		applicationBootLog.info(" JANOS: " + JANOS.getVersion());

		AppLog.vital(" run as as process: " + JANOS.getProcessID());

		JANOS.syslog("-- " + versionString);

		AppLog.vital( "Serial Number: " + UnitConfig.SERIAL_NUMBER + ", Model: " + UnitConfig.MODEL );
	}

	public static void enableApplicationWatchdog(int watchdogAction)
	{
		ApplicationWatchdog applicationWatchdog = new ApplicationWatchdog(watchdogAction);
		applicationWatchdog.start();
	}


	public static void sleepForever()
	{
		try {
			// Integer.MAX_VALUE ms is about 24.8 days; an interrupt ends the sleep early and the
			// method just returns.
			Thread.sleep(Integer.MAX_VALUE);
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public static void exit(int status)
	{
		// Polls every 100 ms until AppLog reports no waiting entries, so queued lines get written
		// before the process ends; interrupts are ignored.
		while (AppLog.isBusy()) {
			try {
				System.out.println("AppLog is busy");
				Thread.sleep(100);
			}
			catch (InterruptedException ex) { }
		}

		System.exit(status);
	}
}
