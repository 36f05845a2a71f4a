package com.dallelor.EmbeddedHelpers.InterProcess;

import com.fenlavan.system.TINIOS;
import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * All communications will be of the form
 * <command name><number of parameters><params>
 */
public class InterProcessConnection
implements Runnable
{
	private Socket clientSocket       = null;

	private DataInputStream  in       = null;
	private DataOutputStream out      = null;

	private Thread thread             = null;

	private boolean quit              = false;

	/**
	 * The hook table is static, so every connection and every reader thread dispatches from the
	 * same table.
	 */
	private static Hashtable eventHooks  = new Hashtable();

	private boolean isServer = false;


	/**
	 * Constructor, start a client on a socket
	 *
	 * @param serverName  The server to connect to
	 * @param serverPort  The port to connect to
	 */
	public InterProcessConnection( String serverName, int serverPort )
		throws UnknownHostException, IOException
	{
		this( new Socket( serverName, serverPort ), false );
	}


	/**
	 * Constructor
	 *
	 * @param socket  Socket to use
	 * @param server  Run in server mode
	 */
	public InterProcessConnection( Socket socket, boolean server )
		throws UnknownHostException, IOException
	{
		clientSocket = socket;

		in = new DataInputStream(clientSocket.getInputStream());
		out = new DataOutputStream(clientSocket.getOutputStream());

		isServer = server;
	}


	/**
	 * Register a command with a callback
	 *
	 * @param command  The name of the command to register
	 * @param iPEvent  The call back function
	 */
	public void register( String command, InterProcessEvent iPEvent )
		throws Exception
	{
		// The reader thread starts on the first register or setLocalHook call and is not started
		// again.
		if ( thread == null )
		{
			thread = new Thread( this, "Inter-Process Connection" );

			thread.start();
		}

		// Only a client announces the command to the other side with a register_app entry; a
		// server just records the hook.
		if ( !isServer )
		{
			InterProcessArgument[] args = new InterProcessArgument[] { new InterProcessArgument( command ) };

			writeEntry( "register_app", args );
		}

		// The first hook for a command wins. A later hook with the same name is ignored, whether
		// it comes from this connection or any other.
		if ( !(eventHooks.containsKey( command )) ) eventHooks.put( command, iPEvent );
	}


	/**
	 * Register a local command with a callback.  There is no matching entry
	 * in the App layer, and would therefor have no associated code.
	 * @param command The name of the command to register
	 * @param iPEvent The call back function
	 */
	public void setLocalHook( String command, InterProcessEvent iPEvent )
		throws Exception
	{
		if ( thread == null )
		{
			thread = new Thread( this, "Inter-Process Connection" );

			thread.start();
		}

		if ( !(eventHooks.containsKey( command )) ) eventHooks.put( command, iPEvent );
	}


	/**
	 * Read an entry from the input stream
	 *
	 * @return The read data as an InterProcessEntry
	 */
	private InterProcessEntry readEntry()
		throws EOFException, IOException
	{
		InterProcessEntry ipce = new InterProcessEntry();

		ipce.parse( in );

		return( ipce );
	}


	/**
	 * Write an inter process command entry
	 *
	 * @param command  The name of the command
	 * @param args     The arguments for the command
	 * @return The entry that got sent
	 */
	public InterProcessEntry writeEntry( String command, InterProcessArgument[] args )
	{
		// Each entry is stamped with this task's ID, with -1 as the second value.
		InterProcessEntry ipce = new InterProcessEntry( TINIOS.getTaskID(), -1 );

		try
		{
			ipce.setData( command, args );
			out.write( ipce.getBytes() );
			out.flush();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		// The entry is returned even when the write failed, since errors are only printed.
		return( ipce );
	}


	/**
	 * Read entries and dispatch them to the registered hooks; commands without
	 * their own hook go to the "register_app" hook.
	 */
	public void run()
	{
		while ( !quit )
		{
			try
			{
				// readEntry blocks until a whole entry arrives or the stream fails.
				InterProcessEntry ipce = readEntry();

				if ( ipce != null )
				{
					if ( eventHooks.containsKey( ipce.m_commandName ) )
					{
						InterProcessEvent ipEvent = (InterProcessEvent) eventHooks.get( ipce.m_commandName );

						ipEvent.onInterProcessEvent(
							new EventObject( this ),
							ipce.m_commandName,
							ipce.m_arguments
						);
					}
					else if ( eventHooks.containsKey( "register_app" ) )
					{
						InterProcessEvent ipEvent = (InterProcessEvent) eventHooks.get( "register_app" );

						ipEvent.onInterProcessEvent(
							new EventObject( this ),
							ipce.m_commandName,
							ipce.m_arguments
						);
					}
				}

				// A 500 ms pause follows each entry, so at most two entries per second are
				// dispatched.
				Thread.sleep( 500 );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();

				try
				{
					// Any exception, including end of stream or one thrown by a hook, releases the
					// connection and ends this thread.
					release();
				}
				catch( Exception release_ex )
				{
					ex.printStackTrace();
				}

				break;
			}
		}
	}


	/**
	 * Release the connection
	 *
	 * @throws Exception if an error occurs.
	 */
	public void release()
		throws Exception
	{
		try
		{
			// quit is set first so the reader loop stops after its current pass.
			quit = true;

			in.close();
			out.close();
			clientSocket.close();

			in = null;
			out = null;
			clientSocket = null;

			// no reader thread to wait for when nothing was registered, or when it releases itself
			if ( thread != null && thread != Thread.currentThread() ) thread.join(10000);

			EmbeddedBase.gc();

			if ( eventHooks.containsKey( "unregister_app" ) )
			{
				InterProcessEvent event = (InterProcessEvent) eventHooks.get( "unregister_app" );

				System.out.println( "Alert Unregister Listener " + event.getClass().getName() );

				// The unregister_app hook is called with null arguments, after the socket has been
				// closed.
				event.onInterProcessEvent( new EventObject( this ), "unregister_app", null );
			}
		}
		catch ( InterruptedException ex )
		{
			ex.printStackTrace();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
	}
}
