/*
 * Polls a device's digital inputs and outputs on a background thread and turns each change into
 * per-channel notifications for registered listeners. Each scan reads an IO signature through
 * base.m_jnioros. Only when the signature differs from the last one does it compare fresh state
 * bitmasks with the saved ones and flag inputs whose counters moved. fireStateChanges turns the
 * changed channels into IOStateMessagePumpObject entries on a shared MessagePump, and the inner
 * runner thread drains that queue into fireWatcherEvent, so listener callbacks run off the polling
 * thread. getInstance creates and starts the single instance, listeners register per 1-based
 * channel, and stop ends both threads.
 */
package com.dallelor.EmbeddedHelpers.Monitor;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.EmbeddedHelpers.Message.MessagePump;
import com.dallelor.TaskManager.UnitConfig;

import java.io.IOException;
import java.util.Vector;

/**
 * Watches the input and output states and notifies registered listeners of changes.
 *
 */

public class IOStateMonitor implements Runnable {

  /**
   * Values carried in the io field of queued messages; addStateListener and removeStateListener
   * test the literals 0 and 1, which match these.
   */
  public static final int INPUT = 0;
  public static final int OUTPUT = 1;

  private Thread thd;
  /**
   * Written by start and stop from other threads and read by the polling loop, hence volatile.
   */
  private volatile boolean running;
  private IOStateListenerRunner runner;
  private EmbeddedBase base;

  /**
   * Indexed by channel minus one and allocated on the first add: 12 slots for inputs, 16 for
   * outputs, each slot's Vector created with its first listener.
   */
  protected Vector[] inputListeners = null;
  protected Vector[] outputListeners = null;

  /**
   * Bit i holds channel i+1; fireStateChanges treats a clear bit as low and a set bit as high.
   */
  protected long savedInputStateMask = 0;
  protected long savedOutputStateMask = 0;

  public long inputStateMask = 0;
  public long outputStateMask = 0;

  /**
   * Written by the change-mask methods and read by fireStateChanges; all three are synchronized on
   * this instance.
   */
  private long inputChangeMask = 0;
  private long outputChangeMask = 0;

  // save off the counts so we can tell when they've changed
  private int[] savedCounts = new int[12];
  /**
   * Counter increase per input since the previous scan; a positive value means edges were counted
   * between scans.
   */
  private int[] deltaCounts = new int[12];

  /**
   * Starts at zero, so any nonzero signature on the first scan triggers a full read.
   */
  private long lastIoSignature = 0x0000;

  /**
   * Default used when the registry has no entry.
   */
  private int _scanRate = 500;
  
  /**
   * fireStateChanges on the polling thread puts messages here, and IOStateListenerRunner takes
   * them off on its own thread.
   */
  private MessagePump _msgPump = new MessagePump();

  private static IOStateMonitor _instance;

