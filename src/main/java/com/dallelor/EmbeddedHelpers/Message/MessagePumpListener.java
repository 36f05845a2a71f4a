/*
 * Receiver for pump items; returning false from incomingMessage requeues the item.
 */
package com.dallelor.EmbeddedHelpers.Message;

import java.util.EventObject;

public interface MessagePumpListener 
{
	public boolean isObjectReady(EventObject e, Object mo);
	public boolean incomingMessage(EventObject e, Object mo);
}
