/*
 * Runs a schedule of tasks read from the registry. Time-of-day events are checked by a polling
 * thread, while transition, counter, usage and analog-trend events go to watchers that call back
 * when they trigger. The constructor registers for input and output changes, starts the
 * application watchdog, loads the schedule, then blocks until the polling thread ends and
 * afterwards clears status keys and stops watchers. Each two-second pass feeds the watchdogs,
 * reloads the schedule when asked or after midnight, and runs each time event whose trigger fell
 * since the previous pass. Executing events are tracked through the TaskListener callbacks so each
 * IO change can be passed to them.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.EmbeddedHelpers.Monitor.IOStateListener;
import com.dallelor.EmbeddedHelpers.Monitor.IOStateMonitor;
import com.dallelor.EmbeddedHelpers.ThreadWatchdog;
import com.dallelor.EmbeddedHelpers.Time.QuickTime;
import com.dallelor.TaskManager.Event.Event;
import com.dallelor.TaskManager.Event.EventData;
import com.dallelor.TaskManager.Watcher.AnalogWatcher;
import com.dallelor.TaskManager.Watcher.Watcher;
import com.dallelor.TaskManager.Watcher.WatcherEvent;
import com.dallelor.TaskManager.Watcher.WatcherListener;
import com.dallelor.TaskManager.externals.ExternalChannelInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TaskManager extends EmbeddedBase implements WatcherListener, Runnable, TaskListener, IOStateListener
{
    /**
     * Application name given to the base class and the application watchdog.
     */
    private static final String APP_NAME = "Task";

    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
    public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    /**
     * 86,400,000 ms; the smaller units are combined in getDayTime.
     */
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;

    /**
     * Written false at each load; reading true in the run loop triggers a reload.
     */
    private static final String RELOAD_SCHEDULE   = "Schedule/$ReloadSchedule";
    public static final String REG_TASK_TIME     = "AppData/Task/$Watchdog";
    /**
     * When this reads true on a pass, the run loop stops the application.
     */
    public static final String REG_TASK_QUIT     = "AppData/Task/$Quit";

    /**
     * Milliseconds paused after each event is loaded.
     */
    private static final int WAIT_TIME = 5;

    /**
     * Fed with the current time on every pass and triggered with 0 at shutdown.
     */
    private ApplicationWatchdog m_appWatchdog = null;
    /**
     * Set only after the connection and duplicate checks pass, so getInstance returns null if the
     * constructor returned early.
     */
    private static TaskManager _instance;

    /**
     * Comma-separated event names collected by loadEvent during a load and written to
     * Schedule/$Active.
     */
    private static String active = new String();

    /**
     * Construct the TaskManager.
     */
    public TaskManager()
    {
        super( APP_NAME, AssemblyInfo.getVersion() );

        // if jnioros is null, we couln't connect to it,
        //  and thus we can't do anything.
        if( m_jnioros == null )
        {
            // Returning here leaves _instance unset and starts no thread.
            return;
        }

        if (isDuplicateInstance("task.jnior"))
        {
            m_jnioros.syslog("Duplicate Instance, Exiting Now!");
            System.out.println("Duplicate Instance, Exiting Now!");
            return;
        }

        // save this as a member
        _instance = this;
        
        // register for IO changes so executing tasks can be checked for abort
        for (int i = 0; i < 12; i++)
        {
            // Channel numbers start at 1, so inputs 1 to 12 are registered here and outputs 1 to
            // 16 below.
            IOStateMonitor.getInstance().addStateListener(this, IOStateMonitor.INPUT, i+1);
        }

        for (int i = 0; i < 16; i++)
        {
            IOStateMonitor.getInstance().addStateListener(this, IOStateMonitor.OUTPUT, i+1);
        }

        // Started before the schedule loads; the run loop feeds it on every pass.
        m_appWatchdog = new ApplicationWatchdog( m_jnioros, APP_NAME );
        m_appWatchdog.start();

        // get the current time as a base for iterating when running the schedule
        thisCheckTime = QuickTime.getTimeMillis();

        // load schedule puts stuff in the events, which the runschedule uses
        loadSchedule();
        // Blocks in runApp until the runner thread ends, so the startup keys and cleanup below run
        // only after that.
        runSchedule();

        try
        {
            // Reached only after the runner has ended; the quit key is cleared here along with the
            // status keys.
            m_jnioros.setRegistryString( REG_TASK_QUIT, "" );
            m_jnioros.setRegistryString( "Schedule/$Active", "" );
            m_jnioros.setRegistryString( "Schedule/$Error", "" );
        }
        catch( Exception ex )
        {
            logError( "Error setting startup registry keys", ex );
        }

        // clean up our stuff.
        for( int i = 0; i < watches.size(); i++ )
        {
            ((Watcher) watches.elementAt(i)).stop();
        }


        System.out.println( "QUITTING!" );
        m_appWatchdog.triggerWatchdog(0);
        System.out.println( "Task Done" );

        System.gc();
    }

    /**
     * Called for each registered input or output change; the current masks go to every executing
     * event under the list lock, so taskStarted and taskCompleted cannot change the list mid-loop.
     */
    public void ioStateChange(int io, byte channel, byte state, long inputMask, long outputMask)
    {
        System.out.println("IO Change " + inputMask + " " + outputMask);


        synchronized(_currentExecutingTasks)
        {
            for (int i = 0; i < _currentExecutingTasks.size(); i++)
            {
                Event e = (Event) _currentExecutingTasks.elementAt(i);
                e.shouldAbort(inputMask, outputMask);
            }
        }        
    }
    
    public static TaskManager getInstance()
    {
        return _instance;
    }

    /**
     * Events currently executing; every access in this class synchronizes on the Vector itself.
     */
    private final Vector _currentExecutingTasks = new Vector();

    public void taskStarted( Event task )
    {
        synchronized(_currentExecutingTasks)
        {
            _currentExecutingTasks.addElement(task);
        }
    }

    public void taskCompleted( Event task )
    {
        synchronized(_currentExecutingTasks)
        {
            // Removes the first equal element; an event not in the list leaves it unchanged.
            _currentExecutingTasks.removeElement(task);
        }
    }    

    /**
     * Create the schedule runner thread, register it with the thread watchdog and run it.
     */
    private void runSchedule()
    {
        // Registered with the thread watchdog before it starts; run feeds that watchdog on each
        // pass.
        runner = new Thread( this, "RunSchedule" );
        ThreadWatchdog.getInstance().addThread( runner );
        ThreadWatchdog.getInstance().start();

        System.out.println( "Run Schedule" );
        runApp();
    }

    /**
     * One slot per registry event entry, holding a copy only for enabled Time events; every other
     * slot is null and skipped by the run loop.
     */
    private EventData[] events = null;

    /**
     * Start the runner thread and block this thread until the runner ends.
     */
    private void runApp()
    {
        long lastWatchdog = 0;

        // Started after the constructor's loadSchedule call, since each pass reads events.length.
        runner.start();
        m_runningTimers++;

        try
        {
            // The work happens on the runner thread, which ends when the application stops.
            runner.join();
        }
        catch( InterruptedException ex )
        {
            logError( "", ex );
        }
    }

    /**
     * Stop the app, overridde this to add extra functionality.
     */
    public void stopApp()
    {
        // Setting m_quitApp ends the run loop after its current pass, letting the constructor
        // continue past the join; the thread watchdog that loop fed is stopped too.
        super.stopApp();
        m_quitApp = true;
        ThreadWatchdog.getInstance().stop();
        super.printActiveThreads();
    }

    // open the schedule and load
    private void loadSchedule()
    {
        String eventTime = null;
        String eventAction = null;
        String eventInterval = null;
        String prefix = "Schedule/Events";

        try
        {
            // A load first tears down what the previous load built (IO watchers, logical watchers,
            // one-wire devices), then rebuilds it from the entries under Schedule/Events.
            System.out.println( "Loading Schedule, " + new Date( QuickTime.getTimeMillis() ).toString() + "..." );

            // stop the existing watchers
            for( int i = 0; i < watches.size(); i ++ )
            {
                ((Watcher)watches.elementAt(i)).stop();
            }   

            watches.removeAllElements();

            for( int i = 0; i < logicalWatches.size(); i ++ )
            {
                ((LogicalWatcher)logicalWatches.elementAt(i)).finalize();
            }   
            logicalWatches.removeAllElements();
            
            OneWireMonitor.removeAllDevices();

            // so we can do things based on the type of extension too
            long[] extid  =  m_jnioros.getExternalDeviceList();

            // Device types of the first two external modules, 0 where no module is present.
            if( extid.length > 0 )
            {
                exts[0] = m_jnioros.getDeviceType( extid[0] );
            }
            else
            {
                exts[0] = 0;
            }

            if( extid.length > 1 )
            {
                exts[1] = m_jnioros.getDeviceType( extid[1] );
            }
            else
            {
                exts[1] = 0;
            }

            active = new String();

            // Written before the entries are read, so a reload request set during this load
            // survives to the next pass.
            m_jnioros.setRegistryString( RELOAD_SCHEDULE, "false" );

            String[] eventsList = m_jnioros.getRegistryList( prefix );
            int eventsSize = eventsList.length;

            // The array is reused when the entry count is unchanged; each slot is reset to null
            // below so nothing from the previous load remains.
            if( events == null || eventsSize != events.length )
            {
                events = new EventData[eventsSize];
            }

            prefix+= "/";

            // Cleared once per load before any analog event looks up its module.
            ExternalModuleFromEventBasedTypeKey.clearDeviceHash();

            for( int i = 0; i < eventsSize; i++ )
            {
                try
                {
                    events[i] = null;

                    // Entries whose Enabled key is false or absent keep a null slot.
                    if( m_jnioros.getRegistryBoolean( prefix + eventsList[i] + "Enabled", false ) )
                    {
                        EventData ed = loadEvent(prefix + eventsList[i]);

                        if( ed != null )
                        {
                            if( ed.type.equals( "Time" ) )
                            {
                                events[i] = (EventData)ed.clone();
                            }
                            else if( ed.type.equals( "Event" ) )
                            {
                                Watcher w = null;

                                // Matching is by substring in this order, so a type containing
                                // both Transition and Counter becomes a state watcher.
                                if( ed.eventBasedType.indexOf( "Transition" ) >= 0 )
                                {
                                    w = new Watcher( Watcher.STATE_WATCHER, ed.eventIoNumber, ed.middleNumber, ed );
                                }
                                else if( ed.eventBasedType.indexOf( "Counter" ) >= 0 )
                                {
                                    w = new Watcher( Watcher.COUNTER_WATCHER, ed.eventIoNumber, ed.middleNumber, ed );
                                }
                                else if( ed.eventBasedType.indexOf( "Usage" ) >= 0 )
                                {
                                    w = new Watcher( Watcher.USAGE_WATCHER, ed.eventIoNumber, ed.middleNumber, ed );
                                }
                                else if( ed.eventBasedType.indexOf( "AnalogUp" ) >= 0 )
                                {
                                    // Analog watchers are not put in watches and get no
                                    // WatcherListener; they listen through OneWireMonitor on the
                                    // module of their IO number and are dropped when the next load
                                    // clears that table.
                                    AnalogWatcher watcher = new AnalogWatcher( ed, AnalogWatcher.TREND_UP );

                                    ExternalChannelInfo externalChannelinfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber( ed.eventIoNumber );                                 

                                    watcher.setExternalChannelInfo( externalChannelinfo );
                                    OneWireMonitor.addOneWireDevice( externalChannelinfo.getExternalModuleInfo(), watcher );
                                }
                                else if( ed.eventBasedType.indexOf( "AnalogDn" ) >= 0 )
                                {
                                    AnalogWatcher watcher = new AnalogWatcher( ed, AnalogWatcher.TREND_DOWN );
                                    ExternalChannelInfo externalChannelinfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber( ed.eventIoNumber );                                  

                                    watcher.setExternalChannelInfo( externalChannelinfo );
                                    OneWireMonitor.addOneWireDevice( externalChannelinfo.getExternalModuleInfo(), watcher );
                                }

                                // Only IO watchers reach here; they report back through
                                // WatcherTriggered and are started once the whole load is done.
                                if( w != null )
                                {
                                    w.setWatcherListener( this );
                                    watches.addElement( w );
                                }
                            }
                            else if( ed.type.equals( "Logical" ) )
                            {
                                // Logical events are kept only in logicalWatches, not in events.
                                logicalWatches.addElement( new LogicalWatcher( ed ) );
                            }
                        }
                    }
                }
                catch( Exception ex )
                {
                    // A failing entry is logged and its slot stays null; the remaining entries
                    // still load.
                    logError( "Error loading event: " + eventsList[i], ex );
                }
            }

            // Cuts at the last comma, e.g. "A, B, " becomes "A, B".
            if( active.lastIndexOf(',') >= 0 )
            {
                active = active.substring(0, active.lastIndexOf(','));
            }

            m_jnioros.setRegistryString( "Schedule/$Active", active );

            // Watchers start only after every entry is loaded, and the one-wire monitor is started
            // last.
            for( int i = 0; i < watches.size(); i ++ )
            {
                ((Watcher)watches.elementAt(i)).start();
            }   
            
            OneWireMonitor.monitorOneWireDevices();
        }
        catch( Exception ex )
        {
            // Logged only; the run loop keeps whatever this load built.
            logError( "Error loading schedule", ex );
        }

        eventTime = null;
        eventAction = null;
        eventInterval = null;
        prefix = null;
    }

    /**
     * Builds the EventData for the registry entry at path s, returning null when EventData has no
     * data or today is not among its days; the DaysOfWeek mask defaults to 0.
     */
    public static EventData loadEvent( String s )
    {
        System.out.println( "Load Event " + s );
        EventData ed = null;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( QuickTime.getTimeMillis() );

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        int daysMask = EmbeddedBase.BASE.m_jnioros.getRegistryInt( s + "DaysOfWeek", 0 );               
        String eventName = EmbeddedBase.BASE.m_jnioros.getRegistryString( s + "Name", "No Entry" );

        if( !eventName.equals( "No Entry" ) )
        {
            ed = new EventData( eventName, "", "" );

            if( ed.getData() == null )
            {
                return null;
            }

            ed.daysMask = daysMask;

            // if the event ends before it starts it spans midnight, so check yesterday's day of week.
            // else check today.
            if( ed.endTime < ed.time && ed.endTime != -1 )
            {
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on Sunday this
                // passes 0. E.g. 22:00 to 02:00 has endTime below time and checks yesterday; an
                // endTime of -1 checks today.
                if( !ed.isValidDay( dayOfWeek - 1 ) ) return null;
            }
            else
            {
                if( !ed.isValidDay( dayOfWeek ) ) return null;
            }
        }

        // Reached with a null ed when Name is missing, so "No Entry, " is appended; the early
        // returns above skip the append and the pause.
        active += eventName + ", ";

        try
        {
            Thread.sleep( WAIT_TIME );
        }
        catch( Exception ex )
        {
            EmbeddedBase.BASE.logError( "", ex );
        }

        eventName =  null;
        s = null;
        return ed;
    }

    /**
     * With -c, deletes every file listed in /www/logs first; File.list returns null when the
     * directory is missing, skipping the loop. The constructor then runs until the application
     * stops.
     */
    public static void main( String[] args )
    {
        int i = 0;
        if (args != null)
        {
            for ( ; i < args.length ; i++)
            {
                if (args[i].equals("-c"))
                {
                    String[] list = new File("/www/logs").list();
                    System.out.println("Clearing logs.");
                    if (list != null)
                    {
                        for (int j = 0; j < list.length; j++)
                        {
                            System.out.println("Deleting " + list[j]);
                            new File("/www/logs/" + list[j]).delete();
                        }
                    }
                }
            }
        }

        new TaskManager();
    }

    private int m_runningTimers = 0;

    /**
     * Previous and current pass times bound the window in which time events fire; thisCheckTime
     * starts at construction, so the first pass covers the span since startup.
     */
    private static long thisCheckTime;
    private static long lastCheckTime;
    /**
     * Day offset of the previous pass; a smaller offset on the next pass means midnight passed.
     */
    private static long lastDayTime  = 0;

    /**
     * Milliseconds since local midnight of thisCheckTime; e.g. 13:05:02.250 gives 47102250.
     */
    public static long getDayTime()
    {
        // milliseconds since the start of the day
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( thisCheckTime );

        long millis = cal.get( Calendar.HOUR_OF_DAY ) * HOUR_MILLIS + 
        cal.get( Calendar.MINUTE ) * MINUTE_MILLIS + 
        cal.get( Calendar.SECOND ) * SECOND_MILLIS + 
        cal.get( Calendar.MILLISECOND );

        return millis;
    }

    /**
     * IO watchers from the last load, stopped at each reload and at shutdown.
     */
    private Vector watches = new Vector();
    private Vector logicalWatches = new Vector();

    // holds the device types of the first two external devices
    public static int[] exts = new int[2];

    // called when a watch or any trigger is triggered
    public void WatcherTriggered( WatcherEvent e )
    {
        System.out.println( "Watcher triggered" );
        System.out.println( "Event is : " + e );
        if( e != null )
        {                
            System.out.println( e.getEventName() );

            // make sure the logic evaluates, otherwise this event is invalid
            int result = 1;
            // A missing logic expression counts as true; if evaluation throws IOException it is
            // logged and result stays 1, so the event still runs. Any other result drops the
            // trigger.
            EventData ed = ((Watcher)e.getSource()).event;

            if( ed._logic != null )
            {
                try
                {
                    result = ed._logic.evaluate( m_jnioros.getInputStates(), m_jnioros.getOutputStates() );
                    System.out.println( "eval logic: " +result );
                }
                catch( IOException ex )
                {
                    logError( "Error evaluating logic: " + ed._logicalExpression, ex );
                }
            }

            if( result == 1 )
            {
                new Event( this ).doEvent( ed );
            }
        }
    }

    private Thread runner = null;

    /**
     * Polling loop on the runner thread; ends when m_quitApp is set or the quit key reads true.
     */
    public void run()
    {
        while( !m_quitApp )
        {
            try
            {
                Thread.sleep( 2000 );
            }
            catch( InterruptedException ex )
            {
                logError( "", ex );
            }


            try
            {
                ThreadWatchdog.getInstance().feedWatchdog();
                m_appWatchdog.triggerWatchdog( QuickTime.getTimeMillis() );
            }
            catch( Exception ex )
            {
                logError( "Error feeding watchdog", ex );
            }

            try
            {
                if( !m_jnioros.getRegistryBoolean( REG_TASK_QUIT, false ) )
                {
                    // Slides the window: this pass covers the time from the previous pass to now.
                    lastCheckTime = thisCheckTime;
                    thisCheckTime = QuickTime.getTimeMillis();

                    // milliseconds since the start of the day
                    long dayTime = getDayTime();                    
                    long startOfDay = thisCheckTime - dayTime;

                    // Reloads on request, or when the day offset fell since the last pass, e.g.
                    // 86,399,000 then 1,000 after midnight; the reload runs on this thread before
                    // any event is checked.
                    if( m_jnioros.getRegistryBoolean( RELOAD_SCHEDULE, false ) ||
                    dayTime < lastDayTime )
                    {
                        loadSchedule();
                    }

                    lastDayTime = dayTime;

                    boolean eventDone = false;

                    Calendar cal = Calendar.getInstance();
                    // The weekday comes from a fresh clock read, not from thisCheckTime.
                    cal.setTimeInMillis( QuickTime.getTimeMillis() );

                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                    int eventsSize = events.length;
                    for( int i = 0; i < eventsSize; i++ )
                    {
                        EventData ed = events[i];

                        if( ed != null )
                        {
                            long endTime = ed.endTime;
                            long startTime = ed.time;
                            long triggerTime = 0;

                            // Recurring events step back to the latest interval boundary: start
                            // 28,800,000 (8:00), interval 900,000, now 32,820,000 gives remainder
                            // 420,000 and trigger 32,400,000 (9:00).
                            if( ed.recurring )
                            {
                                // subtract the time elapsed since the last interval,
                                // giving you the most recent interval time.
                                triggerTime = dayTime - ( (dayTime - startTime) % ed.interval );
                            }
                            else
                            {
                                triggerTime = ed.time;
                            }

                            boolean isValid = false;

                            // valid on this day of week, not yet ended and already started
                            if( ed.isValidDay( dayOfWeek ) )
                            {
                                // An endTime of -1 means no end; the start must lie strictly
                                // before the current day offset.
                                if( endTime == -1 || endTime > dayTime )
                                {
                                    if( startTime < dayTime )
                                    {
                                        isValid = true;
                                    }
                                }
                            }

                            // Fires when the trigger lies strictly between the previous and
                            // current pass offsets from today's midnight. E.g. passes at
                            // 32,399,000 and 32,401,000 fire a 9:00 trigger once; the next window
                            // starts at 32,401,000. After midnight the previous offset is
                            // negative, so an early trigger still falls inside.
                            if( isValid && lastCheckTime - startOfDay < triggerTime &&
                            triggerTime <  (thisCheckTime - startOfDay) ) 
                            {
                                new Event( this ).doEvent( ed );
                                eventDone = true;
                                gc();
                            }
                        }
                    }

                    if( eventDone ) gc();
                }
                else
                {
                    // stopApp sets m_quitApp; returning lets the join in runApp return so the
                    // constructor's cleanup runs.
                    stopApp();
                    return;
                }
            }
            catch( Exception ex )
            {
                // Any failure in a pass is logged and the loop continues with the next pass.
                logError( "Error in run loop", ex );
            }
        }

        log( "Run loop done?!?" );
    }

    public void onUserInput(int value)
    {

    }
}
