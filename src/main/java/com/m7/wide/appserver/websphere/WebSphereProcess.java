package com.m7.wide.appserver.websphere;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;

/**
 * Wraps a WebSphere process and merges its output and error streams with the contents written to the STDOUT_LOG and
 * STDERR_LOG files.
 */
public class WebSphereProcess extends Process
{
   private static Log mLog = LogMgr.getLog("debugger.core");

   private final Process mProcess;
   private final ServerConfiguration mServerConfig;
   private LogReaderThread mInputReaderThread;
   private LogReaderThread mErrorReaderThread;
   private PipedInputStream mInputPipe;
   private PipedInputStream mErrorPipe;

   public WebSphereProcess(Process process, ServerConfiguration serverConfig)
   {
      mServerConfig = serverConfig;
      mProcess = process;
   }

   public int exitValue()
   {
      return mProcess.exitValue();
   }

   public int waitFor() throws InterruptedException
   {
      return mProcess.waitFor();
   }

   public void destroy()
   {
      mProcess.destroy();
   }

   /**
    * The first call starts a thread that feeds the process stderr, plus text appended to
    * STDERR_LOG, into a pipe. Later calls return the same pipe.
    */
   public InputStream getErrorStream()
   {
      if (mErrorPipe == null)
      {
         mErrorPipe = new PipedInputStream();
         try
         {
            // Create output stream for worker thread
            PipedOutputStream out = new PipedOutputStream(mErrorPipe);

            // Create actual thread
            String stderrLog = (String)mServerConfig.getProperty("STDERR_LOG");
            if (mServerConfig instanceof WebSphere6ServerConfiguration)
            {
               // Same lookup for WebSphere 6 configurations
               stderrLog = (String)mServerConfig.getProperty("STDERR_LOG");
            }
            // STDERR_LOG must be set, because new File(null) throws NullPointerException.
            File logFile = new File(stderrLog);
            // From here on the thread owns both the process stream and the pipe writer, and closes
            // them when it stops.
            mErrorReaderThread = new LogReaderThread(mProcess.getErrorStream(), out, logFile);
            mErrorReaderThread.setName("WebSphere_Error_Log_Reader");
            mErrorReaderThread.start();
         }
         catch (IOException e)
         {
            mLog.debug(e);
         }
      }

      return mErrorPipe;
   }

   public InputStream getInputStream()
   {
      if (mInputPipe == null)
      {
         mInputPipe = new PipedInputStream();
         try
         {
            // Create output stream for worker thread
            PipedOutputStream out = new PipedOutputStream(mInputPipe);

            // Create actual thread
            String stdoutLog = (String)mServerConfig.getProperty("STDOUT_LOG");
            if (mServerConfig instanceof WebSphere6ServerConfiguration)
            {
               // Same lookup for WebSphere 6 configurations
               stdoutLog = (String)mServerConfig.getProperty("STDOUT_LOG");
            }
            // STDOUT_LOG must be set, because new File(null) throws NullPointerException.
            File logFile = new File(stdoutLog);
            mInputReaderThread = new LogReaderThread(mProcess.getInputStream(), out, logFile);
            mInputReaderThread.setName("WebSphere_Output_Log_Reader");
            mInputReaderThread.start();
         }
         catch (IOException e)
         {
            mLog.debug(e);
         }
      }

      return mInputPipe;
   }

   public OutputStream getOutputStream()
   {
      return (mProcess.getOutputStream());
   }

   ////////////////////////////////////////////////////////////////////////////
   // class LogReaderThread

   /**
    * Watches an input stream as well as a file and redirects all output to a single output stream. This is used to
    * spawn a stderr and a stdout thread for handling a slaved process.
    */
   private class LogReaderThread extends Thread
   {
      private OutputStream mOutput;
      private InputStream mInput;
      private final File mLogFile;
      /**
       * Byte offset in the log file where the next read starts.
       */
      private long mPosition;

