package SerialControl;

import com.dallelor.system.JANOS;

import dallelor.EmbeddedHelpers.Base.EmbeddedBase;
import dallelor.EmbeddedHelpers.Monitor.IOStateListener;
import dallelor.EmbeddedHelpers.Monitor.IOStateMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  Handle receiving commands and writing out status.
 */
public class CommandHandler implements Runnable, IOStateListener
{
    /**
     * Shared by every handler. A command such as "s=250" changes it for all later pulses that give
     * no duration of their own.
     */
    private static int defaultpulse = 100;

    private InputStream m_inStream;
    private OutputStream m_outStream;
    private Socket m_socket;


    public CommandHandler(InputStream instream, OutputStream outputstream)
    {
        // Without a socket the line is treated as serial: stale input is flushed and reads are
        // polled.
        this(instream, outputstream, null);
    }


    public CommandHandler(InputStream instream, OutputStream outputstream, Socket socket)
    {
        this.m_inStream = instream;
        this.m_outStream = outputstream;
        this.m_socket = socket;
        // Register with the state monitor, so that we get notified when things change
        int model = JANOS.getRegistryInt("$Model", 310);
        System.out.println( "Model " + model );
        // 312 gets 4 inputs, 314 gets 12, and any other model gets 8. All of them get 16 outputs.
        int maxI= 8, maxO=8;
        switch( model )
        {
        case 312: maxI = 4; maxO = 16; break;
        case 314: maxI = 12; maxO = 16; break;
        case 310:
        default:
            maxI=8; maxO=16;
            break;
        }
        // Channels are numbered from 1. EmbeddedBase.BASE must be an SCLMain, or the cast throws.
        for (int i = 1; i <= maxI; i++)
        {
            ((SCLMain)EmbeddedBase.BASE).addStateListener(this, IOStateMonitor.INPUT, i);
        }
        for (int i = 1; i <= maxO; i++)
        {
            ((SCLMain)EmbeddedBase.BASE).addStateListener(this, IOStateMonitor.OUTPUT, i);
        }
    } // CommandHandler()