  private IOStateMonitor() {

    base = EmbeddedBase.BASE;
    runner = new IOStateListenerRunner(_msgPump);
    // A base name of "Pump Station" gives the key "AppData/Pump_Station/IOMonitorScanRate".
    String regScanRate = "AppData/" + base.name.replace(' ', '_') + "/IOMonitorScanRate";

    _scanRate = base.m_jnioros.getRegistryInt(regScanRate, _scanRate);
    base.printInfo("IO Monitor Scan Rate Set to " + _scanRate + " milliseconds");

    try {
      // Snapshots the startup states and counters so the first scan compares against them rather
      // than zero. If a read throws, the remaining values stay 0, and the first scan reports every
      // high channel and nonzero counter as a change.
      savedInputStateMask = inputStateMask = base.m_jnioros.getInputStates();
      savedOutputStateMask = outputStateMask = base.m_jnioros.getOutputStates();

      for (int i = 0; i < 12; i++) {
        savedCounts[i] = base.m_jnioros.getInputCounter(i);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      EmbeddedBase.BASE.log(ex.toString());
    }
  }

  /**
   * Gets the only instance of the class. This class implements the
   * Singleton Pattern
   *
   * @return instance of the IO watcher class
   */
  public static synchronized IOStateMonitor getInstance() {

    // Synchronized, so concurrent first calls build one instance and start its threads once.
    if (_instance == null) {

      _instance = new IOStateMonitor();
      // Replaces the registry value read in the constructor with 100 ms before polling starts.
      _instance.setScanRate(100);
      _instance.start();
    }

    return _instance;
  }

  /**
   * Removes a state listener for the specified IO point.
   *
   * @param l the state listener to be removed
   * @param io The 'type' of IO (INPUT or OUTPUT)
   * @param channel the channel whose state changes are to be monitord (starting at 1)
   */
  public void removeStateListener(IOStateListener l, int io, int channel) {

    // Converts to a zero-based index. Channels past the end of the array, kinds never registered,
    // and io values other than 0 or 1 fall through with nothing done.
    channel--; // so that all IO starts at channel 1

    if (io == 0 && inputListeners != null && channel < inputListeners.length
        && inputListeners[channel] != null) {
      if (inputListeners[channel].contains(l)) {
        System.out.println("Removing state listener " + l + " for Input " + (channel + 1));
        inputListeners[channel].removeElement(l);
      }
    }
    if (io == 1 && outputListeners != null && channel < outputListeners.length
        && outputListeners[channel] != null) {
      if (outputListeners[channel].contains(l)) {
        System.out.println("Removing state listener " + l + " for Output " + (channel + 1));
        outputListeners[channel].removeElement(l);
      }

    }
  }

  /**
   * Adds the specified listener to the Vector of state changes for the given IO point
   *
   * @param l the IOStateListener to add
   * @param io Which type of IO is to be watched
   * @param channel the channel to watch
   */
  public void addStateListener(IOStateListener l, int io, int channel) {

    // Channel is 1-based, so input 12 lands in slot 11; io values other than 0 and 1 register
    // nothing.
    if (io == 0) { // channel will start at 1

      System.out.println("Adding IO State Listener " + l + " for Input " + channel);

      if (channel > 12) {
        throw new IllegalArgumentException("Channel Out of Range");
      }

      if (inputListeners == null) {

        inputListeners = new Vector[12];
      }

      if (inputListeners[channel - 1] == null) {

        inputListeners[channel - 1] = new Vector();
      }

      // A duplicate registration is ignored, so each listener gets one message per change.
      if (!inputListeners[channel - 1].contains(l)) {
        inputListeners[channel - 1].addElement(l);

      }
    } else if (io == 1) {

      System.out.println("Adding IO State Listener for " + l + " Output " + channel);

      if (channel > 16) {
        throw new IllegalArgumentException("Channel Out of Range");
      }

      if (outputListeners == null) {

        outputListeners = new Vector[16];
      }

      if (outputListeners[channel - 1] == null) {

        outputListeners[channel - 1] = new Vector();
      }

      if (!outputListeners[channel - 1].contains(l)) {
        outputListeners[channel - 1].addElement(l);
      }
    }
  }

  /**
   * Sets the scan period of the IOWatcher thread.
   *
   * @param scanrate the rate in milliseconds.
   */
  public void setScanRate(int scanrate) {
    
    // Takes effect at the next sleep of the polling loop, including the retry wait after a failed
    // read.
    _scanRate = scanrate;
  }

  public void start() {
    // The consumer thread is running before the poller can begin queuing messages.
    runner.start();

    // Set before the thread starts, so a stop() right after start() is not undone by run().
    running = true;
    thd = new Thread(this, "IO State Watcher");
    // Daemon threads do not keep the JVM alive on their own.
    thd.setDaemon(true);
    thd.start();
  }

  public void stop() {

    try {
      // The poll loop sees this after its current sleep, so the join below can wait up to one scan
      // period.
      running = false;

      System.out.println("Stopping IO Monitor");

      runner.stop();

      if (thd != null) {
        thd.join();
      }
    } catch (InterruptedException ex) {
      ex.printStackTrace();
      EmbeddedBase.BASE.log(ex.toString());
    }
  }

  public void run() {

    int[] vers = null;

    try {
      vers = base.m_jnioros.getVersion();
    } catch (IOException ex) {
      ex.printStackTrace();
      EmbeddedBase.BASE.log(ex.toString());
    }
    while (running) {
      try {

        // States and counters are read only when this differs from the previous scan's signature.
        long ioSignature = base.m_jnioros.getIoSignature();

        if (ioSignature != lastIoSignature) {
          // save it so we don't check multiple times
          lastIoSignature = ioSignature;

          inputChangeMask = getInputsChangeMask();
          outputChangeMask = getOutputsChangeMask();

          if (inputChangeMask != 0 || outputChangeMask != 0) {
            // Passing null selects the counter-based branch of fireStateChanges.
            fireStateChanges(null);
          }
        }

        // sleep for the interval
        try {

          // Sleeps every pass, whether or not a change was found.
          Thread.sleep(_scanRate);

        } catch (Exception e) {
          e.printStackTrace(System.out);
        }

      } catch (IOException ioe) {
        // Any failed read skips the rest of the scan. lastIoSignature was already updated, so a
        // failure after the signature read is not retried until the signature changes again.
        ioe.printStackTrace(System.out);
        // a failed read waits for the next scan too
        EmbeddedBase.sleep(_scanRate);
      }
    }

    System.out.println("   Stopping state monitor");

  }

  /**
   * Shifts the current states into the saved mask and reads new ones, so each call measures change
   * since the previous call.
   */
  public synchronized long getInputsChangeMask() throws IOException {

    savedInputStateMask = inputStateMask;
    inputStateMask = base.m_jnioros.getInputStates();

    // Saved 0b0101 and new 0b0011 give 0b0110, marking channels 2 and 3.
    inputChangeMask = savedInputStateMask ^ inputStateMask;

    // flag channels whose counter moved even though the state looks unchanged
    for (int i = 0; i < UnitConfig.InputCount; i++) {

      int currentCount = base.m_jnioros.getInputCounter(i);

      // A counter that moved while the state bit did not means the input pulsed between scans; a
      // counter reading of 0 never adds a flag.
      if ((inputChangeMask & (1 << i)) == 0 && currentCount != savedCounts[i] && currentCount != 0) {
        inputChangeMask |= (1 << i);
      }

      // Computed for every channel, flagged or not. A saved count of 7 and a current count of 9
      // give a delta of 2, and 9 becomes the new baseline.
      deltaCounts[i] = currentCount - savedCounts[i];
      savedCounts[i] = currentCount;
    }

    return inputChangeMask;

  }

  /**
   * Outputs have no counters, so the XOR of old and new states is the whole change mask.
   */
  public synchronized long getOutputsChangeMask() throws IOException {

    savedOutputStateMask = outputStateMask;
    outputStateMask = base.m_jnioros.getOutputStates();

    outputChangeMask = savedOutputStateMask ^ outputStateMask;
    return outputChangeMask;
  }

  /**
   * With vers null, the only case run produces, or a first version element below 4, the counter
   * branch rebuilds edges; otherwise one message per changed channel carries its current bit.
   */
  public synchronized void fireStateChanges(int[] vers) {

    // no version or firmware before version 4: use the counters to
    // reconstruct the edges that happened between scans
    if (vers == null || vers[0] < 4) {

      // A changed channel with no listener slot is skipped.
      if (inputListeners != null) {

        for (int i = 0; i < UnitConfig.InputCount; i++) {

          int channel = i + 1;

          if (inputListeners[i] != null) {

            final int channelMask = 1 << i;

            if ((inputChangeMask & channelMask) != 0) {

              if ((savedInputStateMask & channelMask) == 0) {

                if (deltaCounts[i] > 0) {

                  // Was low, edges were counted, and it is low again: the input went high and
                  // back, so 1 then 0 are queued.
                  if ((inputStateMask & channelMask) == 0) {

                    // Each message copies the masks as of this scan, so listeners see these values
                    // even if delivery happens after later scans.
                    IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                      inputListeners[i], 
                      INPUT,
                      (byte) channel, 
                      (byte) 0x01, 
                      inputStateMask, 
                      outputStateMask);                      
                    _msgPump.put(mpo);

                    mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x00, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);

                  } // 1 or more counts and it was originally low
                  else { // 1 or more counts and it is high

                    IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x01, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);
                    }
                } else { // low-to-high was requested
                  
                  // Flagged with no counted edges, so the state bit itself rose; one 1 is queued.
                  IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                      inputListeners[i], 
                      INPUT,
                      (byte) channel, 
                      (byte) 0x01, 
                      inputStateMask, 
                      outputStateMask);                      
                    _msgPump.put(mpo);
                }
              } else { // original state was a high  

                if (deltaCounts[i] > 0) {

                  // Low now: the input fell, rose and fell again, so 0, 1, 0 are queued; high now:
                  // it fell and rose, so 0 then 1.
                  if ((inputStateMask & channelMask) == 0) {
                    
                    IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel,   
                        (byte) 0x00, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);
                    
                    mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x01, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);
                    
                    mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x00, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);                                      
                  }
                  else {
                    
                    IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x00, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);

                    mpo = new IOStateMessagePumpObject(
                        inputListeners[i], 
                        INPUT,
                        (byte) channel, 
                        (byte) 0x01, 
                        inputStateMask, 
                        outputStateMask);                      
                      _msgPump.put(mpo);                                                          
                  }                                    
                } else {

                  // Was high with no counted edges, so the state bit fell; one 0 is queued.
                  IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                      inputListeners[i], 
                      INPUT,
                      (byte) channel, 
                      (byte) 0x00, 
                      inputStateMask, 
                      outputStateMask);                      
                    _msgPump.put(mpo);
                }
              }
            }
          }
        }
      }
      if (outputListeners != null) {

        for (int i = 0; i < 16; i++) {

          int channel = i + 1;

          if (outputListeners[i] != null) {

            final int channelMask = 1 << i;

            if ((outputChangeMask & channelMask) != 0) {

              // Sends the channel's current bit: with outputStateMask 0b100 and i 2, the state
              // byte is 1.
              IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                  outputListeners[i], 
                  OUTPUT,
                  (byte) channel, 
                  (byte) (outputStateMask >> i & 0x01),   
                  inputStateMask, 
                  outputStateMask);                      
                _msgPump.put(mpo);
            }
          }
        }
      }
    }

    // version 4 firmware and later: report the current state of each changed channel
    else {

      // Counters are not consulted here; only the XOR-based flags and current bits matter.
      if (inputListeners != null) {

        for (int i = 0; i < UnitConfig.InputCount; i++) {

          int channel = i + 1;

          if (inputListeners[i] != null) {

            final int channelMask = 1 << i;

            if ((inputChangeMask & channelMask) != 0) {

              IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                  inputListeners[i], 
                  INPUT,
                  (byte) channel, 
                  (byte) (inputStateMask >> i & 0x01),   
                  inputStateMask, 
                  outputStateMask);                      
                _msgPump.put(mpo);
            }
          }
        }
      }

      if (outputListeners != null) {

        for (int i = 0; i < 16; i++) {

          int channel = i + 1;

          if (outputListeners[i] != null) {

            final int channelMask = 1 << i;

            if ((outputChangeMask & channelMask) != 0) {

              IOStateMessagePumpObject mpo = new IOStateMessagePumpObject(
                  outputListeners[i], 
                  OUTPUT,
                  (byte) channel, 
                  (byte) (outputStateMask >> i & 0x01),   
                  inputStateMask, 
                  outputStateMask);                      
                _msgPump.put(mpo);
            }
          }
        }
      }
    }
  }

  /**
   * Notifies every listener in the given vector of a state change.
   * Called from the runner thread.
   */
  private void fireWatcherEvent(Vector v, int io, byte channel, byte state, 
      long inputMask, long outputMask) {

    // Decrementing and adding one back leaves the channel as queued, so listeners receive the
    // 1-based number.
    channel--;

    // Read once before the loop.
    int size = v.size();

    for (int i = 0; i < size; i++) {

      try {

        IOStateListener l = (IOStateListener) (IOStateListener) v.elementAt(i);

        if (l != null) {
          l.ioStateChange(io, (byte) (channel + 1), state, inputMask, outputMask);
        }
      } catch (Exception ex) {
        // A listener that throws is reported and skipped, so the remaining listeners are still
        // notified.
        ex.printStackTrace();
      }
    }
  }

  /**
   * Delivers the queued state changes to the listeners on its own thread.
   *
   */
  class IOStateListenerRunner implements Runnable {

    private MessagePump msgPump = null;
    private Thread thd = null;
    private volatile boolean quit = false;

    public IOStateListenerRunner(MessagePump msgPump) {

      this.msgPump = msgPump;
    }

    public void start() {

      // Reset so the runner can be started again after a stop.
      quit = false;
      thd = new Thread(this, "IO State Monitor Runner");
      thd.setDaemon(true);
      thd.start();
    }

    public void stop() {
    
      try {
        // Set before the pump is stopped, so the loop exits once get returns.
        quit = true;
        msgPump.stop();
        if (thd != null) {
          thd.join();
        }
      } catch (InterruptedException ex) {
        ex.printStackTrace();
        EmbeddedBase.BASE.log(ex.toString());
      }
    }

    public void run() {
      
      while (!quit) {
                
        Object o = msgPump.get();
        
        // A null result is skipped and the loop checks quit again.
        if (o != null) {
          
          IOStateMessagePumpObject mpo = (IOStateMessagePumpObject)o;
          // Callbacks run on this single runner thread, one message at a time.
          IOStateMonitor.this.fireWatcherEvent(mpo.listeners, mpo.io, mpo.channel, mpo.state, mpo.inputMask, mpo.outputMask);          
        }        
      }
    }
  }
}
