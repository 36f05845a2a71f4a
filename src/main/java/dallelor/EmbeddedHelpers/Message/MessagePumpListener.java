package dallelor.EmbeddedHelpers.Message;

import java.util.EventObject;

public interface MessagePumpListener
{
	/**
	*
	* Reports whether the given object is ready to be dispatched.
	*
	* @param e EventObject
	* @param o Object
	* @return boolean
	*/
	public boolean isObjectReady(EventObject e,Object o);

	/**
	*
	* Called by the message pump for each object it dispatches.  Return true if the object has been
	* handled.  If false is returned, the object is re-injected back into the message pump to be
	* re-issued to incomingMessage.
	*
	* @param e EventObject
	* @param o Object
	* @return boolean
	*/
	public boolean incomingMessage(EventObject e,Object o);

}
