package se.galtavia.ppp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.comm.SerialPort;

/**
 * Allows to perform Generic Modem Operations (Dialing...)
 * <p>
 * Additionally, an <II>abort list</II> may be defined to interrupt
 * execution of <TAG>wait()</TAG>.
 */

public class Dialer
{

  protected SerialPort sp;
  protected InputStream is;
  protected OutputStream os;
  protected Vector abortStrings, abortLengths;
  protected int maxLength;

  private Dialer()
  {
    
  }

  /**
   * Default constructor
   * 
   * @param sp Port to work on.
   */

  public Dialer(SerialPort sp) throws IOException
  {
    // A null port is reported as an IOException instead of failing later on the stream calls.
    if (sp == null)
      throw new IOException("SerialPort is null");
    this.sp = sp;
    os = sp.getOutputStream();
    is = sp.getInputStream();
    abortStrings = new Vector(0);
    abortLengths = new Vector(0);
    maxLength = 0;
  }

  /**
   * Adds a new Abort String to the list of Abort Strings.
   * Abort Strings can be used for example to detect a
   * <II>No Dial Tone</II> or a <II>User Busy</II>
   * 
   * @param abort Abort String to add
   */

  public void addAbortString(String abort)
  {
    int sl = abort.length();
    // Abort strings are stored upper-cased and compared with upper-cased input, which makes the
    // match case-insensitive. Lengths are kept in a parallel vector at the same index.
    abortStrings.addElement(abort.toUpperCase());
    abortLengths.addElement(new Integer(sl));
    if (sl > maxLength)
      maxLength = sl;
  }

  /**
   * Removes an Abort String from the list of Abort Strings.
   * <TAG>removeAbortString</TAG> is not case-sensitive.
   * 
   * @param abort Abort String to remove
   * @see #addAbortString
   */

  public void removeAbortString(String abort)
  {
    int i, l = abortStrings.size();

    abort = abort.toUpperCase();
    // Only the first equal entry is removed; duplicates stay in the list.
    for (i = 0; i < l; i++) {
      if (abort.compareTo((String) abortStrings.elementAt(i)) == 0) {
        abortStrings.removeElementAt(i);
        abortLengths.removeElementAt(i);
        break;
      }
    }
    // maxLength is rebuilt from the remaining lengths so that wait() does not keep a larger buffer
    // than it needs. With an empty list it becomes 0.
    maxLength = 0;
    l = abortLengths.size();
    for (i = 0; i < l; i++) {
      if (((Integer) abortLengths.elementAt(i)).intValue() > maxLength)
        maxLength = ((Integer) abortLengths.elementAt(i)).intValue();
    }
  }

  /**
   * Returns an Abort String from the Abort Strings list according to index.
   * index starts from 1 to <TAG>abortStrings.size()</TAG>
   * @param index index of the Abort String in the Abort List, starts at 1.
   * @return String the Abort String.
   */

  public String getAbortString(int index)
  {
    // Indices are 1-based to match the value wait() returns. Out-of-range values give null.
    if (index < 1 || index > abortStrings.size())
      return null;
    else
      return (String) abortStrings.elementAt(index - 1);
  }
 
  /**
   * Returns the minimum allowed index for Abort Strings List
   * @return int the minimum index.
   */

  public int getMinimumIndex()
  {
    return 1;
  }

  /**
   * Returns the maximum allowed index for Abort Strings List
   * @return int the maximum index.
   */

  public int getMaximumIndex()
  {
    return abortStrings.size();
  }

  /**
   * Waits for a given byte sequence on the Serial Connection.
   * Execution will block until either byte sequence is received or
   * an Abort String is detected.
   * @param b byte sequence to wait for.
   * @return int 0 if b is received; the abort string's index in the abort list
   * 	otherwise. Please note that abort list elements are indexed from 1. 
   */

  public int wait(String b) throws IOException
  {
    return wait(b, 0);
  }

  /**
   * Waits for a given byte sequence on the Serial Connection.
   * Execution will block until either byte sequence is received,
   * an Abort String is detected, or the expiration of the time-out period.
   * An interrupt of the waiting thread ends it with an InterruptedIOException.
   * @param b byte sequence to wait for.
   * @param timeout timeout in milliseconds
   * @return int 0 if b is received;
   * 			 -1 if the timeout expired; the abort string's index in the abort list
   * 			 otherwise. Please note that abort list elements are indexed from 1. 
   */

  public int wait(String b, int timeout) throws IOException
  {
    int i = 0, abortCount, targetLength, count, m;
    byte[] buffer;

    abortCount = abortStrings.size();
    targetLength = b.length();
    count = targetLength;
    if (maxLength > count)
      count = maxLength;
    // The buffer holds the longer of the target and the longest abort string, so either can be
    // matched from the start of a line. Example: target "OK" (2) with abort "NO CARRIER" (10)
    // gives a 10-byte buffer.
    buffer = new byte[count];
    while (true) {
      // When the buffer fills without a line break, writing wraps to position 0 and the partial
      // line is dropped.
      if (i == buffer.length)
        i = 0;
      if ((count = is.available()) == 0) {
        // An interrupt ends the wait, also one without a timeout.
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException e) {
          throw new InterruptedIOException("Interrupted while waiting for " + b);
        }
        // A timeout of 0 means wait forever. Otherwise each idle poll counts as 50 ms, so the time
        // spent reading is not counted. Example: 120 gives -1 after three empty polls.
        if (timeout != 0) {
          timeout -= 50; 
          if (timeout <= 0)
            return -1; // exit by timeout
        }
        continue;
      }
      // Reads are limited to the free space left in the buffer. The rest stays in the stream for
      // the next pass of the loop.
      if (count > buffer.length - i)
        count = buffer.length - i;
      while (count != 0) {
        buffer[i++] = (byte) is.read();
        // Matching is anchored at buffer position 0 and is case-insensitive. The target is only
        // compared once exactly targetLength bytes have arrived since the last line break or wrap.
        if (i != targetLength || b.toUpperCase().compareTo((new String(buffer, 0, i)).toUpperCase()) != 0) {
          for (m = 0; m < abortCount; m++) {
            if (i == ((Integer) abortLengths.elementAt(m)).intValue()) {
              if (((String) abortStrings.elementAt(m)).
                  compareTo((new String(buffer, 0, i)).toUpperCase()) == 0)
                return (m + 1); // exit by abort string
            }
          }
          // A CR or LF restarts matching at position 0, so a target or abort string is found only
          // at the beginning of a line.
          if (buffer[i - 1] == '\n' || buffer[i - 1] == '\r')
            i = 0;
          count--;
        }
        else
          return 0; // normal exit
      }
    }
  }

  /**
   * Sends a <TAG>String</TAG> to the Serial Connection.
   * @param s String to send.
   */

  public void send(String s) throws IOException
  {
    os.write(s.getBytes());
  }

  /**
   * Makes the Dialer Object sleep for a given time period.
   * @param millis time in milliseconds.
   */

  public void pause(int millis)
  {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {}
  } 
}
