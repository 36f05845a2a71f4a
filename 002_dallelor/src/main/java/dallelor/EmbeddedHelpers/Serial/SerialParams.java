package dallelor.EmbeddedHelpers.Serial;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.NoSuchPortException;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * Serial settings kept in the JANOS registry under a caller-chosen prefix, with defaults written
 * back so they appear in the registry.
 */
public class SerialParams {
    public String REG_SERIAL_PORT	= "/SerialPort";			//aux
    public String REG_BAUD			= "/Baud";					//9600
    public String REG_DATA_BITS		= "/DataBits";				//8
    public String REG_PARITY		= "/Parity";				//none
    public String REG_STOP_BITS		= "/StopBits";				//1
    public String REG_FLOW_CONTROL	= "/FlowControl";			//none
    public String REG_PACKET_SIZE    = "/PacketSize";			//1024

    /**
     * Per-instance defaults used when a registry key is absent; setDefaults changes them before
     * configPort reads the registry.
     */
    public String SERIAL_PORT		= "AUX";
    public int BAUD 				= 9600;
    public int DATABITS 			= 8;
    public int STOPBITS 			= 1;
    public int PARITY 				= 0;
    public int FLOWCONTROL			= 0;
    private int PACKET_SIZE          = (1024);

    private static final int[] VALID_BAUD_RATES = 	{300, 1200, 2400, 4800, 9600, 19200,
            38400, 57600, 115200, 230400, 460800, 921600};

    public static final String[] FLOW_ARRAY = {"NO FLOW CONTROL", "HARDWARE", "SOFTWARE"};
    public static final int FLOW_NONE = 0;
    public static final int FLOW_HARDWARE = 1;
    public static final int FLOW_SOFTWARE = 2;

    public String serialPort;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public int parity;
    public int flowControl;
    public int packetSize;    

    private SerialPort serial = null;

    /**
     * The prefix is prepended once here, so the REG_ names are full registry keys afterwards; e.g.
     * prefix "/App" gives "/App/Baud".
     */
    public SerialParams(String prefix) {
        REG_SERIAL_PORT = prefix + REG_SERIAL_PORT;
        REG_BAUD = prefix + REG_BAUD;
        REG_DATA_BITS = prefix + REG_DATA_BITS;
        REG_PARITY = prefix + REG_PARITY;
        REG_STOP_BITS = prefix + REG_STOP_BITS;
        REG_FLOW_CONTROL = prefix + REG_FLOW_CONTROL;
        REG_PACKET_SIZE = prefix + REG_PACKET_SIZE;
        
        serialPort = SERIAL_PORT;
        baudRate = BAUD;
        dataBits = DATABITS;
        stopBits = STOPBITS;
        parity = PARITY;
        flowControl = FLOWCONTROL;
        packetSize = PACKET_SIZE;
    }

    public void setDefaults(int baud, int dataBits, int stopBits, int parity) {
    	setDefaults(null, baud, dataBits, stopBits, parity);
    }

    
    /**
     * Changes only the defaults; the active values change when configPort runs.
     */
    public void setDefaults(String port, int baud, int dataBits, int stopBits, int parity) {
    	if (port != null) {
    		SERIAL_PORT = port;
    	}
        this.BAUD = baud;
        this.DATABITS = dataBits;
        this.STOPBITS = stopBits;
        this.PARITY = parity;
    }
    
