/*
 * Bridges one TCP client to the serial port. The constructor opens the port from the stored
 * settings. It then starts SerialReader (serial to socket), SerialWriter (socket to serial) and
 * this thread itself as a monitor that prints the byte totals. All three share m_running: the
 * writer clears it on end of stream or an I/O error, and the reader on an I/O error. Either one
 * then interrupts the monitor, which closes port and socket. Under software flow control, XOFF and
 * XON bytes seen by the reader pause and resume the writer through its pause method.
 */
package DaltaRo;

import com.dallelor.comm.NoSuchPortException;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Serial.SerialParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpSerialComm extends Thread implements SerialPortEventListener{
   //<editor-fold defaultstate="collapsed" desc="Variables">
   public static final int BAUD = 9600;
   public static final int DATABITS = 8;
   public static final int STOPBITS = 1;
   public static final int PARITY = 0;
   public static final int FLOWCONTROL = 0;
   /**
    * Indexed by the FLOW_ constants below, so FLOW_SOFTWARE (2) gives "SOFTWARE".
    */
   public static final String[] FLOW_ARRAY = new String[]{
        "NO FLOW CONTROL",
        "HARDWARE",
        "SOFTWARE" 
    };
   public static final int FLOW_NONE = 0;
   public static final int FLOW_HARDWARE = 1;
   public static final int FLOW_SOFTWARE = 2;
   
   private SerialPort serial;
   private InputStream spin;
   private OutputStream spout;
   private Socket sock;
   private InputStream sin;
   private OutputStream sout;
   private SerialParams m_sp;
   public String m_remoteAddr = null;
   /**
    * Shared by the monitor and both workers: clearing it from any of them ends the whole bridge.
    * TcpServer also reads it to decide whether a new client may take over.
    */
   public volatile boolean m_running = true;

   /**
    * Byte totals that the workers add to and the monitor prints on each wake.
    */
   private int serialTotal = 0;
   private int networkTotal = 0;
   private SerialReader sr;
   private SerialWriter sw;
   private EmbeddedBase base;
   //</editor-fold>
   
   public TcpSerialComm(EmbeddedBase base, Socket s) throws NoSuchPortException, PortInUseException {
      this.base = base;
      this.sock = s;
      try {
         try {
            base.printInfo("Open and Configure Port");
            m_sp = new SerialParams("AppData/"+base.name.replace(' ', '_'));//Store all comms settings together
            m_sp.configPort();
            
            this.serial = m_sp.openPort(base.name);
         } catch (IOException ex) {
            ex.printStackTrace();
            JANOS.syslog("Serial Ethernet:\r\n"
                    + "                         There was a problem with the configuration of the serial port.\r\n"
                    + "                         Please disconnect, fix the configuration, and try to connect again.");
            // stopApp ends the whole application; with DaltaRoMain as the base, this also stops
            // the TcpServer.
            base.stopApp();
         } catch (UnsupportedCommOperationException ex) {
            ex.printStackTrace();
            JANOS.syslog("Serial Ethernet: " + ex.getMessage());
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
         // After a port failure, or with the port disabled or unknown, serial stays null: there is
         // nothing to bridge, so the client is let go and the server takes the next one.
         if (serial == null) {
            m_running = false;
            sock.close();
            return;
         }

         //INPUT STREAM FOR HANDLING INCOMING DATA
         spin = serial.getInputStream();
         //OUTPUT STREAM FOR HANDLING DATA TO BE SENT VIA SERIAL
         spout = serial.getOutputStream();
         sin = sock.getInputStream();
         sout = sock.getOutputStream();
         //Start Serial Read thread
         sr = new SerialReader(this, m_sp.packetSize);
         //CREATE THE THREAD FOR THE SERIAL READER
         (new Thread(sr)).start();

         //Start Ethernet Read thread
         sw = new SerialWriter(this, m_sp.packetSize);
         //CREATE THE THREAD FOR THE ETHERNET READER
         (new Thread(sw)).start();
         // Starts run() below, the monitor that closes port and socket once m_running drops.
         super.start();
         // Set last; TcpServer quotes it to any second client while this bridge runs.
         m_remoteAddr = s.getInetAddress().toString();
      } catch (IOException ex) {
         ex.printStackTrace(System.out);
      }
   }
   
   /**
    * Only the monitor is interrupted. The workers see the cleared flag on their next loop pass,
    * and the monitor then closes port and socket.
    */
   public void stopThread() throws IOException{
      System.out.println("Stopping the TCP Serial Comm.");
      m_running = false;
      this.interrupt();
   }
   
   @Override
   public void serialEvent(SerialPortEvent event) {
      try{
         // Only event type 3, which the inline note marks as CTS, is handled; any other type falls
         // through the switch untouched.
         switch (event.getEventType()) {
            case 3://CTS
               //Flow Control Disable
               //If CTS = 0, stop rx and tx
               //If CTS = 1, restart rx and tx
               System.out.println("CTS changed to "+event.getNewValue());
               if (event.getNewValue()) {
                  sw.maint.wait();//Stop writing to serial port
                  spout.wait();
               } else {
                  sw.maint.notify();
                  spout.notify();
               }
               break;
         }
      }catch (InterruptedException e){
         e.printStackTrace();
      }
   }
   
   @Override
   public void run() {
      // timer counts wakes modulo 6, so garbage collection runs on every sixth wake, e.g. after 6
      // × 30 s = 180 s when no interrupt cuts a sleep short.
      int timer = 0;
      while(m_running){
         try {
            // An interrupt from stopThread or a worker ends this sleep early, so the flag is
            // rechecked at once.
            Thread.sleep(30000);
            timer++;
            timer %= 6;
            if(timer==0){
               System.gc();
            }
         } catch (InterruptedException e) {}
         System.out.println("Bytes received from serial:" + serialTotal);
         System.out.println("Bytes received from network:" + networkTotal);
      }
      try {
         // Closing the socket also makes a read still blocked on it throw, so the writer leaves
         // its loop.
         serial.close();
         sock.close();
      } catch (IOException ex) {
      }
      System.out.println("Stats DONE");
      System.gc();
   }

   /**
    * Data from the host PC to serial access
    */
   private class SerialWriter implements Runnable {

      /**
       * Replaced in the constructor by an array of the configured packet size.
       */
      private byte[] ethBuf = new byte[1024];
      /**
       * The TcpSerialComm monitor thread, interrupted when this direction ends.
       */
      public Thread maint;
      // Set between an XOFF and an XON from the serial side; writing to the port waits meanwhile.
      private boolean paused = false;
      
      private SerialWriter(Thread maint, int sz) {
         System.out.println("Create Writer Array: "+sz);
         this.ethBuf = new byte[sz];
         this.maint = maint;
      }

      /**
       * Synchronized on the writer, the same monitor its run loop waits on, so notifyAll lets an
       * XON resume sending at once rather than after the 1000 ms wait.
       */
      private synchronized void pause(boolean on) {
         paused = on;
         notifyAll();
      }
      
      @Override
      public void run() {
         int bytesRead = 0;
         
         //Empty the rx buffer
         try {
            // Bytes the client sent before this thread started are discarded, so only data
            // arriving after the bridge is up reaches the port.
            sin.skip(sin.available());
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         while (m_running) {
            try {//Read data from socket and send to serial port
               if ((bytesRead = sin.read(ethBuf, 0, ethBuf.length)) > 0) {
                  // The pause check comes after the read, so a block read during XOFF is held
                  // until XON. The 1000 ms timeout lets a stop that clears m_running end the wait
                  // without an XON.
                  synchronized (this) {
                     while (paused && m_running) wait(1000);
                  }
                  spout.write(ethBuf, 0, bytesRead);
                  System.out.println("S < " + bytesRead);
                  networkTotal += bytesRead;
               }else if(bytesRead==-1){
                  m_running = false;
                  maint.interrupt();
               }
            } catch (InterruptedException e) {
               // An interrupt during the pause wait is only printed, and the loop goes on.
               e.printStackTrace();
            } catch (IOException ioe) {//Check if socket is connected
               System.out.println(ioe.getMessage());
               ioe.printStackTrace();
               // A socket read error or serial write error ends the whole bridge, not only this
               // direction.
               m_running = false;
               maint.interrupt();
               break;
            }
         }
         try {
            sin.close();
            spout.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         System.out.println("Writer DONE");
      }
   }

   private class SerialReader implements Runnable { // read from serial

      private byte[] serBuf = new byte[1024];
      private Thread maint;
      
      private SerialReader(Thread maint, int sz) {
         System.out.println("Create Reader Array: "+sz);
         this.serBuf = new byte[sz];
         this.maint = maint;
      }
      
      @Override
      public void run() {
         int bytesRead = 0;
         final int mlen=serBuf.length;
         
         //Empty the rx buffer
         try {
            // Serial bytes that arrived before the bridge started are dropped rather than sent to
            // the new client.
            spin.skip(spin.available());
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         //Continuously read data from serial port and send to socket
         while (m_running) {
            try {
               if ((bytesRead = spin.read(serBuf, 0, mlen)) > 0){
                  // With software flow control, 0x13 (XOFF) pauses and 0x11 (XON) resumes the
                  // writer. The last one in a block wins, e.g. a block holding XOFF then XON
                  // leaves the writer running. The control bytes are still forwarded to the client
                  // with the rest of the block.
                  if(m_sp.flowControl==FLOW_SOFTWARE){
                     //Detect Flow Control bytes
                     for(int i=0;i<bytesRead;i++){
                        if(serBuf[i]==0x13){//XOFF
                           sw.pause(true);
                        }else if(serBuf[i]==0x11){//XON
                           sw.pause(false);
                        }
                     }
                  }
                  sout.write(serBuf, 0, bytesRead);
                  System.out.println("E < " + bytesRead);
                  serialTotal += bytesRead;
               }
            } catch (IOException ioe) {
               System.out.println(ioe.getMessage());
               ioe.printStackTrace();
               m_running = false;
               maint.interrupt();
               break;
            }
         }
         // Each worker closes only the two streams it used; the monitor closes port and socket.
         try {
            spin.close();
            sout.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         System.out.println("Reader DONE");
      }
   }
   
}
