package com.dallelor.TaskManager.Event;

import com.fenlavan.system.TINIOS;
import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import com.dallelor.EmbeddedHelpers.Time.QuickTime;
import com.dallelor.TaskManager.ExternalModuleFromEventBasedTypeKey;
import com.dallelor.TaskManager.TaskListener;
import com.dallelor.TaskManager.TaskManager;
import com.dallelor.TaskManager.UnitConfig;
import com.dallelor.TaskManager.externals.ExternalChannelInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Runs one scheduled event on its own thread: each action string is parsed into a name, an I/O
 * point and '-' parameters, then outputs, analog externals, counters, a log file, mail or a
 * process are driven. fw and the date stamp cache are static and shared by every event.
 */
public class Event
{
    //The logging file, used by the Event Task
    private static RandomAccessFile fw = null;

    //Used to store the positions of the tokens
    private static final int ACTION_TOKEN    = 0;
    private static final int CHANNEL_TOKEN   = 1;

    //Used to define if the external is a 4-20mA or 10V
    private static final int EXT_420mA = 0;
    private static final int EXT_10V = 1;

    //Identifiers of the external modules
    public static final int EXT_10V_ID = 0xFD;  //253
    /**
     * Compared with the entries of TaskManager.exts in doAnalog to see whether both module slots
     * hold the same device type.
     */
    public static final int EXT_420mA_ID = 0xFE; //254

    //Used to determine which external device you wish to get data from
    private static final int AIN_420mA = 0x02;
    private static final int AOUT_420mA = 0x03;
    private static final int AIN_10V  = 0x04;
    private static final int AOUT_10V = 0x05;
    private static final int ATEMP = 0x06;
    /**
     * Device codes used by the ext log fields; getIOFromNumber and getDescriptionFromNumber turn
     * them into I/O numbers.
     */
    private static final int ARTD = 0x07;

    private static final boolean IN = false;
    private static final boolean OUT = true;
    
    private static final double maxxy = 65520.0;
    
    private EventData           ed;        
    private long                eventStartTime;
    private int                 [] exts;
    private final TaskListener  _taskListener;
    /**
     * Only the latest event thread; null before the first run and after run ends.
     */
    private Thread              _thd        = null;    
    /**
     * Set by shouldAbort; checked after a -delay sleep, after each action is parsed and before the
     * next action.
     */
    private boolean             _quit       = false;

    public Event(TaskListener listener){        
        _taskListener = listener;
    }