    public void configPort()
    {
        // Get persistent serial port parameters
        serialPort = JANOS.getRegistryString(REG_SERIAL_PORT, SERIAL_PORT);
        // A value equal to the default is written back, whether it came from the registry or from
        // the default.
        if (serialPort.equals(SERIAL_PORT)) {
            JANOS.setRegistryString(REG_SERIAL_PORT, SERIAL_PORT);
        }

        baudRate = JANOS.getRegistryInt(REG_BAUD, BAUD);
        if (baudRate == BAUD) {
            JANOS.setRegistryString(REG_BAUD, Integer.toString(BAUD));
        }

        dataBits = JANOS.getRegistryInt(REG_DATA_BITS, DATABITS);
        if (dataBits == DATABITS) {
            JANOS.setRegistryString(REG_DATA_BITS, Integer.toString(DATABITS));
        }

        stopBits = JANOS.getRegistryInt(REG_STOP_BITS, STOPBITS);
        if (stopBits == STOPBITS) {
            JANOS.setRegistryString(REG_STOP_BITS, Integer.toString(STOPBITS));
        }

        parity = JANOS.getRegistryInt(REG_PARITY, PARITY);
        if (parity == PARITY) {
            JANOS.setRegistryString(REG_PARITY, Integer.toString(PARITY));
        }

        flowControl = JANOS.getRegistryInt(REG_FLOW_CONTROL, FLOWCONTROL);
        if (flowControl == FLOWCONTROL) {
            JANOS.setRegistryString(REG_FLOW_CONTROL, Integer.toString(FLOWCONTROL));
        }
        
        packetSize = JANOS.getRegistryInt(REG_PACKET_SIZE, PACKET_SIZE);
        if (packetSize == PACKET_SIZE) {
            JANOS.setRegistryString(REG_PACKET_SIZE, Integer.toString(PACKET_SIZE));
        }
    }

    /**
     * Returns null when the port is "disabled" or unknown; otherwise the port comes back opened
     * and configured.
     */
    public SerialPort openPort(String name) throws IOException, UnsupportedCommOperationException, NoSuchPortException, PortInUseException {
        if (serialPort.equalsIgnoreCase("disabled")) {
            return null;
        }
        
        System.out.println(name + " opening " + serialPort.toUpperCase() +" port");
        if (serialPort.toLowerCase().equals("aux")) {
            serial = new AUXSerialPort();
            serial.open();
        }
        else if (serialPort.toLowerCase().equals("rs232")) {
        	// Wait before taking the console port shortly after boot
        	if (JANOS.uptimeMillis() < 90000) {
            	System.out.println("Waiting to Open CONSOLE Port " + JANOS.uptimeMillis());
                try {
                    Thread.sleep(30000);
                }
                catch (InterruptedException e) {
                }
        	}
        	serial = new COMSerialPort();
            serial.open();
        }
        else {
            System.out.println("Serial Control: Bad Serial Port Selection");
            JANOS.syslog("Serial Control: Bad Serial Port Selection");
            return null;
        }

        // Are we a valid baud rate?
        boolean valid = false;
        // The baud rate is checked after the port is opened, so an invalid rate throws with the
        // port still open in the serial field.
        for(int i=0; i<VALID_BAUD_RATES.length; i++) {
            if (baudRate == VALID_BAUD_RATES[i]) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            throw new UnsupportedCommOperationException();
        }
        configFlowControl( );
        configurePacketSize( );
        serial.setSerialPortParams(baudRate, dataBits, stopBits, parity);
        serial.enableReceiveTimeout(100);

        return serial;
    }

    /**
     * Rereads flow control from the registry; 0 and other values change no mode.
     */
    public void configFlowControl() throws IOException
    {
        // Get persistent serial port parameters
        flowControl = JANOS.getRegistryInt(REG_FLOW_CONTROL, FLOWCONTROL);
        if (flowControl == FLOWCONTROL) {
            JANOS.setRegistryString(REG_FLOW_CONTROL, Integer.toString(FLOWCONTROL));
        }

        // Set Serial port flow control
        try {
            if (flowControl == 1) {
                // RTS/CTS in and out
                serial.setFlowControlMode(3);
                System.out.print("Enabling Hardware Flow Control for Serial");
            }
            else if (flowControl == 2) {
                // XON/XOFF in and out
                serial.setFlowControlMode(12);
                System.out.print("Enabling Software Flow Control for Serial");
            }
        }
        catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rereads the packet size from the registry and uses it as the receive threshold.
     */
    public void configurePacketSize() throws IOException, UnsupportedCommOperationException {
        // Get persistent serial port parameters
        packetSize = JANOS.getRegistryInt(REG_PACKET_SIZE, PACKET_SIZE);
        if (packetSize == PACKET_SIZE) {
            JANOS.setRegistryString(REG_PACKET_SIZE, Integer.toString(PACKET_SIZE));
        }
        serial.enableReceiveThreshold(packetSize);
    }

    /**
     * Closes the port if one was opened, so the console port can go back to the OS.
     */
    public void onDeath() {
        System.out.println("Attempt to give the Console port back to the OS");
        if (serial != null) {
            serial.close();
        }
    }
}
