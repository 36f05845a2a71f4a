/*
 * Stand-in for the device OS's serial port API (com.dallelor.comm), so that the programs run on
 * this machine. A port's wire is a TCP port on 127.0.0.1 (named by a setting, see the subclasses):
 * whoever connects to it is the equipment at the other end of the cable; a newer connection
 * replaces the older one. The wire is held from the first open() on. After the receive timeout a
 * read returns 0 bytes (with no timeout it waits for data); bytes written while nothing is
 * connected are lost. A port already open, or whose wire port is taken, gives PortInUseException.
 */
package com.dallelor.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public abstract class SerialPort
{
	private static final Map<String, Wire> wires = new HashMap<>();

	private final String name;
	private final int wirePort;
	private volatile Wire wire;
	private int receiveTimeout = 0;

	protected SerialPort(String name, String setting, int defaultWirePort)
	{
		this.name = name;
		this.wirePort = Integer.parseInt(System.getenv().getOrDefault(setting, String.valueOf(defaultWirePort)));
	}

	/** the cable: a listening TCP port and the equipment connected to it */
	private static class Wire implements Runnable
	{
		final ServerSocket server;
		volatile Socket equipment;
		volatile boolean open;

		Wire(int port) throws IOException
		{
			server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			Thread thd = new Thread(this, "Serial wire " + port);
			thd.setDaemon(true);
			thd.start();
		}

		public void run()
		{
			while (true) {
				try {
					Socket s = server.accept();
					drop(equipment);
					equipment = s;
				} catch (IOException ex) {
					return;
				}
			}
		}

		synchronized void drop(Socket s)
		{
			if (s == null) return;
			try {
				s.close();
			} catch (IOException ex) {
			}
			if (equipment == s) equipment = null;
		}
	}

	public void open() throws PortInUseException
	{
		synchronized (wires) {
			Wire w = wires.get(name);
			if (w == null) {
				try {
					w = new Wire(wirePort);
				} catch (IOException ex) {
					throw new PortInUseException(name + " wire port " + wirePort + ": " + ex.getMessage());
				}
				wires.put(name, w);
			}
			if (w.open) throw new PortInUseException(name + " is already open");
			w.open = true;
			wire = w;
		}
	}

	public void close()
	{
		synchronized (wires) {
			if (wire != null) wire.open = false;
			wire = null;
		}
	}

	private Wire openWire() throws IOException
	{
		Wire w = wire;
		if (w == null) throw new IOException(name + " port is closed");
		return w;
	}

	public InputStream getInputStream() throws IOException
	{
		final Wire w = openWire();
		return new InputStream() {
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				while (read(one, 0, 1) == 0) ;
				return one[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				long deadline = receiveTimeout > 0 ? System.currentTimeMillis() + receiveTimeout : Long.MAX_VALUE;
				while (len > 0) {
					if (wire != w) throw new IOException(name + " port is closed");
					Socket s = w.equipment;
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) break;
					if (s == null) {
						try {
							Thread.sleep(Math.min(left, 20));
						} catch (InterruptedException ex) {
							throw new IOException(ex);
						}
						continue;
					}
					try {
						s.setSoTimeout((int) Math.min(left, 200));
						int n = s.getInputStream().read(b, off, len);
						if (n > 0) return n;
						w.drop(s);
					} catch (SocketTimeoutException ex) {
						// wait on
					} catch (IOException ex) {
						w.drop(s);
					}
				}
				return 0;
			}

			public int available()
			{
				Socket s = w.equipment;
				try {
					return s == null ? 0 : s.getInputStream().available();
				} catch (IOException ex) {
					return 0;
				}
			}
		};
	}

	public OutputStream getOutputStream() throws IOException
	{
		final Wire w = openWire();
		return new OutputStream() {
			public void write(int b) throws IOException
			{
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				if (wire != w) throw new IOException(name + " port is closed");
				Socket s = w.equipment;
				if (s == null) return;
				try {
					s.getOutputStream().write(b, off, len);
				} catch (IOException ex) {
					w.drop(s);
				}
			}
		};
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		// the TCP wire carries bytes at any speed and framing
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException
	{
		// the TCP wire has its own flow control
	}

	public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException
	{
		receiveTimeout = ms;
	}

	public void enableReceiveThreshold(int bytes) throws UnsupportedCommOperationException
	{
		// a read returns what has arrived, up to the buffer length
	}
}
