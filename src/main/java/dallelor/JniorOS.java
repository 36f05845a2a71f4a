/*
 * Wraps a subset of JANOS static calls in instance methods and adds file backup for logs. Most
 * methods pass their arguments straight through, while getDeviceType reads the address locally.
 * backupFile renames a file to a .bak sibling. On models whose $Model registry string does not
 * start with '3', doFlashLogsBackup first appends that file to a rolling copy in /flash/logs.
 * Before each append, once that copy is past 229376 bytes, it is trimmed with findNewLine and
 * copyfile.
 */
package dallelor;

import com.dallelor.system.JANOS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is a wrapper for a partial set of JANOS APIs.
 *
 */				
public class JniorOS
{                    
  public JniorOS()throws IllegalAccessException
  {  
  }
  /**
   * Forwards to JANOS.getVersionNum; the methods from here through writeDeviceBlock likewise call
   * the JANOS method of the same name and pass arguments and results through unchanged, apart from
   * getDeviceType.
   */
  public int[] getVersion() throws IOException
  { 
    return JANOS.getVersionNum();
  }
  
  public int getSerialNumber() throws IOException
  {
    return JANOS.getSerialNumber();
  }

  public void syslog(String message)
  {
    JANOS.syslog(message);
  }

  public void sendMail(String sEmailBlock, String sSubject, String sMessage)
  {
      JANOS.sendMail(sEmailBlock, sSubject, sMessage);
  }
  public long getIoSignature() throws IOException
  {
    return JANOS.getIoSignature();
  }

  public boolean isInputSet(int chan) throws IOException
  {
    return JANOS.isInputSet(chan);
  }


  public boolean isLatching(int chan) throws IOException
  {
    return JANOS.isLatching(chan);
  }


  public boolean isInputLatched(int chan) throws IOException
  {
    return JANOS.isInputLatched(chan);
  }


  public void resetLatchedInput(int chan) throws IOException
  {
    JANOS.resetLatchedInput(chan);
  }


  public boolean isOutputSet(int chan) throws IOException
  {
    return JANOS.isOutputSet(chan);
  }


  public int getInputStates() throws IOException
  {
    return JANOS.getInputStates();
  }


  public int getOutputStates() throws IOException
  {
    return JANOS.getOutputStates();
  }


  public void setOutputRelay(int chan, boolean state) throws IOException
  {
    JANOS.setOutputRelay(chan, state);
  }


  public boolean setOutputPulsed(int bits, int mask, int milliseconds) throws IOException
  {
   return  JANOS.setOutputPulsed(bits, mask, milliseconds);
  }


  public void setOutputStates(int data, int mask) throws IOException
  {
    JANOS.setOutputStates(data, mask);
  }


  public int getInputCounter(int chan) throws IOException
  {
    return JANOS.getInputCounter(chan);
  }


  public void resetInputCounter(int chan) throws IOException
  {
    JANOS.resetInputCounter(chan);
  }


  public void setInputCounter(int chan, int value) throws IOException
  {
    JANOS.setInputCounter(chan, value);
  }


  public long getUsageMeter(int chan) throws IOException
  {
    return JANOS.getUsageMeter(chan);
  }


  public void resetUsageMeter(int chan) throws IOException
  {
    JANOS.resetUsageMeter(chan);
  }

  public double getRtdIn(int chan) throws IOException
  {
    return JANOS.getRtdIn(chan);
  }

  public void set10vOut(int chan, double value) throws IOException
  {
    JANOS.set10vOut(chan, value);
  }


  public double get10vIn(int chan) throws IOException
  {
    return JANOS.get10vIn(chan);
  }


  public double get10vOut(int chan) throws IOException
  {
    return JANOS.get10vOut(chan);
  }


  public void set420Out(int chan, double value) throws IOException
  {
    JANOS.set420Out(chan, value);
  }


  public double get420In(int chan) throws IOException
  {
    return JANOS.get420In(chan);
  }


  public double get420Out(int chan) throws IOException
  {
    return JANOS.get420Out(chan);
  }


  public double getTemp(int chan) throws IOException, Exception
  {
    return JANOS.getTemp(chan);
  }


  public String getRegistryString(String key, String sDefault)
  {
   return  JANOS.getRegistryString(key, sDefault);
  }


  public String[] getRegistryKey(String key) throws IOException
  {
    return JANOS.getRegistryKey(key);
  }


  public String[] getRegistryList(String key) throws IOException
  {
    return  JANOS.getRegistryList(key);
  }


  public boolean getRegistryBoolean(String key, boolean bDefault)
  {
    return  JANOS.getRegistryBoolean(key, bDefault);
  }


  public int getRegistryInt(String key, int nDefault)
  {
   return  JANOS.getRegistryInt(key, nDefault);
    
  }


