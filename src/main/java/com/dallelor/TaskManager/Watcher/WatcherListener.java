package com.dallelor.TaskManager.Watcher;

import java.util.EventListener;

/**
 * 
 * Listener class for the Watcher.
 * 
 *
 */
public interface WatcherListener
	extends EventListener
{
 /**
  * This method is invoked when an External event needs to be fired.
  * @param evt	WatcherEvent associated with this fire.
  */
	void WatcherTriggered( WatcherEvent evt );

}
