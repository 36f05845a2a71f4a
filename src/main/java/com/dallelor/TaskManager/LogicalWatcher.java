/*
 * Re-runs an event's Logic expression when watched IO states change. The constructor records the
 * current input and output states and registers with IOStateMonitor for each channel whose bit is
 * set in the Logic's used masks. ioStateChange evaluates the expression against the new masks and
 * fires the event when it yields 1. finalize removes the same registrations.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Monitor.IOStateListener;
import com.dallelor.EmbeddedHelpers.Monitor.IOStateMonitor;
import com.dallelor.TaskManager.Event.Event;
import com.dallelor.TaskManager.Event.EventData;

import java.io.IOException;

public class LogicalWatcher implements IOStateListener {
	
	private long _inputStates;
	private long _outputStates;
	private EventData _eventData;
	
	public LogicalWatcher(EventData ed) {
		try {
			_eventData = ed;
			System.out.println ("init io states");
			_inputStates = TaskManager.getInstance().m_jnioros.getInputStates();
			_outputStates = TaskManager.getInstance().m_jnioros.getOutputStates();
			
			System.out.println ("used inputs: " + _eventData._logic.getInputsUsedMask ());
			// Bits 0-11 of the input mask map to input channels 1-12; a mask of 5 registers
			// channels 1 and 3.
			for (int channel=0; channel<12; channel++) {
				if (((_eventData._logic.getInputsUsedMask () >> channel) & 1) == 1)
					IOStateMonitor.getInstance().addStateListener(this, IOStateMonitor.INPUT, channel+1);
			}
			
			System.out.println ("used outputs: " + _eventData._logic.getOutputsUsedMask ());
			// Output bits 0-15 map to output channels 1-16 in the same way.
			for (int channel=0; channel<16; channel++) {
				if (((_eventData._logic.getOutputsUsedMask () >> channel) & 1) == 1)
					IOStateMonitor.getInstance().addStateListener(this, IOStateMonitor.OUTPUT, channel+1);
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void ioStateChange(int io, byte channel, byte state, long inputMask, long outputMask) {
		System.out.println ("IO Change " + inputMask + " " + outputMask);
		// Compares against the states seen last, so a notification that changes neither mask does
		// not re-evaluate.
		if (inputMask != _inputStates || outputMask != _outputStates) {
			// evaluate logic and call Task Manager
			if (_eventData._logic != null) {
				int result = _eventData._logic.evaluate(inputMask, outputMask);
				System.out.println("eval logic: "+result);
				if (result == 1) {
					new Event(TaskManager.getInstance()).doEvent(_eventData);
				}
			}			
		}
		// Stored on every call, whether or not evaluation ran, so the next comparison uses the
		// latest masks.
		_inputStates = inputMask;
		_outputStates = outputMask;
	}
	
	@Override
	public void finalize() {
		System.out.println ("used inputs: " + _eventData._logic.getInputsUsedMask ());
		for (int channel=0; channel<12; channel++) {
			if (((_eventData._logic.getInputsUsedMask () >> channel) & 1) == 1)
				IOStateMonitor.getInstance().removeStateListener(this, IOStateMonitor.INPUT, channel+1);
		}
		
		System.out.println ("used outputs: " + _eventData._logic.getOutputsUsedMask ());
		for (int channel=0; channel<16; channel++) {
			if (((_eventData._logic.getOutputsUsedMask () >> channel) & 1) == 1)
				IOStateMonitor.getInstance().removeStateListener(this, IOStateMonitor.OUTPUT, channel+1);
		}
	}

}
