package dallelor.EmbeddedHelpers.Serial;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.NoSuchPortException;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class SerialParams {

  // Registry Entries for this Serial Port object
  public String REG_SERIAL_PORT = "/SerialPort";
  public String REG_BAUD        = "/Baud";
  public String REG_DATA_BITS   = "/DataBits";
  public String REG_PARITY      = "/Parity";
  public String REG_STOP_BITS   = "/StopBits";
  public String REG_FLOW_CONTROL= "/FlowControl";
  public String REG_PACKET_SIZE = "/PacketSize";

  // Default Values
  public String SERIAL_PORT = "AUX";
  public int    BAUD        = 9600;
  public int    DATABITS    = 8;
  public int    STOPBITS    = 1;
  public int    PARITY      = 0;
  public int    FLOWCONTROL = 0;
  private int   PACKET_SIZE = 1024;

  // Valid Baud Rates
  private static final int[] VALID_BAUD_RATES = new int[] { 300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600 };

  // Flow Control Modes
  public static final String FLOW_ARRAY[] = new String[] {"NO FLOW CONTROL", "HARDWARE", "SOFTWARE" };
  public static final int FLOW_NONE     = 0;
  public static final int FLOW_HARDWARE = 1;
  public static final int FLOW_SOFTWARE = 2;

  // Current Values
  public String serialPort = SERIAL_PORT;
  public int    baudRate = BAUD;
  public int    dataBits = DATABITS;
  public int    stopBits = STOPBITS;
  public int    parity   = PARITY;
  public int    flowControl = FLOWCONTROL;
  public int    packetSize  = PACKET_SIZE;

  private SerialPort serial;

  public SerialParams( String prefix )
  {
    // Each key becomes prefix plus its suffix, e.g. prefix "/Serial1" gives "/Serial1/Baud", so
    // several instances can keep separate registry settings.
    REG_SERIAL_PORT  = prefix + REG_SERIAL_PORT;
    REG_BAUD         = prefix + REG_BAUD;
    REG_DATA_BITS    = prefix + REG_DATA_BITS;
    REG_PARITY       = prefix + REG_PARITY;
    REG_STOP_BITS    = prefix + REG_STOP_BITS;
    REG_FLOW_CONTROL = prefix + REG_FLOW_CONTROL;
    REG_PACKET_SIZE  = prefix + REG_PACKET_SIZE;
  }

  public void setDefaults( int baud, int dataBits, int stopBits, int parity )
  {
    setDefaults( null, baud, dataBits, stopBits, parity );
  }

  public void setDefaults( String serialPort, int baud, int dataBits, int stopBits, int parity )
  {
    // A null port keeps the current default port name; the numeric defaults are always replaced.
    if( serialPort != null ) SERIAL_PORT = serialPort;
    BAUD        = baud;
    DATABITS    = dataBits;
    STOPBITS    = stopBits;
    PARITY      = parity;
  }

  public void configPort()
  {
    // Serial Port: aux or rs232
    serialPort = JANOS.getRegistryString( REG_SERIAL_PORT, SERIAL_PORT );
    // Seeds the registry only when the value read equals the default, so a missing key is written
    // back and a stored non-default value is left untouched. A stored value equal to the default
    // is simply rewritten.
    if( serialPort.equals( SERIAL_PORT ) )
    {
      // Make Serial Port a part of the Registry
      JANOS.setRegistryString( REG_SERIAL_PORT, SERIAL_PORT );
    }

    // Baud Rate
    baudRate = JANOS.getRegistryInt( REG_BAUD, BAUD );
    if( baudRate==BAUD )
    {
      // Make "Baud" a part of the Registry
      JANOS.setRegistryString( REG_BAUD, Integer.toString(BAUD) );
    }

    // Data bits
    dataBits = JANOS.getRegistryInt( REG_DATA_BITS, DATABITS );
    if( dataBits==DATABITS )
    {
      // Make "DataBits" a part of the Registry
      JANOS.setRegistryString( REG_DATA_BITS, Integer.toString(DATABITS) );
    }

    // Stop Bits
    stopBits = JANOS.getRegistryInt( REG_STOP_BITS, STOPBITS );
    if( stopBits==STOPBITS )
    {
      // Make "StopBits" a part of the Registry
      JANOS.setRegistryString( REG_STOP_BITS, Integer.toString(STOPBITS) );
    }

    // Parity
    parity = JANOS.getRegistryInt( REG_PARITY, PARITY );
    if( parity==PARITY )
    {
      // Make "Parity" a part of the Registry
      JANOS.setRegistryString( REG_PARITY, Integer.toString(PARITY) );
    }

    // Flow Control: 0 = None: 1 = Hardware, 2 = Software
    flowControl = JANOS.getRegistryInt( REG_FLOW_CONTROL, FLOWCONTROL );
    if( flowControl==FLOWCONTROL )
    {
      // Make "FlowControl" a part of the Registry
      JANOS.setRegistryString( REG_FLOW_CONTROL, Integer.toString(FLOWCONTROL) );
    }

    // Packet Size: receive threshold of the port. Default 1024.
    packetSize = JANOS.getRegistryInt( REG_PACKET_SIZE, PACKET_SIZE );
    if( packetSize==PACKET_SIZE )
    {
      // Make "PacketSize" a part of the Registry
      JANOS.setRegistryString( REG_PACKET_SIZE, Integer.toString(PACKET_SIZE) );
    }
	}

  /** Opens the JANOS serial port named by the configured serial port setting.
    * @param tag An id you can print to determine which module has opened the port.
    * @return A reference to the open serial port, or null if "disabled" or the
    *         port selection is unknown.
    */
   public SerialPort openPort( String tag )
      throws IOException, UnsupportedCommOperationException, NoSuchPortException, PortInUseException
   {
     // Disabled?
     if( serialPort.equalsIgnoreCase( "disabled" ) ) return null;

     // Dump current settings
     System.out.println( tag + " opening " + serialPort.toUpperCase() + " port" );

     // Open the Serial Port
     if( serialPort.toLowerCase().equals( "aux" ) )
     {
       // The opened port is kept in this object so configFlowControl, configurePacketSize and
       // onDeath act on it; those calls need openPort to have succeeded first.
       serial = new AUXSerialPort();
       serial.open();
     }
     else
     if( serialPort.toLowerCase().equals( "rs232" ) )
     {
       // Shortly after boot, wait before opening the console port
       if( JANOS.uptimeMillis() < 90000 )
       {
         // Within 90 seconds of uptime the thread blocks for 30 seconds before opening the console
         // port. An interrupt ends the wait early and the open goes ahead.
         System.out.println( "Waiting to Open CONSOLE Port " + JANOS.uptimeMillis() );
         try { Thread.sleep(30000); } catch (InterruptedException e) {}
       }

       // user-configurable Serial port
       serial = new COMSerialPort();
       serial.open();

       // Prevent any JANOS boot-uptime interaction on this port
       COMSerialPort.setBootDialog(false);
     }
     else
     {
       // An unknown selection returns null without opening anything, the same result as
       // "disabled", so callers must check for null.
       System.out.println( "Serial Control: Bad Serial Port Selection" );
       JANOS.syslog( "Serial Control: Bad Serial Port Selection" );
       return null;
     }

     // Valid Baud Rate?
     boolean valid = false;
     // The baud check runs after the port is already open, so an invalid rate closes it again
     // before throwing.
     for( int i=0; i < VALID_BAUD_RATES.length; i++ )
     {
       if( baudRate==VALID_BAUD_RATES[i] )
       {
         valid = true;
         break;
       }
     }
     if( !valid )
     {
       serial.close();
       throw new UnsupportedCommOperationException();
     }

     // Flow Control
     configFlowControl();

     // Packet Size
     configurePacketSize();

     // Set Baud Rate, Data Bits, Stop Bits, etc.
     serial.setSerialPortParams( baudRate, dataBits, stopBits, parity );

     // We must set the timeout. See: enableReceiveTimeout
     serial.enableReceiveTimeout( 100 );

     // Done
     return serial;
   }

  /** Configures the flow control settings for the open serial port.
    */
  public void configFlowControl() throws java.io.IOException
  {
    // Read FlowControl
    flowControl = JANOS.getRegistryInt( REG_FLOW_CONTROL, FLOWCONTROL );
    // Flow control is read from the registry again here, so a value changed since configPort takes
    // effect on each open.
    if( flowControl==FLOWCONTROL )
    {
      // Make "FlowControl" a part of the Registry
      JANOS.setRegistryString( REG_FLOW_CONTROL, Integer.toString(FLOWCONTROL) );
    }

    // Apply Flow Control
    try{
      // Any value other than 1 or 2, including FLOW_NONE, leaves the port's flow control mode
      // unchanged.
      if( flowControl == FLOW_HARDWARE )
      {
        // Mode 3 is passed for hardware flow control and mode 12 for software flow control.
        serial.setFlowControlMode( 3 );
        System.out.print( "Enabling Hardware Flow Control for Serial" );
      }
      else
      if( flowControl == FLOW_SOFTWARE )
      {
        serial.setFlowControlMode( 12 );
        System.out.print( "Enabling Software Flow Control for Serial" );
      }
    }catch( UnsupportedCommOperationException e ){ e.printStackTrace(); }
  }

  /** Configures the receive threshold for the open serial port.
    */
  public void configurePacketSize()
      throws java.io.IOException, UnsupportedCommOperationException
  {
    // Read PacketSize
    packetSize = JANOS.getRegistryInt( REG_PACKET_SIZE, PACKET_SIZE );
    // Packet size is also read again before use; the value goes straight to the receive threshold
    // with no range check.
    if( packetSize==PACKET_SIZE )
    {
      // Make "PacketSize" a part of the Registry
      JANOS.setRegistryString( REG_PACKET_SIZE, Integer.toString(PACKET_SIZE) );
    }

    // Set Packet Size
    serial.enableReceiveThreshold( packetSize );
  }

  /**
   * Calls {@link SerialPort#close}
   */
  public void onDeath()
  {
    // Try to Close the port
    System.out.println( "Attempt to give the Console port back to the OS" );
    // Safe to call when openPort was never called or returned before creating a port.
    if( serial != null ) serial.close();
  }
}
