package com.dallelor.EmbeddedHelpers.Base;

import dallelor.JniorOS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides an interface to retrieve configuration information from
 * various sources for an EmbeddedApplication.
 * 
 */
public abstract class ConfigBase implements Runnable {
	/**
	 * The empty string stands for "key not set" in getRegistryKey, so a key stored as empty is
	 * replaced with the default.
	 */
	private static final String EMPTY_STRING	= "";
	
	private Thread thd;
	private boolean quit = false;
	
	private Hashtable subscribedKeys;

	private Vector _listeners = new Vector();

	/**
	 * This method is used for the implementing classes to load configuration from
	 * a reliable source and store the data in the system registry.
	 * 
	 * @throws IOException if there was an error while parsing the configuration
	 */
	public abstract void getConfig () throws IOException;
	
	/**
	 * This method is used to get a key from the system registry.  If the key does not
	 * exist, it is created with the default value passed.  <i>Note: an empty string
	 * is treated as a non-existant key, and will create the default value.</i>
	 * 
	 * 
	 * @param keyName The key to lookup
	 * @param defaultValue The default value to use if no key does not exist
	 * @return The value of the registry key
	 */
	public static String getRegistryKey (String keyName, String defaultValue) {
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;

		// The registry value is compared by content, so an empty stored value counts the same as a
		// missing one and is overwritten.
		String value = jnioros.getRegistryString(keyName, EMPTY_STRING);

		if (value.equals(EMPTY_STRING)){
			value = defaultValue;
			jnioros.setSystemKey(keyName, value);
		}

		return value;
	}
	
	

	/**
	 * Returns an array of String keys of all of the keys within a given subkey. 
	 * If no keys are found, the subkey is set to <b>defaultValue</b> and the
	 * keys are read again.
	 * 
	 * @param subKey The subkey to lookup
	 * @param defaultValue The default value to use if no keys exist
	 * @return The value of the registry key
	 */ 
	public static String[] getRegistryKeys(String subKey, String defaultValue){
		JniorOS osInf = EmbeddedBase.BASE.m_jnioros;
		String [] value = null;
		try{
			// A read error is printed and gives null, leaving the subkey as it is.
			value = osInf.getRegistryKey(subKey);
		} catch(IOException ex){
			ex.printStackTrace();
			return(null);
		}
		if ((value == null) || (value.length == 0)){
			// The default is stored under the subkey name itself, and the second read can still
			// return null or empty.
			osInf.setSystemKey(subKey, defaultValue);
			try{
				value = osInf.getRegistryKey(subKey);
			} catch(IOException ex){
				ex.printStackTrace();
			}
		}
		return(value);
	}


	/**
	 * This method is used to get a key from the system registry.  If the key does not
	 * exist, it is created with the default value passed.
	 * 
	 * @param keyName The key to lookup
	 * @param defaultValue The default value to use if no key does not exist
	 * @return The value of the registry key
	 */
	public static boolean getRegistryKey (String keyName, boolean defaultValue) {
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;

		boolean value = jnioros.getRegistryBoolean (keyName, defaultValue);

		// Cannot tell a missing key from a stored value equal to the default, so the key is
		// written again whenever the two match; nothing is written when the stored value differs.
		if (value == defaultValue) {
			jnioros.setSystemKey (keyName, String.valueOf (value));
		}

		return value;
	}


	/**
	 * This method is used to get a key from the system registry.  If the key does not
	 * exist, it is created with the default value passed.
	 * 
	 * @param keyName The key to lookup
	 * @param defaultValue The default value to use if no key does not exist
	 * @return The value of the registry key
	 */
	public static double getRegistryKey (String keyName, double defaultValue) {
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;

		// Double.MIN_VALUE, the smallest positive double, is the "missing" marker, so a key stored
		// with exactly that value is replaced with the default.
		double value = jnioros.getRegistryDouble(keyName, Double.MIN_VALUE);

		if (value == Double.MIN_VALUE) {
			value = defaultValue;
			jnioros.setSystemKey(keyName, Double.toString(value));
		}

		return value;
	}


