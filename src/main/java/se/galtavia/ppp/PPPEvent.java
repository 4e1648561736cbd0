package se.galtavia.ppp;

import java.util.EventObject;

/**
 * Opened, closed, connected called and similar networking events Object.
 */

public class PPPEvent extends EventObject
{
  private int event;
  
  /**
   * NONE and DOWN share the value 0, so a received 0 cannot be told apart from DOWN.
   */
  public final static int NONE = 0;   
  public final static int DOWN = 0;   /*! Interface down */
  public final static int ESTABLISHED = 1;   /*! Connection Established */
  public final static int AUTHENTICATION = 2;   /*! Authentication */
  public final static int CONFIGURING = 3;   /*! Configuring */
  public final static int UP = 4;   /*! Interface up */
  public final static int TERMINATING = 5;   /*! Terminating */
  public final static int STARTING = 6;   /*! Starting */
  public final static int FAILED = 7;   /*! Connection Failed */
  public final static int INTERRUPTED = 8;   /*! Operation Interrupted */
  /**
   * TIMEOUT and FAILED are set by PPP.up from the connect result. The other values come from the
   * driver through waitEvent.
   */
  public final static int TIMEOUT = 9;   /*! Connection Terminated by Timeout */

  /**
   * Default constructor
   * @param o Object producer of the event
   * @param event Event identifier
   */

  public PPPEvent(Object o, int event)
  {
    super(o);
    this.event = event;
  }

  /**
   * Returns the Type of the Event
   * @return int Type of the Event
   */

  public int getEventType()
  {
    return event;
  }

  /**
   * Ascertains the error cause after a failed operation.
   * Actually Empty. Use the function of the Object delivering the
   * Event instead.
   * @return int A code indicating the error cause.
   */

  public int getLastError() 
  {
    // This always returns -1; no error cause is stored in the event.
    return -1;
  }
}
