package SerialControl;

import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer implements Runnable
{
   private static final boolean DEBUG = false;
   public static String REG_SERVER_PORT = "/TcpPort";
   private static final int SERVER_PORT_DEFAULT = 9202;
   public static int SERVER_PORT = SERVER_PORT_DEFAULT;

   private ServerSocket svrSocket;
   private Socket socket;
   private boolean bServerRun = true;
   private Thread theServer;
   private EmbeddedBase base;


   public TcpServer( EmbeddedBase eb )
   {
      base = eb;
      REG_SERVER_PORT = "AppData" + "/" + base.name.replace(' ', '_') + REG_SERVER_PORT;
      System.out.println( REG_SERVER_PORT );
      SERVER_PORT = JANOS.getRegistryInt( REG_SERVER_PORT, SERVER_PORT );
      if( SERVER_PORT == SERVER_PORT_DEFAULT ) JANOS.setRegistryString( REG_SERVER_PORT, "" + SERVER_PORT );
      base.printInfo( "Listen on port: " + SERVER_PORT );

      try
      {
         svrSocket = new ServerSocket( SERVER_PORT );

         theServer = new Thread( this );
         theServer.start();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         JANOS.syslog("Serial Control: " + e.getMessage() + "\r\n                         There was a problem with the configuration of the tcp server.");
      }
   } // TcpServer()
   
   
   public void stop() throws IOException
   {
      bServerRun = false;
      // nothing to stop when the port could not be opened
      if( svrSocket == null ) return;
      svrSocket.close();

      //If its waiting for a response then we need to interrupt it
      try
      {
         theServer.interrupt();
         theServer.join();
      }
      catch( InterruptedException e )
      {
         e.printStackTrace();
      }
   } // stop()


   public void run()
   {
      try
      {
         // we can continue to accept new connections, while previous clients are still connected
         while( bServerRun )
         {
            // wait (block) for an incoming connection
            try
            {
               System.out.println( "Listening for clients on port " + SERVER_PORT + "." );

               // listen for a client to connect. Block until a client connect
               socket = svrSocket.accept();

               System.out.println( "Client connected" );

               // spawn another thread to handle responding to this client
               // to allow another connection to be accepted
               Thread thd = new Thread( new CommandHandler( socket.getInputStream()
                                                          , socket.getOutputStream()
                                                          , socket ) );
               // a client still connected at quit does not keep the application alive
               thd.setDaemon( true );
               thd.start();
            }
            catch( IOException e )
            {
               // stop() closed the socket: not a configuration problem
               if( !bServerRun ) break;
               e.printStackTrace();
               JANOS.syslog(e.getMessage());
               JANOS.syslog("Serial Control:\r\n                         There was a problem with the configuration of the tcp server.\r\n                         Please disconnect, fix the configuration, and try to connect again.");
               bServerRun = false;
               base.stopApp();
            }
            catch( Exception e )
            {
               e.printStackTrace();
               JANOS.syslog("Serial Control: " + e.getMessage());
               base.stopApp();
            }
            // let the GC reclaim anything left over
            System.gc();
         } // while( bServerRun )
      }
      catch( Exception e1 )
      {
         if( bServerRun )
         {
            e1.printStackTrace( System.out );
         }
         bServerRun = false;
      }

      try
      {
         // make sure it is closed
         svrSocket.close();
      }
      catch( IOException e2 )
      {
          e2.printStackTrace();
      }

      svrSocket = null; // kill it
   }
}
