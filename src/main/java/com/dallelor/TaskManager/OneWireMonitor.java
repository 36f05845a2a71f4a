/*
 * Keeps a table of external modules keyed by address string and polls them all once a second on
 * one daemon thread, calling each listener of a module whose state changed. Registering a second
 * module with a known address adds its listener to the stored module, so both share one poll. The
 * table is the shared state and also the lock for adding, clearing and each polling pass.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.TaskManager.externals.ExternalModuleInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class OneWireMonitor
{
    /**
     * The monitor thread; a new one is created only when this is null or no longer alive.
     */
    private static Thread _thd;
    /**
     * Volatile so a stop request set on another thread is seen by the loop at its next check.
     */
    private static volatile boolean _quit = false;
    /**
     * Maps address string to module; every access here synchronizes on this object.
     */
    private static Hashtable<String,ExternalModuleInfo> _deviceHash = new Hashtable<String,ExternalModuleInfo>();
    
    public static void removeAllDevices()
    {
        synchronized(_deviceHash)
        {
            // Emptied in place, so every caller keeps locking the same table.
            _deviceHash.clear();
        }
    }

    /**
     * On a repeated address the listener joins the stored module's list and the passed module is
     * not kept. Any exception is printed and swallowed, so the caller carries on.
     */
    public static void addOneWireDevice( ExternalModuleInfo info, OneWireEventListener lstn )
    {
        try
        {

            synchronized (_deviceHash)
            {
                String addrStr = info.getAddressString();

                if( null == info ) throw new RuntimeException("Invalid External Address: "+addrStr);
                if( !_deviceHash.containsKey( addrStr ) )
                {                
                    _deviceHash.put( addrStr, info );
                }
                else
                {
                    // reuse the already registered device so its listeners are shared
                    info = (ExternalModuleInfo)_deviceHash.get( addrStr );
                }

                System.out.println( "add "  + lstn + " to " + info.Listeners );
                info.Listeners.addElement( lstn );
            }
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void monitorOneWireDevices()
    {
        // Cleared here, so a thread still running after a stop request goes on monitoring.
        _quit = false;
        // Starts at most one live monitor thread; a call while one is running does nothing more.
        if( _thd == null || !_thd.isAlive() )
        {
            _thd = new Thread(new Runnable(){

                public void run()
                {
                    mainLoop();
                }
            },"One Wire Monitor");
            _thd.setDaemon(true);
            _thd.start();
        }
    }

    public static void stopMonitoringOneWireDevices()
    {
        _quit = true;
    }

    private static void mainLoop()
    {

        try
        {

            EmbeddedBase.BASE.printInfo( "One Wire Monitor Started" );

            // Each pass refreshes every module under the lock, then sleeps one second outside it
            // so registrations and clears can run between passes.
            while( !_quit )
            {
                synchronized (_deviceHash)
                {
                    Enumeration deviceEnum = _deviceHash.elements();
                    while( deviceEnum.hasMoreElements() )
                    {
                        ExternalModuleInfo info = (ExternalModuleInfo)deviceEnum.nextElement();

                        try
                        {
                            // An IOException from one module is printed and the pass moves on; any
                            // other exception ends the loop and the thread.
                            info.refreshDevice();

                            // did this device change?
                            // if so, post an event 
                            if( info.hasDeviceChanged() )
                            {
                                // Listeners run on this thread while the table lock is held, so
                                // other threads calling add or clear wait until they return.
                                for (int i = 0; i < info.Listeners.size(); i++)
                                {
                                    OneWireEventListener listener = (OneWireEventListener)info.Listeners.elementAt(i);
                                    listener.OneWireChangeEvent();
                                }
                            }
                        }
                        catch (IOException ex)
                        {
                            System.out.println( "error reading " + info.getAddressString() );
                            ex.printStackTrace();
                        }
                    }
                }

                Thread.sleep(1000);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        EmbeddedBase.BASE.printInfo( "One Wire Monitor Stopped" );
    }

    /**
     * Turns exactly 16 hex digits into a long and returns 0 for null or any other length. The
     * halves are parsed apart because Long.parseLong rejects 16-digit values above Long.MAX_VALUE;
     * e.g. "00000001000000FF" gives 4294967296 plus 255 = 4294967551.
     */
    public static long parseHex( String str )
    {
        if( str == null || str.length() != 16 ) return 0;

        long value = Long.parseLong(str.substring(0, 8), 16);
        value <<= 32;
        value += Long.parseLong(str.substring(8), 16);
        return value;
    }
}
