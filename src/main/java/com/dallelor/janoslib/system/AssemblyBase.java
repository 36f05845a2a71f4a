/*
 * Default application identity in static fields, which a subclass's static block overwrites and
 * the getters read.
 */
package com.dallelor.janoslib.system;

public class AssemblyBase 
{
	protected static String NAME = "";
	protected static String UUID = "";
	protected static String VERSION = "";
	protected static String BUILD_TIME = "build-time:";
	
	public static String getName() { 
		return NAME; 
	}
	
	public static String getUUID() { 
		return UUID; 
	}
	
	public static String getVersion() { 
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<VERSION.length();i++){
			char c = VERSION.charAt(i);
			// Drops '+', '/', '*' and the letters d, a, t and e, so "2.+0" gives "2.0".
			if(c != '+' && c != '/' && c != '*' && c != 'd' && c != 'a' && c != 't' && c != 'e') {
				sb.append(c);
			}
		}
		return sb.toString(); 
	}

    public static String getBuildTime() {
		// Returns the text after the first colon, or the whole string if there is no colon.
		int colonIndex = BUILD_TIME.indexOf( ":" );
        String buildTime = BUILD_TIME.substring( colonIndex + 1 );
        return buildTime;
    }
}
