/*
 * Holds the library's version string and returns it with the marker characters removed.
 */
package com.dallelor.janoslib;

public class JanosLib // NOSONAR - no need for public constructor
{
	
	private static final String VERSION = "3.12./*//*/1474";
	
	public static String getVersion() { 
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<VERSION.length();i++){
			char c = VERSION.charAt(i);
			// For example, "1.+2" yields "1.2".
			if(c != '+' && c != '/' && c != '*') {
				sb.append(c);
			}
		}
		return sb.toString();	
	}
}
