package dallelor.EmbeddedHelpers.Base;

/**
 * The listener interface for receiving registryModified events. 
 *  
 */
public interface RegistryModifiedListener 
{
	/**
	 * Called from the monitor thread while it holds the key table lock, for every modified key.
	 */
	public void registryModified (String key);
}
