package SerialControl;

import SerialControl.General.AssemblyInfo;

import com.dallelor.comm.SerialPort;
import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Message.MessagePump;
import dallelor.EmbeddedHelpers.Monitor.IOStateListener;
import dallelor.EmbeddedHelpers.Monitor.IOStateMonitor;
import dallelor.EmbeddedHelpers.Serial.SerialParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SCLMain extends EmbeddedBase
{

   private static final boolean DEBUG = false;
   private static final String VERSION = AssemblyInfo.getVersion();
   private static final String APP_NAME = "SERIAL CONTROL";

   public static String  REG_INCOMING_TERMINATION_STRING = "/IncomingTerminationString";
   private static final String INCOMING_TERMINATION_STRING_DEFAULT = "\\r";
   public static String  INCOMING_TERMINATION_STRING = INCOMING_TERMINATION_STRING_DEFAULT;
   public static String  REG_OUTGOING_TERMINATION_STRING = "/OutgoingTerminationString";
   private static final String OUTGOING_TERMINATION_STRING_DEFAULT = "\\r";
   public static String  OUTGOING_TERMINATION_STRING = OUTGOING_TERMINATION_STRING_DEFAULT;
   public static String  REG_SEND_COUNTS = "/SendCounts";
   private static final boolean SEND_COUNTS_DEFAULT = false;
   public static boolean  SEND_COUNTS = SEND_COUNTS_DEFAULT;

   public static String  REG_INPUT_NOTIFY = "/SendCounts";
   // the following are unimplemented as this time
   private static final String INPUT_NOTIFY_DEFAULT = "IN XX";
   public static String  INPUT_NOTIFY = INPUT_NOTIFY_DEFAULT;
   public static String  REG_OUTPUT_NOTIFY = "/SendCounts";
   private static final String OUTPUT_NOTIFY_DEFAULT = "OUT XX";
   public static String  OUTPUT_NOTIFY = OUTPUT_NOTIFY_DEFAULT;



   private TcpServer m_tcpServer = null;
   private SerialPort serial;
   private SerialParams sp;

   private Thread m_serialThd;


   private InputStream spin;
   private OutputStream spout;
   
   private IOStateMonitor stateMonitor;
   
   public SCLMain( String fname )
   {
      super( APP_NAME , VERSION , fname);
      
      try
      {
         System.out.println( this.name );
         
         // open and configure the comm port
         try
         {
            printInfo( "Open and Configure Port" );
            // The settings path comes from this.name with spaces turned to underscores, so a name
            // of "SERIAL CONTROL" reads "AppData/SERIAL_CONTROL".
            sp = new SerialParams( "AppData" + "/" + this.name.replace(' ', '_') );
            sp.configPort();
            serial = sp.openPort( this.name );
         }
         catch (Exception e)
         {
            // Any failure while configuring or opening the port ends setup here, and no socket
            // server is started.
            JANOS.syslog("Serial Control:\r\n                         There was a problem with the configuration of the serial port.\r\n                         Fix the configuration, and Reboot.");
            EmbeddedBase.ExitException("Serial Control:\r\n                         There was a problem with the configuration of the serial port.\r\n                         Fix the configuration, and Reboot.");
            return;
         }

         // what if there is no serial port ( we may attach via the socket connection instead )?
         if(serial != null)
         {
            // get the streams from the comm port
            printInfo( "Retreive I/O Streams" );
            spin   = serial.getInputStream();
            spout  = serial.getOutputStream();
         }
         
         // configuration data : termination strings, and whether to send input counts
         printInfo( "Retreive Other Configuration" );
         // The static path is prefixed in place, so after one construction it reads
         // "AppData/SERIAL_CONTROL/SendCounts", and each later construction adds the prefix again.
         REG_SEND_COUNTS = "AppData" + "/" + APP_NAME.replace(' ', '_') + REG_SEND_COUNTS;
         SEND_COUNTS = JANOS.getRegistryBoolean( REG_SEND_COUNTS, SEND_COUNTS );
         // A stored or missing false is written back so the key shows in the registry; a stored
         // true is left as it is.
         if( !SEND_COUNTS ) JANOS.setRegistryString( REG_SEND_COUNTS, "" + SEND_COUNTS );

         INCOMING_TERMINATION_STRING = getTerminationString( REG_INCOMING_TERMINATION_STRING
                                                           , INCOMING_TERMINATION_STRING_DEFAULT );
         // old location to fix
         String old = JANOS.getRegistryString("AppData" + "/" + APP_NAME.replace(' ', '_') + "/TerminationString"
                     , "" );
         // A non-empty value under the old key is moved to the outgoing key and the old key is
         // blanked, so the move happens only once.
         if( !old.equals("") )
         {
            JANOS.setRegistryString("AppData" + "/" + APP_NAME.replace(' ', '_') + "/TerminationString", "" );
            JANOS.setRegistryString("AppData" + "/" + APP_NAME.replace(' ', '_') + REG_OUTGOING_TERMINATION_STRING, old );
         }
         // This is read after the move above so that a value taken from the old key is used at
         // once.
         OUTGOING_TERMINATION_STRING = getTerminationString( REG_OUTGOING_TERMINATION_STRING
                                                           , OUTGOING_TERMINATION_STRING_DEFAULT );

         printInfo( "Create State Monitor" );
         // The monitor exists and runs before any reader thread or the TCP server, so
         // addStateListener and removeStateListener have a monitor to forward to only from this
         // point on.
         MessagePump messagePump = new MessagePump();
         // Create a state monitor to monitor state changes of inputs and outputs, 
         // and pass it the message pump to raise the events on.
            stateMonitor = new IOStateMonitor(messagePump);
            
            // Start the state mmonitor.
            stateMonitor.start();

         // With no serial port, only TCP clients are served.
         if(serial != null)
         {
            printInfo( "Create Serial Reader" );
            m_serialThd = new Thread( new CommandHandler( spin, spout ) );
            m_serialThd.start();
         }
         // The server is created last, and waitForUserInput then blocks the constructor.
         m_tcpServer = new TcpServer( this );

         // and now wait for user input to quit
         waitForUserInput();
      }
      catch( IOException e )
      {
         // A registry read error lands here, and the constructor returns without waiting for
         // input.
         e.printStackTrace( System.out );
      }
   } // SCLMain()


   /**
    * @param regname registry path
    * @param defvalue default value
    * @return converted string with escapes interpreted
    * @throws IOException
    */
   private String getTerminationString( String regname, String defvalue ) throws IOException
   {
      regname = "AppData" + "/" + APP_NAME.replace(' ', '_') + regname;

      // if the termination string has not been set, store the default
      String in = JANOS.getRegistryString( regname, defvalue );
      // A value equal to the default is stored again, which also creates a missing key; a custom
      // value is not rewritten.
      if( in.equals(defvalue) ) JANOS.setRegistryString( regname, defvalue );

      // parse for the escape sequences
      String converted = "";
      boolean escaped = false;
      // Worked: the stored text \r\n (four characters) becomes CR LF (two characters). An unknown
      // escape such as \x gives x, and a lone trailing backslash is dropped.
      for( int i=0; i<in.length(); i++ )
      {
         if( in.charAt(i) == '\\' && !escaped )
         {
            escaped = true;
            continue;
         }
         if( escaped )
         {
            switch( in.charAt(i) )
            {
            case 'b': converted += '\b'; break;
            case 'f': converted += '\f'; break;
            case 'n': converted += '\n'; break;
            case 'r': converted += '\r'; break;
            case 't': converted += '\t'; break;
            case '0': converted += '\0'; break;
            default:  converted += in.charAt(i); break; // "\\" gives a backslash
            }
         }
         else
         {
            converted += "" + in.charAt(i);
         }
         escaped = false;
      }
      return converted;
   } // getTerminationString( regname, defvalue )


   public void stopApp()
   {
      // The base class is stopped first, then the accept thread is joined, then the monitor is
      // stopped.
      super.stopApp();
      
      try
      {
         printInfo( "Stopping TCP Server" );
         this.m_tcpServer.stop();
      }
      catch (IOException e1)
      {
         e1.printStackTrace();
      }
      
      // Stop the state monitor
      printInfo( "Stopping State Monitor" );
      stateMonitor.stop();
      System.gc();
   } // stopApp()
   
   
   ///////////////////////////////////////////////////////////////////////
	// public method: addStateListener
	///////////////////////////////////////////////////////////////////////
	public void addStateListener(IOStateListener stateListener, 
		int ioType, int ioNumber)
	{
		stateMonitor.addStateListener( stateListener, ioType, ioNumber);
	}
   ///////////////////////////////////////////////////////////////////////
	// public method: removeStateListener
	///////////////////////////////////////////////////////////////////////
	public void removeStateListener(IOStateListener stateListener, 
		int ioType, int ioNumber)
	{
		stateMonitor.removeStateListener( stateListener, ioType, ioNumber);
	}



   public static void main(String[] args)
   {
      // optional name from the command line
      String fname = "";
      if( args != null && args.length>0 )
      {
         try
         {
             fname = args[0];
         }
         catch( NumberFormatException e ) {}
      }

      // create service instance
      new SCLMain(fname);
   }

   // User input is not handled.
   public void onUserInput(int key) { /* unused */ }

   
   // This class constructs a reader thread, running it with the Comm stream passed in
   private class SerialReader
   {
      private Thread m_thd;
      private SerialReader (int fname){
         m_thd = new Thread (new CommandHandler (spin, spout));
         m_thd.start();
      }
   }
}