      /**
       * Constructs a new thread given an input stream and an output stream.
       * @param input the InputStream to read from.
       * @param output the OutputStream to write to.
       * @param logFile the monitored log file.
       */
      LogReaderThread(InputStream input, OutputStream output, File logFile)
      {
         // If the log file does not exist yet, File.length() gives 0, so a log created later is
         // read from its start.
         mInput = input;
         mOutput = output;
         mLogFile = logFile;

         // Don't reprint information from before the process was kicked off.
         mPosition = logFile.length();
      }

      /**
       * Polls every 1.5 s until the process exits. After exit, one more drain of both sources
       * picks up output written since the last poll. An IOException from the pipe ends the thread
       * early.
       */
      public void run()
      {
         try
         {
            // Loop until program goes away
            boolean alive = true;
            while (alive)
            {
               readInput();
               readLog();

               // Check if still alive, finish reading if not
               try
               {
                  // exitValue() throws IllegalThreadStateException while the process runs. That
                  // makes it a non-blocking liveness check.
                  mProcess.exitValue();
                  readInput();
                  readLog();
                  alive = false;
               }
               catch (IllegalThreadStateException itse)
               {
                  // Still alive, keep looping
                  try
                  {
                     // Sleep for 1.5s
                     sleep(1500L);
                  }
                  catch (InterruptedException ie)
                  {
                     // Interruption does not stop the thread. The loop continues until the process
                     // exits.
                     mLog.debug("Log reader interrupted.", ie);
                  }
               }
            }
         }
         catch (IOException e)
         {
            mLog.debug(e);
         }
         finally
         {
            try
            {
               mInput.close();
            }
            catch (IOException e)
            {
               // Ignore
            }
            try
            {
               // Closing the pipe writer lets readers of the pipe see end of stream.
               mOutput.close();
            }
            catch (IOException e)
            {
               // Ignore
            }
            mLog.debug("Stop reading " + mLogFile.getPath());
         }
      }

      /**
       * Reads the input stream
       */
      private void readInput()
      {
         try
         {
            int bytes;
            
            // available() counts the bytes readable without blocking, so this loop never waits on
            // a live process. read() may still return fewer bytes than requested.
            while ((bytes = mInput.available()) > 0)
            {
               byte[] buf = new byte[bytes];
               int read = mInput.read(buf);
               if (read == -1)
               {
                  return;
               }
               mOutput.write(buf, 0, read);
            }
         }
         catch (IOException e)
         {
            // Errors here are only logged. Errors in readLog() end the thread.
            mLog.debug(e);
         }
      }

      /**
       * Reads the log file
       */
      private void readLog() throws IOException
      {
         // Copies the bytes appended since mPosition, in chunks of up to 256 bytes. If the file
         // shrank, the count is negative and nothing is copied. For example, with mPosition 1000
         // and the file truncated to 200, the next read starts at 200. A missing file keeps
         // mPosition unchanged.
         RandomAccessFile file = null;
         long currentLength = mPosition;
         try
         {
            // Determine the current length
            file = new RandomAccessFile(mLogFile, "r");
            currentLength = file.length();

            // Pick up where we left off
            file.seek(mPosition);
            long read = currentLength - mPosition;
            byte[] buf = new byte[256];

            while (read > 0L)
            {
               // The cast cannot overflow, because the value is at most 256.
               int actual = file.read(buf, 0, (int)Math.min(buf.length, read));
               mOutput.write(buf, 0, actual);
               read -= actual;
            }
         }
         catch (FileNotFoundException fnfe)
         {
            mLog.debug(mLogFile + " is not available. ", fnfe);
         }
         finally
         {
            // Cleanup
            if (file != null)
            {
               try
               {
                  file.close();
               }
               catch (IOException e)
               {
                  mLog.debug(e);
               }
            }
         }

         // Update length
         mPosition = currentLength;
      }
   }
}
