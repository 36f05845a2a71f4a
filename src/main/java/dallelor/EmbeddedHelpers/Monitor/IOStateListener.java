package dallelor.EmbeddedHelpers.Monitor;

import java.util.EventListener;

/**
 * <P/>
 * This class listens for input and output state events.  See addStateListener for details.
 * <P/> 
 */
public interface IOStateListener extends EventListener {
    /**
     * Called when an input or output state changes.
     *
     * @param mode can be either INPUT or OUTPUT 
     * @param channel affected by this change, starting at 1
     * @param state of this particular input or output
     * @param inputMask for this given state at the time this event has fired
     * @param outputMask for this given state at the time this event has fired
     */
    public void ioStateChange(int mode, byte channel, byte state, long inputMask, long outputMask);
}