  public double getRegistryDouble(String key, double dDefault)
  {
   return  JANOS.getRegistryDouble(key, dDefault);
  }


  public long getRegistryLastModified(String key)
  {
    return JANOS.getRegistryLastModified(key);
  }


  public boolean setRegistryString(String key, String value) throws IOException
  {
    return JANOS.setRegistryString(key, value);
  }


  public void setSystemKey(String key, String value)
  {
    JANOS.setSystemKey(key, value);
  }


  public boolean setRegistryKey(String key, String[] sKey) throws IOException
  {
    return JANOS.setRegistryKey(key, sKey);
  }


  public long[] getExternalDeviceList() throws IOException
  {
    return JANOS.getExternalDeviceList();
  }


  public long[] getAlarmingDeviceList() throws IOException
  {
    return JANOS.getAlarmingDeviceList();
  }


  /**
   * Takes the type from the low 8 bits of the address without calling JANOS; for example an
   * address whose last hex byte is FE gives 254.
   */
  public int getDeviceType(long addr)
  {
    return (int)(addr & 0xFF);
  }


  public int[] readAnalogInputs(long addr) throws IOException
  {
    return JANOS.readAnalogInputs(addr);
  }


  public void writeDigPotentiometer(long addr, int pos) throws IOException
  {
    JANOS.writeDigPotentiometer(addr, pos);
  }


  public int readDigPotentiometer(long addr) throws IOException
  {
    return JANOS.readDigPotentiometer(addr);
  }


  public byte[] readDeviceBlock(long addr) throws IOException
  {
    return JANOS.readDeviceBlock(addr);
  }


  public void writeDeviceBlock(long addr, byte[] block) throws IOException
  {
    JANOS.writeDeviceBlock(addr, block);
  }
  
  /**
   * Always throws UnsupportedOperationException with its message; the version arguments are never
   * read.
   */
  private void validateVersion(int major, int minor)throws java.lang.Exception,
                                                                     java.lang.UnsupportedOperationException
  {
    throw new java.lang.UnsupportedOperationException("JANOS does not perform version validation.  Applications are now responsible for OS version validation."); 
  }
  
  /**
   * Moves filename to filename.bak, replacing any older .bak; the flash-log copy runs first so it
   * reads the file under its original name.
   */
  public void backupFile(String filename) throws IOException, java.lang.Exception, java.lang.UnsupportedOperationException
  {
    System.out.println("Backing up " + filename);
    File src = new File(filename);
    
    String modelString = getRegistryString("$Model","");
    System.out.println("Model: " + modelString);
    // Only models whose $Model string begins with a character other than '3' get the rolling flash
    // copy.
    if(modelString.charAt(0) != '3')
      doFlashLogsBackup(src);
    File SysLogFileBak = new File(filename + ".bak");
    // The old .bak is removed first so the rename below has a free target name.
    if (SysLogFileBak.exists())
    {
      SysLogFileBak.delete();
    }
    File SysLogFile = src;
    SysLogFile.renameTo(SysLogFileBak);
  }
  
