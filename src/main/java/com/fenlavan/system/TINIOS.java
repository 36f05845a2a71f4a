package com.fenlavan.system;

import com.dallelor.system.JANOS;

/**
 * This class provides the TINI OS interface for compatibility.  
 * Every call is forwarded to JANOS.
 * 
 * @see com.dallelor.system.JANOS 
 */
public class TINIOS {

	/**  
     *  Return uptime since last boot in milliseconds, long version.
     *  This call is functionaly equivalent to JANOS.uptimeMillis().
     *  
     *  @return uptime, in millis
     *  @see com.dallelor.system.JANOS 
     */ 	 	
    public static long uptimeMillis(){
    	// Uptime does not jump when the wall clock is set, so ThreadWatchdog and EmbeddedBase.gc
    	// measure intervals with it.
    	return JANOS.uptimeMillis();
    }
    
    /**  
     *  Get Process ID
     *  This code is functionally equivalent to JANOS.getProcessID ( ).
     *  
     *  @return Process ID
     *  @see com.dallelor.system.JANOS 
     */
    public static int getTaskID() {
    	// The name says task ID, but the value returned is the JANOS process ID.
    	return JANOS.getProcessID();
    }
    
    /**  
	 *  Get a list of running processes.
	 *  This code is functionally equivalent to JANOS.getTaskTable ( ).
	 *  
     *  @return String[] List of Tasks
     *  @see com.dallelor.system.JANOS 
     */
    public static String[] getTaskTable() {
    	// EmbeddedBase.isDuplicateInstance matches application names against the entries of this
    	// list.
    	return JANOS.getTaskTable();
    }
    
    /**  
	 *  Returns the amount of free RAM.
	 *  This code is fuctionally equivlent to JANOS.getFreeRAM () .
	 *  
     *  @return Free System RAM
     *  @see com.dallelor.system.JANOS 
     */
    public static final int getFreeRAM() {
  		return JANOS.getFreeRAM();
    }
    
    /**  
	 *  Get the default time zone.
	 *  This code is functionally equivilent to JANOS.getTimeZone ( ).
	 *  
     *  @return Default time zone
     *  @see com.dallelor.system.JANOS 
     */
	public static String getTimeZone () {
		// EmbeddedBase.checkTimeZones compares this name against its own list of zone
		// abbreviations.
		return JANOS.getTimeZone();
	}
    
	
}
