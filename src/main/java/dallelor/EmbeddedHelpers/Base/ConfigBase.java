/*
 * Reads typed settings from the JANOS registry and writes the default back when a key is missing,
 * and lets an instance watch keys for changes. The first subscribeToKey call starts one daemon
 * thread running run(), which checks every subscribed key's last-modified stamp every 15 seconds
 * and calls every registered listener when a stamp grows. pause() and resume() hold that loop, and
 * stop() ends it and joins the thread.
 */
package dallelor.EmbeddedHelpers.Base;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ConfigBase 
implements
	Runnable 
{
	private static final String EMPTY_STRING = "";

	public ConfigBase ()
	{
		
	}

	public static String getRegistryKey (String key, String defaultValue)
	{
		// A stored value equal to EMPTY_STRING is treated the same as a missing key.
		String value = JANOS.getRegistryString(key, EMPTY_STRING);
		if (value.equals(EMPTY_STRING)) {
			value = defaultValue;
			JANOS.setSystemKey(key, value);
		}
		return value;
	}
	
	
	public static String[] getRegistryKeys (String key, String defaultValue)
	{
		String[] value = JANOS.getRegistryKey(key);
		if (value == null ||
			value.length == 0) {
			// The key is read again after the default is written, so the result comes from the
			// registry.
			JANOS.setSystemKey(key, defaultValue);
			value = JANOS.getRegistryKey(key);
		}
		return value;
	}

	
	public static boolean getRegistryKey (String key, boolean defaultValue)
	{
		boolean value = JANOS.getRegistryBoolean(key, defaultValue);
		// A missing key can't be told apart from one that holds the default, so the value is
		// written back whenever it matches the default.
		if (value == defaultValue) {
			JANOS.setSystemKey(key, String.valueOf(value));
		}
		return value;
	}

	
	public static double getRegistryKey (String key, double defaultValue)
	{
		// Double.MIN_VALUE marks a missing key, so a stored value equal to it is replaced by the
		// default.
		double value = JANOS.getRegistryDouble(key, Double.MIN_VALUE);
		if (value == Double.MIN_VALUE) {
			value = defaultValue;
			JANOS.setSystemKey(key, Double.toString(value));
		}
		return value;
	}

	
	public static int getRegistryKey (String key, int defaultValue)
	{
		// Likewise a stored -2147483648 counts as missing and is overwritten.
		int value = JANOS.getRegistryInt(key, Integer.MIN_VALUE);
		if (value == Integer.MIN_VALUE) {
			value = defaultValue;
			JANOS.setSystemKey(key, Integer.toString(value));
		}
		return value;
	}
	
	
	private Vector _listeners = new Vector();
	private boolean _paused = false;
	public void subscribeToKey(String key, RegistryModifiedListener service)
	{
		if (!_listeners.contains(service)) {
			_listeners.addElement(service);
		}

		// Preserve the current last modified timestamp
		long lastModified = JANOS.getRegistryLastModified(key);
		
		if (subscribedKeys == null) subscribedKeys = new Hashtable();
		synchronized (subscribedKeys) {
			// Re-subscribing a key resets its baseline to the current stamp, so earlier changes
			// are not reported.
			subscribedKeys.put(key, new Long(lastModified));
		}
		
		// If the thread is not yet active, allocate it
		if (thd == null) {
			thd = new Thread(this, "Monitor Registry Subscriptions");
			thd.setDaemon(true);
			thd.start();
		}
	}
	
	
	public abstract void getConfig()
	throws IOException;

	
	private boolean quit = false;
	public void stop ()
	{
		try {
			if (thd != null) {
				quit = true;
				thd.interrupt();
				thd.join();
			}
		} catch (InterruptedException ie) {}
	}

	
	public void pause()
	{
		_paused = true;
	}

	
	public void resume()
	{
		synchronized (this) {
			_paused = false;
			this.notifyAll();
		}
	}
	

	public void run() 
	{
		while (!quit) {
			
			if (_paused) {
				synchronized (this) {
					try { 
						// Waits until resume() notifies or 60 s pass, then polls once before
						// checking the pause flag again.
						wait(60000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						// stop() interrupted the wait: back to the quit check, not into the 15 s sleep
						continue;
					}						
					
				}					
			}
			
			// Monitor the keys we've subscribed to and notify listeners 
			// when changes happen...
			synchronized (subscribedKeys) {
				Enumeration keys = subscribedKeys.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					long lastModified = JANOS.getRegistryLastModified(key);
					
					long lastKnownLastModified = ((Long) subscribedKeys.get(key)).longValue();
					// Only a strictly newer stamp notifies, and the stored stamp is then updated,
					// so each change is reported once.
					if (lastModified > lastKnownLastModified) {
						
						// Notify all listeners for the given key
						int listeners = _listeners.size();
						if (listeners > 0) {
							for (int i = 0; i < listeners; i++) {
								RegistryModifiedListener service = (RegistryModifiedListener) _listeners.elementAt(i);
								// Every listener hears about every changed key, not only the keys
								// it subscribed.
								service.registryModified(key);
							}
						}							
						
						// Make note of the last modification
						subscribedKeys.put(key, new Long(lastModified));
						
					} // if (lastModified > lastKnownLastModified)

				} // while (keys.hasMoreElements())
			}
			try { Thread.sleep(15000);}catch (InterruptedException ie) { ie.printStackTrace(); }				
			
		} // end, while (!quit)
		
	}
	
	
	private Thread thd;
	private Hashtable subscribedKeys;
	
}
