package com.dallelor.janoslib.net;

import com.dallelor.janoslib.io.AppLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a TCP port and hands each client that connects to its listener.
 */
public class TcpServer implements Runnable
{
	private final String _name;
	private final int _port;
	private ServerSocket _serverSocket;
	private TcpServerListener _listener;

	public TcpServer(String name, int port)
	{
		_name = name;
		_port = port;
	}

	public void setTcpServerListener(TcpServerListener listener)
	{
		_listener = listener;
	}

	/**
	 * Opens the port and starts accepting clients on a thread of its own.
	 */
	public void start() throws IOException
	{
		_serverSocket = new ServerSocket(_port);
		AppLog.info(_name + " listening on port " + _port);
		Thread thd = new Thread(this, _name);
		thd.start();
	}

	public void run()
	{
		while (true) {
			try {
				Socket socket = _serverSocket.accept();
				AppLog.info(_name + ": client connected from " + socket.getInetAddress().getHostAddress());
				if (null != _listener) {
					_listener.clientConnected(new TcpServerEvent(this, socket));
				}
			}
			catch (IOException ex) {
				AppLog.error(_name + " stopped", ex);
				return;
			}
		}
	}
}