  // <editor-fold defaultstate="collapsed" desc=" Execute event ">
   /** 
    * Executes every action of the event. Each action starts with its action
    * name (log, analog, reset, email, other, execute, or an output action
    * such as open, close, toggle, count or pulse), optionally followed by
    * the I/O point and its channel, and by '-' prefixed parameters.
    */
    public void triggerEvent() {
        // Paired with taskCompleted at the end of this method, or in doEvent's handler when an
        // exception leaves it early.
        _taskListener.taskStarted(this);
        int       tcount     = 50, // easy breaker to prevent endless loop on bad input
                  actioncount;
        String      thisaction, 
                    otheraction = "";
        // Read once, so every log line of this trigger carries the same timestamp.
        long      SystemTime = QuickTime.getTimeMillis();

        System.out.println("\r\nEvent " + ed.name + " triggered at " + getDateStamp(SystemTime));
        System.out.println(ed.actionCount);
        // for all the actions ...
        for(actioncount = 0; actioncount < ed.actionCount && ! _quit; actioncount++)
        {
            thisaction        = ed.actions[actioncount];
            tcount            = 50; // the breaker counts the tokens of one action
            // 0 while the action name is expected, 1 for the I/O point; higher values are ignored.
            int totalTokens   = 0;
            String action     = null;                
            int    time       = -1;            
            boolean mask      = false;
            boolean rnd       = false;
            String  io        = null;
            int     board     = -1;            
            int     channel   = 0;
            String  filename  = null;
            // Log size limit in KB, since open multiplies it by 1024; -max caps it at 150.
            int     maxsize   = 32;
            String  opts      = null;
            String  format    = null;
            String  profile   = null;
			// In thousandths, since doAnalog divides by 1000, e.g. -val 4500 writes 4.5.
			long 	analogValue = 0L;
            StringTokenizer st = new StringTokenizer(thisaction, " ");
            try {
                // for each action, pull out the token (seperated by ' 's
                // and handle with it. Keep in mind some commands require more
                // tokens than others.
                while(st.hasMoreTokens() && tcount-- > 0)
                {
                    // Only this token is lowercased; values read with st.nextToken() below keep
                    // their case, so -dev must be exactly "mA".
                    String token = st.nextToken().trim().toLowerCase();
                    System.out.println("token: " + token);
                    // A parameter with no value after it throws NoSuchElementException, which this
                    // method does not catch, so doEvent's handler ends the whole event.
                    if(token.charAt(0) == '-') {
                        // Cancels the increment at the end of the loop, so parameters and their
                        // values never shift the position of the action and I/O point tokens.
                        totalTokens--;
                        // This handles all the parameters ...
                        if (token.equals("-mask")) {
                            // the channel value is a bit mask
                            mask = true;
                        }
                        else if ( token.equals("-rnd")) {
                            // Randomly pick output to do the action on
                            rnd = true;
                        }
                        else if ( token.equals("-time")) {
                            // time for an operation on the
                            // digital outputs.
                            time = Integer.parseInt(st.nextToken());
                        }
                        else if ( token.equals("-file")) {
                            // name of file to perform a log action on.
                            filename = st.nextToken();
                        }
                        else if ( token.equals("-max")) {
                            // maximum allow file size of log file, above
                            // this number create a new file.
                            maxsize = Integer.parseInt(st.nextToken());
                            // e.g. -max 200 gives 150, so a log file is rolled over once it has
                            // reached 153600 bytes.
                            if( maxsize > 150) {
                                maxsize = 150;
                            }
                       }
                       else if ( token.equals("-opts")) {
                           opts = st.nextToken();
                       }
                       else if ( token.equals("-format")) {
                           format = st.nextToken();
                       }
                       else if ( token.equals("-profile")) {
                           profile = st.nextToken();
                       }
                       else if ( token.equals("-dev")) {
                           // device type, mA selects the 4-20mA device, anything else the 10V device
                           io = st.nextToken();
                           if (io.equals("mA")) {
                               board = EXT_420mA;
                           }
                           else {
                               board = EXT_10V;
                           }
                       }
                       else if ( token.equals("-chan")) {
                           channel = Integer.parseInt(st.nextToken());
                       }
					   else if( token.equals("-val")) {
						  analogValue = Long.parseLong(st.nextToken());	
					   }
                       else if ( token.equals("-delay")) {
                           // Delay a specific amount of time in seconds.
                           int delayTime = Integer.parseInt(st.nextToken());
                           try { 
                                // Runs while parsing, before the action is performed. An interrupt
                                // from shouldAbort ends the sleep early, and a set _quit stops the
                                // event at the check after the token loop.
                                Thread.sleep(delayTime*1000);
                                if (_quit){
                                    break;
                                }
                           } catch (InterruptedException iex) {}
                       }
                        else if( token.equals("-action")) {
                            // Collects raw tokens up to one ending in a quote, e.g. -action 'cmd a
                            // b' gives "'cmd a b'"; the quotes are stripped before it runs.
                            StringBuilder sb = new StringBuilder();
                            while(st.hasMoreTokens()){
                                if(0 < sb.length()){
                                    sb.append(" ");
                                }
                                String nextToken = st.nextToken();
                                System.out.println("   token: " + nextToken);
                                sb.append(nextToken);
                                if(nextToken.endsWith("'")){
                                    break;
                                }
                            }
                            otheraction = sb.toString();
                        }
                    }
                    else {
                        // When 'randomizing' a port or channel, it's deteremined
                        // first if the channel is a mask, then if it's a numeric
                        // position, if that position is to be randomized. What
                        // happens after this is the number is bitshifted by the
                        // channel. This allows for a quicker and easier way to
                        // set the bits for the values.
                        switch (totalTokens) {
                            case ACTION_TOKEN:
                                action = token;
                                // Yes, this is a hack and poor practice, but it will
                                // make live much easier...
                                if(action.equals("execute")){                        
                                    // With tcount at 0 the loop condition fails next time, so
                                    // nothing after "execute" is parsed.
                                    tcount = 0;
                                }
                                break;
                            case CHANNEL_TOKEN:
                                // "pulse hi" and "pulse lo" are one action.
                                if (action.equals("pulse") && (token.equals("hi") || token.equals("lo"))) {
                                    // The decrement keeps the next token in the I/O point
                                    // position.
                                    action += " " + token;
                                    totalTokens--;
                                    break;
                                }
                                // The I/O point, followed by its channel.
                                io = token;
                                // The channel is the token right after the I/O point, so both come
                                // as a pair.
                                channel = Integer.parseInt(st.nextToken());
                                if(rnd) {
                                  if(mask) {
                                      // Random bits are ANDed with the mask, so only points in the
                                      // given mask can be picked.
                                      channel = (((int)(Math.random()*65535)%65535) & channel);
                                  }
                                  else {
                                      // The result only uses bits set in the given channel number,
                                      // e.g. 5 can become 0, 1, 4 or 5.
                                      channel = (((int)(Math.random()*65535)%16) & channel);                        
                                      board = (1 << (channel-1));
                                  }
                                }
                                if (mask) {
                                    // The channel value is used as the bit mask itself, e.g. 5
                                    // selects points 1 and 3.
                                    board = channel;
                                }
                                else {
                                    // e.g. channel 3 gives 0x4; a channel of 0 shifts by -1, which
                                    // Java takes as 31.
                                    board = (1 << (channel-1));
                                }
                                break;
                            default:
                        }
                    }
                    totalTokens++;
                }
            }
        
            catch(NumberFormatException ex){
                System.out.println(thisaction);
                System.out.println(st.toString());
                ex.printStackTrace(System.out);
                // not run half read: a channel left unread would switch every output
                continue;
            }
            if (_quit) {
                break;
            }            
            // Perform the Action next to "action" in the schedule entry.
            EmbeddedBase.BASE.log("  [" + ed.name + "] action: " + thisaction);

            if (action.equals("log")) {                
                int in = 0;
                int out = 0;
                try {
                    in = EmbeddedBase.BASE.m_jnioros.getInputStates();
                    out = EmbeddedBase.BASE.m_jnioros.getOutputStates();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace(System.out);
                }
                System.out.println(out);
                doLog(filename, maxsize, format, mask, io, board, getDateStamp(SystemTime), in, out);
            }
            else if ( action.equals("analog")) {
                // With -dev and no I/O point token, board still holds the -dev type and channel
                // the -chan number, matching doAnalog's device and board parameters.
                doAnalog( board, channel, analogValue );
            }
            else if ( action.equals("reset")) {                
                doReset( opts.toLowerCase(), io, board );
            }
            else if ( action.equals("email") ) {
                //send a specified email
                if (profile.equals("<default>")) {
                    profile = "";
                }
                EmbeddedBase.BASE.m_jnioros.sendMail(profile, "Scheduler", "Please define a subject and body in your email profile.");
            }
            else if ( action.equals("other") ){
                //send an executable
                if (otheraction.startsWith("'")){
                    // Strips one quote at each end left by -action.
                    otheraction = otheraction.substring(1);
                }
                if (otheraction.endsWith("'")){
                    otheraction = otheraction.substring(0, otheraction.length()-1);
                }
                Runtime runtime = Runtime.getRuntime();
                try{
                    System.out.println("execute "+otheraction);
                    Process process = runtime.exec(otheraction);
                    // Blocks this event thread until the process exits, so later actions wait for
                    // it.
                    process.waitFor();
                    System.out.println(otheraction+" done");
                } catch(Exception ex) {
                    EmbeddedBase.BASE.logError("Error executing other action: "+otheraction, ex);
                }
            }
            else {
                //perform an open or close, or pulse to the uio/outputs
                doAction( action, time, board );
            }
        }
        if(_quit){
            System.out.println(ed.name + " has been aborted.");
            EmbeddedBase.BASE.log(ed.name + " has been aborted.");
        }

        _taskListener.taskCompleted(this);
    }
    // </editor-fold>

