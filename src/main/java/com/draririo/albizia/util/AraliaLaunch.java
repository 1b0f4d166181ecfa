/*
 * Runs an external command as a child process and talks to it as an interactive session. A command
 * is written to its standard input, its standard output is read line by line up to a line that
 * matches the prompt pattern, and its standard error is collected in parallel. Three threads, one
 * per stream, hand control to each other through the synchronized _state field: WRITER lets the
 * input thread write, READER lets the output thread read, and WAIT means the prompt or end of
 * output was reached; _errorState drives the error thread the same way. Callers set the prompt,
 * call openSession, then sendCommand as often as needed, then closeSession, and any recorded
 * failure makes these calls return false.
 */
package com.draririo.albizia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.regex.Pattern;

public class
AraliaLaunch
{
   //~ Instance fields ----------------------------------------------------------------------------

   Throwable _exception;

   //~ Methods ------------------------------------------------------------------------------------

   private void
   catchException (Throwable exc)
   {
      // Only one exception is kept: a previous one still recorded is printed to standard error and
      // then replaced by the new one.
      if (_exception != null)
      {
         System.err.println("Previous exception not clear : ");
         _exception.printStackTrace();
      }
      _exception = exc;
   }


   public Throwable
   getException ()
   {
      // Non-null means a stream, thread or wait has failed; no method of this class sets it back
      // to null, so once set every wait returns at once and each boolean result is false.
      return _exception;
   }


   //~ Enums --------------------------------------------------------------------------------------

   enum
   AraliaState
   {
      /**
       * NONE before opening and after closing, WRITER while a command waits for the input thread,
       * READER while the output thread reads, WAIT once the prompt or end of output is reached.
       */
      NONE, WRITER, READER, WAIT;
   };
   AraliaState _state = AraliaState.NONE;


   public synchronized void
   setState (AraliaState value)
   {
      _state = value;

      // Wakes every thread blocked in one of the wait methods so each can recheck its own
      // condition.
      notifyAll();
   }


   public synchronized void
   waitForState (AraliaState value)
   {
      try
      {
         // Rechecks after each wake-up and also gives up once an exception is recorded or
         // closeSession clears the process, so no thread stays blocked on a failed or ended
         // session.
         while (
               (_state != value) &&
               (_exception == null) &&
               (_process != null)   )
         {
            wait();
         }
      }
      catch (InterruptedException e)
      {
         catchException (e);
      }
   }


   public synchronized void
   waitForState (AraliaState value, long milli)
   {
      try
      {
         // Waits at most once, for up to milli milliseconds, and returns whether or not the state
         // was reached; the error thread uses this as its polling interval.
         if (
            (_state != value) &&
            (_exception == null) &&
            (_process != null)   )
         {
            wait (milli);
         }
      }
      catch (InterruptedException e)
      {
         catchException(e);
      }
   }


   public synchronized boolean
   isState (AraliaState value)
   {
      // Answers false for every state once an exception is recorded, which ends the error thread's
      // loops.
      return ((_exception == null) && (_state == value));
   }


   enum
   AraliaStateError
   {
      /**
       * READER while the error thread should collect standard error for the current exchange, WAIT
       * once it has finished, NONE after closing.
       */
      NONE, READER, WAIT;
   };
   AraliaStateError _errorState = AraliaStateError.NONE;

   //~ Instance fields ----------------------------------------------------------------------------

   String _exec;
   /**
    * Passed to Runtime.exec in openSession: the environment array and working directory may be
    * null, in which case the child inherits those of this process.
    */
   String[] _envp;
   File _dir;
   /**
    * Regular expression text for the prompt; a line counts as the prompt when it starts with a
    * match.
    */
   String _prompt;

   /**
    * Non-null only between openSession and closeSession; the wait methods stop waiting once it is
    * null.
    */
   Process _process;
   AraliaInput _input;
   AraliaOutput _output;
   AraliaError _error;

   //~ Methods ------------------------------------------------------------------------------------

   public synchronized void
   setStateError (AraliaStateError value)
   {
      _errorState = value;

      notifyAll();
   }


   public synchronized void
   waitForStateError (AraliaStateError value)
   {
      try
      {
         if (
            (_errorState != value) &&
            (_exception == null) &&
            (_process != null)   )
         {
            wait();
         }
      }
      catch (InterruptedException e)
      {
         catchException(e);
      }
   }

   //~ Inner Classes ------------------------------------------------------------------------------

   class
   AraliaInput
      extends Thread
   {
      //~ Instance fields -------------------------------------------------------------------------

      BufferedWriter _inputWriter;
      String _cmd;

      //~ Constructors ----------------------------------------------------------------------------

      AraliaInput (OutputStream output)
      {
         super ("AraliaLaunch-Input");
         // Writes to the child's standard input, which is the OutputStream side of the Process.
         _inputWriter = new BufferedWriter (new OutputStreamWriter (output));
      }

      //~ Methods ---------------------------------------------------------------------------------

      public void
      setCommand (String value)
      {
         // Read by the input thread once WRITER is set; null makes the thread stop after that
         // round.
         _cmd = value;
      }


      public void
      run ()
      {
         try
         {
            boolean stop = false;
            while (stop == false)
            {
               // Blocks until sendCommand or closeSession sets WRITER.
               waitForState (AraliaState.WRITER);

               if (_cmd != null)
               {
                  // The newline ends the command line and the flush sends it at once, before the
                  // output thread starts reading the reply.
                  _inputWriter.write (_cmd + "\n");
                  _inputWriter.flush();
               }
               else
               {
                  stop = true;
               }
               // Hands over to the output thread even on the stopping round, so output produced at
               // closing is still read.
               setState (AraliaState.READER);
            }
         }
         catch (IOException ioe)
         {
            catchException(ioe);
         }
      }
   }

   class AraliaOutput
      extends Thread
   {
      //~ Instance fields -------------------------------------------------------------------------

      InputStreamReader _outputReader;
      Pattern           _promptPattern;
      Collection<String> _results;
      /**
       * A character read ahead after a CR that was not followed by LF; -1 means none is kept.
       */
      int               _pending = -1;

      //~ Constructors ----------------------------------------------------------------------------

      AraliaOutput (InputStream input)
      {
         super ("AraliaLaunch-Output");
         _outputReader  = new InputStreamReader (input);
         _results = null;
      }

      //~ Methods ---------------------------------------------------------------------------------

      void
      setMemoriseResult (Collection<String> results)
      {
         _results = results;
      }


      void
      definePrompt (String value)
      {
         // Matches the prompt at the start of the text, whatever follows; regex metacharacters in
         // the prompt keep their meaning, and with no prompt set the concatenation gives the
         // pattern ^null.*.
         _promptPattern = Pattern.compile("^" + value + ".*");
      }


      String
      readInputLine ()
      {
         // stop stays 0 while reading; 1 means the line ended at a CR or at a prompt, 2 means it
         // ended at LF, end of stream or a read error.
         int stop = 0;
         StringBuffer buffer = new StringBuffer();

         try
         {
            while (stop == 0)
            {
               // A prompt has no line end, so when nothing is waiting to be read and the text so
               // far matches the prompt, the partial line is returned; with prompt "> " and the
               // child writing "> " then pausing, "> " comes back.
               if ((_pending < 0) && (_outputReader.ready() == false))
               { 
                  if (_promptPattern.matcher(buffer.toString()).matches())
                  {
                     stop = 1;
                  }
               }
   
               if (stop == 0)
               {
                  // Uses the character kept back after a lone CR before reading a new one.
                  int c = (_pending >= 0) ? _pending : _outputReader.read();
                  _pending = -1;
                  switch (c)
                  {
                  case -1:
                     stop = 2;
                     break;
   
                  case 10:
                     stop = 2;
                     break;
   
                  // Reads the next character; the LF of a CRLF pair is dropped, any other is kept.
                  case 13:
                     c = _outputReader.read();
                     if (c != 10)
                     {
                        _pending = c;
                     }
                     stop = 1;
                     break;
   
                  default:
                     buffer.append((char) c);
                     break;
                  }

               }
            }
         }
         catch (IOException ioe)
         {
            catchException (ioe);
            stop = 2;
         }

         // A null result is returned only when the line ended by LF, end of stream or error with
         // nothing collected.
         if ((stop == 2) && (buffer.length() == 0))
         {
            return null;
         }
         else
         {
            return buffer.toString();
         }
      }


      int
      readInput ()
      {
         String line;
         int    status = 1; // 1:EncoreDesLignes  2:Prompt   0:Fin

         // Collects lines until the prompt gives status 2 or end of stream gives status 0.
         while (status == 1)
         {
            line = readInputLine();

            if (line == null)
            {
               status = 0;
            }
            else
            {
               // The prompt line itself is never added to the results.
               if (_promptPattern.matcher(line).matches())
               {
                  status = 2;
               }
               else
               {
                  if (_results != null)
                  {
                     _results.add(line);
                  }
               }
            }
         }

         return status;
      }


      public void
      run ()
      {
         int status = 1;

         // Each round answers one READER hand-over; the thread ends only when readInput reports
         // end of stream.
         while (status != 0)
         {
            waitForState (AraliaState.READER);
            status = readInput();
            // WAIT is set after every round, the last one included, so callers waiting in
            // sendCommand or closeSession are released.
            setState (AraliaState.WAIT);
         }
      }
   }

   class AraliaError
      extends Thread
   {
      //~ Instance fields -------------------------------------------------------------------------

      StringWriter  _bufferWriter;
      BufferedReader _errorReader;

      //~ Constructors ----------------------------------------------------------------------------

      AraliaError (InputStream error)
      {
         super ("AraliaLaunch-Error");
         _errorReader = new BufferedReader (new InputStreamReader (error));
         // Accumulates standard error between clearBuffer calls; 2048 is only its starting
         // capacity.
         _bufferWriter = new StringWriter (2048);
      }

      //~ Methods ---------------------------------------------------------------------------------

      void
      clearBuffer ()
      {
         // Empties the writer's backing StringBuffer in place, so the same writer keeps
         // collecting.
         StringBuffer sb = _bufferWriter.getBuffer();
         if (sb.length() > 0)
         {
            sb.delete(0, sb.length());
         }
      }


      public void
      copyError (Collection<String> result)
      {
         if (result == null)
         {
            return;
         }

         // Splits the collected text into lines and appends each one to the caller's collection.
         BufferedReader reader = new BufferedReader (new StringReader (_bufferWriter.toString()));
         try
         {
            String line;
            while ((line = reader.readLine()) != null)
            {
               result.add (line);
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }


      public void
      run ()
      {
         // Repeats once per exchange until the session returns to NONE, an exception is recorded
         // or the process is cleared.
         do
         {
            // Each round starts when openSession or sendCommand sets the error state to READER.
            waitForStateError (AraliaStateError.READER);

            try
            {
               do
               {
                  // Sleeps up to 100 ms at a time, then drains whatever the child has written to
                  // standard error, until the output thread sets WAIT, the session is closed to
                  // NONE or an exception is recorded.
                  waitForState (AraliaState.WAIT, 100);
   
                  while (_errorReader.ready())
                  {
                     _bufferWriter.write (_errorReader.read());
                  }
   
               }
               while ((_exception == null) && (isState(AraliaState.NONE) == false) && (isState (AraliaState.WAIT) == false));

               // Releases waitForStateError in the caller, meaning standard error for this
               // exchange has been gathered.
               setStateError (AraliaStateError.WAIT);
            }
            catch (IOException ioe)
            {
               catchException(ioe);
            }
         }
         while ((isState (AraliaState.NONE) == false) && (_exception == null) && (_process != null));
      }
   }

   //~ Constructors -------------------------------------------------------------------------------

   /**
    * Constructor
    * 
    * @param exec
    */
   public
   AraliaLaunch (String exec)
   {
      // Delegates with a null environment and directory, so the child inherits both from this
      // process.
      this (exec, null, null);
   }


   /**
    * Constructor
    * 
    * @param exec
    * @param envp
    */
   public
   AraliaLaunch (String exec, String[] envp)
   {
      this (exec, envp, null);
   }


   public
   AraliaLaunch (String exec, File dir)
   {
      this (exec, null, dir);
   }


   public
   AraliaLaunch (String exec, String[] envp, File dir)
   {
      // Only stores the settings; no process exists until openSession.
      _exec   = exec;
      _envp   = envp;
      _dir    = dir;
      _prompt = null;
      _process = null;
   }

   //~ Methods ------------------------------------------------------------------------------------

   public void
   setPrompt (String value)
   {
      _prompt = value;

      // Once a session is open, a new prompt is passed straight to the output thread.
      if (_process != null)
      {
         _output.definePrompt (_prompt);
      }
   }


   public boolean
   openSession ()
   {
      try
      {
         // Runtime.exec with a single string splits it on whitespace into program and arguments.
         _process = Runtime.getRuntime().exec (_exec, _envp, _dir);

         _input = new AraliaInput  (_process.getOutputStream()); // INPUT : stream to commands
         _output = new AraliaOutput (_process.getInputStream());  // OUTPUT: result of command
         _error = new AraliaError  (_process.getErrorStream());   // ERROR: exception of command

         _output.definePrompt (_prompt);
         // All three threads start blocked in their first wait, since states are NONE until set
         // below.
         _output.start();
         _error.start();
         _input.start();
      }
      catch (Throwable t)
      {
         catchException(t);
      }

      if (_exception == null)
      {
         // Reads and discards what the child prints before its first prompt: results are null and
         // READER is set directly without any command, then both waits block until the prompt and
         // the error collection are done.
         _output.setMemoriseResult (null);
         _error.clearBuffer();
         setState (AraliaState.READER);
         setStateError (AraliaStateError.READER);
         waitForState (AraliaState.WAIT);
         waitForStateError (AraliaStateError.WAIT);
      }
      return (_exception == null);
   }


   public boolean
   sendCommand (String command, Collection<String> result)
   {
      // The collection must be in place before the hand-over, as the output thread adds each line
      // to it while reading; null discards the output.
      _output.setMemoriseResult (result);

      _input.setCommand (command);
      _error.clearBuffer();
      // WRITER starts the chain input thread, output thread, WAIT, while the error thread collects
      // in parallel; the two waits return when both are done.
      setState (AraliaState.WRITER);
      setStateError (AraliaStateError.READER);
      waitForState(AraliaState.WAIT);
      waitForStateError (AraliaStateError.WAIT);

      if (result != null)
      {
          // Standard error lines are appended after the output lines in the same collection.
          _error.copyError (result);
      }

      return (_exception == null);
   }


   public boolean
   closeSession ()
   {
      _output.setMemoriseResult (null);

      // A null command makes the input thread leave its loop after handing over to READER once
      // more.
      _input.setCommand (null);
      setState (AraliaState.WRITER);
      try
      {
         // Each thread gets at most 250 ms to finish before the child's input stream is closed.
         _input.join(250);
         _output.join(250);
         _error.join(250);
         _process.getOutputStream().close();
      }
      catch (InterruptedException e)
      {
         catchException(e);
      }
      catch (IOException e)
      {
         catchException(e);
      }

      // Clearing _process and setting NONE release any thread still blocked in a wait method and
      // end the error thread's loop.
      _process.destroy();
      _process = null;
      setState (AraliaState.NONE);
      setStateError (AraliaStateError.NONE);

      return (_exception == null);
   }
}