    /** 
     *  Thread execution method 
     */ 
    public void run()
    {
        // Reads lines ending in INCOMING_TERMINATION_STRING and executes each one. The handler
        // ends on an IO error, on any other exception, or when the app quits. In every case the
        // streams are closed and the state listeners removed.
        boolean error = false;
        byte[] buffer = new byte[1024];
        byte[] termination = SCLMain.INCOMING_TERMINATION_STRING.getBytes();

        while( !EmbeddedBase.BASE.m_quitApp && !error )
        {
            try
            {
                // The streams are only set in the constructor, so this wait matters only when one
                // was passed as null.
                while( !EmbeddedBase.BASE.m_quitApp && ( m_inStream == null || m_outStream == null ) )
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                boolean bRead = false;
                StringBuffer command = new StringBuffer(64);
                
                // flush the input buffer before proceeding if the comm line is not a socket
                if( m_socket == null )
                {
                    try
                    {
                        m_inStream.skip(m_inStream.available());
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                int terminationIndex = 0;
                while( !EmbeddedBase.BASE.m_quitApp )
                {
                    try
                    {
                        int index = 0;
                        while( !bRead && !EmbeddedBase.BASE.m_quitApp )
                        {
                            // On a serial line, available() is polled in 10 ms steps so m_quitApp
                            // is checked. On a socket, read blocks until data or close.
                            if( m_socket == null )
                            {
                                while( m_inStream.available() == 0 && !EmbeddedBase.BASE.m_quitApp )
                                {
                                    Thread.sleep(10);
                                }
                            }
                            
                            // index is 0 at every call, since it is reset after each chunk. A read
                            // can therefore take up to the full 1024 bytes.
                            int ct = m_inStream.read( buffer, index, buffer.length - index );
                            if( ct == -1 )
                            {
                                throw new IOException("No bytes read");
                            }
                            for( int i=0; i<ct ; i++ )
                            {
                                byte b = buffer[index++];
                                // A 0xFF byte ends the session on a socket. On a serial line it
                                // only drops the rest of this chunk.
                                if( b == -1 && m_socket != null )
                                {
                                    throw(new IOException());
                                }
                                if( b == -1 )
                                {
                                    break;
                                }
                                // The high bit is stripped, so a byte with bit 7 set matches or
                                // appends as its 7-bit character.
                                char ch = (char)(b&0x7F);
                                // Terminator bytes must arrive in sequence. A byte that breaks a
                                // partial match resets it and is not tried as a new start. With a
                                // CR LF terminator, "CR CR LF" therefore ends no line. Matched
                                // terminator bytes are never added to the command.
                                if (ch == termination[terminationIndex])
                                {
                                    terminationIndex++;
                                    if( terminationIndex == termination.length )
                                    {
                                        // A terminator with no command before it is consumed but
                                        // executes nothing.
                                        if( command.length() > 0 ) 
                                             bRead = true; // skip empty lines (0 length)
                                        
                                        if (bRead && !EmbeddedBase.BASE.m_quitApp)
                                        {
                                            execute(command);
                                            command.setLength( 0 );
                                            bRead = false;

                                            try
                                            {
                                                // Gives each executed command 10 ms before the next
                                                // one is parsed.
                                                Thread.sleep(10);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        terminationIndex = 0;
                                        if( i+1==ct ) break;
                                    }
                                }
                                else
                                {
                                    terminationIndex=0;
                                    // Only printable ASCII is kept. Tabs and other control bytes
                                    // are dropped from the command.
                                    if (ch >= 0x20 && ch <= 0x7E)
                                    {
                                        command.append(ch);
                                    }
                                }

                            }
                            // every byte read has been handled, so the buffer can be reused
                            index = 0;
                        }
                    }
                    catch (IOException e)
                    {
                        // Setting error makes the outer loop end after the streams are closed and
                        // the listeners removed.
                        System.out.println("Client Comm Closed by Client");
                        System.out.println( command.toString() + " was read" );
                        error = true;
                        break;
                    }
                }

                // make sure to close the streams and socket
                try
                {
                    if( m_inStream != null )
                    {
                        m_inStream.close();
                        m_inStream = null;
                    }
                    if( m_outStream != null )
                    {
                        m_outStream.close();
                        m_outStream = null;
                    }
                    if( m_socket != null )
                    {
                        m_socket.close();
                        m_socket = null;
                    }
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
                // the streams are closed below, so this handler ends as on an IO error
                error = true;
                // make sure to close the streams and socket
                try
                {
                    if( m_inStream != null )
                    {
                        m_inStream.close();
                        m_inStream = null;
                    }
                    if( m_outStream != null )
                    {
                        m_outStream.close();
                        m_outStream = null;
                    }
                    if( m_socket != null )
                    {
                        m_socket.close();
                        m_socket = null;
                    }
                }
                catch( IOException e1 )
                {
                    e1.printStackTrace();
                }
            }
            
            // unregister from state monitor, as we no longer need to be notified
            for (int i = 1; i <= 16; i++ )
            {
                ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.INPUT, i);
                ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.OUTPUT, i);
            }
        } // while( !EmbeddedBase.BASE.m_quitApp && !error )
    } // run()

    /** 
     *  Thread execution method 
     */ 
    public void run2()
    {
        // Reads one byte at a time and ends a command at CR alone, not at
        // INCOMING_TERMINATION_STRING. Invalid commands are reported on the console only.
        StringBuffer line = new StringBuffer();
        boolean bRead = false;
        
        while( !EmbeddedBase.BASE.m_quitApp )
        {
            try
            {
                System.out.println(m_inStream.available());
                while( m_socket != null
                       && m_inStream.available() == 0
                       && !EmbeddedBase.BASE.m_quitApp )
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        EmbeddedBase.ExitException(e.toString());
                    }
                }
                
loop:           while( !bRead )
                {
                    int c = m_inStream.read();
                    if (c == -1)
                    {
                        // End of stream lands in the general catch below and ends the loop.
                        throw new Exception("End of Stream");
                    }
                    char ch = (char)(c&0x7F);
                    if (ch == '\r')
                    {
                        bRead = true;
                        break loop;
                    }
                    else if (ch >= 0x20 && ch <= 0x7E)
                    {
                        line.append(ch);
                    }
                }

                if (bRead)
                {
                    bRead = false;
                    if (!execute(line))
                    {
                        System.out.println("\r\n** invalid command");
                    }
                    line.setLength(0);
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            catch (IOException e)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
                break;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        try
        {
            // Only the input stream is closed on this path.
            m_inStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // unregister from state monitor, as we no longer need to be notified
        for (int i = 1; i <= 16; i++)
        {
            ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.INPUT, i);
            ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.OUTPUT, i);
        }
    }

    /**
     * Process a received command.
     * @param command Received command
     * @return True for valid commands, false for invalid.
     * @throws IOException If a non-recoverable IO exception occurs.
     */
    private boolean execute(StringBuffer command) throws IOException
    {
        // Splits a line at commas and runs every part, even after one fails. The result is false
        // if any part failed. A line without commas is run whole.
        boolean result=true;
        if(command.toString().indexOf(",") >= 0)         {
            String commandString = command.toString();
            
            //They might have chained several commands on the same line with commas inline
            //Gotta separate the commands and execute each one
            
            int commaPosition = 0;
            int lastComma = 0;
            StringBuffer separatedCommand;
            
            //Get the start and end positions of each command in the command string and send them to the actual execute method
            while(commaPosition >= 0){
                // For "c1,o2" the first pass finds the comma at 2 and runs "c1". The next search
                // starts past it, finds none, and runs "o2" to the end of the line.
                commaPosition = commandString.indexOf(",",lastComma+1);
                separatedCommand = new StringBuffer(commandString);
                result &= execute(separatedCommand,lastComma,commaPosition);
                lastComma = commaPosition;
                if(commaPosition >= 0)
                	lastComma++;
            }
        }   else  {
             result = execute(command,0,command.length());
        }
        
        return result;
    }
    
    /**
     * Process one command out of a received line.
     * @param command Received command
     * @param offset Position in the command of the indicated command
     * @param commandEndPosition End position of the individual command within the line
     * @return True for valid commands, false for invalid.
     * @throws IOException If a non-recoverable IO exception occurs.
     */
    private boolean execute(StringBuffer command, int offset, int commandEndPosition )
        throws IOException
    {
        //Need to make sure that the command isn't longer than what we're planning to use
        if(commandEndPosition == -1)
        	commandEndPosition = command.length();
        
        // only the part of the line belonging to this command is parsed
        StringBuffer singleCommand = new StringBuffer(command.toString().substring(offset, commandEndPosition));
        
        // desiredStates is the mask of outputs to change and newStates holds their new levels.
        // Bits 0-15 are outputs 1-16.
        int newStates = 0;
        int desiredStates = 0;
        int latch = 0;
        int option = 0;

        int defaultPulse = defaultpulse;

        boolean closeOutput = false;
        boolean openOutput = false;
        boolean toggleOutput = false;
        boolean latchInput = false;
        boolean selectInputOption = false;
        boolean setDefault = false;
        boolean pulseParamSpecified = false;
        boolean defaultParamSpecified = false;
        
        //Make sure that we don't exceed the length of what we care about this part of the command string
        boolean done = false;
        
        int extendedNumberMode = 0;
        
        //Get the current output state so we an toggle a bit if the command specifies it
        int oldStates=JANOS.getOutputStates();
        
        //We've got to step through and parse the command one letter at a time and then decypher what the user is looking for
        for (int i = 0; i<singleCommand.length() && !done; i++)
        {
            StringBuffer value;
            switch (Character.toLowerCase(singleCommand.charAt(i)) )
            {
            // '*' selects all 16 bits. It needs open, close, latch or select mode first, or the
            // command is invalid.
            case '*':
                if (!(openOutput || closeOutput || latchInput || selectInputOption))
                {
                    return(false);
                }
                if (closeOutput)
                {
                    newStates = 0xFFFF;
                    desiredStates = 0xFFFF;
                }
                else if (openOutput)
                {
                    newStates = 0;
                    desiredStates = 0xFFFF;
                }
                else if (latchInput)
                {
                    latch = 0xFFFF;
                }
                else if (selectInputOption)
                {
                    option = 0xFFFF;
                }
                break;

            case '+': // the next I/O number refers to the following bank of 8
                extendedNumberMode++;
                break;

            case '1': // I/O number
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
                if (!(openOutput || closeOutput || toggleOutput || latchInput || selectInputOption))
                {
                    return(false);
                }
                // Only digits 1 to 8 reach here, giving bit 0 to 7. '0' and '9' fall to the
                // default case and are ignored.
                int singleState = singleCommand.charAt(i)-'1';

                // compute which bit to flip
                if(extendedNumberMode==0)
                {
                    desiredStates  |= (1<<singleState);
                    if (closeOutput)
                    {
                        newStates |= (1<<singleState);
                    }
                    else if (openOutput)
                    {
                        newStates &= ~(1<<singleState);
                    }
                    else if (toggleOutput)
                    {
                        // Sets the bit to the inverse of the output's level when parsing began.
                        // Output 3 that was on gets 0 here and is turned off.
                        newStates ^= (((~oldStates >> (singleState))&0x1)<<singleState);
                    }
                    else if (latchInput)
                    {
                        latch |= (1<<singleState);
                    }
                    else if (selectInputOption)
                    {
                        option |= (1<<singleState);
                    }
                }
                else
                {
                    // Each preceding '+' adds 8 to the channel, so "c+3" closes output 11 (bit
                    // 10). In these upper banks only close, open and toggle set bits.
                    desiredStates |= 1<<(singleState + 8*extendedNumberMode);
                    
                    if (closeOutput)
                    {
                        newStates |= (1<<singleState)<<(8*extendedNumberMode);
                    }
                    else if (openOutput)
                    {
                        newStates &= ~((1<<singleState)<<(8*extendedNumberMode));
                    }
                    else if(toggleOutput)
                    {
                        newStates ^= (((~oldStates >> (singleState) >> (8*extendedNumberMode)) & 0x1)<<singleState)<<(8*extendedNumberMode);
                    }
                }
                
                // need to reset extendedNumberMode
                extendedNumberMode = 0;
                break;
                
            case '=': // pulse duration; the rest of the command must be a number
                // Everything after '=' is the duration. It must be digits only once trimmed, and
                // parsing stops here.
                value = new StringBuffer(singleCommand.toString().substring(i+1).trim());
                
                if(value.length() == 0)
                {
                    return(false);
                }
                for(int j = 0; j < value.length() ; j++)
                {
                    if(!Character.isDigit(value.charAt(j)))
                    {
                        return(false);
                    }
                }
                
                try
                {
                    defaultPulse = (new Integer(value.toString())).intValue();
                }
                catch (NumberFormatException e)
                {
                    return(false); // too many digits for a pulse duration
                }
                defaultParamSpecified = true;
                done = true;
                break;
                
            // The last of c, o, t or s before a digit decides what the digit does. "c1o2" closes
            // output 1 and opens output 2 in one command.
            case 'c': // close output
                closeOutput = true;
                openOutput = false;
                toggleOutput = false;
                latchInput = false;
                selectInputOption = false;
                break;
                
            case 'l': // accepted, has no effect
                break;
                
            case 'o': // open output
                openOutput = true;
                closeOutput = false;
                toggleOutput = false;
                latchInput = false;
                selectInputOption = false;
                break;
                
            // A pulse still needs a mode letter before the channel. "pc1" pulses output 1 closed
            // for the default duration, and "pc1=500" for 500 without changing the default.
            case 'p': // pulse
                pulseParamSpecified = true;
                break;
                
            case 's': // set the default pulse duration (together with '=')
                setDefault = true;
                selectInputOption = true;
                openOutput = false;
                closeOutput = false;
                latchInput = false;
                break;
                
            case 't': // output toggle
                openOutput = false;
                closeOutput = false;
                toggleOutput = true;
                latchInput = false;
                selectInputOption = false;
                break;
                
            case 'u': // accepted, has no effect
                break;
                
            default:
            }
        }
        
        // '=' is only valid together with p or s, p and s may not both be used with '=', and s
        // always needs '='.
        if (defaultParamSpecified && !pulseParamSpecified && !setDefault)
        {
            return(false);
        }
        
        if (defaultParamSpecified && pulseParamSpecified && setDefault)
        {
            return(false);
        }
        
        if (setDefault && !defaultParamSpecified){
            return(false);
        }
        
        // A command that names no output but carries p or s only sets the default duration, as in
        // "p=250" or "s=250".
        if (desiredStates != 0)
        {
            if( pulseParamSpecified )
            {
                JANOS.setOutputPulsed( newStates, desiredStates, defaultPulse );
            }
            else
            {
                JANOS.setOutputStates( newStates, desiredStates );
            }
        }
        else if(pulseParamSpecified || setDefault)
        {
            if(defaultParamSpecified)
            {
                // This static value changes the default for every handler, not only this
                // connection.
                defaultpulse = defaultPulse;
            }
            else
            {
                return(false);
            }
        }
        return(true);
    }
    
    /**
     * Respond to I/O state changes.
     * @param mode Input or output I/O state change.
     * @param channel I/O number that changed.
     * @param state New state of the I/O point.
     * @param inputMask Input states when the change fired.
     * @param outputMask Output states when the change fired.
     */
    public void ioStateChange(int mode, byte channel, byte state, long inputMask,
                              long outputMask)
    {
        try
        {
            // Repeat the I/O state change back over the comm port.
            if (mode == IOStateMonitor.INPUT)
            {
                if (SCLMain.SEND_COUNTS)
                {
                    // Channels are numbered from 1 here, so one is subtracted to get the counter
                    // index. Input 3 going high with 42 counts sends "IN3=1,42".
                    int counts = JANOS.getInputCounter(channel-1);
                    m_outStream.write(("IN" + channel + "=" + state + "," + counts +
                        SCLMain.OUTGOING_TERMINATION_STRING).getBytes());
                }
                else
                {
                   m_outStream.write(("IN" + channel + "=" + state + SCLMain.OUTGOING_TERMINATION_STRING)
                       .getBytes());
                }
            }
            else
            {
                // Output changes never include counts, for example "OUT5=0".
                m_outStream.write(("OUT" + channel + "=" + state
                    + SCLMain.OUTGOING_TERMINATION_STRING).getBytes());
            }
        }
        catch (IOException e)
        {
            // if we get an exception, the port has closed, so stop listening for changes
            e.printStackTrace();
            
            for (int i = 1; i <= 16; i++)
            {
                ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.INPUT, i);
                ((SCLMain)EmbeddedBase.BASE).removeStateListener(this, IOStateMonitor.OUTPUT, i);
            }

        }
   }
}
