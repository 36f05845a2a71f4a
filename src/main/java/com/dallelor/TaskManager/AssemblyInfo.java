/*
 * Supplies version and build-time text with embedded markers stripped.
 */
package com.dallelor.TaskManager;

public class AssemblyInfo {

	private static final String VERSION = "7./*++*/0./*//*/351";
	private static final String BUILD_TIME = "build-time:8/22/2017 12:02:32 PM";

	public static String getVersion() {
		StringBuilder sb = new StringBuilder();
		// Drops '+', '/' and '*', so VERSION yields "7.0.351".
		for (int i = 0; i < VERSION.length(); i++) {
			char c = VERSION.charAt(i);
			if (c != '+' && c != '/' && c != '*')
				sb.append(c);
		}
		return sb.toString();
	}

	public static String getBuildTime() {
		// Keeps everything after the first colon, removing the "build-time:" label.
		int colonPos = BUILD_TIME.indexOf(':');
		return BUILD_TIME.substring(colonPos + 1);
	}
}
