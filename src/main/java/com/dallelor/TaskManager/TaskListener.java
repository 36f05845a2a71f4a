/*
 * Callbacks taking an Event that started or completed; TaskManager implements both.
 */
package com.dallelor.TaskManager;

import com.dallelor.TaskManager.Event.Event;

public interface TaskListener
{
    public void taskStarted( Event task );

    public void taskCompleted( Event task );
}