    /* doAnalog takes in values and sets those values to the external modules
     * the port numbers are used to designate which part of the modules to set
     * the values to.
     */
    public void doAnalog( int device, int board, long value )
    {
        exts = TaskManager.exts;
        int extoff = 0; 
        int halfmax = 3;
    
        if( device == EXT_420mA ) {
            // Channels 1 to 3 are used as they are. Above 3 the index drops by 2 when both slots
            // hold this type, otherwise by 4, e.g. board 5 gives 3 or 1.
            if( (exts[1] == EXT_420mA_ID && exts[0] == EXT_420mA_ID) || board <= halfmax ) {
                if( board > halfmax )
                { 
                    extoff = 2;
                }
            }
            else {
                extoff = halfmax + 1;
            }
        
            try
            {
                EmbeddedBase.BASE.m_jnioros.set420Out(board-extoff, value/1000.0);
            }
            catch (IOException iex) {}
        }
        else if( device == EXT_10V ) {
            // Same offsets as the 4-20mA branch, checked against EXT_10V_ID.
            if( (exts[1] == EXT_10V_ID && exts[0] == EXT_10V_ID)  || board <= halfmax) {
                if( board > halfmax ) {
                    extoff = 2;
                }
            }
            else{
                extoff = halfmax + 1;
            }
        
            try
            {   
                EmbeddedBase.BASE.m_jnioros.set10vOut(board-extoff,value/1000.0);
            }
            catch (IOException iex) {
            }
        }
    }

    // CallBack method that creates thread to execute the event.
    public void  doEvent(final EventData ed)
    {        
        // Replaced on every call, also when the event is then skipped; shouldAbort reads it.
        this.ed = ed;
        // ed.time and ed.endTime are compared with this day time; an endTime of -1 means the event
        // has no end of window.
        long  dayTime   = TaskManager.getDayTime();

        // make sure the event may run now and has something to do, if not exit.
        if (ed.time > dayTime) {
            EmbeddedBase.BASE.log("Too early in day to execute " + ed.name + " task");
            return;
        }
        if (ed.endTime != -1 && ed.endTime < dayTime) {
            EmbeddedBase.BASE.log("Too late in day to execute " + ed.name + " task");
            return;
        }
        if (ed.action.equals("")) {
            EmbeddedBase.BASE.log(ed.name + " does not have any actions assigned");
            return;
        }

        // Create thread to execute action.
        EmbeddedBase.BASE.log("Executing " + ed.name + " task");
        // Each call starts a new thread and overwrites _thd, which then refers only to the latest
        // one.
        _thd = new Thread(new Runnable(){
            @Override
            public void run() {
                Thread.currentThread().setName("DoEvent_" + ed.name);
                eventStartTime = TINIOS.uptimeMillis();
                try {
                    triggerEvent();
                } catch (Exception e) {
                    EmbeddedBase.BASE.logError("Error triggering event: "+ed.toString(), e);
                    // triggerEvent did not get to its end, where the task is reported done
                    _taskListener.taskCompleted(Event.this);
                }
                System.out.println(TINIOS.uptimeMillis() - eventStartTime + " milliseconds");
                // Cleared so shouldAbort no longer interrupts this finished thread.
                _thd = null;
            }
        });
        _thd.start();
    }