	/**
	 * This method is used to get a key from the system registry.  If the key does not
	 * exist, it is created with the default value passed.
	 * 
	 * @param keyName The key to lookup
	 * @param defaultValue The default value to use if no key does not exist
	 * @return The value of the registry key
	 */
	public static int getRegistryKey (String keyName, int defaultValue) {
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;

		// Integer.MIN_VALUE is the "missing" marker, so a stored value of Integer.MIN_VALUE is
		// replaced with the default.
		int value = jnioros.getRegistryInt(keyName, Integer.MIN_VALUE);

		if (value == Integer.MIN_VALUE) {
			value = defaultValue;
			jnioros.setSystemKey(keyName, Integer.toString(value));
		}

		return value;
	}



	/**
	 * Subscribes for any notification when the key changes in the registry. The
	 * listener will be notified after the key's value has been changed.
	 * 
	 * @param key The key to listen to
	 * @param listener The "lambda" that will be triggered when the key is updated
	 */
	public void subscribeToKey (String key, RegistryModifiedListener listener) {

		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;
		
		// Listeners are shared across all keys: each one is notified for every subscribed key that
		// changes, and is added only once.
		if (!_listeners.contains(listener)) {
			_listeners.addElement(listener);
		}

		// Recording the current modification time means only changes made after subscribing are
		// reported.
		long lastModified = jnioros.getRegistryLastModified(key);

		// The table is created lazily and run locks on it, so the first subscribeToKey must come
		// before the monitor thread starts.
		if (subscribedKeys == null)
			subscribedKeys = new Hashtable ();
		
		// not sure if we need to synchronize.
		synchronized (subscribedKeys) {
			subscribedKeys.put (key, new Long (lastModified));
		}

		// One daemon monitor thread serves every key, and being a daemon it does not keep the VM
		// alive by itself.
		if (thd == null) {
			thd = new Thread (this, "Monitor Registry Subscriptions");
			thd.setDaemon (true);
			thd.start ();
		}
	}


	/**
	 * This method will stop the listening thread, if one has been started.
	 * It will cause the thread to rejoin, otherwise, the thread is assumed
	 * to be dead.
	 */
	public void stop () {
		try {
			if (thd != null) {
				quit = true;
				// The interrupt cuts the 15 second sleep short so that join returns promptly after
				// quit is set.
				thd.interrupt();
				thd.join();
			}
		} catch (InterruptedException ex) {
		}

	}

	/**
	 * pause only stops polling at the start of the next loop; a pass already running finishes
	 * first.
	 */
	private boolean _paused = false;
	public void pause() {
		_paused = true;
	}

	public void resume() {
		synchronized (this) {
			_paused = false;
			notifyAll();
		}
	}

	
	public void run () {
		JniorOS jnioros = EmbeddedBase.BASE.m_jnioros;
		while (!quit) {
			
			if (_paused) {
				synchronized (this) {
					try {
						// The timed wait lets the loop check keys again after 60 seconds even
						// without resume, so a pause lasts at most about a minute per pass.
						wait(60000);
					}catch (InterruptedException ex) {
						ex.printStackTrace();
						// stop() interrupted the wait: back to the quit check, not into the 15 s sleep
						continue;
					}
				}
			}

			synchronized (subscribedKeys ) {
				Enumeration keys = subscribedKeys.keys ();

				while (keys.hasMoreElements ()) {

					String key = (String)keys.nextElement ();
					long lastModified = jnioros.getRegistryLastModified(key);
					long knownModified = ((Long)subscribedKeys.get (key)).longValue();

					// Only a later modification time counts, so listeners fire once per change
					// seen and not on every poll.
					if (lastModified > knownModified) {

						int listenerCount = _listeners.size();

						if (listenerCount > 0) {
							for (int i = 0; i < listenerCount; i++) {
								RegistryModifiedListener listener = (RegistryModifiedListener)
								((RegistryModifiedListener)
										_listeners.elementAt(i));
								// Listeners run on the monitor thread while subscribedKeys is
								// locked, so a listener that calls subscribeToKey waits until the
								// pass ends.
								listener.registryModified(key);
							}
						}
						// Replacing the value of a key already in the table does not change the
						// key set, so it is allowed while the keys are being enumerated.
						subscribedKeys.put (key, new Long (lastModified));
					}
				}
			}

			try {
				// Changes are found by polling, so a change can be reported up to about 15 seconds
				// after it happens.
				Thread.sleep (15000);
			}catch (InterruptedException ex) {
				ex.printStackTrace ();
			}
		}
	}
}
