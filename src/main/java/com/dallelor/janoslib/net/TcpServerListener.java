package com.dallelor.janoslib.net;

import java.util.EventListener;

/**
 * Told of each client that a TcpServer accepts.
 */
public interface TcpServerListener extends EventListener
{
	/**
	 * Called on the server's accept thread. No further client is accepted until it returns.
	 */
	public void clientConnected(TcpServerEvent evt);
}
