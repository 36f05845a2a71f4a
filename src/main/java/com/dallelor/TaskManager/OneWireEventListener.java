/*
 * Declares one no-argument callback, OneWireChangeEvent, for implementers to receive.
 */
package com.dallelor.TaskManager;

public interface OneWireEventListener {
	public void OneWireChangeEvent();
}
