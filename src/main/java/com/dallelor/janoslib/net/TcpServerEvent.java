package com.dallelor.janoslib.net;

import java.net.Socket;
import java.util.EventObject;

/**
 * A client accepted by a TcpServer; the listener owns the socket from then on.
 */
public class TcpServerEvent extends EventObject
{
	/**
	 * Already connected. The server keeps no reference to it.
	 */
	private final Socket _socket;

	public TcpServerEvent(TcpServer source, Socket socket)
	{
		super(source);
		_socket = socket;
	}

	public Socket getSocket()
	{
		return _socket;
	}
}
