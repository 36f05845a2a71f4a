package com.lanlarex.daltaro;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.net.TcpServer;
import com.dallelor.janoslib.net.TcpServerEvent;
import com.dallelor.janoslib.net.TcpServerListener;
import com.dallelor.janoslib.system.Application;
import dallelor.EmbeddedHelpers.Base.ConfigBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Json;

/**
 * Bridges one serial port to one TCP connection. With no HostAddress it listens on PortNumber;
 * otherwise it dials out. One shared socket field serves both directions.
 */
public class SerialEthernetMain implements TcpServerListener
{
	private static SerialEthernetMain INSTANCE = null;
	private static Json Config = new Json();

	private Socket socket;
	private SerialPort serial;
	private InputStream spin;
	private OutputStream spout;



	public static void main(String[] args)
	{
		try
		{
			Application.init(new AssemblyInfo());

			INSTANCE = new SerialEthernetMain();
			INSTANCE.init();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			AppLog.error("Unable to init", ex);

			// Wait until AppLog stops reporting busy, so the init error is written before the
			// process exits.
			while (AppLog.isBusy()) {
				Thread.yield();
			}

			System.exit(-1);
		}
	}


	public void init() throws Exception
	{
		AppLog.info("Initializing...");

		// load configuration
		try {
			loadConfiguration();
		}
		catch (Exception ex) {
			throw new Exception("Error getting configuration");
		}

		// A missing HostAddress or "none" (any case) means passive mode: listen for clients. Any
		// other value means getSocket connects out when serial data first arrives.
		boolean useActiveConnection = (
			(Config.get("HostAddress") != null) &&
			(!((String)Config.get("HostAddress")).equalsIgnoreCase("none"))
		);

		if (!useActiveConnection)
		{
			// start TCP server
			int port = Integer.parseInt((String)Config.get("PortNumber"));

			TcpServer server = new TcpServer("SerialEthernetTcpServer", port);
			server.setTcpServerListener(this);
			server.start();
		}

		// start serial port thread
		Thread thd = new Thread(new Runnable() {
			public void run()
			{
				try {
					serialPortLoop();
				}
				catch (Exception ex) {
					AppLog.error("Error listening to serial port", ex);
				}
			}
		});
		// Daemon, so this thread alone does not keep the VM alive; the main thread's long sleep
		// does.
		thd.setDaemon(true);
		thd.start();

		// sleep forever
		Thread.sleep(Integer.MAX_VALUE);
	}


	private void loadConfiguration()
	{
		String key;

		AppLog.info("Load Configuration...");

		// get port number
		AppLog.info("Get Port Number...");
		// Keys sit under "AppData/TCP_to_Serial/", the same root Application.init builds from
		// AssemblyInfo.NAME. Renaming either one splits them.
		key = "AppData/TCP_to_Serial/Port";
		int portNumber = ConfigBase.getRegistryKey(key, 9201);
		Config.put("PortNumber", portNumber);

		// get active host ip address
		AppLog.info("Get Active Host Address...");
		key = "AppData/TCP_to_Serial/HostAddress";
		String hostAddress = ConfigBase.getRegistryKey(key, "none");
		Config.put("HostAddress", hostAddress);

		// get flag to maintain connection
		AppLog.info("Get Maintain Connection Flag...");
		key = "AppData/TCP_to_Serial/MaintainConnection";
		boolean maintainConnection = ConfigBase.getRegistryKey(key, true);
		// Stored as a string because serialPortLoop reads it back with Boolean.valueOf.
		Config.put("MaintainConnection", String.valueOf(maintainConnection));

		// serial port
		Json serialConfig = new Json();

		AppLog.info("Get Serial Port...");
		key = "AppData/TCP_to_Serial/SerialPort";
		// serialPortLoop accepts only "AUX" or "RS232" (any case). Any other value throws there,
		// which ends the serial thread while the TCP server keeps running.
		String serialPortName = ConfigBase.getRegistryKey(key, "AUX");
		serialConfig.put("PortName", serialPortName);

		// baud rate
		AppLog.info("Get Baud Rate...");
		key = "AppData/TCP_to_Serial/BaudRate";
		int baudRate = ConfigBase.getRegistryKey(key, 9600);
		serialConfig.put("BaudRate", baudRate);

		// data bits
		AppLog.info("Get Data Bits...");
		key = "AppData/TCP_to_Serial/DataBits";
		int dataBits = ConfigBase.getRegistryKey(key, 8);
		serialConfig.put("DataBits", dataBits);

		// stop bits
		AppLog.info("Get Stop Bits...");
		key = "AppData/TCP_to_Serial/StopBits";
		int stopBits = ConfigBase.getRegistryKey(key, 1);
		serialConfig.put("StopBits", stopBits);

		// parity
		AppLog.info("Get Parity...");
		key = "AppData/TCP_to_Serial/Parity";
		int parity = ConfigBase.getRegistryKey(key, 0);
		serialConfig.put("Parity", parity);

		Config.put("Serial", serialConfig);

		AppLog.info("Configuration: " + Config.toString());
	}