  /**
   * Appends the file to a rolling log in /flash/logs named after it without a leading "~", then
   * deletes the file. Errors are only printed; when the append fails the file is kept.
   */
  private void doFlashLogsBackup(File bakFile)
  {
    // Write out the timing of the procedure
    long start = System.currentTimeMillis();    
    try
    {
      // mkdir creates only the final logs directory, so /flash itself has to exist already.
      String logPath ="/flash/logs";
      if(!(new File(logPath)).exists()) // if we don't have a place to hold logs
        (new File(logPath)).mkdir();
      System.out.println("bak file exists: "+bakFile.exists());
      System.out.println("The file length is "+bakFile.length());
      if(bakFile.exists()) // If we have a log to backup
      {
        try
        {
          // Trimming starts once the log exceeds 262144 - 32768 = 229376 bytes, keeping at most
          // that many bytes of its tail before the next append.
          int flashFileSize = 262144; //256k
          int fileSize = 32768; //32k
          String bakFileName = bakFile.getName();
          // A leading '~' is dropped from the log name, so ~x.log is appended to
          // /flash/logs/x.log.
          if(bakFileName.startsWith("~"))
            bakFileName = bakFileName.substring(1);

          File flashBackupFile = new File(logPath +"/"+ bakFileName);
  
          if(flashBackupFile.exists())// If a log backup exists on the flash
          {
            System.out.println("The flash backup file length is "+flashBackupFile.length());
            if(flashBackupFile.length() > (flashFileSize-fileSize)) // The Backup has overflowed
            {
              System.out.println("The backup file length is greater than "+(flashFileSize-fileSize));
              // Bytes to drop from the front; e.g. a 240000-byte log gives pos 240000 - 229376 =
              // 10624.
              int pos = (int)(flashBackupFile.length()-(flashFileSize-fileSize));
              System.out.println("The new beginning of file position "+pos);
              // Moves the cut to just after the next newline so the trimmed log starts on a whole
              // line, which keeps the tail at or under 229376 bytes.
              pos=findNewLine(flashBackupFile,pos);//find the beginning of a new line.
              System.out.println("The new beginning of file after the first new line is "+pos);
              int newLen = (int)(flashBackupFile.length() - pos);
              System.out.println("The new length of the flash backup file is "+newLen);
              // The tail is written to a .tmp sibling from offset 0, then swapped in by deleting
              // the log and renaming the .tmp over it.
              File newBackupFile = new File(flashBackupFile.getPath()+".tmp");
              System.out.println("Copy the backup file to a tmp backup file");
              // a failed copy leaves the rolling log as it is, and the file to backupFile's rename
              if (copyfile(flashBackupFile, pos, newBackupFile, 0) == null)
                return;
              System.out.println("The new backup file length is "+newBackupFile.length()+"  "+newLen);
              flashBackupFile.delete();// delete the original backupfile
              newBackupFile.renameTo(flashBackupFile); // rename the .tmp to original
              System.out.println("The backup file length is "+flashBackupFile.length());
            }
          }
         // Appends by writing at the current end of the log, or at 0 if there is no log yet.
         // the file is deleted below only once it has been added
         if (copyfile(bakFile, 0, flashBackupFile, (int)flashBackupFile.length()) == null)
           return;
        }
        catch(Exception ex)
        {
          System.err.println("Error adding bak file to rolling flash log for "+bakFile.getName()+": "+ex.toString());
          return;
        }
      }
      // Reached only after a successful append or when the file did not exist; a failed copy or an
      // exception returns above and keeps the file.
      bakFile.delete();
    }
    catch(Exception ex)
    {
      System.err.println("Error backing up "+bakFile.getName()+": "+ex.toString());
    }
    // Write out the timing of the procedure
    long elapsed = System.currentTimeMillis()-start;
    // The early returns above skip this timing message.
    System.out.println("Flash Backup took "+(elapsed/1000.0)+" seconds");
  }
  
  /**
   * Scans forward from srPos in 1024-byte reads and returns the offset just past the first 0x0A
   * byte; e.g. srPos 10624 with a newline at index 30 of the first read gives 10655. With no
   * newline it returns the end-of-file offset, and on an error the offset reached so far.
   */
  private static int findNewLine(File srcFile,int srPos)
  {
    int pos = srPos;
    try
    {
      RandomAccessFile in = new RandomAccessFile(srcFile,"r");
      in.seek(srPos);
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
      {
        for(int i = 0;i < len; i++)
        {
          if(buf[i] == 0x0A)
          {
            in.close();
            return(pos+i+1);
          }
        }
        pos = pos + len;
      }
      in.close();
    }
    catch(Exception ex)
    {
     System.err.println("Error finding new line in "+srcFile.getPath()+": "+ex.toString());
    }
    return(pos); //If we couldn't find the first line then return what we checked
  }
  /**
   * Copies every byte of srcFile from srPos to its end into dstFile starting at dtPos, in
   * 1024-byte chunks; dstFile is opened read-write, so it is created if absent and its bytes
   * outside the written range stay. Returns the closed output file only as a success marker, or
   * null after printing the error.
   */
  private static RandomAccessFile copyfile(File srcFile,int srPos,File dstFile, int dtPos)
  {
    RandomAccessFile in = null, out = null;
    try
    {
      System.out.println("Copy "+srcFile+" at "+srPos+" to "+dstFile+" starting at "+dtPos);
      in = new RandomAccessFile(srcFile, "r");
      in.seek(srPos);
      out = new RandomAccessFile(dstFile,"rw");
      // Seeking to the destination's current length makes the write an append, which is how
      // doFlashLogsBackup uses it.
      out.seek(dtPos);
      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of file, which ends the loop.
      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      buf = null;
      return(out);
    }
    catch(FileNotFoundException ex)
    {
      System.err.println("Error copying file "+srcFile.getPath()+" to "+dstFile.getPath()+": "+ex.toString());
    }
    catch(IOException ex)
    {
      System.err.println("Error copying file "+srcFile.getPath()+" to "+dstFile.getPath()+": "+ex.toString());
    }
    catch(Exception ex)
    {
      System.err.println("Error copying file "+srcFile.getPath()+" to "+dstFile.getPath()+": "+ex.toString());
    }
    finally
    {
      // closed also when the copy fails partway (closing twice does nothing)
      try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ex) {}
    }
    return null;
  }
} //end  class
