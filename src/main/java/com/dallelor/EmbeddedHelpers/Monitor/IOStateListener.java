/*
 * Callback reporting a channel state change with input and output masks.
 */
package com.dallelor.EmbeddedHelpers.Monitor;

import java.util.EventListener;

public interface IOStateListener extends EventListener {

	public void ioStateChange(int io, byte channel, byte state,
			long inputMask, long outputMask );
}