	private void serialPortLoop() throws Exception
	{
		AppLog.info("Open serial port...");

		// get configuration params
		Json serialConfig = (Json)Config.get("Serial");

		// determine port implementation
		if (serialConfig.getString("PortName").equalsIgnoreCase("AUX")) {
			serial = new AUXSerialPort();
		}
		else if (serialConfig.getString("PortName").equalsIgnoreCase("RS232")) {
			serial = new COMSerialPort();
		}
		else {
			throw new Exception("Invalid Serial Port Name");
		}

		// open port
		serial.open();

		// get serial port parameters
		int baudRate = Integer.parseInt((String)serialConfig.get("BaudRate"));
		int dataBits = Integer.parseInt((String)serialConfig.get("DataBits"));
		int stopBits = Integer.parseInt((String)serialConfig.get("StopBits"));
		int parity = Integer.parseInt((String)serialConfig.get("Parity"));

		// set serial port parameters
		serial.setSerialPortParams(baudRate, dataBits, stopBits, parity);

		// get port input and output streams
		spin = serial.getInputStream();
		spout = serial.getOutputStream();

		// get flag for maintaining connection
		boolean maintainConnection = Boolean.valueOf((String)Config.get("MaintainConnection"));

		// listen for data on the serial port
		AppLog.info("Listen for serial data...");
		// Each read is forwarded as one chunk of up to 1024 bytes, with no framing added.
		byte[] inbuf = new byte[1024];
		while (true)
		{
			int bytesRead;

			// Blocking read. Results of 0 or less are ignored and the loop reads again.
			bytesRead = spin.read(inbuf, 0, inbuf.length);

			if (bytesRead > 0)
			{
				// In active mode this call may open the outbound connection. If there is still no
				// socket, this chunk of serial data is discarded.
				Socket s = this.getSocket();

				if (s != null)
				{
					System.out.println("S > E: " + bytesRead);
					s.getOutputStream().write(inbuf, 0, bytesRead);
					// Without MaintainConnection the socket is closed after every chunk. In active
					// mode the next chunk reconnects.
					if (!maintainConnection)
					{
						System.out.println("Disconnect from " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
						closeSocket();
					}
				}
			}
		}
	}


	private void ethernetLoop() throws Exception
	{
		AppLog.info("Listen for ethernet data...");

		// The socket of this loop; a newer client gets a loop of its own.
		Socket s = socket;
		byte[] inbuf = new byte[1024];
		// Runs until closeSocket clears the field or a newer client replaces it. A read of 0 just
		// loops again.
		while (s != null && s == socket)
		{
			int bytesRead;

			bytesRead = s.getInputStream().read(inbuf, 0, inbuf.length);

			if (bytesRead > 0)
			{
				// Ethernet data that arrives before the serial streams are assigned is discarded.
				if (spin != null)
				{
					System.out.println("E > S: " + bytesRead);
					spout.write(inbuf, 0, bytesRead);
				}
			}
			else if (bytesRead == -1) {
				// End of stream: clearing the field ends this loop.
				closeSocket();
			}
		}
	}


	private Socket getSocket()
	{
		// Returns the current socket. Only when it is null in active mode does this try to
		// connect. A failed connect is logged and null is returned.
		Socket s = socket;

		if (socket == null)
		{
			boolean useActiveConnection = (
				(Config.get("HostAddress") != null) &&
				(!((String)Config.get("HostAddress")).equalsIgnoreCase("none"))
			);

			if (useActiveConnection)
			{
				if (s == null)
				{
					String hostAddress = (String)Config.get("HostAddress");
					// PortNumber is both the listen port in passive mode and the remote port in
					// active mode.
					int port = Integer.parseInt((String)Config.get("PortNumber"));

					try {
						System.out.println("Connect to " + hostAddress + ":" + port);
						s = new Socket(hostAddress, port);
						// The host's data is read as an accepted client's is; the field is set
						// first, as ethernetLoop runs while it holds a socket. Without
						// MaintainConnection the socket is closed after each chunk instead.
						if (Boolean.valueOf((String)Config.get("MaintainConnection"))) {
							socket = s;
							startEthernetLoop();
						}
					}
					catch (IOException ex) {
						AppLog.error("Error connecting to active host", ex);
					}
				}
			}
		}

		this.socket = s;

		return this.socket;
	}


	/**
	 * Calling this twice is harmless. A close error is logged and the field is cleared anyway.
	 */
	private void closeSocket()
	{
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException ex) {
				AppLog.error("Error closing connection to active host", ex);
			}
			socket = null;
		}
	}


	public void clientConnected(TcpServerEvent evt)
	{
		// A new client replaces the shared socket, so serial output always goes to the latest
		// connection; the previous client is let go.
		closeSocket();
		socket = evt.getSocket();

		startEthernetLoop();
	}


	private void startEthernetLoop()
	{
		Thread thd = new Thread(new Runnable() {
			public void run()
			{
				try {
					ethernetLoop();
				}
				catch (Exception ex) {
					AppLog.error("Error listening to ethernet port", ex);
				}
			}
		});
		thd.setDaemon(true);
		thd.start();
	}
}
