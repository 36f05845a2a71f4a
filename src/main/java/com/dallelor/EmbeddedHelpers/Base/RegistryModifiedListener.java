package com.dallelor.EmbeddedHelpers.Base;

/**
 * Event for listening for changes to the registry
 *
 */
public interface RegistryModifiedListener 
{
	/**
	* this is where we are notified that something in the registry
	* has changed
	* @param key the name of the changed item
	*/
	public void registryModified( String key );
}
