/*
 * Accepts TCP clients on a port read from the registry and hands them to TcpSerialComm, refusing a
 * new client while the current bridge still runs. The constructor reads the port, opens the
 * ServerSocket and starts the accept loop on its own thread. stop() ends the bridge, clears
 * bServerRun and closes the socket, which makes the pending accept throw so the loop can exit
 * without logging an error.
 */
package DaltaRo;

import com.dallelor.comm.NoSuchPortException;
import com.dallelor.comm.PortInUseException;
import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer implements Runnable {
   //<editor-fold defaultstate="collapsed" desc="Variables">

   private static final boolean DEBUG = false;
   public static String REG_SERVER_PORT = "/Port";
   private static final int SERVER_PORT_DEFAULT = 9201;
   public static int SERVER_PORT = SERVER_PORT_DEFAULT;
   private ServerSocket svrSocket;
   private Socket sock;
   private Thread theServer;
   private boolean bServerRun = true;
   private TcpSerialComm comm;
   private EmbeddedBase base;
   //</editor-fold>


   public TcpServer(EmbeddedBase base) {
      this.base = base;
      try {
         // The key becomes AppData/<base name with spaces as underscores>/Port; e.g. a name "My
         // App" gives AppData/My_App/Port.
         REG_SERVER_PORT = "AppData/" + base.name.replace(' ', '_') + REG_SERVER_PORT;
         System.out.println(REG_SERVER_PORT);
         SERVER_PORT = JANOS.getRegistryInt(REG_SERVER_PORT, SERVER_PORT);
         // When the key is missing, the default 9201 comes back and is written, so the setting
         // shows in the registry. A stored 9300 is used as is and not rewritten.
         if (SERVER_PORT == SERVER_PORT_DEFAULT) {
            JANOS.setRegistryString(REG_SERVER_PORT, String.valueOf(SERVER_PORT));
         }

         base.printInfo("Listen on port: " + SERVER_PORT);
         svrSocket = new ServerSocket(SERVER_PORT);
         this.theServer = new Thread(this);
         this.theServer.start();
      } catch (IOException ex) {
         ex.printStackTrace(System.out);
      }
   }

   public void stop() throws IOException {
      if (comm != null) {
         comm.stopThread();
      }
      // The flag is cleared before the socket is closed, so the loop's catch sees bServerRun false
      // and breaks instead of reporting a configuration error.
      bServerRun = false;
      // nothing to stop when the port could not be opened
      if (svrSocket == null) {
         return;
      }
      svrSocket.close();
      try {
         theServer.interrupt();
         // The join returns once run has closed the socket and set svrSocket to null.
         theServer.join();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void run() {
      try {
         while (bServerRun) {
            try {
               System.out.println("Listening for clients on port " + SERVER_PORT + ".");
               sock = svrSocket.accept();
               System.out.println("Client connected");

               try {
                  // m_running is the bridge's shared flag, so a finished or failed bridge frees
                  // the slot for the next client.
                  if (comm != null && comm.m_running) {
                     sock.getOutputStream().write((comm.m_remoteAddr + " - Client already connected.\r\n").getBytes());
                     sock.close();
                  } else {
                     sock.getOutputStream().write("Connected.\r\n".getBytes());
                     comm = new TcpSerialComm(base, sock);
                  }
               } catch (IOException ex) {
                  // the client left before it was answered: only its socket is closed
                  ex.printStackTrace();
                  sock.close();
               }
            } catch (IOException ex) {
               // stop() closed the socket: not a configuration problem
               if (!bServerRun) {
                  break;
               }
               // Any other accept error while running is logged and stops the whole application
               // through base.stopApp.
               ex.printStackTrace();
               JANOS.syslog("Serial Ethernet:\r\n"
                       + "                         There was a problem with the configuration of the tcp server.\r\n"
                       + "                         Please disconnect, fix the configuration, and try to connect again.");
               base.stopApp();
            } catch (PortInUseException ex) {
               ex.printStackTrace();
               JANOS.syslog("Serial Ethernet: " + ex.getMessage());
               base.stopApp();
            } catch (NoSuchPortException ex) {
               ex.printStackTrace();
               JANOS.syslog("Serial Ethernet: " + ex.getMessage());
               base.stopApp();
            }
            System.gc();
         }
      } catch (Exception ex) {
         // Any other exception ends the loop; it is printed only when no stop was asked for.
         if (bServerRun) {
            ex.printStackTrace(System.out);
         }
         bServerRun = false;
      }

      try {
         svrSocket.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
      svrSocket = null;
   } // end of run()
}