 // <editor-fold defaultstate="collapsed" desc=" Perform 'Action' on I/O point ">
    /**
     * This actions handles Digital I/O points, either open, close, or pulse.
     *
     * @param action Either open, close, pulse hi, pulse lo, or count, or toggle.
     * @param delay The pulse time, used by the pulse actions.
     * @param io   Which I/O point to turn on or off, Multiple may be specified.
     *
     */
    private static void doAction(String action, int delay, int io)
    {
        boolean valid = false;
        try  {
            int latch = 0;
            //use the pulse action, if declared in the action.
            if ( action.indexOf("pulse") >= 0 ) {
                //use high-latch.
                if ( action.indexOf("hi") >= 0 ) {
                    // pulse hi drives the selected outputs with all ones, any other pulse with 0;
                    // io picks the outputs.
                    latch = 0xFFFF;
                }

                if( !EmbeddedBase.BASE.m_jnioros.setOutputPulsed(latch, io, delay) )
                {
                    EmbeddedBase.BASE.log("Output Pulsed FAILED");
                }
                // Pulses return here, so valid stays false and setOutputStates is not called.
                return;
            }
            //get the states of the port and increment by 1.
            else if (action.equals("count")) {
                latch = EmbeddedBase.BASE.m_jnioros.getOutputStates();
                // count adds 1 to the whole output word, with carry across outputs, e.g. 0x0003
                // becomes 0x0004.
                latch++;
                valid = true;
            }
            else if (action.equals("toggle")) {
                latch = EmbeddedBase.BASE.m_jnioros.getOutputStates();
                // Flips the low 16 bits, e.g. 0x0005 becomes 0xFFFA.
                latch ^= 0xFFFF;
                valid = true;
            }
            else if (action.equals("close")) {
                latch = 0xFFFF;
                valid = true;
            }
            else if (action.equals("open")) {
                latch = 0;
                valid = true;
            }
            if (valid) {
                EmbeddedBase.BASE.m_jnioros.setOutputStates(latch, io);
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace(System.out);
            // on exception just sleep for one second.
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace(System.out);
            }
        }
    }
    // </editor-fold>

