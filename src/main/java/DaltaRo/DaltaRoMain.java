/*
 * Starts the TCP-to-serial bridge application. The constructor refuses to run as a duplicate
 * instance, checks the stored serial settings once at boot, and then creates a TcpServer that
 * hands each accepted client to TcpSerialComm. A PortInUseException at boot ends startup before
 * any server is created. The other port errors are only printed, and the server still starts.
 * stopApp shuts the server down after the base class has run its own stop.
 */
package DaltaRo;

import DaltaRo.General.AssemblyInfo;

import com.dallelor.comm.NoSuchPortException;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Serial.SerialParams;

import java.io.IOException;

public class DaltaRoMain extends EmbeddedBase{
    //<editor-fold defaultstate="collapsed" desc="Variables">
    private static final String APP_VERSION = AssemblyInfo.getVersion();
    public static final String APP_NAME = "TCP to Serial";
    private TcpServer tcpServer;
    //</editor-fold>
    
    public DaltaRoMain(String instanceName) {
       // The base keeps the instance name, and its name field later builds the AppData registry
       // path that SerialParams and TcpServer share.
       super(APP_NAME, APP_VERSION, instanceName);
       
       if(isDuplicateInstance("serialethernet.jnior")){
          JANOS.syslog("Duplicate Instance, Exiting Now!");
          System.out.println("Duplicate Instance, Exiting Now!");
          return;
       }
       
       try {
          //config port on boot
          SerialParams sp = new SerialParams("AppData/"+name.replace(' ', '_'));//Store all comms settings together
          sp.configPort();
          
          // Opening and closing the port right away shows at boot whether the stored settings
          // work, before any client connects. openPort gives null for a disabled or unknown port,
          // which onDeath leaves alone.
          sp.openPort(super.name);
          sp.onDeath();
       } catch (NoSuchPortException ex) {
          ex.printStackTrace();
       } catch (PortInUseException ex) {
          JANOS.syslog("Serial Ethernet:\r\n"
                  + "                         There was a problem with the configuration of the serial port.\r\n"
                  + "                         Fix the configuration, and Reboot.");
          ex.printStackTrace();
          return;
       } catch (UnsupportedCommOperationException ex) {
          ex.printStackTrace();
       } catch (IOException ex) {
          ex.printStackTrace();
       }
       
       super.printInfo("Start Server Listener");
       // The TcpServer constructor starts its own accept thread, so this constructor goes straight
       // on to wait for user input.
       tcpServer = new TcpServer(this);
       waitForUserInput();
       System.gc();
    }
    
    public static void main(String[] args) {
       // An empty instance name is used when no argument is given.
       String arg = "";
       if(args != null && args.length>0){
          try{
             arg = args[0];
          }catch(NumberFormatException e){}
       }
		new DaltaRoMain(arg);
	}

   @Override
   public void stopApp() {
      super.stopApp();
      try {
         super.printInfo("Stopping Server");
         // Stopping the server also stops any running bridge and waits for the listener thread to
         // end.
         tcpServer.stop();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onUserInput(int input) {
      // other keys are ignored
   }

}