    /* doReset handles resetting TINI board I/O's, either usage meters or 
     * counters.
     */
    private static void doReset( String opts, String io, int board )
    {
        try {
            //iterate through all the pins.
            System.out.println("Resetting "+opts+" "+io+" "+board);
            for( int i=1; i<=8; i++){
                System.out.println(i+" "+( board&1));
                if( (board&1) != 0)
                {
                    if ( opts.indexOf("usage") >= 0)
                    {
                        System.out.println("Resetting usage "+io+" "+board);
                        //set pin 
                        int iUsage = ( io.equals("rout") ? (i+UnitConfig.InputCount) : i);
                        //get usage meter

                        double usage = EmbeddedBase.BASE.m_jnioros.getUsageMeter(iUsage-1);
                        //reset usage meter
                        EmbeddedBase.BASE.m_jnioros.resetUsageMeter(iUsage-1);

                        usage = EmbeddedBase.BASE.m_jnioros.getUsageMeter(iUsage-1);
                    }
                    if ( opts.indexOf("counter") >= 0)
                    {
                        System.out.println("Resetting counter "+io+" "+board);
                        // Counters use the point number directly, whatever io names.
                        EmbeddedBase.BASE.m_jnioros.resetInputCounter(i-1);
                    }
                }
                // Moves the next point's bit into bit 0.
                board >>= 1;
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace(System.out);
        }
    }

    /**
     * Opens fname positioned at its end for appending; returns null when it cannot be opened.
     */
    public static synchronized RandomAccessFile open(String fname, int maxsize)
    {
       return open(fname, maxsize, true);
    }

    /**
     * A file that has reached maxsize KB, e.g. 32 KB is 32768 bytes, goes to backupFile and is
     * opened again. tryAgain allows one retry after creating the parent directories.
     */
    public static synchronized RandomAccessFile open(String fname, int maxsize, boolean tryAgain)
    {
        RandomAccessFile  SysLog        = null;

        try
        {
            SysLog = new RandomAccessFile(fname, "rw");
            if (SysLog.length() >= maxsize * 1024)
            {
                SysLog.close();
                try {
                    EmbeddedBase.BASE.m_jnioros.backupFile(fname);
                } catch(IOException ex) {
                    ex.printStackTrace();
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                SysLog = new RandomAccessFile(fname, "rw");
            }
            SysLog.seek(SysLog.length());
        }
        catch (IOException ioe)
        {
            close(fw);
            EmbeddedBase.BASE.logError("Unable to open " + fname, ioe);
            ioe.printStackTrace(System.out);
            // Only FileNotFoundException gets one retry, e.g. "/logs/a.dat" creates "/logs/" and
            // calls again with tryAgain false.
            if(ioe.getClass() == FileNotFoundException.class && tryAgain){
                String path = fname.substring(0, fname.lastIndexOf("/")+1);
                System.out.println("Making sure the directory, "+path+ ", exists for our file.");
                new File(path).mkdirs();
                SysLog = open(fname, maxsize, false);
            }
        }

        return SysLog;
    }

    private static synchronized void close(RandomAccessFile raf)
    {
        try
        {
            if (raf != null)
            {
                raf.close();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace(System.out);
        }
    }

    /**
     * Appends one line built from format, a '%' separated list of field names and literal text,
     * and first a header line when the file is empty. time fills timestamp fields; in and out are
     * the input and output bit words with point 1 in bit 0.
     */
    public static synchronized void doLog(String filename, int maxsize, String format, boolean mask, String io, int board, String time, int in, int out)
    {
	String line = "";
	// One budget of 50 tokens covers both loops, so on an empty file a format of 30 tokens leaves
	// 20 for the data line.
	int totalTokens = 50;
        try
        {
           //Make sure there is a filename
           //fix the filename, so it doesn't break anything.
           if(filename.equals("")) {
               filename="log.dat";
           }
           // Relative names are placed at the root, e.g. "log.dat" becomes "/log.dat".
           if(filename.charAt(0) != '/')
           {
               filename = "/" + filename;
           }
           //Add date here
           int pos=filename.indexOf("%minute%");
           // Only the first %minute% is replaced, e.g. "/log%minute%.dat" at 12:07 gives
           // "/log07.dat"; 8 is the length of "%minute%".
           if(pos >= 0){
              //add minute in here
              java.util.Calendar nCal = java.util.Calendar.getInstance();
              long mil = QuickTime.getTimeMillis();
              nCal.setTimeInMillis(mil);
              String minute = "00"+nCal.get(Calendar.MINUTE);
              // Prefix and cut give two digits, e.g. 7 becomes "007" then "07".
              minute = minute.substring(minute.length()-2);
              filename = filename.substring(0,pos)+minute+filename.substring(pos+8);
           }
           System.out.println(filename);
	   //Open the log file.
           fw = open(filename, maxsize);

           if(fw == null)
               return;
	   
	   //Determine if there is anything to write to the file
           
	   StringTokenizer st = new StringTokenizer(format, "%");
           
	   //Determine if there is a header needed in the file.
           if(fw.getFilePointer() == 0){
	       //Create a header line for all the log file entries
	       while(st.hasMoreTokens() && totalTokens-- > 0) {
		   // For each token in the actions, determine what is there
		   // and what to do with it.
		   String token = st.nextToken();
		   try
		   {
		   if(token.toLowerCase().equals("timestamp")) {
		       // put the time in the line
	               token = "DateTime";//Datatimestamp
		   }
		   else if (token.toLowerCase().equals("milliseconds")) {
		       token = "Milliseconds";//MillisecondsSinceEpoch
		   }
                   else if ( token.toLowerCase().indexOf("din") == 0)
                   {
                       // Only the one digit after "din" is read, e.g. "din12" gives channel 1;
                       // rout reads all digits after it.
                       int channel = Integer.parseInt( token.substring(3,4) );
                       token = "InputState" + channel;
		   }
                   else if( token.toLowerCase().indexOf("rout") == 0)
                   {
                        int channel = Integer.parseInt( token.substring(4) );
			System.out.println("token="+token+" channelNumber="+channel);
			token = "OutputState" + channel;
                   }
                   else if ( token.toLowerCase().indexOf("uin") == 0)
                   {
                       int channel = Integer.parseInt(token.substring(3,4));
                       token = "InputUsage" + channel;
                   }
                   else if ( token.toLowerCase().indexOf("uout") == 0)
                   {
                       int channel = Integer.parseInt(token.substring(4,5));
                       token = "OutputUsage" + channel;
                   }       
                   else if ( token.toLowerCase().indexOf("cin") == 0)
                   {
                       int channel = Integer.parseInt(token.substring(3,4));
                       token = "Counter" +channel;
                   }
                   else if (token.toLowerCase().indexOf("ext") == 0) {
                       char next;
                       int tdev = -1;
                       boolean ttype = OUT;
                       //prepare the part of the name that defines this is an exteernal
                       next = token.charAt(3);
                       // Position 3 is compared as written, so only lowercase 'i' selects an input
                       // and anything else counts as an output; position 4 is lowercased. e.g.
                       // "extia2" is 4-20mA input 2.
                       if(token.charAt(3) == 'i') {
                           ttype = IN;
                       }
                       else if (token.charAt(3) == 'o') {
                           ttype = OUT;
                       }
                       //prepare part of name that defines what type of external it is
                       next = token.charAt(4);
                       next = Character.toLowerCase(next);
                        if (next == 'a'){
                            if(ttype == OUT)
                                tdev = AOUT_420mA;
                            else
                                tdev = AIN_420mA;
                        }
                        else if(next == 'r')
                            tdev = ARTD;
                        else if(next == 't')
                            tdev = ATEMP;
                        else if (next == 'v'){
                            if(ttype == OUT)
                                tdev = AOUT_10V;
                            else
                                tdev = AIN_10V;
                        }
		      
                        //get the channel of the external
                        int channel = Integer.parseInt(token.substring(5,6));
                        // channel-1 because the lookup takes a 0-based channel; ARTD has no
                        // description and gives null.
                        String description = getDescriptionFromNumber( tdev, channel-1 );
                        if ( null == description ){
                           String sttype = "N/A";
                           String stdev = "N/A";
                           next = token.charAt(3);
                           if(token.charAt(3) == 'i')
                               sttype = "In";
                           else if (token.charAt(3) == 'o')
                               sttype = "Out";

                           next = token.charAt(4);
                           next = Character.toLowerCase(next);
                           if (next == 'a'){                            
                               stdev = "_4-20mA_";
                           }
                           else if(next == 'r')
                               stdev = "_RTD_";
                           else if(next == 't')
                               stdev = "_Temp_";
                           else if (next == 'v'){
                               stdev = "_10V_";
                           }
                            // e.g. "extia2" with no description gives "External_4-20mA_In2".
                            token = "External"+stdev+sttype+channel;
                        }
                        else{
                            //use the description of the external
                            token = description;
                        }  
                   }
                   else if ( token.length() > 5) {
                       // Text between the first and last comma is kept, otherwise the token is a registry key.
                       int s = token.indexOf(",");
                       // e.g. "a,Temp,b" keeps ",Temp,", commas included; a single comma leaves
                       // the token unchanged.
                       if (s >= 0) {
                           int e = token.lastIndexOf(",");
                           if ( s != e ) {
                               token = token.substring(s, e+1);
                           }
                       }
                       else {
                           // Comma free tokens longer than five characters are looked up as
                           // registry keys with "" as the default.
                           token = EmbeddedBase.BASE.m_jnioros.getRegistryString(token, "");
                       }
                   }
		   }catch(Exception ex){
		       ex.printStackTrace();
		   }		   
		   // Fields are joined with nothing between them and short unmatched tokens pass through,
		   // so "timestamp%,%din1" gives the header "DateTime,InputState1".
		   line += token;
                   System.out.println("line: "+ line);
	       }
	       
	       fw.write((line+"\r\n").getBytes());
	       
	   }
	   line = new String();
	   //Log the line in the file

	   st = new StringTokenizer(format, "%");
	   while(st.hasMoreTokens() && totalTokens-- > 0) {
	       String token = st.nextToken();
		   // For each token in the actions, determine what is there
		   // and what to do with it.
                   try {
                       if(token.toLowerCase().equals("timestamp")) {
                           // put the time in the line
                           token = time;
                       }
                       else if (token.toLowerCase().equals("milliseconds")) {
                           // Read when the line is written, so it can differ from timestamp, which
                           // holds the trigger time.
                           token = String.valueOf(QuickTime.getTimeMillis());
                       }
                       else if ( token.toLowerCase().indexOf("din") == 0) {
                           int channel = Integer.parseInt( token.substring(3,4) );
			   // e.g. in 0x05 with din3 gives (5 >> 2) & 1 = 1.
			   token = String.valueOf((in >> (channel-1)) & 1);
                       }
                       else if( token.toLowerCase().indexOf("rout") == 0) {
                           int channel = Integer.parseInt( token.substring(4) );
 			   System.out.println("token="+token+" Out states: "+out+" channelNumber="+channel);
                           token = String.valueOf((out >> (channel-1)) & 1);
                       }
                       else if ( token.toLowerCase().indexOf("uin") == 0) {
                            int channel = Integer.parseInt(token.substring(3,4)) - 1;
                            token = String.valueOf(EmbeddedBase.BASE.m_jnioros.getUsageMeter( channel ));
                       }
                       else if ( token.toLowerCase().indexOf("uout") == 0) {
                           int channel = Integer.parseInt(token.substring(4,5)) - 1;
                           // Output meters are numbered after the InputCount input meters.
                           token = String.valueOf(EmbeddedBase.BASE.m_jnioros.getUsageMeter( channel+UnitConfig.InputCount ) );
                       }       
                       else if ( token.toLowerCase().indexOf("cin") == 0) {
                           int channel = Integer.parseInt(token.substring(3,4)) - 1;
                           token = String.valueOf(EmbeddedBase.BASE.m_jnioros.getInputCounter( channel ));
                       }
                       else if (token.toLowerCase().indexOf("ext") == 0)
                       {
                           //get the value of the external and place in file.
                           char next;
                           int tdev = -1;
                           boolean ttype = OUT;
                           next = token.charAt(3);
                           if(token.charAt(3) == 'i')
                               ttype = IN;
                           else if (token.charAt(3) == 'o')
                               ttype = OUT;

                           next = token.charAt(4);
                           next = Character.toLowerCase(next);
                            if (next == 'a'){
                                if(ttype == OUT)
                                    tdev = AOUT_420mA;
                                else
                                    tdev = AIN_420mA;
                            }
                            else if(next == 'r')
                                tdev = ARTD;
                            else if(next == 't')
                                tdev = ATEMP;
                            else if (next == 'v'){
                               if(ttype == OUT)
                                   tdev = AOUT_10V;
                               else
                                   tdev = AIN_10V;
                            }

                           int channel = Integer.parseInt(token.substring(5,6));
                            try {
                                // Cut to three decimals toward zero, e.g. 12.3456 becomes 12.345.
                                double d = (long)(getIOFromNumber(tdev, channel-1)*1000.0);

                                d = d/1000.0;
                                System.out.println("Analog: " + d);
                                // A result of exactly -1, as returned for an unknown device code,
                                // is written as "N/A".
                                if (d != -1) {
                                    // d holds at most three decimals, which Double.toString shows
                                    // with the sign, e.g. 12.1 or -0.5
                                    token = Double.toString(d);
                                }
                                else {
                                    token = "N/A";
                                }
                            }
                            catch (IOException iex){
                                iex.printStackTrace();
                                token = "Device Error";
                            }
                        }
                        else if ( token.length() > 5) {
                            // Text between the first and last comma is kept, otherwise the token is a registry key.
                            int s = token.indexOf(",");
                            if (s >= 0) {
                                int e = token.lastIndexOf(",");
                                if ( s != e ) {
                                    token = token.substring(s, e+1);
                                }
                            }
                            else {
                                token = EmbeddedBase.BASE.m_jnioros.getRegistryString(token, "");
                            }
                        }
                   }catch(Exception ex) {                       
                   }    
               // Any failure above keeps the token text as written in format.
               line += token;
	   }
	       
       	   fw.write((line+"\r\n").getBytes());

	}
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace(System.out);
        }
	catch (IOException ioe)
	{
            ioe.printStackTrace(System.out);
        }
        catch (NoSuchElementException nsee) {
            nsee.printStackTrace(System.out);
        }
        finally {
           //Close the log file, also when a line could not be written
           close(fw);
        }
     }

    /**
     * channel is 0-based and the I/O number is base plus channel plus 1, e.g. AIN_420mA channel 0
     * gives 0x41. Returns the desc entry under "externals/", the null default when none is stored,
     * or null for codes with no branch here, such as ARTD.
     */
    private static String getDescriptionFromNumber( int devtype, int channel ) throws IOException
    {
        int idecode = -1;
        String addressString = "";
        ExternalChannelInfo externalChannelInfo = null;
        String registryKey = "externals/";
        if (devtype == AIN_420mA) {
            idecode = 0x40+(channel)+1;
            externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            registryKey +=  externalChannelInfo.getAddressString()+"/ain"+externalChannelInfo.getChannel()+"/desc";
        }
        else if (devtype == AOUT_420mA){
            idecode = 0x48+(channel)+1;
            externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            registryKey += externalChannelInfo.getAddressString()+"/aout"+externalChannelInfo.getChannel()+"/desc";
        }
        else if ( devtype == AIN_10V ) {
            idecode = 0x30 + (channel) +1;
            externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            registryKey +=  externalChannelInfo.getAddressString()+"/ain"+externalChannelInfo.getChannel()+"/desc";
        }
        else if ( devtype == AOUT_10V ) {
            idecode = 0x38 + (channel)+1;
            externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            registryKey +=  externalChannelInfo.getAddressString()+"/aout"+externalChannelInfo.getChannel()+"/desc";            
        }
        else if ( devtype == ATEMP ) {
            idecode = 0x18 + (channel)+1;
            externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            registryKey +=  externalChannelInfo.getAddressString()+"/desc";
        }

        if( null != externalChannelInfo ) {
            addressString = externalChannelInfo.getAddressString();
            System.out.println("get description for "+addressString+" channel "+externalChannelInfo.getChannel());
            System.out.println(registryKey);            
            String description = EmbeddedBase.BASE.m_jnioros.getRegistryString(registryKey,null);
            System.out.println("description: "+description);
            return description;
        }
        return null;
    }

    /**
     * Same I/O numbers as getDescriptionFromNumber, plus ARTD at 0x28. The module is refreshed
     * before each read; analog codes return the scaled value, ATEMP and ARTD getValue, unknown
     * codes -1.
     */
    private static double getIOFromNumber(int devtype, int channel) throws IOException
    {
        int idecode = -1;
        if (devtype == AIN_420mA) {
            idecode = 0x40+(channel)+1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getScaledValue();

            return iovalue;
        }
        else if (devtype == AOUT_420mA){
            idecode = 0x48+(channel)+1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getScaledValue();

            return iovalue;
        }
        else if ( devtype == AIN_10V ) {
            idecode = 0x30 + (channel) +1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getScaledValue();

            return iovalue;
        }
        else if ( devtype == AOUT_10V ) {
            idecode = 0x38 + (channel)+1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getScaledValue();

            return iovalue;
        }
        else if ( devtype == ATEMP ) {
            idecode = 0x18 + (channel)+1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getValue();

            return iovalue;
        }
        else if ( devtype == ARTD ) {
            idecode = 0x28 + (channel)+1;
            ExternalChannelInfo externalChannelInfo = ExternalModuleFromEventBasedTypeKey.getExternalModuleFromIoNumber(idecode);
            externalChannelInfo.refreshDevice();
            double iovalue = externalChannelInfo.getValue();

            return iovalue;
        }
        return -1;
    }

    /**
     * Same "MM/dd/yy HH:mm:ss.SSS" layout as QuickDateStamp, from its own static cache, on
     * QuickTime's clock.
     */
    public static String getDateStamp()
    {
        return getDateStamp(QuickTime.getTimeMillis());
    }

    // reference time (used for string construction)
    private static long   tRef     = 0;
    private static String sPrefix  = null;
    public static String getDateStamp(long dayTime)
    {
        // Rebuilds when the time leaves the cached minute in either direction, e.g. tRef + 60000
        // starts the next one.
        if(sPrefix == null || tRef > dayTime || (dayTime - tRef) >= 60000){
            InitRefs(dayTime);
        }

        // re-use reference values (reduces lookups)
        int    delta    = (int)(dayTime - tRef);   // time in minute
        int    rSecond  = delta / 1000;            // number of seconds since top of minute
        int    rMillis  = delta - (1000 * rSecond);// number of milliseconds in seconds

        // e.g. delta 7045 gives "07.045".
        return sPrefix + Integer.toString(rSecond + 100).substring(1) + "." + Integer.toString(rMillis + 1000).substring(1);
    }

    private static void InitRefs(long time)
    {
        // recalculate the reference for the minute containing time
        Calendar cal     = Calendar.getInstance();
        cal.setTime(new Date(time));
        int      rMonth  = cal.get(Calendar.MONTH);        // month
        int      rDay    = cal.get(Calendar.DAY_OF_MONTH); // day in month
        int      rYear   = cal.get(Calendar.YEAR);         // current year
        int      rHour   = cal.get(Calendar.HOUR_OF_DAY);  // time in hours
        int      rMinute = cal.get(Calendar.MINUTE);       // time in minute (if < 60)
        int      rSecond = cal.get(Calendar.SECOND);       // time in seconds (if < 60)
        int      rMillis = cal.get(Calendar.MILLISECOND);  // milliseconds in second
        tRef  = time - ((1000 * rSecond) + rMillis);        // start of the current minute

        StringBuffer buf = new StringBuffer(32);            // standard string buffer
        buf.append(Integer.toString(rMonth   + 101).substring(1)).append('/'); // month (always tens digit), add offset then strip the leading digit
        buf.append(Integer.toString(rDay     + 100).substring(1)).append('/'); // day in month (always tens digit), add offset then strip the leading digit
        buf.append(Integer.toString(rYear).substring(2)).append(' ');       // current year (last two digits)
        buf.append(Integer.toString(rHour    + 100).substring(1)).append(':'); // time in hours (always tens digit), add offset then strip the leading digit
        buf.append(Integer.toString(rMinute  + 100).substring(1)).append(':'); // time in minute (tens digit), add offset then strip the leading digit
        sPrefix = buf.toString();
    }

    // Abort method
    public void shouldAbort( long input, long output ){
        try
        {
            String abortIoPoint = EmbeddedBase.BASE.m_jnioros.getRegistryString("Schedule/Events/" + ed.name + "/AbortIoPoint", "");
            if("".equalsIgnoreCase(abortIoPoint))
            {
                // The entry is created as "not set", which matches neither prefix; this call still
                // sees "" and sets nothing.
                EmbeddedBase.BASE.m_jnioros.setRegistryString("Schedule/Events/" + ed.name + "/AbortIoPoint", "not set");
            }
            if (abortIoPoint.startsWith("din"))
                {
                // All digits after the prefix are read, e.g. "din12" gives channel 12.
                int channel = Integer.parseInt(abortIoPoint.substring(3));
                int channelState = (int)((input >> (channel - 1)) & 1);
                System.out.println("Should abort on intput " + channel + " = " + channelState +" "+_quit);
                _quit = (0 != channelState);
                
            } else if (abortIoPoint.startsWith("rout")){
                int channel = Integer.parseInt(abortIoPoint.substring(4));
                int channelState = (int)(output >> (channel - 1));
                System.out.println("channelstate: "+channelState);
                channelState &= 1;
                _quit = (0 != channelState);
                System.out.println("Should abort on output " + channel + " = " + channelState +" "+_quit);
            }
            if (_quit && null != _thd) {
                // Ends a -delay sleep or the pause after an I/O failure early, so the event stops
                // sooner.
                _thd.interrupt();
            }

        }
        catch(IOException ex){}
    }
}
